/*
 * Undoes a follow on a tag with a DELETE on a path holding the URL-encoded tag, sending the same
 * user id, location, language and token as FollowTagWS. On success it only notifies the callback
 * and reads nothing from the reply.
 */
package com.zenvilin.proxima.webservices.tags;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.net.URLEncoder;

import org.json.JSONObject;

public class UnfollowTagWS extends BaseWS {



    public UnfollowTagWS(WSCallback act, String tag) {
        super(act);

        String userLoc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String locale = ConfigFactory.getInstance().getLang();

        mMethod = Method.DELETE;

        try {
            // A null tag makes encode throw, so the request falls back to the path "tags/".
            mWsService = "tags/"+URLEncoder.encode(tag, "UTF-8")+"/unfollow";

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

            if(mCallback!= null)
                mCallback.onWSCompleted(this);
        }

    }

}
