/*
 * Asks the server to resend the account activation email with a POST. It uses only the address and
 * the stored language, so no uid or token is needed.
 */
package com.zenvilin.proxima.webservices.users;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class ResendActivationMailWS extends BaseWS {

    public ResendActivationMailWS(WSCallback act, String email)
    {
        super(act);
        mMethod = Method.POST;
        mWsService = "users/resend_activation";

        addParameter("lang", ConfigFactory.getInstance().getLang());
        addParameter("email", email.trim().toLowerCase());
    }

    @Override
    public void parseWSResponse(JSONObject json) {
        try {
            // Unlike most requests here, a failed call also reports through handleError, with a
            // fixed message.
            if ( wsHasSucceeded() ) {
                if (mCallback != null )
                    mCallback.onWSCompleted(this);

            } else
                handleError("no user id returned");

        } catch (Exception e) {
            handleError(e.getMessage());
        }
    }
}
