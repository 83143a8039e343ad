/*
 * Sends a PUT to users/<userId>/ban with the current uid, location, language, ban duration and
 * auth token. It tells the callback only when the base class reports success.
 */
package com.zenvilin.proxima.webservices.moderation;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class BannirUserWS extends BaseWS {


    public BannirUserWS(WSCallback act, String userId, String message, String duree) {
        super(act);
        // BaseWS turns the current location into one string, which is then sent as the loc
        // parameter.
        String coords = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());

        String lang = ConfigFactory.getInstance().getLang();

        mMethod = Method.PUT;
        mWsService = "users/" + userId + "/ban";

        this.addParameter("user_id", ConfigFactory.getInstance().getUid());
        this.addParameter("loc", coords);
        this.addParameter("lang", lang);
        this.addParameter("duree", duree);
        this.addParameter("token", ConfigFactory.getInstance().getAuthToken());

        // A null message is left out of the parameters, so the message is optional.
        if (message != null) {
            this.addParameter("message", message);
        }

    }

    @Override
    public void parseWSResponse(JSONObject response) {
        // The response body is ignored, and on failure nothing is passed to the callback from
        // here.
        if (wsHasSucceeded()) {
            if (mCallback != null)
                mCallback.onWSCompleted(this);
        }
    }


}
