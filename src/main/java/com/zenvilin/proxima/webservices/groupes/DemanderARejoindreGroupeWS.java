/*
 * Posts a request to join one group to "groupes/{groupeId}/join", sending the caller's language,
 * user id, token and current location. Nothing from the reply is stored; on success the callback
 * receives this instance.
 */
package com.zenvilin.proxima.webservices.groupes;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class DemanderARejoindreGroupeWS extends BaseWS {


    public DemanderARejoindreGroupeWS(WSCallback act, String groupeId) {
        super(act);

        mMethod = Method.POST;
        mWsService = "groupes/"+groupeId+"/join";

        String location = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        String userId = ConfigFactory.getInstance().getUid();
        String authToken = ConfigFactory.getInstance().getAuthToken();

        addParameter("lang", lang);
        addParameter("user_id", userId);
        addParameter("token", authToken);
        addParameter("loc", location);
    }

    @Override
    public void parseWSResponse(JSONObject response) {

        try {
            if (wsHasSucceeded()) {
                // Called only if wsHasSucceeded() is true; a failed request reaches no callback
                // here.
                if (mCallback != null) mCallback.onWSCompleted(DemanderARejoindreGroupeWS.this);
            }
        }
        catch (Exception e) {
            // Exceptions, including those from the callback, are handed to handleError by their
            // message.
            handleError(e.getMessage());
        }
    }
}
