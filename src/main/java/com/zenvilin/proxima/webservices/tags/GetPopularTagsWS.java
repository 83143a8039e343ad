/*
 * Fetches popular tags with a GET on a path that carries the URL-encoded language, and adds the
 * location only when one is available. A successful reply is kept whole for getRetourJson before
 * the callback is told.
 */
package com.zenvilin.proxima.webservices.tags;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.net.URLEncoder;

import org.json.JSONObject;

public class GetPopularTagsWS extends BaseWS {

    /**
     * Holds null until parseWSResponse sees a successful reply.
     */
    private JSONObject retour;

    public GetPopularTagsWS(WSCallback act) {
        super(act);

        retour = null;

        String userLoc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String locale = ConfigFactory.getInstance().getLang();

        mMethod = Method.GET;

        try {
           mWsService = "tags/popular/"+URLEncoder.encode(locale, "UTF-8");

        } catch (Exception e) {
            mWsService = "tags/popular";
        }


        // Unlike the other requests here, no loc parameter is sent when the location gives null.
        if(userLoc!=null)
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
