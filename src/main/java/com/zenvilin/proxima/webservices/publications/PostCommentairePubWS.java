/*
 * Posts a comment on a publication with POST pubs/<id>/comment, carrying optional text, picture,
 * external content link and users replied to, and after success reads the created comment id from
 * the info object before calling the callback.
 */
package com.zenvilin.proxima.webservices.publications;

import android.net.Uri;

import com.zenvilin.proxima.entities.UploadedPicture;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.util.HashSet;

import org.json.JSONObject;

public class PostCommentairePubWS extends BaseWS {

	/**
	 * Null until parseWSResponse has read info.id.
	 */
	private String commentaireId = null;
	
	public PostCommentairePubWS(WSCallback act, String pubId, String messageParticipation,
					UploadedPicture picture, HashSet<String> reponseAUsersId,
					boolean isGif, boolean isSticker, Uri contenuExterne)
	
	{
		super(act);
		
		{
			

		
			String wsLoc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
			String wsLang = ConfigFactory.getInstance().getLang();

			mMethod = Method.POST;
			mWsService = "pubs/"+pubId+"/comment";

			addParameter("user_id", ConfigFactory.getInstance().getUid());
			addParameter("loc", wsLoc);
			addParameter("lang", wsLang);
			// The gif and sticker flags are always sent as "1" or "0", unlike the fields below
			// that are sent only when non-null.
			addParameter("is_gif", isGif? "1":"0");
			addParameter("is_sticker", isSticker? "1":"0");

			if (contenuExterne!=null)
				addParameter("external_content", contenuExterne.toString());


			addParameter("token", ConfigFactory.getInstance().getAuthToken());
			
			// User ids are joined with commas, cpt keeping the comma off the first; e.g. {"7","9"}
			// gives cibles=7,9 in the set's iteration order. A null or empty set sends no cibles.
			if (reponseAUsersId!=null && reponseAUsersId.size()>0)
			{
				StringBuffer sb = new StringBuffer();

				int cpt = 0;
				
				for (String userId : reponseAUsersId)
				{
					if (cpt>0)
						sb.append(",");
					
					cpt++;
					
					sb.append(userId);
				}
				
				addParameter("cibles", sb.toString());
			}
			
			
			if (messageParticipation!=null)
			{
				addParameter("message", messageParticipation);
			}

			if (picture!=null)
			{
				addParameter("pic", picture.asPictureParam());
			}
			
		}
		
   }   
	
	public String getCreatedCommentId()
	{
		return commentaireId; 
	}

	@Override
	public void parseWSResponse(JSONObject response) {
		
		// A successful reply must hold info.id; a missing info or id calls handleError instead of
		// the callback, and a parse exception is routed to handleError too.
		if ( this.wsHasSucceeded()){
			
			if (response.has("info"))
			{
				try {
					JSONObject info = response.getJSONObject("info");
					
					if (info.has("id"))
					{
						
						commentaireId=info.getString("id");
						
						if (this.mCallback!=null)
							this.mCallback.onWSCompleted(this);
					}
					else
					{
						handleError("no id in info section returned");
					}
					
					
				} catch (Exception e) {
					handleError(e.getMessage());
				}
				
				
			}
			
			else{
				handleError("no info section returned");					
			}
		}
	}
	
	
}
