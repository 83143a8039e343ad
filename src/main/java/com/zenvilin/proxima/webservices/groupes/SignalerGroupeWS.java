/*
 * Reports a group with a PUT to "groupes/{groupeId}/report", sending the caller's id, location,
 * language, token and an optional reason text. On success the callback receives this instance; the
 * reply content is not read.
 */
package com.zenvilin.proxima.webservices.groupes;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class SignalerGroupeWS extends BaseWS {

    public SignalerGroupeWS(WSCallback act, String groupeId, String raison) {
        super(act);

        String location = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();

        mMethod = Method.PUT;
        mWsService = "groupes/"+groupeId+"/report";

        addParameter("user_id", ConfigFactory.getInstance().getUid());
        addParameter("loc", location);
        addParameter("lang", lang);
        addParameter("token", ConfigFactory.getInstance().getAuthToken());

        // A null reason leaves message out of the request.
        if (raison != null) addParameter("message", raison);
    }

    @Override
    public void parseWSResponse(JSONObject response) {

        // There is no try/catch here, so any exception from wsHasSucceeded() or from the callback
        // propagates to the caller of parseWSResponse.
        if (wsHasSucceeded()) {
            // appeler le callback si besoin
            if (mCallback != null) mCallback.onWSCompleted(SignalerGroupeWS.this);
        }
    }
}
