/*
 * Posts a private message to the "private_message" service and captures the thread id the server
 * returns. The constructor always sends user id, location, language and token. It adds the
 * external URL, thread id, recipients, text and picture only when each is non-null.
 * parseWSResponse stores "thread_id" before notifying the callback, so getCreatedThreadId is
 * meaningful only inside or after onWSCompleted.
 */
package com.zenvilin.proxima.webservices.messages_prives;

import android.net.Uri;

import com.zenvilin.proxima.entities.UploadedPicture;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class AddMessageToConversationWS extends BaseWS
{
	/**
	 * Null until a successful response containing "thread_id" has been parsed.
	 */
	private String threadId = null;

	public AddMessageToConversationWS(WSCallback caller, String id, String message, UploadedPicture pic, String userIdDest, Uri url)
	{
		super(caller);

		String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String lang = ConfigFactory.getInstance().getLang();

		mMethod = Method.POST;
		mWsService = "private_message";

		addParameter("user_id", ConfigFactory.getInstance().getUid());
		addParameter("loc", loc);
		addParameter("lang", lang);
		addParameter("token", ConfigFactory.getInstance().getAuthToken());
		if (url != null)
			addParameter("ext_url", url.toString());

		if (id != null)
			addParameter("thread_id", id);

		if (userIdDest != null)
			addParameter("recipients", userIdDest);

		if (message != null)
			addParameter("message", message);

		if (pic != null)
			addParameter("pic", pic.asPictureParam());
	}

	public String getCreatedThreadId()
	{
		return threadId;
	}

	public void parseWSResponse(JSONObject response)
	{
		// When wsHasSucceeded() is false, this method does nothing at all.
		if (wsHasSucceeded())
		{
			try
			{
				// A successful reply that lacks "thread_id" goes to handleError instead of
				// completing, so the callback never sees a null thread id.
				if (response.has("thread_id"))
				{

					threadId = response.getString("thread_id");
					if (mCallback != null)
						mCallback.onWSCompleted(AddMessageToConversationWS.this);
				}
				else
				{
					handleError("no thread id in response");
				}
			}
			catch (Exception e)
			{
				handleError(e.getMessage());
			}
		}
	}
}
