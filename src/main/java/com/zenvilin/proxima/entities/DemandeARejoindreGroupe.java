/*
 * Parses one request to join a group from server JSON. "titre" is required and decoded with
 * Misc.decodeSpecialChars; the other fields are optional and stay null when absent. An exception
 * is logged and keeps the fields already parsed.
 */
package com.zenvilin.proxima.entities;

import android.util.Log;

import com.zenvilin.proxima.utilities.DateConvertUtility;
import com.zenvilin.proxima.utilities.Misc;

import java.util.Date;

import org.json.JSONObject;

public class DemandeARejoindreGroupe {
    public String titreGroupe = null;
    public String demandeId = null;
    public String groupeId = null;
    public String userId = null;
    public String pseudoDemandeur = null;
    public Date dateDemande = null;

    public DemandeARejoindreGroupe(JSONObject json) {
        try {
            // Read first, so a missing "titre" leaves every field null.
            titreGroupe = json.getString("titre");
            titreGroupe = Misc.decodeSpecialChars(titreGroupe);

            if (json.has("demande_id")) {
                demandeId = json.getString("demande_id");
            }

            if (json.has("groupe_id")) {
                groupeId = json.getString("groupe_id");
            }

            if (json.has("user_id")) {
                userId = json.getString("user_id");
            }

            if (json.has("pseudo")) {
                // The pseudo is stored as received, without the decoding applied to the title.
                pseudoDemandeur = json.getString("pseudo");
            }

            if (json.has("date")) {
                dateDemande = DateConvertUtility.UTCStringToCurrentTimezoneDate(json.getString("date"));
            }

        } catch (Exception e) {
            Log.d("commbuild", "erreur lors de la construction du commentaire depuis json : " + e.getMessage());
        }
    }
}
