/*
 * Builds a GET request for the current user's notifications at users/<uid>/notifs, with location,
 * language and token from ConfigFactory, and keeps the raw JSON reply for the caller once the base
 * class reports success.
 */
package com.zenvilin.proxima.webservices.notifications;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class GetNotifsNonLuesWS extends BaseWS {

	private JSONObject retour = null;
	
	public GetNotifsNonLuesWS(WSCallback act){
		super(act);
				
		String wsLoc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String wsLang = ConfigFactory.getInstance().getLang();

		mMethod = Method.GET;
		mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/notifs";	
		 
		addParameter("loc", wsLoc);
		addParameter("lang", wsLang);
		addParameter("token",ConfigFactory.getInstance().getAuthToken());

	}   
	
	/**
	 * Returns null until a successful reply has been parsed.
	 */
	public JSONObject getRetourJson(){
		return retour;
	}

	/**
	 * The response is stored and the callback called only when wsHasSucceeded is true, and any
	 * exception goes to handleError.
	 */
	@Override
	public void parseWSResponse(JSONObject response) {
		
		
		try
		{
			if (this.wsHasSucceeded())
			{
				this.retour = response;
				
				if (this.mCallback != null) 
					this.mCallback.onWSCompleted(this);
			}
			
			
		} catch (Exception e) {
    		handleError(e.getMessage());
		}
	}
	
}
