/*
 * Loads a page of publications from all of the current user's groups with a GET to
 * "users/{uid}/groupes/pubs". Only location, token and an optional page number are sent.
 * parseWSResponse keeps the raw reply, turns each element of res.pubs into a Publication in the
 * list, then calls back; getPubs is empty before that.
 */
package com.zenvilin.proxima.webservices.groupes;

import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListePubsGroupesUserWS extends BaseWS {

    private JSONObject retour = null;
    private ArrayList<Publication> pliste = new ArrayList<Publication>();

    public ArrayList<Publication> getPubs() {
        return pliste;
    }

    public JSONObject getRetourJson() {
        return retour;
    }

    public ListePubsGroupesUserWS(WSCallback act, Integer numPage, Short modePubs) {
        super(act);

        String location = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();

        mMethod = Method.GET;
        mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/groupes/pubs";

        // No user_id parameter is added; the user is identified by the path and the token.
        addParameter("loc", location);

        // A null page number leaves num_page out; a value such as 2 is sent as "2".
        if (numPage != null) {
            addParameter("num_page", numPage.toString());
        }
        addParameter("token", ConfigFactory.getInstance().getAuthToken());
    }

    @Override
    public void parseWSResponse(JSONObject response) {
        try {
            if (wsHasSucceeded()) {
                retour = response;
                if (response.has("res")) {
                    // res must be an object holding a pubs array; if either shape is wrong, the
                    // thrown JSONException goes to handleError and no callback is made.
                    JSONObject infosPubsGroupe = response.getJSONObject("res");
                    JSONArray pubsReponse = infosPubsGroupe.getJSONArray("pubs");
                    for (int i = 0; i < pubsReponse.length(); i++) {
                        JSONObject curPubInfo = pubsReponse.getJSONObject(i);
                        Publication curPub = new Publication(curPubInfo);
                        pliste.add(curPub);
                    }
                }
                // Also reached when res is absent, with an empty list.
                if (mCallback != null) mCallback.onWSCompleted(ListePubsGroupesUserWS.this);
            }
        }
        catch (Exception e) {
            // parsing failed, return error
            handleError(e.getMessage());
        }
    }

}
