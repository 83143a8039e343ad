/*
 * Builds a GET request to the current user's "search/around" endpoint, reading location, language,
 * uid and auth token from the ConfigFactory singleton at construction time. When wsHasSucceeded()
 * is true, parseWSResponse keeps the raw response for getRetourJson and notifies the callback; any
 * exception thrown there goes to handleError.
 */
package com.zenvilin.proxima.webservices.users;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class SuggestUserNameAroundWS extends BaseWS {

	/**
	 * Stays null until a response is parsed while wsHasSucceeded() is true.
	 */
	private JSONObject retour = null;

	public SuggestUserNameAroundWS(WSCallback act, Float distanceMetres, String search) {
		super(act);

		String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String lang = ConfigFactory.getInstance().getLang();

		mMethod = Method.GET;

		mWsService = "users/" + ConfigFactory.getInstance().getUid() + "/search/around";

		addParameter("loc",loc);
		addParameter("s",search);
		addParameter("lang",lang);
		addParameter("token", ConfigFactory.getInstance().getAuthToken());
		// The radius is sent only when given; a null distance leaves it out of the request
		// entirely.
		if(distanceMetres!=null) addParameter("rayon",distanceMetres.toString());

	}

	public JSONObject getRetourJson() {
		return retour;
	}


	@Override
	public void parseWSResponse(JSONObject resWS) {
		try {
			if(wsHasSucceeded()) {
				retour = resWS;

				if(mCallback!=null) mCallback.onWSCompleted(this);
			} 
		} catch(Exception e) {
			handleError(e.getMessage());
		}
	}

}
