/*
 * Builds one chatbox message from a JSON object and tags it with the country passed in. Optional
 * keys are read only when present. Any parsing error is logged and swallowed, so fields not yet
 * reached keep their defaults.
 */
package com.zenvilin.proxima.entities;

import android.util.Log;

import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.DateConvertUtility;
import com.zenvilin.proxima.utilities.Misc;

import java.util.Date;

import org.json.JSONObject;

public class MessageChatbox {
    public String contenu = "-" ;
    public Date date = null ;
    public String pseudoSender = null ;
    public String idSender = null ;
    public String urlImage = null ;
    public boolean shouldDisplayFullDate = false ;

    public String country ;


    public MessageChatbox( JSONObject jo, String aCountry ) {

        country = aCountry ;

        try {

            // content is read without a has check, so a missing key throws at once and every field
            // below keeps its default.
            contenu = Misc.decodeSpecialChars(jo.getString( "content" )) ;

            if ( jo.has( "sender_id" )) idSender = jo.getString( "sender_id" ) ;

            if ( jo.has( "url_pic" )) {

                String url = jo.getString("url_pic") ;
                // Relative picture paths get ProxApplication.baseUrlPics in front; values starting
                // with http, which includes https, are kept as they are.
                if (!url.startsWith("http")) {
                    urlImage =  ProxApplication.baseUrlPics +  url;
                } else {
                    urlImage = url ;
                }
            }
            if ( jo.has( "date" )) {
                date = DateConvertUtility.UTCStringToCurrentTimezoneDate( jo.getString("date")) ;
            }
            if ( jo.has( "sender_pseudo" ))  {
                String ps = Misc.decodeSpecialChars(jo.getString( "sender_pseudo" )) ;
                // Uppercases only the first letter, e.g. "bob" gives "Bob"; an empty pseudo makes
                // substring throw, the catch absorbs it, and pseudoSender stays null.
                pseudoSender = ps.substring(0, 1).toUpperCase() + ps.substring(1);
            }

        } catch (Exception e) {
            Log.d( "commbuild", "erreur lors de la construction du message chatbox depuis json : " + e.getMessage());
        }
    }
}
