/*
 * Fetches the stories visible to the current user from users/{uid}/stories, with an optional
 * radius. It parses stories.fresh into a list of Story objects sorted with StoriesComparatorDate.
 * It also builds a map from sender id to sender User. Parse failures inside the stories block are
 * only logged, and onWSCompleted still fires after a successful call. Callers then read
 * getStories() and getUserIdsStories().
 */
package com.zenvilin.proxima.webservices.stories;

import android.util.Log;

import com.zenvilin.proxima.entities.Story;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;
import com.zenvilin.proxima.webservices.tools.StoriesComparatorDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * recuperer les stories
 */

public class GetStoriesWS extends BaseWS {

    private JSONObject retour = null;

    /**
     * Cleared at each parse, unlike userIdsStories below.
     */
    private ArrayList<Story> ArrayListStories = new ArrayList<Story>();
    /**
     * Keyed by story.sender.id; never cleared, so senders from earlier parses stay in the map.
     */
    private HashMap<String, User> userIdsStories = new HashMap<String, User>();

    public JSONObject getRetourJson() {
        return retour;
    }

    public ArrayList<Story> getStories() {
        return ArrayListStories;
    }

    public HashMap<String, User> getUserIdsStories() {
        return userIdsStories;
    }

    /**
     * @param rayonMetres rayon en mètres, optionnel
     */
    public GetStoriesWS(WSCallback act, Float rayonMetres) {
        super(act);
        String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        mMethod = Method.GET;
        mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/stories";

        addParameter("loc",loc);
        addParameter("lang",lang);
        addParameter("token",ConfigFactory.getInstance().getAuthToken());

        if(rayonMetres != null){
            // Sent through Float.toString, so 1500f goes out as "1500.0".
            addParameter("rayon", rayonMetres.toString());
        }
    }

    public void parseWSResponse(JSONObject jo) {

        try {

            if(wsHasSucceeded()){
                retour = jo;

                try {
                    JSONObject jsonPubs = jo.getJSONObject("stories");

                    JSONArray jListNouvelles = jsonPubs.getJSONArray("fresh");
                    // getInt throws if nb_real_fresh is missing. The inner catch then runs before
                    // clear(), leaving the previous list untouched.
                    int nb_real_nouvelles = jsonPubs.getInt("nb_real_fresh");

                    ArrayListStories.clear();
                    // The array is walked from last to first, so for two stories by the same
                    // sender the lower index is put last and its sender object wins in the map.
                    // Entries that are not JSON objects are skipped: for [A, "x", C], C then A are
                    // added.
                    for (int i = jListNouvelles.length()-1; i >= 0; i--) {
                        if(jListNouvelles.get(i) instanceof JSONObject){
                            Story story = new Story((JSONObject)jListNouvelles.get(i));
                            ArrayListStories.add(story);
                            userIdsStories.put(story.sender.id, story.sender);
                        }
                    }
                    // Sorting happens after the loop, so the list order depends only on the
                    // comparator, not on the reverse walk.
                    Collections.sort(ArrayListStories, new StoriesComparatorDate());


                } catch (Exception e) {
                    Log.d("stories", "echec recup : " + e.getMessage());
                }

                // Runs whether or not the inner parsing succeeded, so an empty or partial list can
                // reach the callback.
                if (mCallback != null) {
                    mCallback.onWSCompleted(this);
                }
            }
        } catch (Exception e) {
            handleError(e.getMessage());
        }
    }
}
