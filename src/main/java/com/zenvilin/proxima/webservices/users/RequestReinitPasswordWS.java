/*
 * Asks the server to start a password reset for an email with a PUT, reading no uid or token from
 * ConfigFactory.
 */
package com.zenvilin.proxima.webservices.users;

import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class RequestReinitPasswordWS extends BaseWS {

	public RequestReinitPasswordWS(WSCallback act, String email_addr, String lang)
	{	
		super(act);
		mMethod = Method.PUT;
		mWsService = "users/request_reinit_password";
		
		// A null address makes trim throw a NullPointerException.
		addParameter("email", email_addr.trim().toLowerCase());
		addParameter("lang", lang);
	}
	
	@Override
	protected void parseWSResponse(JSONObject json) {
		if ( wsHasSucceeded() && mCallback != null )
			mCallback.onWSCompleted(this);
	}
}
