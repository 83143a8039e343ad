/*
 * Sends a moderation decision for one publication as a PUT on pubs/<pubId>/moderate. It carries
 * the caller's identity, location, language and token plus the decision flags. The callback fires
 * only on success, and the reply is discarded.
 */
package com.zenvilin.proxima.webservices.moderation;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class ModererPubWS extends BaseWS
{


    public ModererPubWS(WSCallback act, String pubId, String message, boolean supprimer, boolean gardersignalable)
    {
        super(act);
        String coords = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());

        String lang = ConfigFactory.getInstance().getLang();

        mMethod = Method.PUT;
        mWsService = "pubs/" + pubId + "/moderate";

        this.addParameter("user_id", ConfigFactory.getInstance().getUid());
        this.addParameter("loc", coords);
        this.addParameter("lang", lang);
        // Only a true value adds keep_signalable="1". A false value adds nothing.
        if (gardersignalable)
            this.addParameter("keep_signalable", "1");
        this.addParameter("token", ConfigFactory.getInstance().getAuthToken());


        // Always sent. For example, supprimer=true gives "1" and false gives "0".
        this.addParameter("supprimer", supprimer ? "1" : "0");

        // The message parameter exists only when a non-null message is given.
        if (message != null)
        {
            this.addParameter("message", message);
        }
    }

    @Override
    public void parseWSResponse(JSONObject response)
    {
        // The callback is invoked only on success. Nothing here reports a failure to it.
        if (wsHasSucceeded())
        {
            if (mCallback != null)
                mCallback.onWSCompleted(this);
        }
    }


}
