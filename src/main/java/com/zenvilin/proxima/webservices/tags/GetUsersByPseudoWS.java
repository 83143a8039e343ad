/*
 * Looks users up by pseudo with a GET whose path ends in the URL-encoded pseudo, sending only the
 * location as a parameter. A successful reply is stored for getRetourJson before the callback is
 * told.
 */
package com.zenvilin.proxima.webservices.tags;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.net.URLEncoder;

import org.json.JSONObject;

public class GetUsersByPseudoWS extends BaseWS {

    private JSONObject retour;

    public GetUsersByPseudoWS(WSCallback act, String pseudo) {
        super(act);

        retour = null;

        String userLoc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        ConfigFactory.getInstance().getLang();

        mMethod = Method.GET;

        try {
            // A pseudo such as "jo smith" becomes "users/search/jo+smith"; a null pseudo throws
            // and leaves "users/search".
            mWsService = "users/search/"+URLEncoder.encode(pseudo, "UTF-8");

        } catch (Exception e) {
            mWsService = "users/search";
        }

        this.addParameter("loc", userLoc);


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
