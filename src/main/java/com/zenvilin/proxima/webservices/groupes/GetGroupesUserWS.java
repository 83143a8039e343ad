/*
 * Loads the current user's groups with a GET to "users/{uid}/groupes", sending location, token and
 * an optional event mode. parseWSResponse stores the raw reply, builds one Groupe per element of
 * the res array into plisteGroupes and then notifies the callback. Both getters therefore return
 * data only after a successful reply.
 */
package com.zenvilin.proxima.webservices.groupes;

import com.zenvilin.proxima.entities.Groupe;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetGroupesUserWS extends BaseWS {

    private JSONObject retour = null;
    private ArrayList<Groupe> plisteGroupes = new ArrayList<Groupe>();

    public ArrayList<Groupe> getListeGroupes() {
        return plisteGroupes;
    }

    public JSONObject getRetourJson() {
        return retour;
    }

    public GetGroupesUserWS(WSCallback act, Integer modeEvents) {
        super(act);

        String location = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();

        mMethod = Method.GET;
        // The user id goes into the path here rather than into a user_id parameter.
        mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/groupes";

        addParameter("loc", location);
        addParameter("token", ConfigFactory.getInstance().getAuthToken());

        // A null mode leaves the event parameter out entirely; any number is sent as its decimal
        // text, e.g. 1 becomes "1".
        if (modeEvents != null) {
            addParameter("event", modeEvents.toString());
        }
    }

    @Override
    public void parseWSResponse(JSONObject response) {
        try {
            if (wsHasSucceeded()) {
                retour = response;
                // A missing or non-array res throws before any group is added; the exception is
                // reported through handleError and the callback is not called.
                JSONArray groupesReponse = (JSONArray) response.get("res");
                for (int i = 0; i < groupesReponse.length(); i++) {
                    JSONObject curGroupeInfo = groupesReponse.getJSONObject(i);
                    Groupe curGroupe = new Groupe (curGroupeInfo);
                    plisteGroupes.add(curGroupe);
                }
                if (mCallback != null) mCallback.onWSCompleted(GetGroupesUserWS.this);
            }
        }
        catch (Exception e) {
            // parsing failed, return error
            handleError(e.getMessage());
        }
    }
}
