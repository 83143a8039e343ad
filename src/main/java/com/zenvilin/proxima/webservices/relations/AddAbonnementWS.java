/*
 * POSTs to the current user's friends collection to add a subscription. The target is passed as
 * friend_id. On success it raises the shared ConfigFactory.needFullReload flag and only then
 * notifies the callback, so the flag is already set when the callback runs.
 */
package com.zenvilin.proxima.webservices.relations;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

/**
 * ajout d'un abonnement
 */

public class AddAbonnementWS extends BaseWS {

    public AddAbonnementWS(WSCallback act, String friendId) {
        super(act);
        String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        mMethod = Method.POST;
        // The path holds the uid read now; a later change of user in ConfigFactory does not alter
        // this request.
        mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/friends";
        addParameter("loc", loc);
        addParameter("lang", lang);
        addParameter("token",ConfigFactory.getInstance().getAuthToken());
        // A null friendId still produces a request, just without the friend_id parameter.
        if(friendId != null){
            addParameter("friend_id", friendId);
        }
    }

    public void parseWSResponse(JSONObject jo) {

        if(wsHasSucceeded()) {
            ConfigFactory.getInstance().needFullReload = true;
            if(mCallback != null){mCallback.onWSCompleted(this);}
        }

    }
}
