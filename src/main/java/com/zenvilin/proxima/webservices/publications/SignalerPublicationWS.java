/*
 * Reports a publication with PUT pubs/<id>/report, sending user id, location, language, token and
 * an optional message; the reply body is not read, and the callback runs only when the base class
 * reports success.
 */
package com.zenvilin.proxima.webservices.publications;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class SignalerPublicationWS extends BaseWS {

	
	public SignalerPublicationWS(WSCallback act, String idPub, String messageParticipation)
	{
		
		super(act);
				
		String wsLoc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String wsLang = ConfigFactory.getInstance().getLang();

		mMethod = Method.PUT;
		mWsService = "pubs/"+idPub+"/report";
		
		addParameter("user_id", ConfigFactory.getInstance().getUid());
		addParameter("loc", wsLoc);
		addParameter("lang", wsLang);	
		addParameter("token", ConfigFactory.getInstance().getAuthToken());

		// A null message is left out rather than sent as an empty parameter.
		if (messageParticipation!=null)
			addParameter("message", messageParticipation);			

   }   
	

	@Override
	public void parseWSResponse(JSONObject response) {
		
		if ( this.wsHasSucceeded()){

			if (this.mCallback!=null)
				this.mCallback.onWSCompleted(this);
		}

		
		
	}
	
}
