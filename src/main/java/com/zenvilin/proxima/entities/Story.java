/*
 * Builds a story from a server JSON object, with text, an optional external link, location
 * distance, video or carousel media, likes and moderation data, but no sharing fields. One try
 * block parses fields in order; a failing read is logged and leaves the remaining fields at their
 * defaults. isLiked merges the server flag with the StoryLikees session buffer, and static helpers
 * derive media paths under /pics/story/.
 */
package com.zenvilin.proxima.entities;

import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.zenvilin.proxima.buffers.StoryLikees;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.utilities.DateConvertUtility;
import com.zenvilin.proxima.utilities.DistanceUtility;
import com.zenvilin.proxima.utilities.Misc;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Story {

    public String contenu = "-";
    public String pubId = "";
    public Location loc = null;
    public Uri externalUrl = null;
    public Date date = null;
    public Double distance = null; // distance à ma position ou à ma pos de rechercher
    public Integer nbLikes = null;

    private boolean liked = false;

    public User sender = null;

    public String contenuCourt = null;
    public boolean hasVideo = false;
    public String extensionVideo = null;
    public boolean delByModo = false;
    public int nbImagesDansCarrousel = 0;

    public final int maxLengthContenuCourt = 600;

    public ArrayList<String> messagesSignalements = new ArrayList<String>();

    public Date dateTri = null ;

    public Story(JSONObject jo) {

        try {

            // message is required; when it is missing, getString throws and every other field
            // keeps its default.
            contenu = Misc.decodeSpecialChars(jo.getString( "message" )) ;
            // Texts over 600 characters are cut to 600 plus " ..."; e.g. 601 characters give the
            // first 600 and the suffix.
            if (contenu.length() > maxLengthContenuCourt) {
                contenuCourt = contenu.substring( 0, maxLengthContenuCourt) + " ..." ;
            } else {
                contenuCourt = contenu ;
            }

            if ( jo.has( "ext_url" )) {
               // Uri.parse does not validate the string; an absent key leaves externalUrl null.
               externalUrl = Uri.parse(jo.getString("ext_url")) ;
            } else {
                externalUrl = null ;
            }
            if ( jo.has( "loc" )) {
                // Accepts a JSON array or a JSON object, each with its own builder; distance is
                // computed only when a location was built.
                Object obj = jo.get( "loc" );
                if (obj instanceof  JSONArray) {
                    loc = DistanceUtility.buildLocationFromArray( (JSONArray)obj );
                } else if (obj instanceof JSONObject) {
                    loc = DistanceUtility.buildLocationFromBsonObject( (JSONObject)obj );
                }

                if (loc != null) {
                    distance = DistanceUtility.calcDistanceBsonLocObjectToMyPos(loc);
                }
            }

            if (jo.has("vdo"))  {
                hasVideo = true ;
                extensionVideo = jo.getString("vdo") ;
            } else  {
                hasVideo = false ;
                extensionVideo = null ;
            }

            // Only the key's presence counts; isLiked adds the session buffer on top of this flag.
            if (jo.has("lkd")) liked =  true ; else liked = false ;
            if (jo.has("csl")) nbImagesDansCarrousel =  jo.getInt("csl") ;

            if ( jo.has( "id" )) pubId = jo.getString( "id" )  ;
            if ( jo.has( "date" )) date = DateConvertUtility.UTCStringToCurrentTimezoneDate( jo.getString("date")) ;

            // Without dt the sort date is simply date, since stories carry no share date.
            if ( jo.has( "dt" )) {
                dateTri = DateConvertUtility.UTCStringToCurrentTimezoneDate(jo.getString("dt"));

            } else {
                dateTri = date ;
            }

            // Report messages are appended in array order; an absent key leaves the list empty,
            // not null.
            if (jo.has("signalements")) {
                JSONArray signalements = jo.getJSONArray("signalements") ;
                for (int i = 0; i < signalements.length(); i++) {
                    messagesSignalements.add(signalements.getString(i)) ;
                }
            }
            if (jo.has("del_by_modo")) {
                delByModo = true ;
            }

            // sender stays null when absent, and isMyPublication() then returns false.
            if ( jo.has( "sender" )) {
                sender = new User( jo.getJSONObject("sender") );
            }

            // nbLikes stays null, not 0, when the key is absent.
            if ( jo.has( "nb_likes" )) nbLikes = new Integer( jo.getInt( "nb_likes" ) );

        } catch (Exception e) {
            Log.d( "commbuild", "erreur lors de la construction de la publication depuis json : " + e.getMessage());
        }
    }



    /**
     * True if either the server flag or the StoryLikees session record marks this story as liked.
     */
    public boolean isLiked() {
        if (liked) return true ;
        if (StoryLikees.getInstance().wasLikedDuringSession(pubId)) return true ;
        return false ;
    }

    // url d'une image du carrousel
    public static String getUrlImagePourCarrousel(int num, String pubId) {
        return pubId + "_" + String.valueOf(num) ;
    }
    public static String getUrlImagePourCarrouselWithExtension(int num, String pubId) {
        // E.g. num 1 and pubId "s9" give "/pics/story/s9_1.jpg".
        String res = "/pics/story/" + getUrlImagePourCarrousel( num, pubId ) ;
        if (res == null) return res ;
        return res + ".jpg" ;
    }

    // url de la dernière partie d'une vidéo ( sans l'extension )
    public static String getUrlVideo(String pubId) {
        return pubId + "_vid" ;
    }
    public static String getUrlVideoWithExtension(String pubId, String extension) {
        // E.g. pubId "s9" and extension "mp4" give "/pics/story/s9_vid.mp4".
        String res = "/pics/story/" + getUrlVideo( pubId ) ;
        if (res == null) return res ;
        return res + "." + extension ;
    }


    /*
    * Indique si la publication est la publication du user connecté
    * */
    public boolean isMyPublication() {

        // A null sender means the story is not the user's; otherwise the sender id is compared
        // with the uid from ConfigFactory.
        if (sender == null) return false ;
        return sender.id.equals( ConfigFactory.getInstance().getUid());
    }
}
