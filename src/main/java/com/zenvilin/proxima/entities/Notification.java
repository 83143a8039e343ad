/*
 * Builds a notification from a server JSON object, reading each key only when present and logging,
 * never rethrowing, any parsing error.
 */
package com.zenvilin.proxima.entities;

import android.util.Log;

import com.zenvilin.proxima.utilities.Misc;

import org.json.JSONObject;

public class Notification {

    public String contenu = "-" ;
    public String notifId = "" ;
    public String targetId = "" ;
    public String type = null ;
    public boolean lu = false ;


    public Notification(JSONObject jo) {

        try {

            if (jo.has("id")) notifId = jo.getString("id");

            if (jo.has("type")) type = jo.getString("type") ;

            // lu becomes true only when the value is exactly 1; 0 or other numbers leave it false,
            // and a non-numeric value throws, which skips notif_id and message.
            if (jo.has("lu") && jo.getInt("lu") == 1) lu = true ;

            if (jo.has("notif_id")) targetId = jo.getString("notif_id");

            if (jo.has("message")) contenu = Misc.decodeSpecialChars(jo.getString("message"));


        } catch (Exception e) {
            Log.d("notifbuilder", "erreur lors de la construction de la notif depuis json : " + e.getMessage());
        }
    }
}
