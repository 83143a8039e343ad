/*
 * Builds a DELETE request on pubs/{idPub} that removes a whole publication, identified by the
 * current user id and auth token. The response body is ignored.
 */
package com.zenvilin.proxima.webservices.publications;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

/**
 * tentative de supprimer une publication
 */
public class SupprimerPublicationWS extends BaseWS {

    public SupprimerPublicationWS(WSCallback act, String idPub) {
        super(act);
        // Session values come from ConfigFactory at construction, so build the request only once a
        // user id and token are set.
        String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        mMethod = Method.DELETE;
        mWsService = "pubs/"+idPub;
        addParameter("user_id", ConfigFactory.getInstance().getUid());
        addParameter("loc", loc);
        addParameter("lang", lang);
        addParameter("token", ConfigFactory.getInstance().getAuthToken());
    }

    public void parseWSResponse(JSONObject jo) {
        // On failure this method calls nothing, so the caller hears nothing back through
        // onWSCompleted.
        if(wsHasSucceeded()){

            if (mCallback != null) {
                mCallback.onWSCompleted(this);
            }
        }
    }
}
