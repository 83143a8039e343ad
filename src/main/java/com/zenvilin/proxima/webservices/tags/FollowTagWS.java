/*
 * Sends a POST that makes the current user follow a tag, putting the URL-encoded tag in the
 * service path and the user id, location, language and token in the parameters. On success it sets
 * warningMotGrossier when the reply holds a "warning" key, then notifies the callback.
 */
package com.zenvilin.proxima.webservices.tags;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.net.URLEncoder;

import org.json.JSONObject;

public class FollowTagWS extends BaseWS {

    public boolean warningMotGrossier = false;

    public FollowTagWS(WSCallback act, String tag) {
        super(act);

        String userLoc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String locale = ConfigFactory.getInstance().getLang();

        mMethod = Method.POST;

        try {
            // A null tag makes encode throw, which leaves the path as "tags/".
            mWsService = "tags/"+URLEncoder.encode(tag, "UTF-8")+"/follow";

        } catch (Exception e) {
            mWsService = "tags/";
        }


        this.addParameter("user_id", ConfigFactory.getInstance().getUid());
        this.addParameter("loc", userLoc);
        this.addParameter("lang", locale);
        this.addParameter("token", ConfigFactory.getInstance().getAuthToken());

    }

    @Override
    public void parseWSResponse(JSONObject jsonResponse) {
        if(wsHasSucceeded())
        {

            if (jsonResponse.has("warning")){
                warningMotGrossier = true;
            }

            if(mCallback!= null)
                mCallback.onWSCompleted(this);
        }

    }

}
