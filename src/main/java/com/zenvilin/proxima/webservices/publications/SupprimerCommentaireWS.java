/*
 * Builds a DELETE request that removes one comment from a publication, addressed as
 * pubs/{idPub}/comment/{idComment}. It sends the current user id, location, language, auth token
 * and a fixed test flag. The response body is never read. The callback gets onWSCompleted only
 * when wsHasSucceeded() reports success.
 */
package com.zenvilin.proxima.webservices.publications;

import android.util.Log;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

/**
 * tentative de supprimer un comment dans une publication
 */
public class SupprimerCommentaireWS extends BaseWS {

    public SupprimerCommentaireWS(WSCallback act, String idPub, String idComment) {
        super(act);
        // Location, language, user id and token are read from the ConfigFactory singleton when the
        // object is built, not when the request is sent.
        String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        mMethod = Method.DELETE;
        mWsService = "pubs/"+idPub+"/comment/"+idComment;
        Log.d("commuserid",ConfigFactory.getInstance().getUid());
        addParameter("user_id", ConfigFactory.getInstance().getUid());
        addParameter("loc", loc);
        addParameter("lang", lang);
        addParameter("token", ConfigFactory.getInstance().getAuthToken());
        addParameter("test", "1");


    }

    public void parseWSResponse(JSONObject jo) {
        if(wsHasSucceeded()){

            if (mCallback != null) {
                mCallback.onWSCompleted(this);
            }
        }
    }
}
