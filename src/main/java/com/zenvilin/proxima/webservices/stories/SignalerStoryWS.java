/*
 * Reports a story with a PUT on stories/{idStory}/report, with the user id, location, language,
 * token and an optional message. The response body is ignored.
 */
package com.zenvilin.proxima.webservices.stories;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class SignalerStoryWS extends BaseWS {


    /**
     * signaler un story
     */
    public SignalerStoryWS(WSCallback act, String idStory, String message) {
        super(act);
        String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        mMethod = Method.PUT;
        mWsService = "stories/"+idStory+"/report";
        addParameter("user_id", ConfigFactory.getInstance().getUid());
        addParameter("loc", loc);
        addParameter("lang", lang);
        addParameter("token", ConfigFactory.getInstance().getAuthToken());
        // With a null message the report is still sent, just without a message parameter.
        if(message != null)addParameter("message", message);
    }

    public void parseWSResponse(JSONObject jo) {
        // Failure produces no callback here; only success calls onWSCompleted.
        if(wsHasSucceeded()){

            if (mCallback != null) {
                mCallback.onWSCompleted(this);
            }
        }
    }
}
