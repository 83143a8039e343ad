/*
 * Fetches comments on one publication with GET, either the normal list at pubs/<id>/comment or the
 * moderation queue at pubs/<id>/comment/to_moderate, and keeps the raw JSON reply for the caller
 * after a successful response.
 */
package com.zenvilin.proxima.webservices.publications;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class GetCommentsOnPubWS extends BaseWS {

	private JSONObject retour = null;
	
	public GetCommentsOnPubWS(WSCallback act, String idPub, Integer nbPagination, boolean forModerationOnly){
		super(act);
				
		
		String wsLoc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String wsLang = ConfigFactory.getInstance().getLang();

	
		mMethod = Method.GET;
		
		// Both branches send user_id, loc and token; only the normal list takes the page number p,
		// which is left out when nbPagination is null.
		if (forModerationOnly==false)
		{
			mWsService = "pubs/"+idPub+"/comment";
	 
			addParameter("user_id",ConfigFactory.getInstance().getUid());
			addParameter("loc", wsLoc);
			addParameter("token", ConfigFactory.getInstance().getAuthToken());

			if (nbPagination!=null)
			{
				addParameter("p",nbPagination.toString());
			}
		}
		else
		{
			mWsService = "pubs/"+idPub+"/comment/to_moderate";
			
			addParameter("user_id",ConfigFactory.getInstance().getUid());
			addParameter("loc", wsLoc);
			addParameter("token", ConfigFactory.getInstance().getAuthToken());
		}
	}   
	
	public JSONObject getRetourJson(){
		return retour;
	}

	/**
	 * Stores the response and calls back only on success; exceptions go to handleError.
	 */
	@Override
	public void parseWSResponse(JSONObject response) {
		
		
		try
		{
			if (this.wsHasSucceeded())
			{
				this.retour = response;
				
				if (this.mCallback != null) 
					this.mCallback.onWSCompleted(this);
			}
			
			
		} catch (Exception e) {
    		handleError(e.getMessage());
		}
	}
	
}
