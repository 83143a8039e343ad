/*
 * Fetches the publications of one group with a GET to "groupes/{groupeId}/pubs", together with the
 * group's details and the caller's role in it. The constructor adds an optional search text and a
 * lower date bound converted to UTC. parseWSResponse reads res.info into infosGroupe, res.membre
 * into isMembre, res.admin into infosGroupe.isAdmin and res.pubs into the publication list, then
 * calls back. Callers must read the public fields only after onWSCompleted.
 */
package com.zenvilin.proxima.webservices.groupes;

import com.zenvilin.proxima.entities.Groupe;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.utilities.DateConvertUtility;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListePublicationsGroupeWS extends BaseWS {

    private JSONObject retour = null;
    private ArrayList<Publication> pliste = new ArrayList<Publication>();

    public ArrayList<Publication> getPubs() {
        return pliste;
    }

    public JSONObject getRetourJson() {
        return retour;
    }

    /**
     * Stays null when the reply lacks res, even though the callback is still made in that case.
     */
    public Groupe infosGroupe = null;
    /**
     * True only when res.membre equals 1; any other integer, such as 0 or 2, gives false.
     */
    public boolean isMembre = false;



    public ListePublicationsGroupeWS(WSCallback act, Date dateMin, String groupeId, String contenant) {
        super(act);

        String location = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();

        mMethod = Method.GET;
        mWsService = "groupes/"+groupeId+"/pubs";

        addParameter("user_id", ConfigFactory.getInstance().getUid());
        addParameter("loc", location);
        if (contenant != null) addParameter("search", contenant);

        // A null dateMin, or a conversion that gives null, means no date_min parameter, so no
        // lower bound is sent.
        String dateMinUtc = DateConvertUtility.currentTimezoneDateToUTCString(dateMin);
        if (dateMinUtc != null) {
            addParameter("date_min", dateMinUtc.toString());
        }
        addParameter("token", ConfigFactory.getInstance().getAuthToken());
    }

    @Override
    public void parseWSResponse(JSONObject response) {
        try {
            if (wsHasSucceeded()) {
                retour = response;
                if (response.has("res")) {
                    JSONObject infosPubsGroupe = response.getJSONObject("res");
                    // Order matters: infosGroupe must exist before its isAdmin flag is set two
                    // lines below.
                    infosGroupe = new Groupe(infosPubsGroupe.getJSONObject("info"));
                    // getInt throws if membre is missing or not numeric, which stops parsing and
                    // skips the callback; infosGroupe may already be set at that point.
                    isMembre = infosPubsGroupe.getInt("membre") == 1;
                    infosGroupe.isAdmin = infosPubsGroupe.getInt("admin") == 1;
                    JSONArray pubsReponse = infosPubsGroupe.getJSONArray("pubs");
                    for (int i = 0; i < pubsReponse.length(); i++) {
                        JSONObject curPubInfo = pubsReponse.getJSONObject(i);
                        Publication curPub = new Publication(curPubInfo);
                        pliste.add(curPub);
                    }
                }
                // Runs whether or not res was present; when it is absent, infosGroupe is null and
                // the list is empty.
                if (mCallback != null) mCallback.onWSCompleted(ListePublicationsGroupeWS.this);
            }
        }
        catch (Exception e) {
            // parsing failed, return error
            handleError(e.getMessage());
        }
    }

}
