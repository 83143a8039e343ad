/*
 * Sends a PUT request asking the server to change the signed-in user's email, then notifies the
 * callback on success. The uid, token, location and language are read from the ConfigFactory
 * singleton once, at construction.
 */
package com.zenvilin.proxima.webservices.users;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class AskForEmailChangeWS extends BaseWS {

    public AskForEmailChangeWS(WSCallback act, String newEmail)
    {
        super(act);
        final String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        final String lang = ConfigFactory.getInstance().getLang();

        mMethod = Method.PUT;
        mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/request_email_change";

        addParameter("loc", loc);
        addParameter("lang", lang);     // language
        addParameter("token",ConfigFactory.getInstance().getAuthToken());
        // The new address goes out as given, without the trim and lowercase that RegisterUserWS
        // and LoginWS apply to emails.
        addParameter("email", newEmail);



    }

    @Override
    public void parseWSResponse(JSONObject json) {
        if ( wsHasSucceeded() ) {
            if (mCallback != null )
                mCallback.onWSCompleted(this);
        }
    }
}
