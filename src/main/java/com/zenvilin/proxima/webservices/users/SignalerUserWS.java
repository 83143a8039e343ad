/*
 * Reports another user with a POST: the reported user's id forms the path, while the reporter's
 * own uid and token go as parameters, with an optional message.
 */
package com.zenvilin.proxima.webservices.users;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class SignalerUserWS extends BaseWS {
	
	public SignalerUserWS(WSCallback act,  String id, String message)
	{
		super(act);
		
		final String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		final String lang = ConfigFactory.getInstance().getLang();
		
		mMethod = Method.POST;
		mWsService = "users/"+id+"/report";
		
		addParameter("user_id",ConfigFactory.getInstance().getUid());
		addParameter("loc",loc);
		addParameter("lang",lang);
		addParameter("token",ConfigFactory.getInstance().getAuthToken());
		// A null message simply leaves the parameter out.
		if (message!= null )
			addParameter("message",message);
		
	}

	@Override
	public void parseWSResponse(JSONObject json) {
		// Success is signalled only through the callback; nothing is stored on this object.
		if ( wsHasSucceeded() && mCallback!=null )
			mCallback.onWSCompleted(this);
	}

}
