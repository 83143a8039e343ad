/*
 * Requests the top users around the current location with a GET on a fixed path and keeps the raw
 * response for getRetourJson. The caller is identified by a user_id parameter rather than a path
 * segment.
 */
package com.zenvilin.proxima.webservices.users;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class GetTopUsersWS extends BaseWS {
	
	private JSONObject retour = null;
	
	public GetTopUsersWS(WSCallback act, Float distance)
	{
		super(act);
		
		final String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		final String lang = ConfigFactory.getInstance().getLang();
		
		mMethod = Method.GET;
		mWsService = "users/top";
		
		addParameter("user_id",ConfigFactory.getInstance().getUid());
		addParameter("loc",loc);
		addParameter("lang",lang);
		addParameter("token",ConfigFactory.getInstance().getAuthToken());
		// The radius is optional; Float.toString turns 1000f into 1000.0, which is the text sent
		// as rayon.
		if ( distance != null )
			addParameter("rayon", distance.toString());
	}
	
	public JSONObject getRetourJson(){ return retour;}

	@Override
	public void parseWSResponse(JSONObject json) {
		
		try {
			if ( wsHasSucceeded() ) {
				
				retour = json;
				if ( mCallback!=null )
					mCallback.onWSCompleted(this);
			}
			
		} catch (Exception e) {
			handleError(e.getMessage());
		}
	}

}
