/*
 * Likes a publication with POST pubs/<id>/like and, once the base class reports success, records
 * the id in the PubLikees singleton before calling the callback.
 */
package com.zenvilin.proxima.webservices.publications;

import com.zenvilin.proxima.buffers.PubLikees;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class LikerPublicationWS extends BaseWS {

	/**
	 * Kept from the constructor so parseWSResponse knows which publication to record as liked.
	 */
	String pubId = null;
	
	public LikerPublicationWS(WSCallback act, final String idPub){
		super(act);
		
		pubId = idPub;
		
		String wsLoc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String wsLang = ConfigFactory.getInstance().getLang();

		mMethod = Method.POST;
		mWsService = "pubs/"+idPub+"/like";

		addParameter("user_id", ConfigFactory.getInstance().getUid());
		addParameter("loc", wsLoc);
		addParameter("lang", wsLang);
		addParameter("token", ConfigFactory.getInstance().getAuthToken());
		
   }

	@Override
	public void parseWSResponse(JSONObject response) {
		
		// Nothing is recorded and no callback made when the request failed; a null id skips the
		// record but still calls back.
		if ( this.wsHasSucceeded()){
			if (this.pubId != null){
				PubLikees.getInstance().addPubIdLike(this.pubId);
			}
			if (this.mCallback!=null)
				this.mCallback.onWSCompleted(this);
		}
	}
	
	
}
