/*
 * Gets a page of pending requests to join groups with a GET to "groupes/join" and converts each
 * res element into a DemandeARejoindreGroupe. The constructor sends location, user id, token and
 * an optional page number. parseWSResponse keeps the raw reply, fills the list and calls back, and
 * getDemandes is empty before that.
 */
package com.zenvilin.proxima.webservices.groupes;

import com.zenvilin.proxima.entities.DemandeARejoindreGroupe;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListeDemandesARejoindreGroupeWS extends BaseWS {

    private JSONObject retour = null;
    /**
     * Only grows; each element comes from one res entry, in reply order.
     */
    private ArrayList<DemandeARejoindreGroupe> pliste = new ArrayList<DemandeARejoindreGroupe>();

    public ArrayList<DemandeARejoindreGroupe> getDemandes() {
        return pliste;
    }

    public JSONObject getRetourJson() {
        return retour;
    }

    public ListeDemandesARejoindreGroupeWS(WSCallback act, Integer numPage) {
        super(act);

        String location = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();

        mMethod = Method.GET;
        mWsService = "groupes/join";

        addParameter("loc", location);
        addParameter("user_id", ConfigFactory.getInstance().getUid());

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
                // Unlike the group lists, a reply without res is accepted: the list stays empty
                // and the callback still runs.
                if (response.has("res")) {
                    // When res is present it must be an array; otherwise getJSONArray throws and
                    // handleError gets the message.
                    JSONArray pubsReponse = response.getJSONArray("res");
                    for (int i = 0; i < pubsReponse.length(); i++) {
                        JSONObject curPubInfo = pubsReponse.getJSONObject(i);
                        DemandeARejoindreGroupe curPub = new DemandeARejoindreGroupe(curPubInfo);
                        pliste.add(curPub);
                    }
                }
                // Reached whether res is absent or present, as long as no entry failed to parse.
                if (mCallback != null) mCallback.onWSCompleted(ListeDemandesARejoindreGroupeWS.this);
            }
        }
        catch (Exception e) {
            // parsing failed, return error
            handleError(e.getMessage());
        }
    }

}
