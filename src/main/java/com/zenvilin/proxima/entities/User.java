/*
 * Builds a user model from a server JSON object. Each known key, when present, fills one field:
 * text is decoded, and the location becomes a Location plus a distance from the device's position.
 * The profile and cover image URLs are built from the user id. Several booleans are presence
 * flags, so their values are ignored. The static URL helpers join the base picture address with a
 * per-user path, optionally adding the current image print as a query string. toString gives the
 * handle with a rounded kilometre distance.
 */
package com.zenvilin.proxima.entities;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.DistanceUtility;
import com.zenvilin.proxima.utilities.Misc;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class User {

    public String id = null;

    /**
     * Starts as the localized default from resources and is replaced only by a non-empty pseudo
     * from the JSON.
     */
    private String pseudo = ProxApplication.getApplication().getResources().getString(R.string.pseudo_defaut);

    public Location loc = null;

    public String bio = null;

    private String profilePicUrl = null;
    public boolean hasCustomProfilePic = false;
    public boolean hasCustomCovPic = false;
    private String covPicUrl = null;

    /**
     * Distance from the device's position, set only when loc parses; null makes toString leave the
     * distance out.
     */
    public Double distance = null;

    public Double prefs_distance = null;
    public Integer niveauNotifs = 0;

    public Publication lastPub = null;

    /**
     * Left null when the key is absent, so callers can tell "unknown" apart from "not a friend".
     */
    public Boolean isYourFriend = null;

    public HashSet<String> tags = new HashSet<>();

    public Integer nbPubs = 0;

    public String email =null;

    public int nbActivites=0;

    public int nbAbonnements=0;
    public int nbAbonnes=0;

    public boolean admin = false;

    public boolean inscriptionComplete = false;

    public boolean isFake = false;

    public boolean aInscrirePush = false;

    public boolean estCertifie = false;

    public ArrayList<String> messagesSignalements = new ArrayList<>();

    /**
     * Every key is optional, and a null object leaves all defaults. A failed read, such as a wrong
     * type, jumps to the catch. Fields handled after the failing key then keep their defaults,
     * while earlier ones stay set.
     */
    public User(JSONObject jsonObject) {

        try {
            // Presence alone sets these flags and the stored value is never read, so a key sent as
            // false still yields true.
            if ((jsonObject != null) && (jsonObject.has("adm"))) {
                admin = true;
            }
            if ((jsonObject != null) && (jsonObject.has("to_reg"))) {
                aInscrirePush = true;
            }
            if ((jsonObject != null) && (jsonObject.has("cert"))) {
                estCertifie = true;
            }

            if ((jsonObject != null) && (jsonObject.has("nb_acts"))) {
                nbActivites = jsonObject.getInt("nb_acts");
            } else {
                nbActivites = 0;
            }

            // Strings are appended in array order; the list stays empty without the key.
            if ((jsonObject != null) && (jsonObject.has("signalements"))) {
                JSONArray jsonArrayMessagesSignalements =jsonObject.getJSONArray("signalements");
                for (int i=0;i<jsonArrayMessagesSignalements.length();i++){
                    messagesSignalements.add(jsonArrayMessagesSignalements.getString(i));
                }
            }

            if ((jsonObject != null) && (jsonObject.has("fake"))) {
                isFake = true;
            }

            if ((jsonObject != null) && (jsonObject.has("bio"))) {
                this.bio = Misc.decodeSpecialChars(jsonObject.getString("bio"));
            }

            // The location may come as an array or as an object. Any other type leaves loc and
            // distance null, and distance is computed only once a Location was built.
            if ((jsonObject!=null) && (jsonObject.has("loc"))) {
                Object obj = jsonObject.get("loc");
                if (obj instanceof JSONArray) {
                    this.loc = DistanceUtility.buildLocationFromArray((JSONArray) obj);
                } else if (obj instanceof JSONObject) {
                    this.loc = DistanceUtility.buildLocationFromBsonObject((JSONObject) obj);
                }
                if (loc != null) {
                    distance = DistanceUtility.calcDistanceBsonLocObjectToMyPos(loc);
                }
            }

            if ((jsonObject != null) && (jsonObject.has("insc_ok"))) {
                inscriptionComplete = true;
            }

            if ((jsonObject != null) && (jsonObject.has("email"))) {
                this.email = jsonObject.getString("email");
            }

            if ((jsonObject!=null) && (jsonObject.has("flwing"))) {
                this.nbAbonnements = jsonObject.getInt("flwing");
            }

            if ((jsonObject!=null) && (jsonObject.has("flwed"))) {
                this.nbAbonnes = jsonObject.getInt("flwed");
            }

            // The id must be read before the image blocks below, since both picture URLs are built
            // from it and compared against the connected user's uid.
            if ((jsonObject != null) && (jsonObject.has("id"))) {
                    this.id = jsonObject.getString("id");
            }

            // An empty decoded pseudo keeps the resource default; otherwise only the first letter
            // is upper-cased, e.g. "alice" becomes "Alice".
            if ((jsonObject != null) && (jsonObject.has("pseudo"))) {
                String s = Misc.decodeSpecialChars(jsonObject.getString("pseudo"));
                if (!s.isEmpty())
                    this.pseudo = s.substring(0, 1).toUpperCase() + s.substring(1);
            }

            boolean utilisateurEstConnecte = false;
            if (jsonObject != null) {
                utilisateurEstConnecte = (id != null) && id.equals(ConfigFactory.getInstance().getUid());
            }

            // For the connected user the URL carries the image print query, while other users get
            // the plain .jpg path. Without the key, the shared default picture is used.
            if ((jsonObject != null) && (jsonObject.has("profile_pic"))) {
                hasCustomProfilePic = true;
                boolean utilisateurEstUtilisateurConnecte = (id != null) && id.equals(ConfigFactory.getInstance().getUid());
                this.profilePicUrl = getFullUrlImageWithExtension(id, false, utilisateurEstUtilisateurConnecte );
            } else {
                hasCustomProfilePic = false;
                this.profilePicUrl = ProxApplication.baseUrlPics + "/pics/default.png";
            }

            // Unlike the profile picture, there is no default cover URL, so covPicUrl stays null
            // when the key is absent.
            if ((jsonObject != null) && (jsonObject.has("cov_pic"))) {
                hasCustomCovPic = true;
                boolean utilisateurEstUtilisateurConnecte = ConfigFactory.getInstance().getUid().equals(id);
                this.covPicUrl = getFullCovUrlImageWithExtension(id, false, utilisateurEstUtilisateurConnecte);
            } else {
                hasCustomCovPic = false;
            }

            if ((jsonObject != null) && (jsonObject.has("last_pub"))) {

                lastPub = new Publication(jsonObject.getJSONObject("last_pub"));
            }

            // 1 gives true and any other integer gives false.
            if ((jsonObject != null) && (jsonObject.has("is_your_friend"))) {

                isYourFriend = new Boolean(jsonObject.getInt("is_your_friend") == 1);
            }

            if ((jsonObject != null) && (jsonObject.has("nb_pubs"))) {

                nbPubs = new Integer(jsonObject.getInt("nb_pubs"));
            }

            if ((jsonObject != null) && (jsonObject.has("favored_tags"))) {

                JSONArray json_tags = jsonObject.getJSONArray("favored_tags");

                if (json_tags != null) {

                    for (int j = 0; j < json_tags.length(); j++) {

                        tags.add(json_tags.getString(j));
                    }
                }
            }

            // Both preferences are optional inside prefs; prefs_distance stays null and
            // niveauNotifs stays 0 when missing.
            if ((jsonObject != null) && (jsonObject.has("prefs"))) {

                JSONObject prefs = jsonObject.getJSONObject("prefs");

                if (prefs.has("distance")) {
                    this.prefs_distance = prefs.getDouble("distance");
                }
                if (prefs.has("niveau_notifs")) {
                    this.niveauNotifs = new Integer(prefs.getInt("niveau_notifs"));
                }
            }

        } catch (Exception e) {
            Log.d("commbuild", "erreur lors de la construction du commentaire depuis json : " + e.getMessage());
        }
    }

    public String getPseudo(Activity activity) {
        return pseudo;
    }

    @Override
    public String toString() {

        if (distance == null) {
            return "@" + pseudo;
        }
        // Distance is divided by 1000 and truncated, and anything under a kilometre shows as 1:
        // 2500 gives "(2 Km)", 400 gives "(1 Km)".
        int distance_par_1000 = (int) (distance / 1000.0);

        if (distance_par_1000 < 1) {

            distance_par_1000 = 1;
        }

        return "@" + pseudo + " (" + String.valueOf(distance_par_1000) + " Km)";
    }

    public void setPseudo(String pseudo) {
        this.pseudo = pseudo;
    }

    /**
     * Builds the relative path "/pics/profile/profile" + id + ".jpg". When withImagePrint is set,
     * the image print from the UserProfile singleton follows as a query, so the URL changes
     * whenever that print changes.
     */
    public static String getUrlImageWithExtension(String idUse, boolean noCache, boolean withImagePrint) {

        String returnUrl = "/pics/profile/profile" + idUse;

        if (returnUrl == null) {

            return returnUrl;
        }

        if (withImagePrint) {
            returnUrl += ".jpg?" + UserProfile.getInstance().getImagePrint();

        } else {

            returnUrl += ".jpg";
        }

        return returnUrl;
    }

    /**
     * Prefixes the relative path with the application's picture base address, giving the URL
     * stored in profilePicUrl.
     */
    public static String getFullUrlImageWithExtension(String idUser, boolean noCache, boolean withImagePrint) {
        return ProxApplication.baseUrlPics + getUrlImageWithExtension(idUser, noCache, withImagePrint);
    }

    /**
     * Same scheme as the profile path, but under "/pics/cov/cov".
     */
    public static String getCovUrlImageWithExtension(String idUser, boolean noCache, boolean withImagePrint ) {

        String returnUrl = "/pics/cov/cov" + idUser;

        if (returnUrl == null) {

            return returnUrl;
        }

        if (withImagePrint) {
            returnUrl += ".jpg?" + UserProfile.getInstance().getImagePrint();

        } else {

            returnUrl += ".jpg";
        }

        return returnUrl;
    }

    /**
     * The third flag is passed on as withImagePrint, so the connected user's cover URL gets the
     * image print query.
     */
    public static String getFullCovUrlImageWithExtension(String idUser, boolean noCache, boolean demandFromUserConnected) {
        return ProxApplication.baseUrlPics + getCovUrlImageWithExtension(idUser, noCache, demandFromUserConnected );
    }
}
