/*
 * POSTs a like on stories/{pubId}/like, sending the story author's id and the liker's pseudo. On
 * success it records the story id in the StoryLikees singleton before notifying the callback, so
 * the buffer already holds the id when the callback runs.
 */
package com.zenvilin.proxima.webservices.stories;

import com.zenvilin.proxima.buffers.StoryLikees;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

/**
 * Like une story
 */

public class LikerStoryWS extends BaseWS {

    /**
     * Kept so that parseWSResponse can register the story in StoryLikees; it is only the
     * constructor argument.
     */
    String pubId = null;

    public LikerStoryWS(WSCallback act, String pubId,String userIdAuteurStory,String pseudoLikeur) {
        super(act);
        this.pubId = pubId;
        String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        mMethod = Method.POST;
        mWsService = "stories/"+pubId+"/like";

        addParameter("user_id", ConfigFactory.getInstance().getUid());
        addParameter("loc", loc);
        // The language goes out under the key "lng" here, not "lang" as in the sibling requests.
        addParameter("lng", lang);
        addParameter("user_id_auteur", userIdAuteurStory);
        addParameter("pseudo", pseudoLikeur);

        addParameter("token", ConfigFactory.getInstance().getAuthToken());
    }


    public void parseWSResponse(JSONObject jo) {
        if(wsHasSucceeded()){

            if(pubId != null){
                // Only done after wsHasSucceeded(), so a failed like is never recorded locally.
                StoryLikees.getInstance().addPubIdLike(pubId);
            }
            if (mCallback != null) {
                mCallback.onWSCompleted(this);
            }
        }
    }
}
