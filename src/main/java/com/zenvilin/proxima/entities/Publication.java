/*
 * Turns one post JSON object from the server into a displayable publication, with the sharing
 * wrapper, location distances, counters, tags and moderation data. The constructor fills fields in
 * a fixed order inside one try block, so the first failing read stops parsing and leaves later
 * fields at their defaults. The liked state combines the server flag with a session buffer, and
 * static helpers derive picture and video paths from the post id. Instances sort by id and can be
 * shallow-copied with clone.
 */
package com.zenvilin.proxima.entities;

import android.location.Location;
import android.util.Log;

import com.zenvilin.proxima.buffers.PubLikees;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.DateConvertUtility;
import com.zenvilin.proxima.utilities.DistanceUtility;
import com.zenvilin.proxima.utilities.Misc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class Publication implements Comparable, Cloneable {

    public String contenu = "-";
    public String pubId = "";
    public Location loc = null;
    public String urlImageContenu = null;
    public Date date = null;
    public Date dateLastShared = null;
    public Double distance = null; // distance à ma position ou à ma pos de rechercher
    public Double distancePartageur = null; // distance de celui qui a partage le post à ma pos ou à ma pos de rechercher
    public Double maxDistanceParcourue = null;
    public Integer nbLikes = null;
    public boolean shared = false;
    public String specialType = null;

    /**
     * Holds only the server lkd flag; isLiked also consults the session buffer, so read the state
     * through isLiked.
     */
    private boolean liked = false;

    public Integer nbShares = null;
    public Integer nbComments = null;
    public User sender = null;

    public String contenuCourt = null;
    public HashSet<String> tags = null;
    public boolean hasVideo = false;
    public boolean hideOnMap = false;
    public String extensionVideo = null;
    public String pseudoSharer = null;
    public boolean delByModo = false;
    public int nbImagesDansCarrousel = 0;
    public String userIdSharer = null;
    public boolean shareable = true;
    public String messageShare = null; // non null = c'est un message partage ou à partager
    public boolean hasCommentsToModerate = false;

    public final int maxLengthContenuCourt = 600;

    public ArrayList<String> messagesSignalements = new ArrayList<String>();

    /**
     * Holds the server exact_loc integer, reset to 0 when the key is missing.
     */
    public int exactLoc = 0 ;

    public Groupe groupe = null ;

    /**
     * The sort date: the server dt value when given, otherwise the later of date and
     * dateLastShared, computed in the constructor.
     */
    public Date dateTri = null ;

    public Publication(JSONObject jo) {

        // A null object yields a publication with only field defaults, e.g. pubId "" and contenu
        // "-".
        if ( jo == null) {
            hasVideo = false ;
            return ;
        }

        try {

            // message is mandatory: getString throws when it is missing, so the catch is reached
            // before any other field is set.
            contenu = Misc.decodeSpecialChars(jo.getString( "message" )) ;
            // With the limit of 600, a 700-character text gives its first 600 characters followed
            // by " ..."; a 600-character text is kept whole.
            if (contenu.length() > maxLengthContenuCourt) {
                contenuCourt = contenu.substring( 0, maxLengthContenuCourt) + " ..." ;
            } else {
                contenuCourt = contenu ;
            }
            if ( jo.has( "loc" )) {
                // The location may arrive as a JSON array or as a JSON object, and each shape has
                // its own builder; any other type leaves loc and distance null.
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

            // These flags depend only on whether the key is present, not on the value stored under
            // it.
            hasCommentsToModerate =  jo.has( "com_a_moderer" ) ;
            if (jo.has("no_share"))  {
                shareable = false ;
            } else {
                shareable = true ;
            }

            if (jo.has("vdo"))  {
                hasVideo = true ;
                extensionVideo = jo.getString("vdo") ;
            } else  {
                hasVideo = false ;
                extensionVideo = null ;
            }
            hideOnMap = jo.has("hide_map") ;

            if (jo.has("lkd")) liked =  true ; else liked = false ;
            if (jo.has("csl")) nbImagesDansCarrousel =  jo.getInt("csl") ;

            if (jo.has("exact_loc")) exactLoc = jo.getInt("exact_loc") ; else exactLoc = 0 ;


            if (jo.has("dtshrd"))  dateLastShared = DateConvertUtility.UTCStringToCurrentTimezoneDate( jo.getString("dtshrd")) ;
            if ( jo.has( "id" )) pubId = jo.getString( "id" )  ;
            if ( jo.has( "date" )) date = DateConvertUtility.UTCStringToCurrentTimezoneDate( jo.getString("date")) ;

            // Worked case without dt: date 10:00 and dtshrd 12:00 give dateTri 12:00; with dtshrd
            // missing, dateTri is date, which is null if date was absent too.
            if ( jo.has( "dt" )) {
                dateTri = DateConvertUtility.UTCStringToCurrentTimezoneDate(jo.getString("dt"));

            } else {
                if (dateLastShared == null) { // post non partage
                    dateTri = date ;
                }   else if (date == null) {
                    dateTri = dateLastShared ;

                } else if (dateLastShared.after(date)) { // plus recent partage
                    dateTri = dateLastShared ;
                } else  {
                    dateTri = date ;
                }
            }

            // Unlike message urls, the pic url is always prefixed with baseUrlPics, without an
            // http check.
            if ( jo.has( "pic" )) {
                urlImageContenu = ProxApplication.baseUrlPics + jo.getJSONObject("pic").getString("url") ;
            }

            if (jo.has("signalements")) {
                JSONArray signalements = jo.getJSONArray("signalements") ;
                for (int i = 0; i < signalements.length(); i++) {
                    messagesSignalements.add(signalements.getString(i)) ;
                }
            }
            if (jo.has("del_by_modo")) {
                delByModo = true ;
            }
            // This block runs after dateTri was computed, so replacing date from message_share
            // below does not change dateTri.
            if ( jo.has( "message_share" )) {
                shared = true ;

                JSONObject msg = jo.getJSONObject( "message_share") ;
                if ( msg.has( "message" )) messageShare =Misc.decodeSpecialChars( msg.getString( "message"));
                if ( msg.has( "pseudo" )) {
                    String ps = Misc.decodeSpecialChars(msg.getString( "pseudo" )) ;
                    // An empty pseudo is kept as is, since substring(0, 1) needs at least one
                    // character.
                    pseudoSharer = ps.isEmpty() ? ps : ps.substring(0, 1).toUpperCase() + ps.substring(1);
                }
                if ( msg.has( "user_id" )) userIdSharer = msg.getString( "user_id" );

                if ( msg.has( "date" )) date = DateConvertUtility.UTCStringToCurrentTimezoneDate( msg.getString("date")) ;

                if ( msg.has( "loc" )) {
                    Object obj = msg.get( "loc" );
                    // This local loc shadows the field, so the post's own location is kept and
                    // only distancePartageur is computed from the sharer's position.
                    Location loc = null ;
                    if (obj instanceof  JSONArray) {
                        loc = DistanceUtility.buildLocationFromArray( (JSONArray)obj );
                    } else if (obj instanceof JSONObject) {
                        loc = DistanceUtility.buildLocationFromBsonObject( (JSONObject)obj );
                    }
                    if (loc != null) {
                        distancePartageur = DistanceUtility.calcDistanceBsonLocObjectToMyPos(loc);
                    }
                }
            } else {
                shared = false ;
            }


            if ( jo.has( "sender" )) {
                sender = new User( jo.getJSONObject("sender") );
            }

            if ( jo.has( "distance_partage" ) && maxDistanceParcourue == null) maxDistanceParcourue = new Double( jo.getDouble( "distance_partage" )) ;

            if ( jo.has( "nb_likes" )) nbLikes = new Integer( jo.getInt( "nb_likes" ) );

            // nbComments falls back to 0 when absent, whereas nbLikes and nbShares stay null.
            if ( jo.has( "nb_comms" )) nbComments = new Integer( jo.getInt( "nb_comms" ) ); else nbComments = 0 ;

            if ( jo.has( "shares" )) nbShares = new Integer( jo.getInt( "shares" ) );

            // Tags go into a set, so duplicates collapse; tags stays null rather than empty when
            // the key is missing, which isFake checks for.
            if ( jo.has( "tags" )) {
                JSONArray ja = jo.getJSONArray("tags") ;
                tags = new HashSet<String>() ;
                for (int i  = 0 ; i < ja.length() ; i++ ) {
                    tags.add( ja.getString(i)) ;
                }
            }

        } catch (Exception e) {
            Log.d( "commbuild", "erreur lors de la construction de la publication depuis json : " + e.getMessage());
        }
    }



    /**
     * Differs from the shared field: shared is true whenever message_share exists, whereas this
     * needs its message key as well.
     */
    public boolean isShare() {
        return messageShare != null ;
    }

    @Override
    public int compareTo(Object o) {

        // Orders by lexicographic pubId; passing anything but a Publication throws
        // ClassCastException.
        return pubId.compareTo(((Publication)o).pubId) ;
    }

    @Override
    public Publication clone() {

        // Object.clone makes a shallow copy, so loc, sender, tags, groupe and messagesSignalements
        // are shared between original and copy; the class implements Cloneable, so the catch is
        // not expected to run.
        Object o;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }

        return (Publication)o;
    }


    /**
     * True if the server reported the post as liked, or if the user liked it during the current
     * session as recorded by PubLikees.
     */
    public boolean isLiked() {
        if (liked) return true ;
        if (PubLikees.getInstance().wasLikedDuringSession(pubId)) return true ;
        return false ;
    }

    // url d'une image du carrousel
    public static String getUrlImagePourCarrousel(int num, String pubId) {
        // E.g. num 2 and pubId "abc" give "abc_2".
        return pubId + "_" + String.valueOf(num) ;
    }
    public static String getUrlImagePourCarrouselWithExtension(int num, String pubId) {
        // Gives the full picture path, e.g. num 2 and pubId "abc" become "/pics/pub/abc_2.jpg".
        String res = "/pics/pub/" + getUrlImagePourCarrousel( num, pubId ) ;
        if (res == null) return res ;
        return res + ".jpg" ;
    }

    // url de la dernière partie d'une vidéo ( sans l'extension )
    public static String getUrlVideo(String pubId) {
        return pubId + "_vid" ;
    }
    public static String getUrlVideoWithExtension(String pubId, String extension) {
        // E.g. pubId "abc" and extension "mp4" give "/pics/pub/abc_vid.mp4".
        String res = "/pics/pub/" + getUrlVideo( pubId ) ;
        if (res == null) return res ;
        return res + "." + extension ;
    }


    public boolean isFake() {

       // A post counts as an example when it carries the tag "exemple" or "example"; no tags at
       // all means false.
       return tags != null && (tags.contains("exemple") || tags.contains("example")) ;
    }

    /*
    * Indique si la publication est la publication du user connecté
    * */
    public boolean isMyPublication() {

        // Compares the sender's id with the logged-in uid from ConfigFactory; a missing sender
        // gives false.
        return sender != null && sender.id.equals( ConfigFactory.getInstance().getUid());
    }
}
