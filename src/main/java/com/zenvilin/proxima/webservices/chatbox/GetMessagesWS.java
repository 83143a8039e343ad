/*
 * Builds a GET request for the chatbox messages of the device's country and keeps the raw JSON
 * reply. The constructor sets the method, the service path and the query parameters from
 * ConfigFactory state and the device locale. parseWSResponse is called with the server reply; it
 * stores the reply in retour and notifies the callback, so getRetourJson returns null until a
 * successful reply has been parsed.
 */
package com.zenvilin.proxima.webservices.chatbox;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.DateConvertUtility;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.util.Date;

import org.json.JSONObject;

public class GetMessagesWS extends BaseWS {

    /**
     * Raw server reply, set only in parseWSResponse after wsHasSucceeded() returns true.
     */
    private JSONObject retour = null;

    public JSONObject getRetourJson() {
        return retour;
    }

    public GetMessagesWS(WSCallback act, Date dateMin, Date dateMax) {
        super(act);

        // Both bounds are converted to UTC strings; a null result leaves the matching from or to
        // parameter out, as the checks below show.
        String dateMinUtc = DateConvertUtility.currentTimezoneDateToUTCString(dateMin);
        String dateMaxUtc = DateConvertUtility.currentTimezoneDateToUTCString(dateMax);

        String location = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        // The country code from the locale of the app resources goes into the path, e.g.
        // "chatbox_country/FR".
        String country = ProxApplication.getApplication().getResources().getConfiguration().locale.getCountry();

        String lang = ConfigFactory.getInstance().getLang();

        mMethod = Method.GET;
        mWsService = "chatbox_country/"+country;

        addParameter("loc", location);
        addParameter("lang", lang);
        addParameter("user_id", ConfigFactory.getInstance().getUid());
        addParameter("token", ConfigFactory.getInstance().getAuthToken());
        if (dateMinUtc != null) addParameter("from", dateMinUtc);
        if (dateMaxUtc != null) addParameter("to", dateMaxUtc);
    }

    @Override
    public void parseWSResponse(JSONObject response) {
        try {
            if (wsHasSucceeded()) {
                retour = response;
                if (mCallback != null) mCallback.onWSCompleted(GetMessagesWS.this);

            }
        }
        catch (Exception e) {
            // Any exception thrown while handling the reply, including one from the callback, is
            // passed to handleError by its message.
            handleError(e.getMessage());
        }
    }
}
