/*
 * Shares an existing publication with POST pubs/<id>/share, optionally with a message and
 * distance, and after success reads how many people the share reached from info_share before
 * calling the callback.
 */
package com.zenvilin.proxima.webservices.publications;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class SharePublicationWS extends BaseWS {

	/**
	 * Set from info_share.nb_people_reached; stays null when the request failed or the field was
	 * absent.
	 */
	private String nbPeopleReached=null;
	
	public SharePublicationWS(WSCallback act, String idPub, String message, Float radius)
	{
		
		super(act);
				
		String wsLoc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String wsLang = ConfigFactory.getInstance().getLang();

		mMethod = Method.POST;		
		mWsService = "pubs/"+idPub+"/share";
		
		addParameter("user_id", ConfigFactory.getInstance().getUid());
		addParameter("loc", wsLoc);
		addParameter("lang", wsLang);	
		addParameter("token", ConfigFactory.getInstance().getAuthToken());

		if (message!=null)
			addParameter("message", message);			

		if (radius!=null)
			addParameter("distance", radius.toString());
   }

	public String getNbPeopleReached(){
		return this.nbPeopleReached;
	}


	@Override
	public void parseWSResponse(JSONObject response) {
		
		try
		{
			if (this.wsHasSucceeded())
			{
				// info_share and its nb_people_reached field are both required; if either is
				// missing handleError runs and the callback does not.
				if (response.has("info_share"))
				{
					JSONObject info = response.getJSONObject("info_share");
					
					if (info.has("nb_people_reached"))
					{
						this.nbPeopleReached = info.getString("nb_people_reached");
						
						if (this.mCallback != null)
							this.mCallback.onWSCompleted(this);
					}
					else
					{
			    		handleError("no pub info returned");						
					}
				}
				else
		    		handleError("no share info returned");
				
				
			}
			
			
		} catch (Exception e) {
    		handleError(e.getMessage());
		}
		
		
		
	}
	
	
}
