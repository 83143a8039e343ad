/*
 * Loads one publication's detail with GET pubs/<id>, keeping the raw JSON and, when present,
 * building a Publication from its pub object and a Groupe from its groupe object.
 */
package com.zenvilin.proxima.webservices.publications;

import com.zenvilin.proxima.entities.Groupe;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class GetDetailPublicationWS extends BaseWS {

	private JSONObject retour = null;
	
	private Publication pub = null;
	private Groupe groupe = null;

	public GetDetailPublicationWS(WSCallback act, String idPub){
		super(act);
				
		String wsLoc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String wsLang = ConfigFactory.getInstance().getLang();

		mMethod = Method.GET;
		mWsService = "pubs/"+idPub; //on veut le détail de la publication !

		addParameter("user_id",ConfigFactory.getInstance().getUid());
		addParameter("loc", wsLoc);
		addParameter("token", ConfigFactory.getInstance().getAuthToken());

	}   
	
	public JSONObject getRetourJson(){
		return retour;
	}

	/**
	 * Null until a successful reply that contains a pub object.
	 */
	public Publication getPublication(){
		return pub;
	}
	
	/**
	 * pub is read before groupe so the Groupe can be attached to the Publication; if only groupe
	 * is present it is built but attached to nothing. An exception from either constructor goes to
	 * handleError and skips the callback.
	 */
	@Override
	public void parseWSResponse(JSONObject response) {
		
		try
		{
			if (this.wsHasSucceeded())
			{
				this.retour = response;

				if (retour.has("pub")){
					pub = new Publication(retour.getJSONObject("pub"));
				}

				if (retour.has("groupe")){
					
					groupe = new Groupe(retour.getJSONObject("groupe"));
					if (pub != null){
						pub.groupe = groupe; //on rattache l'objet groupe à la pub
					}
				}
				
				if (this.mCallback != null) 
					this.mCallback.onWSCompleted(this);
			}
			
			
		} catch (Exception e) {
    		handleError(e.getMessage());
		}
	}
	
	
}
