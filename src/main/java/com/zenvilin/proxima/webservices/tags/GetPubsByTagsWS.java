/*
 * Requests a page of publications matching a search text with a GET on a path ending in the
 * language code, sending user id, location and token. The successful reply is stored for
 * getRetourJson before the callback runs.
 */
package com.zenvilin.proxima.webservices.tags;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class GetPubsByTagsWS extends BaseWS {

    private JSONObject retour;

    public GetPubsByTagsWS(WSCallback act, String search, Integer numPage, Float distanceMetres) {
        super(act);

        retour = null;

        String userLoc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String locale = ConfigFactory.getInstance().getLang();

        mMethod = Method.GET;

        mWsService = "tags/pubs/"+locale;

        this.addParameter("user_id", ConfigFactory.getInstance().getUid());
        this.addParameter("loc", userLoc);
        this.addParameter("token", ConfigFactory.getInstance().getAuthToken());

        if(search!=null)
            addParameter("search", search);

        // The page number defaults to "1" when null; otherwise 3 is sent as "3".
        if(numPage!=null)
            addParameter("p", numPage+"");
        else
            addParameter("p", "1");

        // The distance goes out through Float.toString, so 500f is sent as "500.0"; it is left out
        // when null.
        if(distanceMetres!=null)
             addParameter("distance", distanceMetres.toString());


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
