/*
 * Fetches the current user's subscriptions with a GET on users/{uid}/friends. parseWSResponse
 * turns each element of the "res" array into a User and keeps the raw JSON. The callback then gets
 * onWSCompleted, or onWSError if parsing throws. Callers read the results through getAbonnements()
 * and getRetourJson() after the callback.
 */
package com.zenvilin.proxima.webservices.relations;

import android.util.Log;

import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * recuperer les abonnements
 */

public class GetAbonnementsWS extends BaseWS {

    /**
     * Raw response, kept only on success; it stays null until then.
     */
    private JSONObject retour = null;

    /**
     * This list is never cleared, so each call to parseWSResponse appends to the users added by
     * earlier calls.
     */
    private ArrayList<User> result = new ArrayList<User>();

    public JSONObject getRetourJson() {
        return retour;
    }

    public ArrayList<User> getAbonnements() {
        return result;
    }


    public GetAbonnementsWS(WSCallback act) {
        super(act);
        String loc = getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        String lang = ConfigFactory.getInstance().getLang();
        mMethod = Method.GET;
        mWsService = "users/"+ConfigFactory.getInstance().getUid()+"/friends";

        addParameter("loc", loc);
        addParameter("lang", lang);
        addParameter("token", ConfigFactory.getInstance().getAuthToken());
    }

    public void parseWSResponse(JSONObject jo) {

        if(wsHasSucceeded()){
            // retour is stored before parsing, so it is set even when parsing later throws.
            retour = jo;
            try {
                // getJSONArray throws if "res" is missing or not an array; the catch below then
                // reports it as an error.
                JSONArray jList = jo.getJSONArray("res");
                for (int i = 0; i < jList.length(); i++) {
                    JSONObject objPub = jList.getJSONObject(i);
                    // If an element fails mid-loop, the users already added stay in the list when
                    // onWSError is sent.
                    result.add(new User(objPub));
                }

                if (mCallback != null) {
                    mCallback.onWSCompleted(this);
                }
            } catch (Exception e) {
                Log.d("getabows","exception :"+e.getMessage());
                if (mCallback != null) {
                    mCallback.onWSError(this, e);
                }
            }
        }
    }
}
