/*
 * Sends a DELETE on users/{uid}/friends/{friendId} to remove a subscription. It always marks
 * ConfigFactory for a full reload when the response is parsed. It notifies the callback only on
 * success.
 */
package com.zenvilin.proxima.webservices.relations;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

/**
 * suppression d'un abonnement
 */

public class DelAbonnementWS extends BaseWS {

    public DelAbonnementWS(WSCallback act, String friendId) {
        super(act);
        String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        mMethod = Method.DELETE;
        // A null friendId is joined into the path as the text "null".
        mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/friends/"+friendId;
        addParameter("loc", loc);
        addParameter("lang", lang);
        addParameter("token", ConfigFactory.getInstance().getAuthToken());
    }

    public void parseWSResponse(JSONObject jo) {

        // The flag is set before the success check, so it is set even when the call failed.
        ConfigFactory.getInstance().needFullReload = true;

        if(wsHasSucceeded()) {
            if(mCallback != null){mCallback.onWSCompleted(this);}
        }
    }
}
