/*
 * Loads one story with a GET on stories/{pubId}. On success it keeps the raw response and, if the
 * response has a "pub" object, builds a Story from it. Callers read it through getPublication().
 */
package com.zenvilin.proxima.webservices.stories;

import com.zenvilin.proxima.entities.Groupe;
import com.zenvilin.proxima.entities.Story;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class GetDetailStoryWS extends BaseWS {

    private JSONObject retour = null;

    /**
     * Stays null when the response has no "pub" key, yet onWSCompleted still fires, so callers
     * must null-check getPublication().
     */
    private Story pub = null;
    private Groupe groupe = null;

    public JSONObject getRetourJson() {
        return retour;
    }

    public Story getPublication() {
        return pub;
    }



    public GetDetailStoryWS(WSCallback act,String pubId) {
        super(act);
        String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        mMethod = Method.GET;
        mWsService = "stories/"+pubId;

        addParameter("user_id",ConfigFactory.getInstance().getUid());
        addParameter("loc",loc);
        addParameter("token",ConfigFactory.getInstance().getAuthToken());
    }

    public void parseWSResponse(JSONObject jo) {

        try {
            if(wsHasSucceeded()){
                // Stored before the Story is built, so getRetourJson() has the response even when
                // Story construction throws.
                retour = jo;

                if(jo.has("pub")){
                    // The Story constructor reads from retour, which here is the same object as
                    // jo.
                    pub = new Story(retour.getJSONObject("pub"));
                }

                if (mCallback != null) {
                    mCallback.onWSCompleted(this);
                }
            }
        } catch (Exception e) {
            handleError(e.getMessage());
        }
    }
}
