/*
 * Accepts or refuses one request to join a group by sending a PUT to
 * "groupes/{groupeId}/join/{demandeId}", with the requester's id and the decision as parameters.
 * The reply body is not used, and success only notifies the callback.
 */
package com.zenvilin.proxima.webservices.groupes;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class RepondreADemandeRejoindreGroupeWS extends BaseWS {

    public RepondreADemandeRejoindreGroupeWS(WSCallback act, String groupeId, String demandeId, boolean accepter, String idDemandeur) {
        super(act);

        mMethod = Method.PUT;
        mWsService = "groupes/"+groupeId+"/join/"+demandeId;

        String location = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        String authToken = ConfigFactory.getInstance().getAuthToken();

        addParameter("user_id", ConfigFactory.getInstance().getUid());
        addParameter("lang", lang);
        // The requester's id travels as a parameter, separate from the request id in the path.
        addParameter("demandeur_id", idDemandeur);
        addParameter("token", authToken);
        addParameter("loc", location);
        // The decision is sent as "1" for true and "0" for false.
        addParameter("accepter", accepter ? "1" : "0");
    }

    @Override
    public void parseWSResponse(JSONObject response) {

        try {
            if (wsHasSucceeded()) {
                if (mCallback != null) mCallback.onWSCompleted(RepondreADemandeRejoindreGroupeWS.this);
            }
        }
        catch (Exception e) {
            handleError(e.getMessage());
        }
    }
}
