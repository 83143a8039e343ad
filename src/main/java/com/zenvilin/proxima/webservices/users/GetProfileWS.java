/*
 * Loads a user profile with a GET and turns the res member of the response into a User exposed by
 * getUser. One constructor targets the signed-in user and sends the auth token; the other targets
 * any uid and sends the signed-in uid as the requester instead of a token.
 */
package com.zenvilin.proxima.webservices.users;

import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class GetProfileWS extends BaseWS {
	
	private User retour = null;
	
	public GetProfileWS(WSCallback act)
	{
		super(act);
		
		final String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		final String lang = ConfigFactory.getInstance().getLang();
		
		mMethod = Method.GET;
		mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/profile";
		
		addParameter("loc",loc);
		addParameter("lang",lang);
		addParameter("token",ConfigFactory.getInstance().getAuthToken());
	}

    public GetProfileWS(WSCallback act, String uid_demande)
    {
        super(act);

        final String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        final String lang = ConfigFactory.getInstance().getLang();

        mMethod = Method.GET;
        mWsService = "users/"+uid_demande+"/profile";

        addParameter("loc",loc);
        addParameter("lang",lang);
        addParameter("user_id_demandeur",ConfigFactory.getInstance().getUid());
    }

	public User getUser(){ return retour;}

	@Override
	public void parseWSResponse(JSONObject json) {
		try {
			
			if ( wsHasSucceeded() ) {
				// getJSONObject throws when res is absent; the catch then sets a null result and
				// calls handleError, and the callback is not notified.
				retour = new User( json.getJSONObject("res") );
				if ( mCallback!=null )
					mCallback.onWSCompleted(this);
			} else
				retour=null;
			
		} catch (Exception e) {
			retour=null;
			handleError(e.getMessage());
		}
	}
}
