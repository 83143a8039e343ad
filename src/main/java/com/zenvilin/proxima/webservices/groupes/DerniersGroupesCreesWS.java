/*
 * Fetches a page of the latest created groups with a GET to "groupes/latest" and turns each entry
 * of the res array into a Groupe. The constructor adds the event mode and the page number only
 * when they are non-null. parseWSResponse keeps the raw reply, appends the parsed groups to the
 * list and then calls back, so getListeGroupes is filled only after a successful parse.
 */
package com.zenvilin.proxima.webservices.groupes;

import com.zenvilin.proxima.entities.Groupe;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DerniersGroupesCreesWS extends BaseWS {

    private JSONObject retour = null;
    /**
     * Starts empty and is only appended to, by parseWSResponse.
     */
    private ArrayList<Groupe> plisteGroupes = new ArrayList<Groupe>();

    public ArrayList<Groupe> getListeGroupes() {
        return plisteGroupes;
    }

    public JSONObject getRetourJson() {
        return retour;
    }

    public DerniersGroupesCreesWS(WSCallback act, Integer numPage, Integer modeEvents) {
        super(act);

        String location = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();

        mMethod = Method.GET;
        mWsService = "groupes/latest";

        addParameter("user_id", ConfigFactory.getInstance().getUid());

        if (modeEvents != null) {
            addParameter("event", modeEvents.toString());
        }

        addParameter("loc", location);

        if (numPage != null) addParameter("num_page", numPage.toString());
        addParameter("token", ConfigFactory.getInstance().getAuthToken());
    }

    @Override
    public void parseWSResponse(JSONObject response) {
        try {
            if (wsHasSucceeded()) {
                retour = response;
                // res must be a JSON array; a missing key or another type throws before any group
                // is added. An entry that fails in the middle of the loop leaves the earlier
                // groups in the list, and either failure goes to handleError.
                JSONArray groupesReponse = (JSONArray) response.get("res");
                for (int i = 0; i < groupesReponse.length(); i++) {
                    JSONObject curGroupeInfo = groupesReponse.getJSONObject(i);
                    Groupe curGroupe = new Groupe (curGroupeInfo);
                    plisteGroupes.add(curGroupe);
                }
                // The callback runs after the whole array is parsed, so an empty res array still
                // reports completion with an empty list.
                if (mCallback != null) mCallback.onWSCompleted(DerniersGroupesCreesWS.this);
            }
        }
        catch (Exception e) {
            // parsing failed, return error
            handleError(e.getMessage());
        }
    }
}
