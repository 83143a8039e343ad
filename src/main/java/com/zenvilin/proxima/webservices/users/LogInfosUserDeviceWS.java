/*
 * Registers device details for the current user with a PUT to its devices resource, sending only
 * the identifiers that are non-null.
 */
package com.zenvilin.proxima.webservices.users;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class LogInfosUserDeviceWS extends BaseWS {
	
	public LogInfosUserDeviceWS(WSCallback act, String uid, String token_push, String device_type)
	{
		super(act);
		
		final String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		final String lang = ConfigFactory.getInstance().getLang();
		
		mMethod = Method.PUT;
		mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/devices";
		
		addParameter("loc",loc);
		addParameter("lang",lang);
		addParameter("token",ConfigFactory.getInstance().getAuthToken());
		
		// This uid is a separate device value supplied by the caller; the user's own uid from
		// ConfigFactory is already in the path. Each of the three fields is skipped when null.
		if ( uid != null )
			addParameter("uid",uid);
		if ( token_push != null )
			addParameter("token_push",token_push);
		if ( device_type != null )
			addParameter("type",device_type);
	}

	@Override
	public void parseWSResponse(JSONObject json) {
		if ( wsHasSucceeded() && mCallback!=null )
			mCallback.onWSCompleted(this);
	}
}
