/*
 * Ends the current user's session with a PUT to its logout resource, passing the device id, and
 * notifies the callback on success.
 */
package com.zenvilin.proxima.webservices.users;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class LogoutWS  extends BaseWS {
	
	public LogoutWS(WSCallback act, String deviceID)
	{
		super(act);
		
		final String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		final String lang = ConfigFactory.getInstance().getLang();
		
		mMethod = Method.PUT;
		mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/logout";
		
		addParameter("loc",loc);
		// The device id is added whatever its value, unlike the optional fields in
		// LogInfosUserDeviceWS.
		addParameter("device_id",deviceID);
		addParameter("lang",lang);
		addParameter("token",ConfigFactory.getInstance().getAuthToken());
	}

	@Override
	public void parseWSResponse(JSONObject json) {
		if ( wsHasSucceeded() && mCallback!=null ) {
			mCallback.onWSCompleted(this);
		}
	}
}
