/*
 * Searches groups by text with a GET to "groupes/search", adding the event mode and the page
 * number only when they are non-null. parseWSResponse stores the raw reply, maps every element of
 * the res array to a Groupe in plisteGroupes and then calls back. Results are therefore available
 * only from onWSCompleted onward.
 */
package com.zenvilin.proxima.webservices.groupes;

import com.zenvilin.proxima.entities.Groupe;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechercheGroupesWS extends BaseWS {

    private JSONObject retour = null;
    private ArrayList<Groupe> plisteGroupes = new ArrayList<Groupe>();

    public ArrayList<Groupe> getListeGroupes() {
        return plisteGroupes;
    }

    public JSONObject getRetourJson() {
        return retour;
    }

    public RechercheGroupesWS(WSCallback act, String search, Integer modeEvents, Integer numPage) {
        super(act);

        String location = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();

        mMethod = Method.GET;
        mWsService = "groupes/search";

        addParameter("user_id", ConfigFactory.getInstance().getUid());
        // Sent as given, unlike the optional parameters below, which are skipped when null.
        addParameter("search", search);
        addParameter("loc", location);

        if (modeEvents != null) {
            addParameter("event", modeEvents.toString());
        }

        if (numPage != null) addParameter("num_page", numPage.toString());
        addParameter("token", ConfigFactory.getInstance().getAuthToken());
    }

    @Override
    public void parseWSResponse(JSONObject response) {
        try {
            if (wsHasSucceeded()) {
                retour = response;
                // The cast requires res to be a JSON array: anything else throws
                // ClassCastException, and a missing key throws JSONException. Both are reported
                // through handleError.
                JSONArray groupesReponse = (JSONArray) response.get("res");
                for (int i = 0; i < groupesReponse.length(); i++) {
                    JSONObject curGroupeInfo = groupesReponse.getJSONObject(i);
                    Groupe curGroupe = new Groupe (curGroupeInfo);
                    plisteGroupes.add(curGroupe);
                }
                // An empty res array still leads here, giving the callback an empty list.
                if (mCallback != null) mCallback.onWSCompleted(RechercheGroupesWS.this);
            }
        }
        catch (Exception e) {
            // parsing failed, return error
            handleError(e.getMessage());
        }
    }
}
