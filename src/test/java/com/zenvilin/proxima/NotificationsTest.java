/*
 * Exercises the app's push and notification flow under Robolectric, against an in-process test
 * server whose store the helpers read under its lock. Each test builds accounts and creates
 * activity on the server through web-service calls run as those accounts. It then either feeds a
 * push bundle to FCMMessageHandler and taps the posted notification, or opens the feed and the
 * notification list and clicks rows. A tapped push goes through SplashscreenActivity, whose next
 * started intent MessagesTest.prochain returns for checking. aNotif then tells whether opening the
 * item removed its unread notification from the server.
 */
package com.zenvilin.proxima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.zenvilin.proxima.activities.CommentairesPublicationActivity;
import com.zenvilin.proxima.activities.DetailConversationPriveeActivity;
import com.zenvilin.proxima.activities.FilPublicationsActivity;
import com.zenvilin.proxima.activities.InfoActivity;
import com.zenvilin.proxima.activities.ListeNotificationsActivity;
import com.zenvilin.proxima.activities.MapsPublicationsActivity;
import com.zenvilin.proxima.activities.ProfileActivity;
import com.zenvilin.proxima.activities.SplashscreenActivity;
import com.zenvilin.proxima.activities.StoryViewActivity;
import com.zenvilin.proxima.activities.TopPubsActivity;
import com.zenvilin.proxima.activities.groupes.GroupeDetailActivity;
import com.zenvilin.proxima.activities.groupes.MesGroupesActivity;
import com.zenvilin.proxima.buffers.GroupesBuffer;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.groupes.CreerGroupeWS;
import com.zenvilin.proxima.webservices.groupes.DemanderARejoindreGroupeWS;
import com.zenvilin.proxima.webservices.publications.AjouterPublicationWS;
import com.zenvilin.proxima.webservices.publications.PostCommentairePubWS;
import com.zenvilin.proxima.webservices.relations.AddAbonnementWS;
import com.zenvilin.proxima.webservices.stories.AjouterStoryWS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.Store;

/** Notifications and push, between users of the stand-in. */
public class NotificationsTest extends AppTest {

    /**
     * Reads under the store's monitor and iterates a copy of the list, so entries added or removed
     * meanwhile don't disturb the loop; the result keeps store order and holds only entries whose
     * userId equals the account's uid.
     */
    private static List<Store.Notif> notifsDe(MessagesTest.Compte c) {
        List<Store.Notif> l = new ArrayList<>();
        synchronized (server.store) {
            for (Store.Notif n : new ArrayList<>(server.store.notifs))
                if (n.userId.equals(c.uid))
                    l.add(n);
        }
        return l;
    }

    /**
     * True when at least one notification of that type on that target remains for the account;
     * false when none does, including when the account has none at all. Types checked here are
     * "mp", "com" and "user".
     */
    private static boolean aNotif(MessagesTest.Compte c, String type, String cible) {
        for (Store.Notif n : notifsDe(c))
            if (n.type.equals(type) && n.targetId.equals(cible))
                return true;
        return false;
    }

    /**
     * Forces a measure and layout at a fixed 480 by 1600 size, so the RecyclerView binds view
     * holders without a real screen; a position not laid out within that height yields null and
     * fails here with a NullPointerException.
     */
    private static View ligne(Activity a, int position) {
        androidx.recyclerview.widget.RecyclerView rv = a.findViewById(R.id.recyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Counts the adapter's items, that is, the rows left after any filter, not only those laid out
     * on screen.
     */
    private static int nb(Activity a) {
        return ((androidx.recyclerview.widget.RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    /** The row whose text contains the words. */
    private static int rang(Activity a, String mots) {
        // Scans rows in adapter order and returns the first whose tv_contenu text contains the
        // words, matching case exactly; each pass lays the list out again through ligne.
        for (int i = 0; i < nb(a); i++)
            if (((android.widget.TextView) ligne(a, i).findViewById(R.id.tv_contenu)).getText().toString().contains(mots))
                return i;
        throw new AssertionError("no row " + mots);
    }

    /**
     * A push as FCM delivers it (data t, v, message and a notification part) to the app's service;
     * answers the notification it posted, after checking its channel is the type.
     */
    private static Notification pousser(String t, String v, String message) {
        // The plain keys t, v and message are the data the app routes on; the gcm.n keys give the
        // RemoteMessage a notification part with title and body.
        Bundle b = new Bundle();
        b.putString("t", t);
        b.putString("v", v);
        b.putString("message", message);
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "Proxima");
        b.putString("gcm.n.body", message);
        // A fresh service instance is created for each push and onMessageReceived runs directly on
        // the test thread.
        Robolectric.buildService(FCMMessageHandler.class).create().get().onMessageReceived(new RemoteMessage(b));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // For the two "around" types the tag is the type alone, for every other type it is type
        // plus value, so an "mp" push on thread "42" is looked up as "mp42".
        String tag = t.equals("pubaround") || t.equals("storyaround") ? t : t + v;
        Notification n = null;
        // If several active notifications share the tag, the last one listed is kept.
        for (android.service.notification.StatusBarNotification s : nm.getActiveNotifications())
            if (tag.equals(s.getTag()))
                n = s.getNotification();
        // The push must have produced a notification, on a channel whose id is the push type
        // itself.
        assertNotNull("notification " + tag, n);
        assertEquals(t, n.getChannelId());
        if (!t.equals("screen"))        // no channel of that name: Android 8+ would not show it
            assertNotNull(nm.getNotificationChannel(t));
        return n;
    }

    /** Taps the notification: the intent its content PendingIntent holds starts the splash, which routes. */
    private static Intent toucher(Notification n) {
        // Reads the intent held by the PendingIntent without firing it; it must target the splash
        // screen, which does the routing.
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), i.getComponent().getClassName());
        // setup drives the splash through create, start and resume, where it reads the extras and
        // starts its target; prochain returns that started intent.
        Robolectric.buildActivity(SplashscreenActivity.class, i).setup();
        return MessagesTest.prochain();
    }

    /** The host's part, done on a device by Firebase's start-up provider from the project's settings. */
    private static void firebase() {
        // Firebase is set up at most once per process with test options; initializing the default
        // app a second time would throw IllegalStateException, hence the isEmpty check.
        if (com.google.firebase.FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty())
            com.google.firebase.FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(),
                    new com.google.firebase.FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                            .setApiKey("cle-essai").setProjectId("proxima-essai").build());
    }

    /** A new FCM token is registered for the logged user; a push is shown on its type's channel. */
    @Test
    public void pushEnregistreEtAffiche() {
        MessagesTest.Compte alice = new MessagesTest.Compte("Alice"), bruno = new MessagesTest.Compte("Bruno");
        alice.connecter();
        firebase();
        // Hands the service a new token as FCM would; the first wait checks that the server stored
        // it for this device id, the second that the app set its registered flag.
        Robolectric.buildService(FCMMessageHandler.class).create().get().onNewToken("jeton-fcm-42");
        String device = ConfigFactory.getInstance().getDeviceId();
        until(() -> "jeton-fcm-42".equals(server.store.user(alice.uid).devices.get(device)));
        until(() -> ConfigFactory.getInstance().isDeviceRegistered());

        // The second account's message creates the conversation whose id becomes the push value.
        String fil = bruno.ecrire(alice, "Salut");
        Notification n = pousser("mp", fil, "Bruno : Salut");
        assertEquals("Bruno : Salut", shadowOf(n).getContentText().toString());
        // The content intent carries t, v and message unchanged, so the splash can route on them
        // when tapped.
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("mp", i.getStringExtra("t"));
        assertEquals(fil, i.getStringExtra("v"));
        assertEquals("Bruno : Salut", i.getStringExtra("message"));
    }

    /**
     * Tapping a push opens the splash with its extras, which marks the target's notifications
     * read and routes: conversation, publication, story, group, join requests, profile, info page,
     * top, map; an unknown type goes to the feed.
     */
    @Test
    public void pushOuvreSonEcran() {
        MessagesTest.Compte alice = new MessagesTest.Compte("Alice"), bruno = new MessagesTest.Compte("Bruno");
        alice.connecter();
        // The publication and story are created on the server as the first account, giving ids the
        // pushes below can target.
        AjouterPublicationWS pub = alice.comme(() -> new AjouterPublicationWS(null, "Marché ce matin", null, 20000f,
                null, new java.util.HashSet<>(), false, null, null, true, null, false));
        AjouterStoryWS story = alice.comme(() -> new AjouterStoryWS(null, "Ma story", 20000f, null, null, null));
        String fil = bruno.ecrire(alice, "Salut");
        alice.demarrer();   // the device's location and the profile

        // Opening the conversation must also leave no "mp" notification for that thread on the
        // server.
        Intent mp = toucher(pousser("mp", fil, "Bruno : Salut"));
        assertEquals(DetailConversationPriveeActivity.class.getName(), mp.getComponent().getClassName());
        assertFalse(aNotif(alice, "mp", fil));

        Intent p = toucher(pousser("pub", pub.getGeneratedPubId(), "Bruno soutient votre publication"));
        assertEquals(CommentairesPublicationActivity.class.getName(), p.getComponent().getClassName());
        assertEquals(pub.getGeneratedPubId(), p.getStringExtra("pubId"));
        assertEquals("detail", p.getStringExtra("want"));

        Intent s = toucher(pousser("story", story.getGeneratedPubId(), "Bruno aime votre story"));
        assertEquals(StoryViewActivity.class.getName(), s.getComponent().getClassName());

        // A group push with a numeric value opens that group's detail; the value "join" instead
        // opens the list of the user's groups.
        Intent g = toucher(pousser("groupe", "77", "Nouveau dans le groupe"));
        assertEquals(GroupeDetailActivity.class.getName(), g.getComponent().getClassName());
        assertEquals("77", g.getStringExtra("groupeid"));

        Intent j = toucher(pousser("groupe", "join", "Bruno demande à rejoindre"));
        assertEquals(MesGroupesActivity.class.getName(), j.getComponent().getClassName());

        Intent u = toucher(pousser("user", bruno.uid, "Bruno vous suit"));
        assertEquals(ProfileActivity.class.getName(), u.getComponent().getClassName());
        assertEquals(bruno.uid, u.getStringExtra("userid"));

        // The info push's value reaches InfoActivity as its URL extra.
        Intent info = toucher(pousser("info", "https://blog.example/nouveautes", "Nouveautés"));
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("https://blog.example/nouveautes", info.getStringExtra("URL"));

        // "screen" pushes route by their value, "top" and "map" here; pousser skips the
        // channel-existence check for this type.
        assertEquals(TopPubsActivity.class.getName(),
                toucher(pousser("screen", "top", "Les tops")).getComponent().getClassName());
        assertEquals(MapsPublicationsActivity.class.getName(),
                toucher(pousser("screen", "map", "La carte")).getComponent().getClassName());
        // A "pubaround" push leads back to the feed.
        assertEquals(FilPublicationsActivity.class.getName(),
                toucher(pousser("pubaround", "filactu", "Nouvelle publication près de chez vous")).getComponent().getClassName());
    }

    /** A logged user whose position the app doesn't know yet taps a push: the splash opens the feed. */
    @Test
    public void pushSansPositionOuvreLeFil() {
        MessagesTest.Compte alice = new MessagesTest.Compte("Alice"), bruno = new MessagesTest.Compte("Bruno");
        alice.connecter();
        // Clears the stored location after login, so the splash has no position and opens the feed
        // even for a profile push.
        ConfigFactory.getInstance().reinitLoc();
        assertEquals(FilPublicationsActivity.class.getName(),
                toucher(pousser("user", bruno.uid, "Bruno vous suit")).getComponent().getClassName());
    }

    /** The feed's bell dot, "new" MP and groups icons follow the stand-in's unread notifications. */
    @Test
    public void pastillesDuFil() {
        MessagesTest.Compte alice = new MessagesTest.Compte("Alice"), bruno = new MessagesTest.Compte("Bruno");
        // A first feed with nothing unread: until waits for its load, then the plain add button
        // shows while the "new" icons and the bell's dot stay gone.
        FilPublicationsActivity vide = alice.demarrer();
        until(() -> vide.findViewById(R.id.ajoutpubsub).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, vide.findViewById(R.id.ajoutpubsubnew).getVisibility());
        assertEquals(View.GONE, vide.findViewById(R.id.gototopsnew).getVisibility());
        assertEquals(View.GONE, vide.findViewById(R.id.existe_notif1).getVisibility());

        // A message, a follow and a join request give three kinds of unread notification; the
        // group belongs to the first account so the request is addressed to her.
        bruno.ecrire(alice, "Salut");
        bruno.comme(() -> new AddAbonnementWS(null, alice.uid));
        CreerGroupeWS groupe = alice.comme(() -> new CreerGroupeWS(null, "Jardin partagé", "Entre voisins", false,
                null, false, false, false, null, null));
        bruno.comme(() -> new DemanderARejoindreGroupeWS(null, groupe.getGeneratedGroupeId()));
        // A second feed instance loads afresh and must show the "new" message icon in place of the
        // plain one, the groups "new" icon and the bell's dot.
        FilPublicationsActivity fil = alice.demarrer();
        until(() -> fil.findViewById(R.id.ajoutpubsubnew).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, fil.findViewById(R.id.ajoutpubsub).getVisibility());
        assertEquals(View.VISIBLE, fil.findViewById(R.id.gototopsnew).getVisibility());
        assertEquals(View.VISIBLE, fil.findViewById(R.id.existe_notif1).getVisibility());   // the bell's dot
        // The buffers must record a notification from a user and that the next groups visit opens
        // the join requests.
        assertTrue(LastNotifications.getInstance().getHasNotifFromUser());
        assertTrue(GroupesBuffer.getInstance().isProchaineFoisGoEcranDemandesARejoindreGroupes());
    }

    /**
     * The bell lists the unread notifications; a filter under 2 characters does nothing, the
     * filter is case-sensitive; each row opens its screen and marks it read on the stand-in.
     */
    @Test
    public void listeFiltreEtOuvreLesNotifications() {
        MessagesTest.Compte alice = new MessagesTest.Compte("Alice"), bruno = new MessagesTest.Compte("Bruno");
        alice.connecter();
        // Four notifications arise for the first account: a comment on her publication, a follow,
        // a message and a join request.
        AjouterPublicationWS pub = alice.comme(() -> new AjouterPublicationWS(null, "Vide-grenier dimanche", null,
                20000f, null, new java.util.HashSet<>(), false, null, null, true, null, false));
        bruno.comme(() -> new PostCommentairePubWS(null, pub.getGeneratedPubId(), "J'y serai", null,
                new java.util.HashSet<>(), false, false, null));
        bruno.comme(() -> new AddAbonnementWS(null, alice.uid));
        String fil = bruno.ecrire(alice, "Tu viens ?");
        CreerGroupeWS groupe = alice.comme(() -> new CreerGroupeWS(null, "Jardin partagé", "Entre voisins", false,
                null, false, false, false, null, null));
        bruno.comme(() -> new DemanderARejoindreGroupeWS(null, groupe.getGeneratedGroupeId()));

        FilPublicationsActivity feed = alice.demarrer();
        // Waits until the app's buffer holds all four before opening the list, so the list starts
        // complete.
        until(() -> LastNotifications.getInstance().getListeNotifications().size() == 4);
        feed.goNotifications(null);
        ListeNotificationsActivity liste = suivant(ListeNotificationsActivity.class);
        assertEquals(4, nb(liste));
        EditText champ = liste.findViewById(R.id.termes_recherche);
        // A single letter padded with spaces leaves all four rows, so the spaces don't count
        // toward the 2-character minimum.
        champ.setText(" v ");
        liste.filtrer(null);
        assertEquals(4, nb(liste));
        // Lowercase "jardin" matches nothing while "Jardin" matches only the join-request row,
        // showing the filter keeps case.
        champ.setText("jardin");
        liste.filtrer(null);
        assertEquals(0, nb(liste));
        champ.setText("Jardin");
        liste.filtrer(null);
        assertEquals(1, nb(liste));
        // Clearing the search restores all four rows.
        liste.clearSearch(null);
        assertEquals(4, nb(liste));

        // Clicking the row's text opens the conversation; the server removes its notification
        // without blocking the test, hence until.
        ligne(liste, rang(liste, "Tu viens")).findViewById(R.id.tv_contenu).performClick();
        assertEquals(DetailConversationPriveeActivity.class.getName(), MessagesTest.prochain().getComponent().getClassName());
        until(() -> !aNotif(alice, "mp", fil));

        // The type icon also responds to clicks, opening the commented publication with its id.
        ligne(liste, rang(liste, "J'y serai")).findViewById(R.id.iv_type_notif).performClick();
        Intent c = MessagesTest.prochain();
        assertEquals(CommentairesPublicationActivity.class.getName(), c.getComponent().getClassName());
        assertEquals(pub.getGeneratedPubId(), c.getStringExtra("pubId"));
        assertFalse(aNotif(alice, "com", pub.getGeneratedPubId()));

        // The join-request row opens the groups list and sets the flag that sends the next visit
        // to requests.
        ligne(liste, rang(liste, "Jardin")).findViewById(R.id.tv_contenu).performClick();
        assertEquals(MesGroupesActivity.class.getName(), MessagesTest.prochain().getComponent().getClassName());
        assertTrue(GroupesBuffer.getInstance().isProchaineFoisGoEcranDemandesARejoindreGroupes());

        // The follow text is read from the server, since the test never composes it; if no "user"
        // notification existed, suit would stay null and rang would throw.
        String suit = null;
        for (Store.Notif n : notifsDe(alice))
            if (n.type.equals("user"))
                suit = n.message;
        ligne(liste, rang(liste, suit)).findViewById(R.id.tv_contenu).performClick();
        Intent u = MessagesTest.prochain();
        assertEquals(ProfileActivity.class.getName(), u.getComponent().getClassName());
        assertEquals(bruno.uid, u.getStringExtra("userid"));
        // After opening the profile the list activity finishes; the server check follows only
        // then.
        until(liste::isFinishing);
        assertFalse(aNotif(alice, "user", bruno.uid));
    }

    /**
     * A neighbour publishes while Alice is on the feed: in her list she taps "new post near you";
     * the feed opens and the row's spinner is hidden.
     */
    @Test
    public void notificationAlentoursOuvreLeFil() {
        MessagesTest.Compte alice = new MessagesTest.Compte("Alice"), bruno = new MessagesTest.Compte("Bruno");
        // A publication made before the feed opens yields a "near you" notification that the
        // feed's load marks read, emptying the account's entries.
        bruno.comme(() -> new AjouterPublicationWS(null, "Troc de graines", null, 20000f,
                null, new java.util.HashSet<>(), false, null, null, true, null, false));
        FilPublicationsActivity feed = alice.demarrer();
        until(() -> notifsDe(alice).isEmpty());   // the feed's load marks "near you" read
        bruno.comme(() -> new AjouterPublicationWS(null, "Concert ce soir", null, 20000f,
                null, new java.util.HashSet<>(), false, null, null, true, null, false));
        // The second publication adds a new notification, the only entry, so index 0 is its id.
        String id = notifsDe(alice).get(0).id;
        // The returned notification is ignored; the push is sent for its effect on the app's next
        // sync.
        pousser("pubaround", "filactu", "Nouvelle publication près de chez vous");   // forces the next sync
        until(() -> {
            // Each round advances the main looper one second so the feed's timed refresh runs,
            // until the buffer holds that id.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the feed's polling
            return LastNotifications.getInstance().getListeNotifications().stream().anyMatch(n -> n.notifId.equals(id));
        });
        feed.goNotifications(null);
        ListeNotificationsActivity liste = suivant(ListeNotificationsActivity.class);
        // The list holds a single row, so position 0 is the "near you" entry.
        ligne(liste, 0).findViewById(R.id.tv_contenu).performClick();
        assertEquals(FilPublicationsActivity.class.getName(), MessagesTest.prochain().getComponent().getClassName());
        // After routing, the list's spinner pb must be hidden.
        assertEquals(View.GONE, liste.findViewById(R.id.pb).getVisibility());
    }

    /** "delete all" empties the list here and on the stand-in, says ok and goes back. */
    @Test
    public void toutSupprimer() {
        MessagesTest.Compte alice = new MessagesTest.Compte("Alice"), bruno = new MessagesTest.Compte("Bruno");
        // A message and a follow give exactly two notifications, which the wait below relies on.
        bruno.ecrire(alice, "Un");
        bruno.comme(() -> new AddAbonnementWS(null, alice.uid));
        FilPublicationsActivity feed = alice.demarrer();
        until(() -> LastNotifications.getInstance().getListeNotifications().size() == 2);
        feed.goNotifications(null);
        ListeNotificationsActivity liste = suivant(ListeNotificationsActivity.class);
        // Deleting all clears the message flag at once; the activity finishes later, after the ok
        // toast, and the server then holds nothing for the account.
        liste.marquerallnotifslues(null);
        assertFalse(LastNotifications.getInstance().getHasNotifMp());
        until(liste::isFinishing);
        assertEquals(liste.getString(R.string.ok), ShadowToast.getTextOfLatestToast());
        assertTrue(notifsDe(alice).isEmpty());
    }
}
