/*
 * Sends a DELETE to "groupes/<groupeId>" with the user id, language, auth token and encoded
 * location from ConfigFactory as parameters. No data is taken from the reply. parseWSResponse
 * reports completion to the callback only when wsHasSucceeded() holds, and sends the message of
 * any exception thrown on that path to handleError.
 */
package com.zenvilin.proxima.webservices.groupes;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class SupprimerGroupeWS extends BaseWS
{
    public SupprimerGroupeWS(WSCallback act, String groupeId)
    {
        super(act);

        mMethod = Method.DELETE;
        mWsService = "groupes/" + groupeId;

        // This is the same static helper that the sibling requests call unqualified through
        // inheritance.
        String loc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        String token = ConfigFactory.getInstance().getAuthToken();

        addParameter("user_id", ConfigFactory.getInstance().getUid());
        addParameter("lang", lang);
        addParameter("token", token);
        addParameter("loc", loc);
    }

    public void parseWSResponse(JSONObject resp)
    {
        try
        {
            if (wsHasSucceeded() && mCallback != null)
                mCallback.onWSCompleted(SupprimerGroupeWS.this);
        }
        catch (Exception e)
        {
            handleError(e.getMessage());
        }
    }
}
