/*
 * Fetches the current user's preferences with a GET and keeps the whole response object, which
 * callers read through getRetourJson from inside or after onWSCompleted.
 */
package com.zenvilin.proxima.webservices.users;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class GetPrefsWS  extends BaseWS {

	private JSONObject retour = null;
	
	public GetPrefsWS(WSCallback act)
	{
		super(act);
		
		final String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		final String lang = ConfigFactory.getInstance().getLang();
		
		mMethod = Method.GET;
		mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/prefs";
		
		addParameter("loc",loc);
		addParameter("lang",lang);
		addParameter("token",ConfigFactory.getInstance().getAuthToken());
	}
	
	public JSONObject getRetourJson(){ return retour;}

	@Override
	public void parseWSResponse(JSONObject json) {
		
		try {
			if ( wsHasSucceeded() ) {
				
				// The response is stored before the callback runs, so onWSCompleted can already
				// read it; until a call succeeds it stays null.
				retour = json;
				if ( mCallback!=null )
					mCallback.onWSCompleted(this);
			}
			
		} catch (Exception e) {
			// Exceptions thrown by the callback also land here, since the callback is invoked
			// inside the try.
			handleError(e.getMessage());
		}
	}

}
