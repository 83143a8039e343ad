/*
 * Creates a publication by POSTing to pubs, turning each optional constructor argument into a
 * request parameter only when it is set. After the base class reports success, parseWSResponse
 * reads the new id and reach count from info_pub and only then calls the callback, so both getters
 * stay null until that point.
 */
package com.zenvilin.proxima.webservices.publications;

import com.zenvilin.proxima.entities.UploadedPicture;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AjouterPublicationWS extends BaseWS {

	/**
	 * Filled from info_pub.id by parseWSResponse, so it is null before a successful reply.
	 */
	String generatedPubId=null;
	String nbPeopleReached=null;
	
	public AjouterPublicationWS(WSCallback act, String message, UploadedPicture uploadPixRetour, Float radiusMetres,
			String dateExpiration, Set<String> tagsRechImage, 
			boolean exactLocation, Integer nombreImagesDansCarrousel, String extensionVideo, boolean partageable,
			String idGroupe, boolean hidePubFromMap)
	{
		
		super(act);
		
		mMethod = Method.POST;
		mWsService = "pubs";
		
		String wsLoc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
		String wsLang = ConfigFactory.getInstance().getLang();
		String wsUid = ConfigFactory.getInstance().getUid();
		
		String token = ConfigFactory.getInstance().getAuthToken();

		//Paramètres obligatoires d'un POST d'ajout de publication		
		addParameter("lang", wsLang);
		addParameter("user_id", wsUid);
		addParameter("token", token);

		
		//Paramètres optionnels
		if (extensionVideo!=null)
			addParameter("vdo", extensionVideo);
		
		// Sharing is the default, so only the false case sends no_share=1; exact_loc and hide are
		// likewise sent only when their flags are true.
		if (!partageable)
			addParameter("no_share", "1");
			
		if (exactLocation)
			addParameter("exact_loc", "1");	
			

		addParameter("loc", wsLoc); //obligatoire
		
		addParameter("type", "pub"); //toujours !
		
		if (hidePubFromMap)
		{
			addParameter("hide", "1");
		}

		if (idGroupe!=null)
		{
			addParameter("groupe_id", idGroupe);

		}
		
		if (radiusMetres!=null)
		{
			addParameter("distance", radiusMetres.toString());
		}
			
		if (dateExpiration!=null)
		{
			addParameter("expires", dateExpiration);
		}

		if (message!=null)
		{
			addParameter("message", message);
		}

		// A count of 0 or 1 is not sent, so csl appears only for carousels of two or more images.
		if (nombreImagesDansCarrousel!=null && nombreImagesDansCarrousel > 1)
		{
			addParameter("csl", nombreImagesDansCarrousel.toString());			
		}
				
		if (uploadPixRetour!=null)
		{
			addParameter("pic", uploadPixRetour.asPictureParam());
		}
		
		// Commas inside a tag become spaces so they cannot split the list, and each tag gets a
		// trailing comma; e.g. {"a,b","c"} builds "a b,c," and the last comma is cut to give "a
		// b,c". An empty set builds nothing and sends no tags.
		StringBuffer tags = new StringBuffer();
		
		if (tagsRechImage!=null)
		{

			for (String tag : tagsRechImage)
			{
				tags.append(tag.replace(',', ' '));
				tags.append(",");				
			}
			
			//on retire la virgule finale
			if (tags.length() > 0)
				addParameter("tags", tags.toString().substring(0, tags.length()-1));

		}

	}
	
	
	public String getGeneratedPubId() {
		return generatedPubId;
	}



	public String getNbPeopleReached() {
		return nbPeopleReached;
	}



	@Override
	public void parseWSResponse(JSONObject response) {
		
		
		try
		{
			if (this.wsHasSucceeded())
			{
				if (response.has("info_pub"))
				{
					JSONObject info = response.getJSONObject("info_pub");
					
					// Both id and nb_people_reached must be present; if either, or info_pub
					// itself, is missing, handleError runs instead of the callback.
					if (info.has("id") && info.has("nb_people_reached"))
					{
						this.generatedPubId = info.getString("id");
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
		    		handleError("no pub info returned");
				
				
			}
			
			
		} catch (JSONException e) {
    		handleError(e.getMessage());
		}
		
		
	}
}
