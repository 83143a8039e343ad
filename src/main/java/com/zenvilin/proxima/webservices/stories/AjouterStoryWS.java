/*
 * POSTs a new story to "stories". Only the optional fields that are given are sent. It then reads
 * the id the server assigned from info_story.id in the response. Callers get that id with
 * getGeneratedPubId() once onWSCompleted fires. A missing key or a JSON error goes to handleError
 * instead.
 */
package com.zenvilin.proxima.webservices.stories;

import android.net.Uri;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class AjouterStoryWS extends BaseWS {
    /**
     * Stays null until a successful response with info_story.id is parsed.
     */
    String generatedPubId = null;

    public String getGeneratedPubId() {
        return generatedPubId;
    }

    /**
     * ajouter une story
     * @param rayon      rayon de visibilité de la story
     * @param nbImagesDansCarrousel carrousel d'images
     * @param typeVideo  type de lecteur video
     * @param externalContentUri contenu externe
     */
    public AjouterStoryWS(WSCallback act, String message, Float rayon, Integer nbImagesDansCarrousel, String typeVideo, Uri externalContentUri) {
        super(act);
        mMethod = Method.POST;
        mWsService = "stories";
        String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        String userId = ConfigFactory.getInstance().getUid();
        String authToken = ConfigFactory.getInstance().getAuthToken();
        addParameter("lang", lang);
        addParameter("user_id", userId);
        addParameter("token", authToken);
        // Each optional argument is added only when non-null. For example, with a null Uri,
        // typeVideo and rayon, only lang, user_id, token, loc, message and csl can go out.
        if(externalContentUri != null) addParameter("external_content", externalContentUri.toString());
        if(typeVideo != null) addParameter("vdo", typeVideo);
        addParameter("loc", loc);
        // rayon is sent through Float.toString, so 500f goes out as "500.0".
        if(rayon != null) addParameter("distance", rayon.toString());
        if(message != null) addParameter("message", message);
        // csl is sent only for counts of 1 or more: null or 0 leaves it out, and 3 sends "3".
        if(nbImagesDansCarrousel != null && nbImagesDansCarrousel >= 1) addParameter("csl", nbImagesDansCarrousel.toString());
    }


    public void parseWSResponse(JSONObject jo) {
        try {
            if(wsHasSucceeded()){
                if(jo.has("info_story")){
                    // jo is rebound to the nested object, so the "id" lookup below reads
                    // info_story.id, not a top-level id.
                    jo = jo.getJSONObject("info_story");
                    if(jo.has("id")){
                        generatedPubId = jo.getString("id");
                        if (mCallback != null) {
                            mCallback.onWSCompleted(this);
                        }
                    }else{
                        // The same message is used whether info_story or its id is missing; in
                        // both cases onWSCompleted is not called.
                        handleError("no story info returned");
                    }
                }else{
                    handleError("no story info returned");
                }
            }
        } catch (JSONException e) {
            // JSONException covers a wrongly typed info_story or id; the message is passed on to
            // handleError.
            handleError(e.getMessage());
        }
    }
}
