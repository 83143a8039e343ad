/*
 * Parses a group, which may also be an activity or an event, from server JSON, and offers helpers
 * for its picture path, ownership and pairing. The constructor checks an activity type against
 * ConfigFactory's known types, builds a shortened description, locates the group and computes its
 * distance, converts UTC dates to local time and builds the picture url from the sender and image
 * print. Any exception is logged and stops parsing, so later fields keep their defaults.
 * appairerGroupes turns a flat list into consecutive pairs.
 */
package com.zenvilin.proxima.entities;

import android.location.Location;
import android.util.Log;
import android.util.Pair;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.DateConvertUtility;
import com.zenvilin.proxima.utilities.DistanceUtility;
import com.zenvilin.proxima.utilities.Misc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Groupe {
    public String titre = "-";
    public String description = "-";
    public String groupeId = "";
    public Location loc = null;

    public String urlImageContenu = null;
    public Date date = null;
    public Date dateLastPub = null;
    public Date expires = null;
    public Double distance = null;
    public User sender = null;
    public boolean delByModo =false;
    public boolean isEvent = false;
    public boolean isOpen= false;

    public int nbMembres = 0;

    public boolean isAdmin = false;
    public boolean isActivite = false;

    public TypeActivite typeActivite = null;
    public Integer typeActiviteId = null;
    public ArrayList<MessageSoutienActivite> messagesSoutiensActivite = new ArrayList<>();

    public ArrayList<String> messagesSignalements = new ArrayList<>();

    // imprecion lieu
    public int exactLoc = 0;

    public final int maxLengthContenuCourt = 30;
    public String descriptionCourte;


    public Groupe (JSONObject json) {
        Log.d("grouped", json.toString());

        try {
            if (json.has("id")) {
                groupeId = json.getString("id");
            }

            // Only the presence of "adm" counts.
            if (json.has("adm")) {
                isAdmin = true;
            }

            if (json.has("act")) {
                isActivite = true;

                // typeActiviteId stays set even when the type turns out to be unknown and
                // isActivite is switched off.
                this.typeActiviteId = json.getInt("act");

                // Support messages are parsed only for an activity type known to ConfigFactory; a
                // failure while reading them clears isActivite but keeps typeActivite and any
                // messages already added.
                if (!ConfigFactory.getInstance().getTypesActivites().containsKey(this.typeActiviteId)) {
                    isActivite = false;
                } else {
                    try {
                        this.typeActivite = ConfigFactory.getInstance().getTypesActivites().get(this.typeActiviteId);

                        if (json.has("msgsu")) {
                            JSONArray jsonMsgs = json.getJSONArray("msgsu");

                            for (int i=0; i<jsonMsgs.length(); i++) {
                                JSONObject jsonMsg = jsonMsgs.getJSONObject(i);
                                User sender = new User(jsonMsg.getJSONObject("u"));
                                String msg = jsonMsg.getString("m");

                                messagesSoutiensActivite.add(new MessageSoutienActivite(sender, msg, groupeId));
                            }
                        }

                    } catch (Exception e) {
                        isActivite = false;
                    }
                }
            }

            // "titre" is required; since it comes after id and the activity fields, a missing
            // title keeps those but leaves everything below at defaults.
            titre = json.getString("titre");
            titre = Misc.decodeSpecialChars(titre);


            if (json.has("desc")) {
                description = json.getString("desc");
                description = Misc.decodeSpecialChars(description);

                this.descriptionCourte = null;
                // Example: a 40-character description has line breaks replaced by spaces and keeps
                // its first 28 characters plus "...", 31 in all; descriptions under 30 characters
                // leave descriptionCourte null. Math.min matters because each "<br/>" shrinks to
                // one space and the text can fall below 28 characters.
                if (description.length() >= maxLengthContenuCourt) {
                    String descriptionSansSauts = description.replace("\n", " ")
                            .replace("<br/>", " ");
                    descriptionCourte = descriptionSansSauts
                            .substring(0, Math.min(maxLengthContenuCourt - 2, descriptionSansSauts.length())) + "...";
                }
            }

            if (json.has("loc")) {
                Object objLoc = json.get("loc");
                // The location may arrive as an array or as an object; any other type leaves loc
                // null and no distance is computed.
                if (objLoc instanceof JSONArray) {
                    loc = DistanceUtility.buildLocationFromArray((JSONArray) objLoc);
                } else if (objLoc instanceof JSONObject) {
                    loc = DistanceUtility.buildLocationFromBsonObject((JSONObject) objLoc);
                }

                if (loc != null) {
                    distance = DistanceUtility.calcDistanceBsonLocObjectToMyPos(loc);
                }
            }

            if (json.has("exact_loc")) {
                exactLoc = json.getInt("exact_loc");
            } else {
                exactLoc = 0;
            }

            if (json.has("last_pub")) {
                dateLastPub = DateConvertUtility.UTCStringToCurrentTimezoneDate(json.getString("last_pub"));
            }

            if (json.has("date_creation")) {
                date = DateConvertUtility.UTCStringToCurrentTimezoneDate(json.getString("date_creation"));
            }

            if (json.has("expires")) {
                expires = DateConvertUtility.UTCStringToCurrentTimezoneDate(json.getString("expires"));
            }

            if (json.has("signalements")) {
                JSONArray suggereModo = json.getJSONArray("signalements");
                for (int i=0; i<suggereModo.length(); i++) {
                    String signal = suggereModo.getString(i);
                    messagesSignalements.add(signal);
                }
            }

            if (json.has("del_by_modo")) {
                delByModo = true;
            }

            if (json.has("event")) {
                if (json.getInt("event") == 1) {
                    isEvent = true;
                }
            }

            if (json.has("open")) {
                // Open only when the value is exactly 1.
                if (json.getInt("open")==1){
                    isOpen = true;
                }
            } else {
                isOpen = false;
            }

            Log.d("grp", "groupe " + groupeId + " " + titre + " => open " + (isOpen ? "1" : "0"));

            if (json.has("sender")) {
                JSONObject jsonSender = json.getJSONObject("sender");
                sender = new User(jsonSender);
            }

            if (json.has("pic")) {
                // The url uses the sender parsed just above; the signature suffix is added only
                // when the sender is the logged-in user.
                if (json.getInt("pic")==1)
                    urlImageContenu = ProxApplication.baseUrlPics + getUrlImageWithExtension(groupeId, this.isAdmin, sender.id.equals(ConfigFactory.getInstance().getUid()));
            }

            if (json.has("nb_membres")) {
                nbMembres = json.getInt("nb_membres");
            }
        } catch (Exception e) {
            Log.d("groupebuild", "erreur lors de la construction de la publication depuis json : " + e.getMessage());
        }
    }


    /**
     * Example: "g1" gives "g1_grp".
     */
    public static String getUrlImageFond(String groupeId) {
        return groupeId+"_grp";
    }

    /**
     * Example: "g1" from the connected user gives "/pics/groupe/g1_grp.jpg?sig=" plus the current
     * image print; any other sender gets no query string.
     */
    public static String getUrlImageWithExtension(String groupeId, boolean noCache, boolean isFromConnectedUser) {
        String urlPhoto = "/pics/groupe/" + getUrlImageFond(groupeId);
        if (urlPhoto == null) {
            return urlPhoto;
        }
        return (urlPhoto + ".jpg" + (isFromConnectedUser ? ("?sig=" + ConfigFactory.getInstance().getImagePrint()):""));
    }

    /**
     * True when the group's sender is the logged-in user.
     */
    public boolean isMyGroupe() {
        ConfigFactory.getInstance().getUid();
        return (sender.id.equals(ConfigFactory.getInstance().getUid()));
    }

    /**
     * Pairs consecutive groups: [A, B, C] gives (A, B) and (C, null). flip true means the next
     * group opens a pair; a null or empty list gives an empty result.
     */
    public static ArrayList<Pair<Groupe, Groupe>> appairerGroupes(List<Groupe> groupesAAppairer) {
        ArrayList<Pair<Groupe, Groupe>> result = new ArrayList<>();

        if (groupesAAppairer == null || groupesAAppairer.size() == 0) {
            return result;
        }

        boolean flip = true;
        Groupe entree = null;
        for (Groupe grp : groupesAAppairer) {
            if (!flip) {
                result.add(new Pair<>(entree, grp));
                entree = null;
            } else {
                entree = grp;
            }

            flip = !flip;
        }

        if (entree != null) {
            result.add(new Pair<>(entree, null));
        }

        return result;

    }

}
