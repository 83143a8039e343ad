/*
 * Builds a comment from one server JSON object. Content and the sender's pseudo go through
 * Misc.decodeSpecialChars, relative image paths are prefixed with ProxApplication.baseUrlPics, and
 * date strings are converted from UTC to the local timezone. Distance comes from the "distance"
 * field when present, and otherwise from the sender's location. An exception stops parsing and is
 * only logged, so fields not yet reached keep their defaults.
 */
package com.zenvilin.proxima.entities;

import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.DateConvertUtility;
import com.zenvilin.proxima.utilities.DistanceUtility;
import com.zenvilin.proxima.utilities.Misc;

import java.util.Date;

import org.json.JSONObject;

public class Commentaire {
    public String contenu = "-";
    public String commId = "";
    public String pubId = "";
    public Location loc = null;

    public String urlImageContenu = null;
    public String urlPhotoSender = null;
    public boolean aModerer = false;
    public Date date = null;
    public Double distance = null;
    public String pseudoSender = null;
    public String senderId = null;
    public boolean isGif = false;
    public boolean isSticker = false;

    public Uri externalContent = null;

    public Commentaire(JSONObject json) {
        try {
            // "content" is required: without it getString throws and the object keeps its
            // defaults, such as "-" content and empty ids.
            contenu = json.getString("content");
            contenu = Misc.decodeSpecialChars(contenu);

            // Only the presence of the "modo" key counts; its value is ignored.
            if (json.has("modo")) {
                aModerer = true;
            } else {
                aModerer = false;
            }

            // This inner try only resets externalContent on error, so a malformed ext_url or flag
            // does not stop the fields below from being parsed.
            try {
                if (json.has("ext_url")) {
                    externalContent = Uri.parse(json.getString("ext_url"));
                }

                if (json.has("is_gif") && json.getInt("is_gif") == 1) {
                    isGif = true;
                } else {
                    // Gif and sticker are exclusive: the sticker flag is read only when the
                    // comment is not a gif.
                    if (json.has("is_sticker") && json.getInt("is_sticker") == 1) {
                        isSticker = true;
                    }
                }

            } catch (Exception e) {
                externalContent = null;
            }

            if (json.has("id")) {
                commId = json.getString("id");
            }

            if (json.has("pub_id")) {
                pubId = json.getString("pub_id");
            }

            if (json.has("date")) {
                date = DateConvertUtility.UTCStringToCurrentTimezoneDate(json.getString("date"));
            }

            if (json.has("pic")) {
                urlImageContenu = ProxApplication.baseUrlPics + json.getJSONObject("pic").getString("url");
            }

            if (json.has("distance")) {
                // Left null when absent, which lets the sender's location supply the distance
                // below.
                distance = new Double(json.getDouble("distance"));
            }

            if (json.has("sender")) {
                JSONObject jsonSender = json.getJSONObject("sender");

                if (jsonSender.has("pseudo")) {
                    pseudoSender = jsonSender.getString("pseudo");
                    pseudoSender = Misc.decodeSpecialChars(pseudoSender);
                    // Upper-cases the first letter; an empty pseudo stays empty.
                    pseudoSender = pseudoSender.isEmpty() ? pseudoSender : pseudoSender.substring(0, 1).toUpperCase() + pseudoSender.substring(1);
                }

                if (jsonSender.has("id")) {
                    senderId = jsonSender.getString("id");
                }

                if (jsonSender.has("profile_pic")) {
                    urlPhotoSender = ProxApplication.baseUrlPics + jsonSender.getJSONObject("profile_pic").getString("url");
                }

                if (jsonSender.has("loc")) {
                    loc = DistanceUtility.buildLocationFromBsonObject(jsonSender.getJSONObject("loc"));
                    // A distance sent by the server takes precedence over one computed from the
                    // sender's location.
                    if (this.distance == null) {
                        this.distance = DistanceUtility.calcDistanceBsonLocObjectToMyPos(loc);
                    }
                }
            }

            if (json.has("pic")) {
                urlImageContenu = ProxApplication.baseUrlPics + json.getJSONObject("pic").getString("url");
            }

        } catch (Exception e) {
            Log.d("commbuild", "erreur lors de la construction du commentaire depuis json : " + e.getMessage());
        }
    }
}
