/*
 * POSTs to the current user's block collection to block one user, passed as block_id. On success
 * it raises ConfigFactory.needFullReload before calling onWSCompleted, so the callback sees the
 * flag already set.
 */
package com.zenvilin.proxima.webservices.relations;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class BlockUserWS extends BaseWS {
    public BlockUserWS(WSCallback act, String blockedUserId) {
        super(act);
        String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        mMethod = Method.POST;
        mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/block";
        addParameter("loc", loc);
        addParameter("lang", lang);
        addParameter("token",ConfigFactory.getInstance().getAuthToken());
        // A null blockedUserId still sends the request, just without block_id.
        if(blockedUserId != null){
            addParameter("block_id", blockedUserId);
        }
    }

    public void parseWSResponse(JSONObject jo) {

        if(wsHasSucceeded()) {
            ConfigFactory.getInstance().needFullReload = true;
            if(mCallback != null){mCallback.onWSCompleted(this);}
        }

    }
}
