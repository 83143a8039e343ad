/*
 * Fetches users near the current user with a GET on that user's around resource, optionally
 * bounded by a radius. The raw response is stored for getRetourJson before the callback is
 * notified.
 */
package com.zenvilin.proxima.webservices.users;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class GetUsersAroundWS extends BaseWS {
	
	private JSONObject retour = null;
	
	public GetUsersAroundWS(WSCallback act,Float distanceMetres)
	{
		super(act);
		
		final String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		final String lang = ConfigFactory.getInstance().getLang();
		
		mMethod = Method.GET;
		mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/around";
		
		addParameter("loc",loc);
		addParameter("lang",lang);
		addParameter("token",ConfigFactory.getInstance().getAuthToken());
		// With a null distance no rayon parameter is sent; 500f becomes the text 500.0.
		if ( distanceMetres != null )
			addParameter("rayon", distanceMetres.toString());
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
			// Errors thrown by the callback are caught here too, since it runs inside the try.
			handleError(e.getMessage());
		}
	}

}
