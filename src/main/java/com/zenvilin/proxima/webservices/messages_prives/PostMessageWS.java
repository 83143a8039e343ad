/*
 * Posts a message to the "chatbox_country" service, tagged with the country code of the device's
 * current locale along with the usual session parameters. The message text and external URL are
 * sent only when non-null. parseWSResponse reads nothing from the reply and just notifies the
 * callback after a successful call.
 */
package com.zenvilin.proxima.webservices.messages_prives;

import android.net.Uri;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class PostMessageWS extends BaseWS
{
	public PostMessageWS(WSCallback caller, String message, Uri url)
	{
		super(caller);

		String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String lang = ConfigFactory.getInstance().getLang();
		// Read from the application's resource configuration at construction time, so a locale
		// change after this point does not affect this request.
		String country = ProxApplication.getApplication().getResources().getConfiguration().locale.getCountry();

		mMethod = Method.POST;
		mWsService = "chatbox_country";

		addParameter("user_id", ConfigFactory.getInstance().getUid());
		addParameter("country", country);
		addParameter("loc", loc);
		addParameter("lang", lang);
		addParameter("token", ConfigFactory.getInstance().getAuthToken());
		if (url != null)
			addParameter("ext_url", url.toString());

		if (message != null)
			addParameter("message", message);
	}

	public void parseWSResponse(JSONObject response)
	{
		if ( wsHasSucceeded() && mCallback!=null )
			mCallback.onWSCompleted(this);
	}
}
