/*
 * Removes the current user from a group by sending a DELETE to "users/{uid}/groupes/{groupeId}"
 * with language, token and location. The reply content is ignored, and success only notifies the
 * callback.
 */
package com.zenvilin.proxima.webservices.groupes;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class QuitterGroupeWS extends BaseWS {

    public QuitterGroupeWS(WSCallback act, String groupeId) {
        super(act);

        mMethod = Method.DELETE;
        mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/groupes/"+groupeId;

        String location = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        String authToken = ConfigFactory.getInstance().getAuthToken();

        addParameter("lang", lang);
        addParameter("token", authToken);
        addParameter("loc", location);
    }

    @Override
    public void parseWSResponse(JSONObject response) {

        try {
            if (wsHasSucceeded()) {
                // No callback is made when wsHasSucceeded() is false; exceptions go to handleError
                // below.
                if (mCallback != null) mCallback.onWSCompleted(QuitterGroupeWS.this);
            }
        }
        catch (Exception e) {
            handleError(e.getMessage());
        }
    }
}
