/*
 * Requests the latest private-message threads with a GET on "private_message/thread/latest" and
 * hands back the whole reply unparsed. On success, parseWSResponse stores the response in retour
 * before calling onWSCompleted, so the callback can read it through getRetourJson. Before that
 * point, or after a failed call, the getter returns null.
 */
package com.zenvilin.proxima.webservices.messages_prives;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class GetDernieresConversationsWS extends BaseWS
{
	private JSONObject retour = null;

	public GetDernieresConversationsWS(WSCallback caller)
	{
		super(caller);

		String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String lang = ConfigFactory.getInstance().getLang();

		mMethod = Method.GET;
		mWsService = "private_message/thread/latest";

		addParameter("user_id", ConfigFactory.getInstance().getUid());
		addParameter("loc", loc);
		addParameter("lang", lang);
		addParameter("token", ConfigFactory.getInstance().getAuthToken());
	}

	public JSONObject getRetourJson()
	{
		return retour;
	}

	public void parseWSResponse(JSONObject resp)
	{
		try
		{
			if (wsHasSucceeded())
			{
				// Assigned before the callback runs, so getRetourJson already returns the reply
				// inside onWSCompleted.
				retour = resp;
				if (mCallback != null)
					mCallback.onWSCompleted(GetDernieresConversationsWS.this);
			}
		}
		catch (Exception e)
		{
			handleError(e.getMessage());
		}
	}
}
