/*
 * Fetches the details of one private conversation with a GET on
 * "private_message/thread/<threadId>/info". It turns the "res" object of the reply into a
 * ConversationPrivee, which is held in a field and read through getResultat once the callback
 * fires.
 */
package com.zenvilin.proxima.webservices.messages_prives;

import com.zenvilin.proxima.entities.ConversationPrivee;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class GetConversationInfoWS extends BaseWS
{
	/**
	 * Stays null when the reply has no "res" key, because the callback is still invoked in that
	 * case; callers must check for null.
	 */
	private ConversationPrivee conv = null;

	public GetConversationInfoWS(WSCallback caller, String threadId)
	{
		super(caller);

		String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String lang = ConfigFactory.getInstance().getLang();

		mMethod = Method.GET;
		mWsService = "private_message/thread/" + threadId + "/info";

		addParameter("user_id", ConfigFactory.getInstance().getUid());
		addParameter("loc", loc);
		addParameter("lang", lang);
		addParameter("token", ConfigFactory.getInstance().getAuthToken());
	}

	public ConversationPrivee getResultat()
	{
		return conv;
	}

	@Override
	public void parseWSResponse(JSONObject response)
	{

		try
		{
			if (wsHasSucceeded())
			{
				// If getJSONObject or the ConversationPrivee constructor throws, the exception
				// message goes to handleError and the callback is skipped.
				if (response.has("res"))
					conv = new ConversationPrivee(response.getJSONObject("res"));

				if (mCallback != null)
					mCallback.onWSCompleted(this);
			}
		}
		catch (Exception e)
		{
			handleError(e.getMessage());
		}
	}
}
