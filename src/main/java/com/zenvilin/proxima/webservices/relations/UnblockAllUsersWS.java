/*
 * Sends a DELETE on the current user's block collection, users/{uid}/block, to unblock everyone at
 * once. It always sets ConfigFactory.needFullReload when the response is parsed. onWSCompleted
 * runs only on success.
 */
package com.zenvilin.proxima.webservices.relations;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

/**
 * déblocage de tout le monde
 */
public class UnblockAllUsersWS extends BaseWS {


    public UnblockAllUsersWS(WSCallback act) {
        super(act);
        String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        mMethod = Method.DELETE;
        mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/block";
        addParameter("loc", loc);
        addParameter("lang", lang);
        addParameter("token", ConfigFactory.getInstance().getAuthToken());
    }

    public void parseWSResponse(JSONObject jo) {

        // Set before the success check, so the reload flag is raised even after a failed call.
        ConfigFactory.getInstance().needFullReload = true;

        if(wsHasSucceeded()) {
            if(mCallback != null){mCallback.onWSCompleted(this);}
        }
    }
}
