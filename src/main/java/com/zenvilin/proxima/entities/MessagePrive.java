/*
 * Builds one private message from a JSON object and ties it to the thread id passed in. Keys are
 * read only when present, except content, whose absence throws and leaves every other field at its
 * default; errors are logged, never rethrown.
 */
package com.zenvilin.proxima.entities;

import android.util.Log;

import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.DateConvertUtility;
import com.zenvilin.proxima.utilities.Misc;

import java.util.Date;

import org.json.JSONObject;

public class MessagePrive {

    public String contenu = "-";
    public Date date = null;
    public String pseudoSender = null;
    public String idSender = null;
    public String urlImage = null;
    public boolean shouldDisplayFullDate = false;
    public String threadId = null;
    public Long messageIdx = null;

    public MessagePrive(JSONObject jo, String aThreadId) {


        threadId = aThreadId ;

        try {

            contenu = Misc.decodeSpecialChars(jo.getString("content"));

            if (jo.has("sender_id")) idSender = jo.getString("sender_id");

            if (jo.has("url_pic")) {

                String url = jo.getString("url_pic") ;
                if (!url.startsWith("http")) {
                    urlImage =  ProxApplication.baseUrlPics +  url;
                } else {
                    urlImage = url ;
                }
            }
            if (jo.has("idx")) {
                // messageIdx stays null, not 0, when idx is absent.
                messageIdx = jo.getLong("idx") ;
            }
            if (jo.has("date")) {
                date = DateConvertUtility.UTCStringToCurrentTimezoneDate(jo.getString("date"));
            }
            if (jo.has("sender_pseudo")) {
                String ps = Misc.decodeSpecialChars(jo.getString("sender_pseudo"));
                // Uppercases the first character only, e.g. "alice" becomes "Alice"; if this step
                // throws on an empty pseudo, fields parsed earlier, such as date and urlImage, are
                // already set.
                pseudoSender = ps.substring(0, 1).toUpperCase() + ps.substring(1);
            }

        } catch (Exception e) {
            Log.d("commbuild", "erreur lors de la construction du message prive depuis json : " + e.getMessage());
        }
    }
}
