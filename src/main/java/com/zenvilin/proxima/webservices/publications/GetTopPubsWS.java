/*
 * Requests popular publications with GET popular/pubs, sending user id, location, language and
 * token, and keeps the raw JSON reply for the callback after a successful response.
 */
package com.zenvilin.proxima.webservices.publications;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class GetTopPubsWS extends BaseWS {

	private JSONObject retour = null;
	
	public GetTopPubsWS(WSCallback act, Float distance){
		super(act);
				
		String wsLoc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String wsLang = ConfigFactory.getInstance().getLang();

		mMethod = Method.GET;
		mWsService = "popular/pubs";
		addParameter("user_id",ConfigFactory.getInstance().getUid());
		addParameter("loc", wsLoc);
		addParameter("lang", wsLang);
		addParameter("token", ConfigFactory.getInstance().getAuthToken());

		//distance
		if (distance!=null)
			addParameter("rayon", distance.toString());

   }   
	
	public JSONObject getRetourJson(){
		return retour;
	}

	/**
	 * The response is stored and the callback fired only on success; exceptions go to handleError.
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
