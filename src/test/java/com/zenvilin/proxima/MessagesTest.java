/*
 * Drives the private-message, country chatbox and activity-explanation screens under Robolectric
 * with several registered accounts, then checks both what the screens show and what the server's
 * store records. Compte registers a user and keeps its uid and token, so a test can switch the
 * device's session in the shared ConfigFactory instance between accounts. Each test first seeds
 * data as other users through comme, which runs one of the app's web-service calls as that account
 * and then restores the previous session. It then starts one account through the splash screen and
 * walks the screens with clicks, advancing the main looper where a screen refreshes on a timer.
 * Finally it inspects Store conversations, chatbox lists, dialogs, toasts and the intents the
 * screens asked for.
 */
package com.zenvilin.proxima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipDescription;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.proxima.activities.ChatboxPaysActivity;
import com.zenvilin.proxima.activities.DetailConversationPriveeActivity;
import com.zenvilin.proxima.activities.ExplicationActivitesActivity;
import com.zenvilin.proxima.activities.ExplicationChatboxActivity;
import com.zenvilin.proxima.activities.FilPublicationsActivity;
import com.zenvilin.proxima.activities.ListeConversationsPriveesActivity;
import com.zenvilin.proxima.activities.ProfileActivity;
import com.zenvilin.proxima.activities.RechercheUserActivity;
import com.zenvilin.proxima.activities.SplashscreenActivity;
import com.zenvilin.proxima.activities.groupes.CreerGroupeActivity;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.utilities.GifEditText;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.messages_prives.AddMessageToConversationWS;
import com.zenvilin.proxima.webservices.messages_prives.DelConversationWS;
import com.zenvilin.proxima.webservices.messages_prives.PostMessageWS;
import com.zenvilin.proxima.webservices.relations.AddAbonnementWS;
import com.zenvilin.proxima.webservices.relations.BlockUserWS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.Store;

/** Private messages: two or three users of the stand-in write to each other. */
public class MessagesTest extends AppTest {

    /** A registered user: the app's uid and token for it. */
    static class Compte {
        /**
         * Captured once at construction; connecter copies them back into ConfigFactory whenever
         * this account must be the device's session again.
         */
        final String uid, token;

        /**
         * All accounts register at the coordinates demarrer later feeds the device (2.35, 48.85),
         * so every Compte is near the others. The token is read straight after inscrire, so it is
         * the one that registration left in ConfigFactory; it must be read before any other
         * account registers or logs in.
         */
        Compte(String pseudo) {
            uid = inscrire(nouvelEmail(pseudo), pseudo, 2.35, 48.85);
            token = ConfigFactory.getInstance().getAuthToken();
        }

        /** Logs this user in on the device, then the start as Android does it: splash, then the feed. */
        FilPublicationsActivity demarrer() {
            // Puts this account's uid and token into ConfigFactory and marks the charter accepted
            // before the splash screen is built, so the launch starts from this user's session.
            connecter();
            ConfigFactory.getInstance().setCharteAcceptee();
            appareilA(2.35, 48.85);
            // Launched with the same MAIN/LAUNCHER intent the home screen uses; suivant then
            // builds the next screen the splash asked for, which must be the feed.
            Robolectric.buildActivity(SplashscreenActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            FilPublicationsActivity fil = suivant(FilPublicationsActivity.class);
            // The logged-in profile arrives asynchronously; waiting for it keeps later screens
            // that read UserProfile from finding it null.
            until(() -> UserProfile.getInstance().getLoggedUserProfile() != null);
            return fil;
        }

        /**
         * Overwrites the session without saving the previous one; comme saves and restores around
         * it.
         */
        void connecter() {
            ConfigFactory.getInstance().setUid(uid);
            ConfigFactory.getInstance().setAuthToken(token);
        }

        /** Runs a web-service call as this user (no screen runs meanwhile), then gives the device back. */
        <T extends BaseWS> T comme(Callable<T> fabrique) {
            // The device's current session, saved so the finally block puts it back even when the
            // call throws or the assertion fails.
            String actuel = ConfigFactory.getInstance().getUid(), jeton = ConfigFactory.getInstance().getAuthToken();
            connecter();
            try {
                // fabrique is only invoked after connecter, so anything the web service's
                // constructor reads from ConfigFactory already belongs to this account.
                T ws = fabrique.call();
                ws.call();
                // A failed call fails the test with the service's own lower-cased error message.
                assertTrue(ws.getErrorMessageLowercase(), ws.wsHasSucceeded());
                return ws;
            } catch (Exception e) {
                // Checked exceptions from the factory or from the call are wrapped, so callers
                // need no throws clause; a failed assertTrue raises an AssertionError, which is an
                // Error and not an Exception, so it passes through unwrapped.
                throw new RuntimeException(e);
            } finally {
                ConfigFactory.getInstance().setUid(actuel);
                ConfigFactory.getInstance().setAuthToken(jeton);
            }
        }

        /** Writes to another user through the app's own web-service class (no screen runs meanwhile). */
        String ecrire(Compte dest, String texte) {
            // Only the text and the recipient's uid are passed; the thread id comes back from
            // getCreatedThreadId once comme has checked that the call succeeded.
            return comme(() -> new AddMessageToConversationWS(null, null, texte, null, dest.uid, null)).getCreatedThreadId();
        }
    }

    /**
     * Scans every stored conversation for one with exactly these two members, in either order, and
     * returns the first found. Conversations with more or fewer members never match, and null
     * means no thread exists yet, which tests use to show that nothing was sent.
     */
    private static Store.Conv conv(Compte a, Compte b) {
        for (Store.Conv c : server.store.convs.values())
            if (c.members.size() == 2 && c.members.contains(a.uid) && c.members.contains(b.uid))
                return c;
        return null;
    }

    /** Lets the screens' clock run (their 2 s polling) until cond holds, for at most 10 s. */
    private static void sondage(java.util.function.BooleanSupplier cond) {
        // Each check first advances the main looper by 500 ms of virtual time, so a 2 s polling
        // timer fires about every fourth check; until decides how often to retry and when to give
        // up.
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return cond.getAsBoolean();
        });
    }

    /** Waits for the screen's answer to a send (its loader hidden again). */
    private static void envoye(Activity a) {
        // Relies on a send showing progress_bar_loading_comms and hiding it once the answer is
        // handled; if the loader is already hidden when called, this returns at once.
        until(() -> a.findViewById(R.id.progress_bar_loading_comms).getVisibility() != View.VISIBLE);
    }

    private static RecyclerView liste(Activity a) {
        return a.findViewById(R.id.recyclerView);
    }

    /**
     * With no window the list has no size, and a RecyclerView binds rows only during layout, so it
     * is measured and laid out at a fixed 480x800 first. findViewHolderForAdapterPosition returns
     * null for a position outside the laid-out rows, which makes this throw a
     * NullPointerException.
     */
    private static View ligne(Activity a, int position) {
        RecyclerView rv = liste(a);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int nb(Activity a) {
        // Counts adapter items, not visible rows, so the value follows filtering and loaded pages
        // even for rows off screen.
        return liste(a).getAdapter().getItemCount();
    }

    /** A keyboard GIF committed into the message field, as the keyboard does it. */
    private static void gifDuClavier(GifEditText champ, String url) {
        // Builds a fresh EditorInfo and the field's own InputConnection, then commits a content
        // Uri described as image/gif with url as its link Uri, the path a keyboard takes for rich
        // content; flags 0 asks for no read-permission grant.
        EditorInfo info = new EditorInfo();
        InputConnectionCompat.commitContent(champ.onCreateInputConnection(info), info,
                new InputContentInfoCompat(Uri.parse("content://clavier/gif/1"),
                        new ClipDescription("gif", new String[]{"image/gif"}), Uri.parse(url)), 0, null);
    }

    /** The next screen the app asked for (without creating it). */
    static Intent prochain() {
        // The one-element array lets the lambda keep the intent it polls for, since a lambda may
        // only capture effectively final locals. getNextStartedActivity removes the intent from
        // the queue, so each call consumes one request.
        Intent[] i = new Intent[1];
        until(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return i[0];
    }

    private static void oui() {
        // Clicks the positive button of the most recent AlertDialog, whichever screen opened it;
        // it throws a NullPointerException if no dialog was ever shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The feed's bottom bar: MP button, the tutorial already seen. */
    private static ListeConversationsPriveesActivity ouvrirConversations(FilPublicationsActivity fil) {
        // Set before the click, so the MP button leads straight to the conversations list that
        // suivant expects next.
        ConfigFactory.getInstance().setDidacticielVu("tuto_mp");
        fil.findViewById(R.id.ajoutpubsub).performClick();
        return suivant(ListeConversationsPriveesActivity.class);
    }

    /** Conversations and followed users without one, filtered by pseudo, a row opened. */
    @Test
    public void listeDesConversationsFiltreeEtOuverte() {
        Compte alice = new Compte("Alice"), bruno = new Compte("Bruno"), carla = new Compte("Carla"),
                denis = new Compte("Denis");
        // Alice receives threads from Bruno and Carla and follows Denis without a thread, so her
        // list holds three rows: two conversations and one followed user.
        bruno.ecrire(alice, "Salut Alice");
        carla.ecrire(alice, "Coucou");
        alice.comme(() -> new AddAbonnementWS(null, denis.uid));
        FilPublicationsActivity fil = alice.demarrer();
        // Denis's row comes from the follow list, so the count of 3 below needs that list loaded
        // first.
        until(() -> com.zenvilin.proxima.buffers.ListeAbonnements.getInstance().getAbonnements().size() == 1);
        ListeConversationsPriveesActivity liste = ouvrirConversations(fil);
        until(() -> nb(liste) == 3);
        EditText champ = liste.findViewById(R.id.termes_recherche);
        champ.setText("B ");                       // under 2 characters once trimmed: no filter
        // filtrer is called directly, with null where a clicked View would go, after each change
        // of the search text.
        liste.filtrer(null);
        assertEquals(3, nb(liste));
        // "Den" matches only Denis among the three pseudos, leaving 1 row.
        champ.setText("Den");
        liste.filtrer(null);
        assertEquals(1, nb(liste));
        champ.setText("Zorro");                    // no match: a user search is offered
        liste.filtrer(null);
        assertEquals(0, nb(liste));
        // Accepting the offer makes the app ask for RechercheUserActivity, carrying the typed
        // terms in the "recherche" extra.
        oui();
        Intent recherche = prochain();
        assertEquals(RechercheUserActivity.class.getName(), recherche.getComponent().getClassName());
        assertEquals("Zorro", recherche.getStringExtra("recherche"));

        // Clearing the search brings back all three rows.
        liste.clearSearch(null);
        assertEquals(3, nb(liste));
        ligne(liste, 0).findViewById(R.id.pseudo).performClick();   // the latest: Carla
        DetailConversationPriveeActivity detail = suivant(DetailConversationPriveeActivity.class);
        assertEquals("Carla", ((android.widget.TextView) detail.findViewById(R.id.pseudo_dest)).getText().toString());
        // Carla's thread holds her single message; sondage lets the detail screen's polling fetch
        // it.
        sondage(() -> nb(detail) == 1);
    }

    /** Alice's profile, its "message" button: the new conversation asks whether to start it. */
    private static DetailConversationPriveeActivity depuisSonProfil(Compte alice) {
        // Opens the profile with Alice's uid in the "userid" extra, then waits for the viewed
        // profile to load before pressing its message button.
        ProfileActivity profil = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("userid", alice.uid)).setup().get();
        until(() -> UserProfile.getInstance().getLastUserProfileViewed() != null);
        profil.alertEnvoiMp(null);
        DetailConversationPriveeActivity detail = suivant(DetailConversationPriveeActivity.class);
        // The detail screen asks whether to start the conversation; callers answer that dialog
        // themselves.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return detail;
    }

    /** From a profile's "message" button, the first message (too short first) starts a thread. */
    @Test
    public void conversationDemarreeDepuisUnProfil() {
        // Bruno is the device user; Alice only needs to exist to be written to.
        Compte alice = new Compte("Alice"), bruno = new Compte("Bruno");
        bruno.demarrer();
        DetailConversationPriveeActivity detail = depuisSonProfil(alice);
        AlertDialog commencer = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the recipient by pseudo.
        assertTrue(shadowOf(commencer).getMessage().toString().contains("Alice"));
        commencer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        EditText texte = detail.findViewById(R.id.texte_commentaire);
        // A one-letter text is refused with a toast before anything reaches the server, which conv
        // returning null confirms.
        texte.setText("a");
        detail.goAjout(null);
        assertEquals(detail.getString(R.string.saisissez_un_message_dabord), ShadowToast.getTextOfLatestToast());
        assertNull(conv(alice, bruno));

        texte.setText("Bonjour Alice");
        detail.goAjout(null);
        // The first accepted message creates the thread on the server, with Bruno as sender of
        // message 0.
        until(() -> conv(alice, bruno) != null);
        Store.Conv c = conv(alice, bruno);
        assertEquals("Bonjour Alice", c.msgs.get(0).content);
        assertEquals(bruno.uid, c.msgs.get(0).senderId);
        sondage(() -> nb(detail) == 1);
    }

    /** From a profile's "message" button, before any message, the menu's block entry asks to confirm, titled with her pseudo. */
    @Test
    public void bloquerDepuisUneConversationPasEncoreCommencee() {
        Compte alice = new Compte("Alice"), bruno = new Compte("Bruno");
        bruno.demarrer();
        DetailConversationPriveeActivity detail = depuisSonProfil(alice);
        // Accepts starting the conversation, then opens the contextual menu, whose item 0 is the
        // block entry.
        oui();
        detail.showContextualMenu(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog bloquer = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation is still showing, so no block has been sent at this point.
        assertTrue(bloquer.isShowing());
        assertEquals("Alice", shadowOf(bloquer).getTitle().toString());
        assertEquals(detail.getString(R.string.confirm_bloc_mp_delete_all_convs), shadowOf(bloquer).getMessage().toString());
    }

    /** A followed user's row opens a new conversation; a recipient who blocked me refuses it. */
    @Test
    public void destinataireQuiMaBloqueRefuseLeMessage() {
        Compte alice = new Compte("Alice"), bruno = new Compte("Bruno");
        // Alice blocks Bruno before Bruno follows her, so his list shows her only as a followed
        // user with no thread.
        alice.comme(() -> new BlockUserWS(null, bruno.uid));
        bruno.comme(() -> new AddAbonnementWS(null, alice.uid));
        FilPublicationsActivity fil = bruno.demarrer();
        until(() -> com.zenvilin.proxima.buffers.ListeAbonnements.getInstance().getAbonnements().size() == 1);
        ListeConversationsPriveesActivity liste = ouvrirConversations(fil);
        until(() -> nb(liste) == 1);
        // The picture of the only row opens a new conversation with Alice.
        ligne(liste, 0).findViewById(R.id.picture_sender).performClick();
        DetailConversationPriveeActivity detail = suivant(DetailConversationPriveeActivity.class);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        oui();
        ((EditText) detail.findViewById(R.id.texte_commentaire)).setText("Tu m'entends ?");
        detail.goAjout(null);
        // The refused send closes the screen with the blocked toast; the store then holds no
        // message from Bruno, whether or not an empty thread was created.
        until(detail::isFinishing);
        assertEquals(detail.getString(R.string.le_destinataire_vous_a_bloque), ShadowToast.getTextOfLatestToast());
        assertTrue(conv(alice, bruno) == null || conv(alice, bruno).msgs.isEmpty());
    }

    /**
     * A long thread shows its latest 20, older ones come on scroll-up, the other user's new
     * message arrives by polling; replies by the Done key, gallery photo and keyboard GIF; image zoom;
     * the correspondent's profile.
     */
    @Test
    public void lireEtRepondre() throws Exception {
        Compte alice = new Compte("Alice"), bruno = new Compte("Bruno");
        // 25 messages from Bruno, more than the 20 the screen shows first, leaving 5 for the
        // scroll-up load.
        for (int i = 1; i <= 25; i++)
            bruno.ecrire(alice, "message " + i);
        FilPublicationsActivity fil = alice.demarrer();
        ListeConversationsPriveesActivity liste = ouvrirConversations(fil);
        until(() -> nb(liste) == 1);
        ligne(liste, 0).findViewById(R.id.pseudo).performClick();
        DetailConversationPriveeActivity detail = suivant(DetailConversationPriveeActivity.class);
        sondage(() -> nb(detail) == 20);
        // A very large upward scroll reaches the top of the list, which loads the 5 older
        // messages.
        liste(detail).scrollBy(0, -100000);
        sondage(() -> nb(detail) == 25);

        // Written while the screen is open, so only polling can bring it, making 26.
        bruno.ecrire(alice, "Tu es là ?");
        sondage(() -> nb(detail) == 26);

        GifEditText texte = detail.findViewById(R.id.texte_commentaire);
        texte.setText("Oui, je suis là");
        // The Done action sends like the send button: the store then holds 27 messages, the newest
        // (index 26) from Alice.
        texte.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The checks below read c.msgs again after each send, so they rely on the store adding
        // messages to this same conversation object.
        Store.Conv c = conv(alice, bruno);
        envoye(detail);
        assertEquals(27, c.msgs.size());
        assertEquals(alice.uid, c.msgs.get(26).senderId);
        assertEquals("Oui, je suis là", c.msgs.get(26).content);

        // A real 20x20 PNG in the cache directory is the gallery pick; its file Uri is what the
        // result intent carries.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "galerie.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Storage read permission is granted first, so the gallery path runs without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        detail.showTakePicMenu(null);
        // Item 1 of the picture menu is the gallery; the screen must start an ACTION_GET_CONTENT
        // picker for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent galerie = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, galerie.getAction());
        // Hands the picked file back as the picker's result; goAjout then sends the picture with
        // no text.
        shadowOf(detail).receiveResult(galerie, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        detail.goAjout(null);
        envoye(detail);
        assertEquals(28, c.msgs.size());
        // The uploaded picture is stored under /pics/mp/ and its bytes are in the store's files
        // map.
        assertTrue(c.msgs.get(27).urlPic, c.msgs.get(27).urlPic.startsWith("/pics/mp/"));
        assertTrue(server.store.files.containsKey(c.msgs.get(27).urlPic));

        // The camera path needs both CAMERA and WRITE_EXTERNAL_STORAGE before selectCommentPic is
        // used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.selectCommentPic(null);
        // Item 0 is the camera; its EXTRA_OUTPUT Uri names the file the photo must be written to.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri sortie = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // the camera app writes the picture where the FileProvider's Uri points (cache-path ".")
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(),
                sortie.getLastPathSegment()))) {
            android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data intent, as a camera app returns after writing to EXTRA_OUTPUT.
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
        detail.goAjout(null);
        envoye(detail);
        assertEquals(29, c.msgs.size());
        assertTrue(server.store.files.containsKey(c.msgs.get(28).urlPic));

        // The GIF's link URL, not a file, is what gets posted: urlPic equals the URL itself.
        gifDuClavier(texte, "https://gifs.example/danse.gif");
        detail.goAjout(null);
        envoye(detail);
        assertEquals(30, c.msgs.size());
        assertEquals("https://gifs.example/danse.gif", c.msgs.get(29).urlPic);

        // All 30 messages must be in the list before row 27 can be looked up.
        sondage(() -> nb(detail) == 30);
        // Row 27 is Alice's gallery picture, index 27 in the store; it is scrolled into range
        // because only laid-out rows have a view holder.
        liste(detail).scrollToPosition(27);
        View photo = ligne(detail, 27).findViewById(R.id.image_contenu_receiver);
        photo.performClick();
        // Clicking the picture opens a zoom dialog, which must be showing.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // goProfil asks for the correspondent's profile, Bruno's, by uid in the "userid" extra.
        detail.goProfil(null);
        Intent profil = shadowOf(detail).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profil.getComponent().getClassName());
        assertEquals(bruno.uid, profil.getStringExtra("userid"));
    }

    /** From the list's delete icon (confirmation), then from the conversation's menu. */
    @Test
    public void supprimerUneConversation() {
        Compte alice = new Compte("Alice"), bruno = new Compte("Bruno"), carla = new Compte("Carla");
        alice.ecrire(bruno, "Premier");                // Alice's own: no unread notification hides
        alice.ecrire(carla, "Second");                 // the delete icons
        FilPublicationsActivity fil = alice.demarrer();
        ListeConversationsPriveesActivity liste = ouvrirConversations(fil);
        until(() -> nb(liste) == 2);
        View bouton = ligne(liste, 1).findViewById(R.id.supprimer);       // Bruno's, the older
        bouton.performClick();
        assertEquals(liste.getString(R.string.supprimer_conv_disclaimer),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        oui();
        // The icon turns invisible once the delete is done.
        until(() -> bouton.getVisibility() == View.INVISIBLE);
        // clearedUpTo is kept per member: only Alice's entry is set, to 1 here, with one message
        // in the thread.
        assertEquals(1L, (long) conv(alice, bruno).clearedUpTo.get(alice.uid));

        ligne(liste, 0).findViewById(R.id.pseudo).performClick();
        DetailConversationPriveeActivity detail = suivant(DetailConversationPriveeActivity.class);
        detail.showContextualMenu(null);
        // Item 1 of the conversation menu deletes the history; confirming closes the screen with a
        // toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(detail.getString(R.string.confirm_supp_histo_mp),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        oui();
        until(detail::isFinishing);
        assertEquals(detail.getString(R.string.conversation_supprimeee), ShadowToast.getTextOfLatestToast());
        assertEquals(1L, (long) conv(alice, carla).clearedUpTo.get(alice.uid));
        // Called directly, so the session is still Alice's from demarrer; the failure reason is
        // the BaseWS.NOT_FOUND code.
        DelConversationWS ko = new DelConversationWS(null, "999999");   // not a thread of hers: a KO stays an error
        ko.call();
        assertFalse(ko.wsHasSucceeded());
        assertEquals(BaseWS.NOT_FOUND, ko.getReasonForFailure());
    }

    /**
     * The bar's "Autres" -> Chatbox shows the explanation the first time, then the country
     * chatbox: another user's message read live, a too short text refused, a text and a keyboard GIF
     * posted, a sender's profile opened; the second time the chatbox opens at once.
     */
    @Test
    public void chatboxDuPays() {
        Compte alice = new Compte("Alice"), bruno = new Compte("Bruno");
        // The chatbox is keyed by the device locale's country code, which the store's chatbox map
        // uses as key too.
        String pays = RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getCountry();
        // Bruno posts before Alice opens it, so the first load shows 1 message.
        bruno.comme(() -> new PostMessageWS(null, "Bonjour le pays", null));
        FilPublicationsActivity fil = alice.demarrer();
        fil.findViewById(R.id.btnSearchAutour).performClick();
        // Item 1 of the "Autres" menu is the chatbox; this first time it leads to the explanation
        // screen, whose seen flag is already set when it is built.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ExplicationChatboxActivity explication = suivant(ExplicationChatboxActivity.class);
        assertTrue(ConfigFactory.getInstance().isExplicationChatboxVue());
        // gotoSuivant continues from the explanation to the chatbox itself.
        explication.gotoSuivant(null);
        ChatboxPaysActivity chatbox = suivant(ChatboxPaysActivity.class);
        assertTrue(((android.widget.TextView) chatbox.findViewById(R.id.titre_chatbox)).getText().toString().contains(pays));
        sondage(() -> nb(chatbox) == 1);

        GifEditText texte = chatbox.findViewById(R.id.texte_commentaire);
        texte.setText("x");
        chatbox.goAjout(null);
        assertEquals(chatbox.getString(R.string.saisissez_un_message_dabord), ShadowToast.getTextOfLatestToast());
        texte.setText("Salut à tous");
        chatbox.goAjout(null);
        envoye(chatbox);
        // Alice's text is at index 1, after Bruno's message at index 0.
        assertEquals(2, server.store.chatbox.get(pays).size());
        assertEquals(alice.uid, server.store.chatbox.get(pays).get(1).senderId);
        gifDuClavier(texte, "https://gifs.example/salut.gif");
        chatbox.goAjout(null);
        envoye(chatbox);
        assertEquals(3, server.store.chatbox.get(pays).size());
        assertEquals("https://gifs.example/salut.gif", server.store.chatbox.get(pays).get(2).urlPic);
        // Bruno's second post arrives only by polling; up to three sondage rounds are allowed to
        // reach 4 rows.
        bruno.comme(() -> new PostMessageWS(null, "Bienvenue Alice", null));
        for (int i = 0; i < 3 && nb(chatbox) < 4; i++)
            sondage(() -> nb(chatbox) == 4);

        // Row 0 holds one of Bruno's messages, as the asserted profile shows; its avatar opens his
        // profile.
        ligne(chatbox, 0).findViewById(R.id.cv_image_profile_picture).performClick();
        Intent profil = shadowOf(chatbox).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profil.getComponent().getClassName());
        assertEquals(bruno.uid, profil.getStringExtra("userid"));

        // The explanation was seen, so the same menu item now opens the chatbox directly.
        fil.findViewById(R.id.btnSearchAutour).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        suivant(ChatboxPaysActivity.class);
    }

    /** The bar's "+" shows the activities explanation the first time, whose "suivant" lists an activity. */
    @Test
    public void explicationDesActivites() {
        Compte alice = new Compte("Alice");
        FilPublicationsActivity fil = alice.demarrer();
        // The first "+" shows the activities explanation, whose gotoSuivant asks for
        // CreerGroupeActivity with type "activite".
        fil.findViewById(R.id.creer_pub).performClick();
        ExplicationActivitesActivity explication = suivant(ExplicationActivitesActivity.class);
        explication.gotoSuivant(null);
        Intent creer = shadowOf(explication).getNextStartedActivity();
        assertEquals(CreerGroupeActivity.class.getName(), creer.getComponent().getClassName());
        assertEquals("activite", creer.getStringExtra("type"));
        // The explanation was seen, so the second "+" goes straight to CreerGroupeActivity.
        fil.findViewById(R.id.creer_pub).performClick();
        assertEquals(CreerGroupeActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
