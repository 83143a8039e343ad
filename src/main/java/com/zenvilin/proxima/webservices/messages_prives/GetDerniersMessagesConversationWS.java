/*
 * Loads private messages in one of two ways. One is by the other user's id through
 * "private_message/dest/<userId>". The other is by thread id through
 * "private_message/thread/<threadId>", with an optional from/to range. Both constructors send the
 * same session parameters. On success, parseWSResponse keeps the raw reply and any "thread_id" it
 * carries, then notifies the callback, which lets a caller that started from a user id learn the
 * thread id.
 */
package com.zenvilin.proxima.webservices.messages_prives;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class GetDerniersMessagesConversationWS extends BaseWS
{
	/**
	 * Set only from the reply. The thread-id constructor does not store its argument here, so this
	 * stays null unless the response includes "thread_id".
	 */
	private String threadId = null;

	private JSONObject retour = null;

	public GetDerniersMessagesConversationWS(WSCallback caller, String userId)
	{
		super(caller);

		String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String lang = ConfigFactory.getInstance().getLang();

		mMethod = Method.GET;
		mWsService = "private_message/dest/" + userId;

		addParameter("user_id", ConfigFactory.getInstance().getUid());
		addParameter("loc", loc);
		addParameter("lang", lang);
		addParameter("token", ConfigFactory.getInstance().getAuthToken());
	}

	/**
	 * from and to are sent as decimal strings only when non-null. For example, from 1500 with a
	 * null to adds only "from" = "1500", and null for both sends neither.
	 */
	public GetDerniersMessagesConversationWS(WSCallback caller, String threadId, Long from, Long to)
	{
		super(caller);

		String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String lang = ConfigFactory.getInstance().getLang();

		mMethod = Method.GET;
		mWsService = "private_message/thread/" + threadId;

		addParameter("user_id", ConfigFactory.getInstance().getUid());
		addParameter("loc", loc);
		addParameter("lang", lang);
		addParameter("token", ConfigFactory.getInstance().getAuthToken());

		if (from != null)
			addParameter("from", from.toString());

		if (to != null)
			addParameter("to", to.toString());
	}

	public String getThreadId()
	{
		return threadId;
	}

	public JSONObject getRetourJson()
	{
		return retour;
	}

	@Override
	public void parseWSResponse(JSONObject response)
	{
		try
		{
			if (wsHasSucceeded())
			{
				retour = response;

				// Unlike the conversation-creating requests, a missing "thread_id" is not treated
				// as an error here, and the callback still fires.
				if (response.has("thread_id"))
					threadId = response.getString("thread_id");

				if (mCallback != null)
					mCallback.onWSCompleted(GetDerniersMessagesConversationWS.this);
			}
		}
		catch (Exception e)
		{
			handleError(e.getMessage());
		}
	}
}
