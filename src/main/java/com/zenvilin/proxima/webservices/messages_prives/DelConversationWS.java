/*
 * Configures a DELETE on "private_message/thread/<id>" using the user id, encoded location,
 * language and auth token read from ConfigFactory at construction time. Only the constructor is
 * defined here, so reply handling is whatever BaseWS provides.
 */
package com.zenvilin.proxima.webservices.messages_prives;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

public class DelConversationWS extends BaseWS
{
	public DelConversationWS(WSCallback caller, String id)
	{
		super(caller);

		String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String lang = ConfigFactory.getInstance().getLang();

		mMethod = Method.DELETE;
		mWsService = "private_message/thread/" + id;

		addParameter("user_id", ConfigFactory.getInstance().getUid());
		addParameter("loc", loc);
		addParameter("lang", lang);
		addParameter("token", ConfigFactory.getInstance().getAuthToken());
	}
}
