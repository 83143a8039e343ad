/*
 * Removes one saved publication from the current user's list with a DELETE. It is the counterpart
 * of the POST sent by MemoriserPublicationWS.
 */
package com.zenvilin.proxima.webservices.users;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class DelPublicationMemoriseeWS extends BaseWS {

	
	public DelPublicationMemoriseeWS(WSCallback act,  String id)
	{
		super(act);
		
		final String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		final String lang = ConfigFactory.getInstance().getLang();
		
		mMethod = Method.DELETE;
		// The publication id is the last path segment; Java string concatenation turns a null id
		// into the text null.
		mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/pubs/saved/"+id;
		
		addParameter("loc",loc);
		addParameter("lang",lang);
		addParameter("token",ConfigFactory.getInstance().getAuthToken());
	}

	@Override
	public void parseWSResponse(JSONObject json) {
		if ( wsHasSucceeded() && mCallback!=null )
			mCallback.onWSCompleted(this);
	}

}
