/*
 * Sends a PUT to "groupes/<groupeId>" that includes only the group fields the caller supplies.
 * Each optional argument becomes a parameter only when it is non-null, so passing null leaves that
 * field out of the request. Boolean flags are sent as "1" or "0". The "loc" value comes from the
 * loc argument, not from the stored current location. parseWSResponse only signals the callback on
 * success.
 */
package com.zenvilin.proxima.webservices.groupes;

import android.location.Location;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import org.json.JSONObject;

public class UpdateGroupeWS extends BaseWS
{
    public UpdateGroupeWS(WSCallback act, String groupeId, Boolean isOpened, String titre, String description, Boolean changePicture, Location loc)
    {
        super(act);

        mMethod = Method.PUT;
        mWsService = "groupes/" + groupeId;

        getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        String token = ConfigFactory.getInstance().getAuthToken();

        addParameter("user_id", ConfigFactory.getInstance().getUid());
        addParameter("lang", lang);
        addParameter("token", token);

        // The location is encoded as longitude, then '#', then latitude. For example, longitude
        // 2.35 and latitude 48.85 give "2.35#48.85".
        if (loc != null)
            addParameter("loc", loc.getLongitude() + "#" + loc.getLatitude());

        // Boxed Booleans give three cases: null skips "open", true sends "1" and false sends "0".
        // The "pic" flag below follows the same rule.
        if (isOpened != null)
            addParameter("open", isOpened ? "1" : "0");

        if (titre != null)
            addParameter("titre", titre);

        if (description != null)
            addParameter("desc", description);

        if (changePicture != null)
            addParameter("pic", changePicture ? "1" : "0");
    }

    public void parseWSResponse(JSONObject resp)
    {
        try
        {
            if (wsHasSucceeded() && mCallback != null)
                mCallback.onWSCompleted(UpdateGroupeWS.this);
        }
        catch (Exception e)
        {
            handleError(e.getMessage());
        }
    }
}
