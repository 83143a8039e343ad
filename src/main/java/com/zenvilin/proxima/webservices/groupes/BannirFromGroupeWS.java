/*
 * Sends a PUT that bans one user from a group, with the group id and the target user id in the
 * path "groupes/{groupeId}/ban/{userId}". The caller's id, language, token and location go as
 * parameters. The reply body is not read, and success only triggers the callback.
 */
package com.zenvilin.proxima.webservices.groupes;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class BannirFromGroupeWS extends BaseWS {

    public BannirFromGroupeWS(WSCallback act, String userIdAbanir, String groupeId) {
        super(act);

        mMethod = Method.PUT;
        mWsService = "groupes/"+groupeId+"/ban/"+userIdAbanir;

        String location = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        String token = ConfigFactory.getInstance().getAuthToken();

        addParameter("user_id", ConfigFactory.getInstance().getUid());
        addParameter("lang", lang);
        addParameter("token", token);
        addParameter("loc", location);
    }

    @Override
    public void parseWSResponse(JSONObject response) {

        try {
            if (wsHasSucceeded()) {
                // Reached only when wsHasSucceeded() is true; no data is kept, so callers learn of
                // success solely through onWSCompleted.
                if (mCallback != null) mCallback.onWSCompleted(BannirFromGroupeWS.this);
            }
        }
        catch (Exception e) {
            handleError(e.getMessage());
        }
    }
}
