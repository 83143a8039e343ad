/*
 * Creates a new private conversation by POSTing to "private_message" with a recipient list,
 * optional text, picture and external URL, plus session parameters from ConfigFactory. The
 * recipient ids are joined into one comma-separated parameter. On success the reply must contain
 * "thread_id", which is stored for getCreatedThreadId before the callback fires. A reply without
 * it is passed to handleError.
 */
package com.zenvilin.proxima.webservices.messages_prives;

import android.net.Uri;

import com.zenvilin.proxima.entities.UploadedPicture;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.util.ArrayList;

import org.json.JSONObject;

public class StartConversationWS extends BaseWS
{
	/**
	 * Null until a successful reply containing "thread_id" has been parsed.
	 */
	private String threadId = null;

	public StartConversationWS(WSCallback caller, ArrayList<String> userListIdDest, String message, UploadedPicture pic, Uri url)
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

		// Comma-separated list; commas inside an id are blanked out
		StringBuffer recipients = new StringBuffer();
		// A null list leaves out "recipients" entirely, while an empty list sends it as an empty
		// string. For example, the ids "12" and "3,4" produce "12,3 4".
		if (userListIdDest != null)
		{
			for (String id : userListIdDest)
			{
				String idFixed = id.replace(',', ' ');
				// The separator goes before every id except the first, so the result has no
				// leading or trailing comma.
				if (recipients.length() > 0)
					recipients.append(',');
				recipients.append(idFixed);
			}
			addParameter("recipients", recipients.toString());
		}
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
		if (wsHasSucceeded())
		{
			try
			{
				// Without "thread_id" the request is reported through handleError, so the callback
				// never runs with a null getCreatedThreadId.
				if (response.has("thread_id"))
				{

					threadId = response.getString("thread_id");
					if (mCallback != null)
						mCallback.onWSCompleted(StartConversationWS.this);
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
