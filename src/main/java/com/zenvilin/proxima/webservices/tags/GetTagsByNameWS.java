/*
 * Searches tags by name with a GET on a path carrying the URL-encoded language, sending location,
 * token and user id, plus the search text when given. A successful reply is stored for
 * getRetourJson and the callback is notified.
 */
package com.zenvilin.proxima.webservices.tags;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.net.URLEncoder;

import org.json.JSONObject;

public class GetTagsByNameWS extends BaseWS {

    private JSONObject retour;

    public GetTagsByNameWS(WSCallback act, String search) {
        super(act);

        retour = null;

        String userLoc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String locale = ConfigFactory.getInstance().getLang();

        mMethod = Method.GET;

        try {
            // If encoding throws, the language is dropped and the path is just "tags/search"; a
            // null language also ends up here.
            mWsService = "tags/search/"+URLEncoder.encode(locale, "UTF-8");

        } catch (Exception e) {
            mWsService = "tags/search";
        }

        this.addParameter("loc", userLoc);

        this.addParameter("token", ConfigFactory.getInstance().getAuthToken());
        this.addParameter("user_id", ConfigFactory.getInstance().getUid());

        // Without a search text the parameter is omitted entirely.
        if(search!=null)
            addParameter("search", search);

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
