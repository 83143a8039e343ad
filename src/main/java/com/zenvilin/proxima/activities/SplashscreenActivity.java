/*
 * Shows an animated splash for two seconds, then picks the first real screen from how the app was
 * launched and finishes itself. A background thread sleeps and hands control to preloadAndRedirect
 * on the UI thread. That method sends users without an auth token to the intro and everyone else
 * to redirectionActivite. redirectionActivite reads a text share, a notification payload (extras
 * "t" and "v") or a deep-link query, and stores type and id in the two fields. It then routes
 * through testeProfilAvantChargement, which makes sure the logged-in profile is loaded before
 * chargeLeNecessaireEtRedirige fetches whatever the target screen needs. Network calls run on the
 * io scheduler with results on the main thread, and almost every failure falls back to the
 * publications feed.
 */
package com.zenvilin.proxima.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.groupes.GroupeDetailActivity;
import com.zenvilin.proxima.activities.groupes.MesGroupesActivity;
import com.zenvilin.proxima.buffers.CurrentConversationPrivee;
import com.zenvilin.proxima.buffers.CurrentPublication;
import com.zenvilin.proxima.buffers.GroupesBuffer;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.buffers.LastPubList;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.entities.Story;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.messages_prives.GetConversationInfoWS;
import com.zenvilin.proxima.webservices.notifications.MarquerNotifCommeLueWS;
import com.zenvilin.proxima.webservices.publications.GetDetailPublicationWS;
import com.zenvilin.proxima.webservices.publications.GetFilActualiteUtilisateurWS;
import com.zenvilin.proxima.webservices.stories.GetDetailStoryWS;
import com.zenvilin.proxima.webservices.tools.PublicationComparatorDate;
import com.zenvilin.proxima.webservices.users.GetProfileWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashscreenActivity extends ProxActivity {

    /**
     * Notification type and target id taken from the launch intent; for a text share they hold
     * "sharefromapp" and the shared text. Both start empty and are filled only by
     * redirectionActivite.
     */
    String typeNotif = "", id = "";

    /**
     * Image view for the splash animation. It is looked up in onCreate, which runs before
     * onResume, so the Glide call there finds it set.
     */
    ImageView loader = null;

    /**
     * Restarts the animated splash each time the activity comes to the front, and resets the
     * notification buffer so its next sync is not delayed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //affichons l'animation
        Glide.with(this).load(R.drawable.splash_anim).into(loader);
        //on force le prochain sync des notifs à etre immédiat
        LastNotifications.getInstance().forceProchaineSynchro();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears the allowPopup flag inherited from ProxActivity for this screen.
        allowPopup = false;

        setContentView(R.layout.activity_splashscreen);

        loader = findViewById(R.id.loader);

        //le splash screen dure 2sec
        new Thread(() -> {
            try
            {
                // The sleep runs on a plain background thread so the UI thread stays free to play
                // the animation. An interrupt just cuts the wait short; the redirect still
                // happens.
                Thread.sleep(2000);
            }
            catch(InterruptedException e)
            {
            }
            // Hands control back to the UI thread, where preloadAndRedirect and every subscription
            // it starts are set up.
            runOnUiThread(() -> {
                preloadAndRedirect();
            });
        }).start();
    }

    /**
     * Warms the location cache with getLastLocation(false) only when location has been set up, and
     * swallows any exception so a location problem cannot block the redirect. It then branches on
     * the stored auth token, where an empty token means there is no session.
     */
    protected void preloadAndRedirect(){
        //tentative de préchargement de la position de l'ut pour pour les ecrans
        // qui ne seront chargés qu'après la pos utilisateur
        try {
            //on vérifie que la localisation est activée
            if (ConfigFactory.getInstance().hasLocationSet())
                this.getLastLocation(false);
        }
        catch(Exception e){}

        //vérifions le status de l'utilisateur actif retenu
        if (ConfigFactory.getInstance().getAuthToken().equals("")) {
            //utilisateur non connecte, on affiche l'intro à l'appli
            startActivity(new Intent(SplashscreenActivity.this, IntroActivity.class));
            // Finishing removes the splash from the back stack, so Back from the intro does not
            // return to it.
            finish();
        }
        else
            redirectionActivite();

    }


    /**
     * Marks the notification as read on a background thread, then on the main thread chooses the
     * destination from stypeNotif and sid. Types info, com, pub, story, groupe, activite, mp,
     * user, screen and sharefromapp each lead to a screen. Empty or null values, unknown types,
     * failed loads and errors go to the feed. When hasLocationSet() is false, nothing is marked
     * and the feed opens at once. Example: t=pub, v=42 loads publication 42, caches it in
     * CurrentPublication and opens its comments with want=detail.
     */
    protected void chargeLeNecessaireEtRedirige(String stypeNotif, String sid){

        if (ConfigFactory.getInstance().hasLocationSet()) {
            //marquons la notif comme lue
            Observable.fromCallable(() -> {
                // The redirect is in the success callback, so it waits for this call to return.
                // The call is skipped for "sharefromapp" entries; "screen" entries still make it
                // with whatever sid holds.
                MarquerNotifCommeLueWS ws = new MarquerNotifCommeLueWS(null, sid, stypeNotif);
                if (!"sharefromapp".equals(stypeNotif))
                    ws.call();
                return ws;
            })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ws -> {


                    //on redirige vers la bonne notif si besoin
                    if (stypeNotif != null && sid != null && !stypeNotif.isEmpty() && !sid.isEmpty()) {

                        // Only ids starting with http go to the in-app web view. An info
                        // notification with any other id matches none of the later types and ends
                        // in the final else, which opens the feed.
                        if (stypeNotif.equals("info") && sid != null && !sid.isEmpty() && sid.startsWith("http")){
                            //envoyer vers le webview de proxima
                            Intent infoActivity = new Intent(SplashscreenActivity.this, InfoActivity.class);
                            infoActivity.putExtra("URL", sid);
                            startActivity(infoActivity);
                            finish(); //on vire la pageActivity
                        }
                        else if (stypeNotif.equals("com") || stypeNotif.equals("pub")) {
                            Observable.fromCallable(() -> {
                                // The publication detail is fetched first so that
                                // CurrentPublication already holds it when the comments screen
                                // opens.
                                GetDetailPublicationWS ws1 = new GetDetailPublicationWS(null, sid);
                                ws1.call();
                                return ws1;
                            })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(ws1 -> {
                                    if (ws1.wsHasSucceeded()) {

                                        CurrentPublication.getInstance().updateMemory(ws1.getPublication());

                                        Intent pubActivity = new Intent(SplashscreenActivity.this, CommentairesPublicationActivity.class);
                                        // Both com and pub open the comments screen with pubId;
                                        // only pub adds want=detail.
                                        if (stypeNotif.equals("pub"))
                                            pubActivity.putExtra("want", "detail");
                                        pubActivity.putExtra("pubId", sid);
                                        startActivity(pubActivity);
                                        finish();
                                    } else {
                                        //on redirige vers le fil pour etre propre
                                        startActivity(new Intent(SplashscreenActivity.this, FilPublicationsActivity.class));
                                        finish();
                                    }
                                }, e -> {
                                    //on redirige vers le fil pour etre propre
                                    startActivity(new Intent(SplashscreenActivity.this, FilPublicationsActivity.class));
                                    finish();
                                });
                        }
                        else if (stypeNotif.equals("story")) {
                            Observable.fromCallable(() -> {
                                GetDetailStoryWS ws1 = new GetDetailStoryWS(null, sid);
                                ws1.call();
                                return ws1;
                            })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(ws1 -> {

                                    if (ws1.wsHasSucceeded()) {

                                        //on place cette story comme actuelle et on va à l'écran des stories
                                        CurrentPublication.getInstance().setCurrentStory(ws1.getPublication());
                                        // The story viewer reads from LastPubList, so a one-story
                                        // list and a map from the sender's id to the sender are
                                        // built to show just this story.
                                        ArrayList<Story> storiesc = new ArrayList<>();
                                        HashMap<String, User> usersstories = new HashMap<>();
                                        storiesc.add(ws1.getPublication());
                                        usersstories.put(ws1.getPublication().sender.id, ws1.getPublication().sender);

                                        LastPubList.getInstance().setStories(storiesc, usersstories);
                                        Intent intent = new Intent(SplashscreenActivity.this, StoryViewActivity.class);
                                        intent.putExtra("id", sid);
                                        startActivity(intent);
                                        finish(); //on détruit cette activité

                                    } else {
                                        //on redirige vers le fil pour etre propre
                                        startActivity(new Intent(SplashscreenActivity.this, FilPublicationsActivity.class));
                                        finish();
                                    }
                                }, e -> {
                                    //on redirige vers le fil pour etre propre
                                    startActivity(new Intent(SplashscreenActivity.this, FilPublicationsActivity.class));
                                    finish();
                                });
                        }
                        else if (stypeNotif.equals("groupe") || stypeNotif.equals("activite")) {
                            // The id "join" is a marker rather than a group id. It tells the
                            // groups buffer to open the join-request view next time and shows the
                            // user's groups list. Any other id opens that group's detail screen.
                            if (sid != null && !sid.equals("join")) {
                                Intent pubActivity = new Intent(SplashscreenActivity.this, GroupeDetailActivity.class);
                                pubActivity.putExtra("groupeid", sid);
                                startActivity(pubActivity);
                                finish();
                            }
                            else {
                                GroupesBuffer.getInstance().setProchaineFoisGoEcranDemandesARejoindreGroupes();
                                startActivity(new Intent(SplashscreenActivity.this, MesGroupesActivity.class));
                                finish();
                            }
                        }
                        else if (stypeNotif.equals("mp")) {
                            //on charge la conversation pour cet id

                            Observable.fromCallable(() -> {
                                // The conversation is loaded and stored in
                                // CurrentConversationPrivee before the detail screen starts,
                                // because that screen is opened with no extras.
                                GetConversationInfoWS ws1 = new GetConversationInfoWS(null, sid);
                                ws1.call();
                                return ws1;
                            })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(ws1 -> {

                                    if (ws1.wsHasSucceeded()){
                                        //la conversation est bien chargée on la lance
                                        CurrentConversationPrivee.getInstance().setConversation(ws1.getResultat());
                                        startActivity(new Intent(SplashscreenActivity.this, DetailConversationPriveeActivity.class));
                                        finish();
                                    }
                                    else {
                                        //on redirige vers le fil pour etre propre
                                        startActivity(new Intent(SplashscreenActivity.this, FilPublicationsActivity.class));
                                        finish();
                                    }

                                }, e -> {
                                    //on redirige vers le fil pour etre propre
                                    startActivity(new Intent(SplashscreenActivity.this, FilPublicationsActivity.class));
                                    finish();
                                });
                        }
                        else if (stypeNotif.equals("user")){
                            Intent intent = new Intent(SplashscreenActivity.this, ProfileActivity.class);
                            intent.putExtra("userid", sid); //envoi de l'id user à l'écran du profil
                            startActivity(intent);
                            finish();
                        }
                        else if (stypeNotif.equals("screen")){
                            // The screen type accepts top and map; any other value opens the feed.
                            if (sid.equals("top")){
                                startActivity(new Intent(this, TopPubsActivity.class));
                                finish();
                            }
                            else if (sid.equals("map")){

                                //on charge les publications à proximité, triées par date
                                ArrayList<Publication> publications = new ArrayList<>();

                                // The local list is filled on the io thread and read only in the
                                // success callback, which runs after the callable has returned.
                                // The request passes the preferred distance as a float and null
                                // for every other argument.
                                Observable.fromCallable(() -> {
                                    GetFilActualiteUtilisateurWS ws1 = new GetFilActualiteUtilisateurWS(null, null, null, ConfigFactory.getInstance().getDistancePreferee().floatValue(), null);
                                    ws1.call();
                                    if (ws1.wsHasSucceeded()){

                                        // Only pubs.fresh is read, and non-object entries are
                                        // skipped. A missing key throws, so the error callback
                                        // runs and opens the feed.
                                        JSONArray tempResult = ws1.getRetourJson().getJSONObject("pubs").getJSONArray("fresh");
                                        ArrayList<Publication> temp = new ArrayList<>();
                                        for (int i = 0; i < tempResult.length(); i++) {
                                            if (tempResult.get(i) instanceof JSONObject)
                                                temp.add(new Publication((JSONObject) tempResult.get(i)));
                                        }
                                        // The list is sorted with PublicationComparatorDate first;
                                        // the null entries are dropped afterwards by the loop
                                        // below.
                                        Collections.sort(temp, new PublicationComparatorDate());

                                        for (Publication pub : temp)
                                        if (pub != null) {
                                            publications.add(pub);
                                        }
                                    }
                                    return ws1;
                                })
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(ws1 -> {

                                        if (ws1.wsHasSucceeded()){
                                            // The map screen takes its pins from LastPubList, so
                                            // the sorted list is stored there before the screen
                                            // starts.
                                            LastPubList.getInstance().setPubs(publications);
                                            startActivity(new Intent(SplashscreenActivity.this, MapsPublicationsActivity.class));
                                            finish();
                                        }
                                        else {
                                            //on redirige vers le fil pour etre propre
                                            startActivity(new Intent(SplashscreenActivity.this, FilPublicationsActivity.class));
                                            finish();
                                        }

                                    }, e -> {
                                        //on redirige vers le fil pour etre propre
                                        startActivity(new Intent(SplashscreenActivity.this, FilPublicationsActivity.class));
                                        finish();
                                    });
                            }
                            else{
                                //on redirige vers le fil pour etre propre
                                startActivity(new Intent(SplashscreenActivity.this, FilPublicationsActivity.class));
                                finish();
                            }

                        }
                        else if (stypeNotif.equals("sharefromapp")){
                            // The shared text reaches the publication editor as the "shared"
                            // extra.
                            Intent intent = new Intent(this, CreerPublicationActivity.class);
                            intent.putExtra("shared", sid);
                            startActivity(intent);
                            finish();
                        }
                        else{
                            //on redirige vers le fil pour etre propre
                            startActivity(new Intent(SplashscreenActivity.this, FilPublicationsActivity.class));
                            finish();
                        }
                    }
                    else {
                        //on redirige vers le fil pour etre propre
                        startActivity(new Intent(SplashscreenActivity.this, FilPublicationsActivity.class));
                        finish();
                    }

                }, e -> {
                    //on redirige vers le fil pour etre propre
                    startActivity(new Intent(SplashscreenActivity.this, FilPublicationsActivity.class));
                    finish();
                });
        }
        else {
            //on redirige vers le fil pour etre propre
            startActivity(new Intent(SplashscreenActivity.this, FilPublicationsActivity.class));
            finish();
        }
    }



    /**
     * The profile is fetched only when getForcerMessagePresentationABTest() is 1 and registration
     * is incomplete; otherwise the feed opens directly. Failure reason 1 sends the user to login,
     * and any other failure still opens the feed. An exception during the call shows a toast and
     * opens the feed.
     */
    public void goToFilActiviteEtChargeProfilSiBesoin(){


        if (ConfigFactory.getInstance().getForcerMessagePresentationABTest() == 1 && !ConfigFactory.getInstance().isInscriptionComplete()){
            Observable.fromCallable(() -> {
                GetProfileWS ws = new GetProfileWS(null);
                ws.call();
                if (ws.wsHasSucceeded()) {
                    // The profile is cached in UserProfile on the io thread, before the
                    // main-thread callback chooses the screen.
                    UserProfile.getInstance().setLoggedUserProfile(ws.getUser());

                }
                return ws;
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( ws -> {
                if (ws.wsHasSucceeded()){
                    //on a le profil, allons en fil directement
                    startActivity(new Intent(this, FilPublicationsActivity.class));
                    finish();
                }
                else{
                    //on a une erreur
                    if (ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN)
                        redirectLogin();
                    else {
                        startActivity(new Intent(this, FilPublicationsActivity.class));
                        finish();
                    }
                }
            }, exc -> {
                Toast.makeText(getApplicationContext(), R.string.erreur_serveur, Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, FilPublicationsActivity.class));
                finish();
            });
        }
        else {
            //l'utilisateur est connecté on redirige vers le fil
            startActivity(new Intent(this, FilPublicationsActivity.class));
            finish();
        }

    }



    /**
     * Makes sure UserProfile holds a profile with an id before routing. If not, the profile is
     * fetched. On success it is cached, and when automatic radius adjustment is not allowed and
     * the user has a saved distance, that distance becomes the preferred one; routing then
     * continues. A not-logged-in failure goes to login. Other failures go to the feed, and errors
     * also show a server-error toast. The try only catches exceptions thrown synchronously, such
     * as while reading the profile or in the direct call to chargeLeNecessaireEtRedirige; errors
     * inside the request reach the subscriber's error callback.
     */
    public void testeProfilAvantChargement(String stypeNotif, String sid){
        try {
            //si le profil est chargé alors peux poursuivre carrément
            User profil = UserProfile.getInstance().getLoggedUserProfile();
            if (profil == null || profil.id == null) {
                //le profil n'est pas chargé, tentons son chargement
                Observable.fromCallable(() -> {
                    GetProfileWS ws = new GetProfileWS(null);
                    ws.call();
                    if (ws.wsHasSucceeded()) {
                        UserProfile.getInstance().setLoggedUserProfile(ws.getUser());
                        // The server-side distance is copied only when automatic adjustment is off
                        // and the user actually has a value.
                        if (!ConfigFactory.getInstance().isAjustementAutoRayonActionAutorise() && ws.getUser().prefs_distance != null)
                            ConfigFactory.getInstance().setDistancePreferee(ws.getUser().prefs_distance);
                    }
                    return ws;
                })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ws -> {

                        if (ws.wsHasSucceeded()) {
                            chargeLeNecessaireEtRedirige(stypeNotif, sid);
                        }
                        else {
                            if (ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN)
                                redirectLogin();
                            else {
                                //on redirige vers le fil pour etre propre
                                startActivity(new Intent(SplashscreenActivity.this, FilPublicationsActivity.class));
                                finish();
                            }
                        }
                    }, exc -> {
                        Toast.makeText(getApplicationContext(), R.string.erreur_serveur, Toast.LENGTH_LONG).show();
                        //on redirige vers le fil pour etre propre
                        startActivity(new Intent(SplashscreenActivity.this, FilPublicationsActivity.class));
                        finish();
                    });
            }
            else
                chargeLeNecessaireEtRedirige(stypeNotif, sid);
        }
        catch(Exception e){
            //on redirige vers le fil pour etre propre
            startActivity(new Intent(SplashscreenActivity.this, FilPublicationsActivity.class));
            finish();
        }
    }



    /**
     * Works out where the launch came from, checking in this order: a plain-text ACTION_SEND
     * share, a notification whose extras carry a non-empty t (type) and v (id), a deep link whose
     * query names a screen, and finally a normal launch. Shares, notifications and top or map
     * links go through testeProfilAvantChargement. A link with another screen value opens the feed
     * directly. A link without a screen parameter, and a normal launch, go through
     * goToFilActiviteEtChargeProfilSiBesoin.
     */
    public void redirectionActivite() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // The type must be exactly text/plain. A share of any other type falls through to the
        // notification and deep-link checks below.
        if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type)) {
            //partage depuis une autre appli
            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (sharedText != null) {
                this.typeNotif = "sharefromapp";
                this.id = sharedText;
                try {
                    // Recording the share as a Firebase Analytics user property is best-effort:
                    // any exception is logged and the redirect goes on.
                    mFirebaseAnalytics.setUserProperty("a_partage_via_prox", "1");//on enregistre le user property
                }
                catch(Exception e){
                    Log.d("anytics", "exception lors enregistrement user property");
                }
                testeProfilAvantChargement(typeNotif, id);
            }else{
                startActivity(new Intent(SplashscreenActivity.this, FilPublicationsActivity.class));
                finish();
            }
        }
        else {
            // Teste si le splashscreen vient de l'ecran d'affiche d'une notif
            //GESTION DES NOTIFICATIONS
            if (getIntent().getExtras() != null && getIntent().getExtras().getString("t") != null && !getIntent().getExtras().getString("t").isEmpty()) {

                // If v is absent, id is null. chargeLeNecessaireEtRedirige then skips every typed
                // branch and opens the feed.
                this.typeNotif = getIntent().getExtras().getString("t");
                this.id = getIntent().getExtras().getString("v");

                testeProfilAvantChargement(this.typeNotif, this.id);
            } else {

                //appli ouverte classiquement

                if (getIntent().getData() != null) {

                    //on a ici une redirection ok en provenance de l'url
                    Uri data = getIntent().getData();
                    if (data.getQueryParameter("screen") != null){
                        String screen = data.getQueryParameter("screen");
                        // Only top and map become the screen type; any other value opens the feed
                        // without loading the profile.
                        switch (screen){
                            case "top" : {
                                testeProfilAvantChargement("screen", "top");
                                break;
                            }
                            case "map" : {
                                testeProfilAvantChargement("screen", "map");
                                break;
                            }
                            default : {
                                startActivity(new Intent(this, FilPublicationsActivity.class));
                                finish();
                            }
                        }

                    }
                    else{
                        //pas d'ecran demandé
                        goToFilActiviteEtChargeProfilSiBesoin();
                    }

                }
                else{
                    //on charge le profil si besoin puis on redirige vers le fil
                    goToFilActiviteEtChargeProfilSiBesoin();
                }
            }

        }
    }
}
