/*
 * Reports a comment with PUT pubs/<pubId>/comment/<commId>/report, with an optional message, and
 * calls the callback when the base class reports success.
 */
package com.zenvilin.proxima.webservices.publications;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class SignalerCommentaireWS extends BaseWS {

	
	public SignalerCommentaireWS(WSCallback act, String pubId, String commId, String messageParticipation)
	{
		
		super(act);
		
		// With a null comment id the constructor returns right after super, so no method, service
		// path or parameters are set; unlike the publication report, no loc is sent either way.
		if (commId== null)
			return;

		String wsLang = ConfigFactory.getInstance().getLang();

		mMethod = Method.PUT;
		mWsService = "pubs/"+pubId+"/comment/"+commId+"/report";
		addParameter("user_id", ConfigFactory.getInstance().getUid());
		addParameter("lang", wsLang);
		addParameter("token",ConfigFactory.getInstance().getAuthToken());

		if (messageParticipation!=null)
		{
				addParameter("message", messageParticipation);
		}

   }   
	

	@Override
	public void parseWSResponse(JSONObject response) {
		
		if ( this.wsHasSucceeded()){

			if (this.mCallback!=null)
				this.mCallback.onWSCompleted(this);
		}

		
		
	}
	
}
