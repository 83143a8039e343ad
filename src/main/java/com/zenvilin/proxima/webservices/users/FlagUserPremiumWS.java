/*
 * Sends a PUT to the current user's fl resource with a check value derived from the uid and
 * location, and notifies the callback on success.
 */
package com.zenvilin.proxima.webservices.users;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class FlagUserPremiumWS  extends BaseWS {

    public FlagUserPremiumWS(WSCallback act)
    {
        super(act);

        final String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        final String lang = ConfigFactory.getInstance().getLang();

        mMethod = Method.PUT;
        mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/fl";

        addParameter("loc",loc);
        addParameter("lang",lang);
        addParameter("token",ConfigFactory.getInstance().getAuthToken());
        // The uid, location and a fixed suffix are joined, and the whole string is lowercased and
        // trimmed before hashing, so uid AB1 and ab1 yield the same c value.
        addParameter("c",sha256( (ConfigFactory.getInstance().getUid()+loc+"Log.d").toLowerCase().trim() ));
    }

    @Override
    public void parseWSResponse(JSONObject json) {
        if ( wsHasSucceeded() && mCallback!=null ) {

            mCallback.onWSCompleted(this);
        }
    }
}
