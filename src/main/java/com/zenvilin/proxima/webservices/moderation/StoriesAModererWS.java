/*
 * Fetches moderate/stories with a GET and keeps the raw JSON reply. The callback is told after the
 * reply is saved, and reads it through getRetourJson.
 */
package com.zenvilin.proxima.webservices.moderation;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class StoriesAModererWS extends BaseWS {
    /**
     * Remains null unless a successful response has arrived.
     */
    private JSONObject retour = null;

    public StoriesAModererWS(WSCallback act) {
        super(act);
        String coords = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());

        String lang = ConfigFactory.getInstance().getLang();

        mMethod = Method.GET;
        mWsService = "moderate/stories";

        this.addParameter("user_id", ConfigFactory.getInstance().getUid());
        this.addParameter("loc", coords);
        this.addParameter("lang", lang);
        this.addParameter("token", ConfigFactory.getInstance().getAuthToken());
    }

    /**
     * Null if the request has not yet succeeded.
     */
    public JSONObject getRetourJson() {
        return retour;
    }

    @Override
    public void parseWSResponse(JSONObject response) {
        try {
            if (wsHasSucceeded()) {
                // Assigned before the callback so onWSCompleted sees the data.
                retour = response;

                if (mCallback != null)
                    mCallback.onWSCompleted(this);
            }
        } catch (Exception e) {
            // Any exception in this block, the callback included, is reported through handleError
            // with its message.
            handleError(e.getMessage());
        }

    }
}
