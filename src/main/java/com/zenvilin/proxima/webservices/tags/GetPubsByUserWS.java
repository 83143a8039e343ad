/*
 * Asks for the publications of one user with a GET on "pubs/byuser/" followed by the raw user id,
 * adding no parameters. The successful reply is stored for getRetourJson, then the callback is
 * notified.
 */
package com.zenvilin.proxima.webservices.tags;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class GetPubsByUserWS extends BaseWS {

    private JSONObject retour;

    public GetPubsByUserWS(WSCallback act, String userId) {
        super(act);

        retour = null;

        BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        ConfigFactory.getInstance().getLang();

        mMethod = Method.GET;

        // String concatenation turns a null userId into the path "pubs/byuser/null".
        mWsService = "pubs/byuser/"+userId;

    }

    public JSONObject getRetourJson()
    {
        return retour;
    }

    @Override
    public void parseWSResponse(JSONObject jsonResponse) {

        if(wsHasSucceeded())
        {
            retour = jsonResponse;

            if(mCallback!= null)
                mCallback.onWSCompleted(this);
        }

    }

}
