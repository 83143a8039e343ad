/*
 * Deletes a story with a DELETE on stories/{idStory}, sending the current user id, location,
 * language and token. The response body is ignored; the callback hears only of success.
 */
package com.zenvilin.proxima.webservices.stories;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

/**
 * tentative de supprimer une story
 */
public class SupprimerStoryWS extends BaseWS {

    public SupprimerStoryWS(WSCallback act, String idStory) {
        super(act);
        String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        mMethod = Method.DELETE;
        // A null idStory is joined into the path as "stories/null".
        mWsService = "stories/"+idStory;
        addParameter("user_id", ConfigFactory.getInstance().getUid());
        addParameter("loc", loc);
        addParameter("lang", lang);
        addParameter("token", ConfigFactory.getInstance().getAuthToken());
    }

    public void parseWSResponse(JSONObject jo) {
        if(wsHasSucceeded()){

            if (mCallback != null) {
                mCallback.onWSCompleted(this);
            }
        }
    }
}
