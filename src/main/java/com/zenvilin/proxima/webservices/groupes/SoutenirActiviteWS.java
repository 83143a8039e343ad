/*
 * Builds a POST request to a group's "soutien" endpoint that carries the caller's message along
 * with session values read from ConfigFactory: language, user id, auth token and the current
 * location encoded by getWsParamFromLocation. parseWSResponse keeps nothing from the reply. On
 * success it notifies the callback, and any exception raised on that path has its message passed
 * to handleError.
 */
package com.zenvilin.proxima.webservices.groupes;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class SoutenirActiviteWS extends BaseWS
{
	public SoutenirActiviteWS(WSCallback act, String groupeId, String message)
	{
		super(act);

		mMethod = Method.POST;
		mWsService = "groupes/" + groupeId + "/soutien";

		String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String lang = ConfigFactory.getInstance().getLang();
		String userId = ConfigFactory.getInstance().getUid();
		String token = ConfigFactory.getInstance().getAuthToken();

		addParameter("lang", lang);
		addParameter("user_id", userId);
		addParameter("message", message);
		addParameter("token", token);
		addParameter("loc", loc);
	}

	public void parseWSResponse(JSONObject resp)
	{
		try
		{
			// The response object is ignored. A successful call with a null callback simply ends
			// without any notification.
			if (wsHasSucceeded() && mCallback != null)
				mCallback.onWSCompleted(SoutenirActiviteWS.this);
		}
		catch (Exception e)
		{
			handleError(e.getMessage());
		}
	}
}
