/*
 * Lists the current user's saved publications with a GET and keeps the raw response for
 * getRetourJson.
 */
package com.zenvilin.proxima.webservices.users;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class GetPublicationsMemoriseesWS extends BaseWS {

	private JSONObject retour = null;
	
	public GetPublicationsMemoriseesWS(WSCallback act)
	{
		super(act);
		
		final String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		final String lang = ConfigFactory.getInstance().getLang();
		
		mMethod = Method.GET;
		mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/pubs/saved";
		
		addParameter("loc",loc);
		addParameter("lang",lang);
		addParameter("token",ConfigFactory.getInstance().getAuthToken());
		
	}
	
	public JSONObject getRetourJson(){ return retour; }
	
	@Override
	public void parseWSResponse(JSONObject json) {
		
		
			// Unlike the similar GET requests here, there is no try block, so an exception thrown
			// by the callback propagates to whoever called parseWSResponse; on failure retour
			// simply stays null.
			if ( wsHasSucceeded() ) {
			
				retour = json;
				if ( mCallback!=null )
					mCallback.onWSCompleted(this);
			}
		
	}

}
