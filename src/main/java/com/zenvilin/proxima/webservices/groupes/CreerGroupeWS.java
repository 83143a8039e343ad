/*
 * Creates a group with a POST to "groupes" and extracts the id the server assigns. The constructor
 * turns its flags into "1"/"0" parameters and chooses the location to send. parseWSResponse checks
 * the shape of the reply and sets generatedGroupeId before calling back, so getGeneratedGroupeId
 * is meaningful only inside or after onWSCompleted.
 */
package com.zenvilin.proxima.webservices.groupes;

import android.location.Location;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class CreerGroupeWS extends BaseWS {

    /**
     * Null until a successful reply containing res.groupe_id has been parsed.
     */
    String generatedGroupeId = null;

    public String getGeneratedGroupeId() {
        return generatedGroupeId;
    }

    public CreerGroupeWS(WSCallback act, String titre, String texte, boolean addPicture, String dateUTCExpires, boolean fairePreciseLoc, boolean isEvent, boolean isOpen, Location locEvent, Integer typeActivite) {
        super(act);

        mMethod = Method.POST;
        mWsService = "groupes";

        // An event location, when given, replaces the device's current location in the loc
        // parameter.
        String location = BaseWS.getWsParamFromLocation(locEvent != null ? locEvent : ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        String userId = ConfigFactory.getInstance().getUid();
        String authToken = ConfigFactory.getInstance().getAuthToken();

        addParameter("lang", lang);
        addParameter("user_id", userId);
        addParameter("token", authToken);

        addParameter("open", isOpen ? "1" : "0");

        addParameter("exact_loc", fairePreciseLoc ? "1" : "0");

        addParameter("loc", location);

        // A non-null activity type takes precedence: the event flag is then not sent, even when
        // isEvent is true. With typeActivite null and isEvent false, neither parameter is sent.
        if (typeActivite != null) addParameter("type_activite", typeActivite.toString());
        else {
            if (isEvent) addParameter("event", "1");
        }

        if (dateUTCExpires != null) addParameter("expires", dateUTCExpires);
        if (titre != null) addParameter("titre", titre);

        if (texte != null) addParameter("desc", texte);
        // pic is always sent, as "1" or "0", while titre, desc and expires are left out when null.
        addParameter("pic", addPicture ? "1" : "0");
    }

    @Override
    public void parseWSResponse(JSONObject response) {

        try {
            if (wsHasSucceeded()) {
                if (response.has("res")) {
                    // res is checked for a groupe key, but the id is read from res.groupe_id. For
                    // example, {"res":{"groupe":..., "groupe_id":"42"}} yields "42".
                    if (response.getJSONObject("res").has("groupe")) {
                        JSONObject groupeCree = response.getJSONObject("res");
                        if (groupeCree.has("groupe_id")) {
                            generatedGroupeId = groupeCree.getString("groupe_id");
                            if (mCallback != null) mCallback.onWSCompleted(CreerGroupeWS.this);
                        }
                        else {
                            // Each missing key reports the same message through handleError, and
                            // the callback is not called.
                            handleError("no pub info returned");
                        }
                    }
                    else {
                        handleError("no pub info returned");
                    }
                }
                else {
                    handleError("no pub info returned");
                }
            }
        }
        catch (JSONException e) {
            // Only JSONException is caught here; other exceptions propagate to the caller of
            // parseWSResponse.
            handleError(e.getMessage());
        }
    }
}
