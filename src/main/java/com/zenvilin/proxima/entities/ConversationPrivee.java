/*
 * Models a private conversation: its id, last update date, participants keyed by user id, and
 * messages. One constructor parses a server JSON object; the other builds an empty two-person
 * conversation locally between the logged-in user and a receiver. participantConv2Personnes holds
 * the other person, found in the JSON case by comparing participant ids with ConfigFactory's uid.
 * Parse errors are logged, and fields not reached stay null.
 */
package com.zenvilin.proxima.entities;

import android.util.Log;

import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.DateConvertUtility;
import com.zenvilin.proxima.utilities.Misc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationPrivee {
    public String id = "-";
    public Date dateUpdate = null;

    /**
     * Left null if every parsed participant has the logged-in uid; with more than two participants
     * the last match in HashMap iteration wins, and that order is not defined.
     */
    public UserMP participantConv2Personnes = null;

    public HashMap<String,UserMP> intervenants = null;
    public ArrayList<MessagePrive> messages = null;


    /**
     * Inner, non-static class, so each instance belongs to an enclosing ConversationPrivee.
     */
    public class UserMP {
        public String id = null;
        public String pseudo = null;
        public String urlPhoto = null;

        public String lastTimestampSeen = null;
    }

    public ConversationPrivee(JSONObject json) {
       try {
           // "id" is required: without it the outer catch runs and every other field stays null.
           id =  json.getString("id");

           if (json.has("date_update")) {
               dateUpdate = DateConvertUtility.UTCStringToCurrentTimezoneDate(json.getString("date_update"));
           }

           // Inner try: a failure in users or messages keeps id and dateUpdate, but an error in
           // users also skips messages, and the participant map may be left partly filled.
           try {
               if (json.has("users")) {
                   intervenants = new HashMap<>();
                   JSONArray jsonIntervenants = json.getJSONArray("users");

                   for (int i = 0; i < jsonIntervenants.length(); i++) {
                       JSONObject jsonInterv = jsonIntervenants.getJSONObject(i);

                       UserMP user = new UserMP();
                       // id, pseudo and last_timestamp are required for each participant; one
                       // missing field ends the loop and skips messages.
                       user.id = jsonInterv.getString("id");
                       user.pseudo = Misc.decodeSpecialChars(jsonInterv.getString("pseudo"));

                       if (jsonInterv.has("pic")) {
                           // Here "pic" is a plain path string, whereas Commentaire reads it as an
                           // object with a url.
                           user.urlPhoto = ProxApplication.baseUrlPics + jsonInterv.getString("pic");
                       } else {
                           user.urlPhoto = null;
                       }

                       user.lastTimestampSeen = jsonInterv.getString("last_timestamp");

                       // A repeated id replaces the earlier entry, since the map is keyed by user
                       // id.
                       intervenants.put(user.id, user);
                   }

                   //Conversation2Personnes
                   for (String userId : intervenants.keySet()) {
                       UserMP user = intervenants.get(userId);
                       if (!user.id.equals(ConfigFactory.getInstance().getUid())) {
                           participantConv2Personnes = user;
                       }
                   }

               }

               if (json.has("messages")) {
                   messages = new ArrayList<>();
                   JSONArray jsonMessages = json.getJSONArray("messages");

                   for (int i = 0; i < jsonMessages.length(); i++) {
                       JSONObject jsonMessage = jsonMessages.getJSONObject(i);

                       // Each message is given the conversation id.
                       MessagePrive msg = new MessagePrive(jsonMessage, id);
                       messages.add(msg);
                   }
               }

           } catch (Exception e) {
               Log.d("convp", "erreur lors du parsing conversation privee : " + e.getMessage());
           }
        } catch (Exception e) {
            Log.d("commbuild", "erreur lors de la construction du commentaire depuis json : " + e.getMessage());
        }
    }

    /**
     * Needs a logged-in profile in UserProfile, and both pseudos must be non-empty, because
     * substring(0, 1) throws on an empty string.
     */
    public ConversationPrivee(String conversationId, User receiver) {
        intervenants = new HashMap<>();

        // On est toujours dans les participants
        UserMP user1= new UserMP();
        user1.id = ConfigFactory.getInstance().getUid();
        String labelUser;
        labelUser = UserProfile.getInstance().getLoggedUserProfile().getPseudo(null);
        // Capitalizes the first letter: "bob" becomes "Bob".
        labelUser = labelUser.substring(0, 1).toUpperCase() + labelUser.substring(1);

        user1.pseudo = labelUser;
        user1.urlPhoto =  User.getFullUrlImageWithExtension(UserProfile.getInstance().getLoggedUserProfile().id,false,true);

        UserMP user2= new UserMP();
        user2.id = receiver.id;
        user2.urlPhoto =  User.getFullUrlImageWithExtension(receiver.id, false, false);

        labelUser = receiver.getPseudo(null);
        labelUser = labelUser.substring(0, 1).toUpperCase() + labelUser.substring(1);

        user2.pseudo = labelUser;

        intervenants.put(user1.id, user1);
        intervenants.put(user2.id, user2);
        // The receiver is set as the other participant directly, with no uid comparison.
        participantConv2Personnes = user2;

        id = conversationId;
        // Starts with an empty message list, not null, unlike the JSON constructor when there is
        // no "messages" key.
        messages = new ArrayList<>();
    }
}
