/*
 * Checks the moderation and admin screens end to end. Other accounts create publications,
 * comments, stories, users and groups and report them through the app's web-service classes; the
 * moderator account then logs in at the same place and handles each report from the feed's admin
 * drawer. lieu gives each test its own coordinates, so content from one test does not appear in
 * another's feed or queues, and nouveauProcessus resets flags in ConfigFactory's shared instance
 * before each test. Shared helpers find rows by text, wait for a new dialog or a toast, and check
 * outcomes in the server's store (notifications, bans, files) or through the moderation web
 * service.
 */
package com.zenvilin.proxima;

import static com.zenvilin.proxima.FilPublicationsTest.poster;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.zenvilin.proxima.activities.CommentairesPublicationActivity;
import com.zenvilin.proxima.activities.FilPublicationsActivity;
import com.zenvilin.proxima.activities.GroupesAModererActivity;
import com.zenvilin.proxima.activities.HeatmapActivity;
import com.zenvilin.proxima.activities.ProfileActivity;
import com.zenvilin.proxima.activities.PublicationsAModererActivity;
import com.zenvilin.proxima.activities.SplashscreenActivity;
import com.zenvilin.proxima.activities.StoriesAModererActivity;
import com.zenvilin.proxima.activities.UploadActualiteActivity;
import com.zenvilin.proxima.activities.UploadImageBlogActivity;
import com.zenvilin.proxima.activities.UploadMoodActivity;
import com.zenvilin.proxima.activities.UsersAModererActivity;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.webservices.groupes.CreerGroupeWS;
import com.zenvilin.proxima.webservices.groupes.SignalerGroupeWS;
import com.zenvilin.proxima.webservices.moderation.PublicationsAModererWS;
import com.zenvilin.proxima.webservices.publications.PostCommentairePubWS;
import com.zenvilin.proxima.webservices.publications.SignalerCommentaireWS;
import com.zenvilin.proxima.webservices.publications.SignalerPublicationWS;
import com.zenvilin.proxima.webservices.stories.AjouterStoryWS;
import com.zenvilin.proxima.webservices.stories.SignalerStoryWS;
import com.zenvilin.proxima.webservices.users.LoginWS;
import com.zenvilin.proxima.webservices.users.SignalerUserWS;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.Store;

/**
 * Moderation and admin screens: content made and reported by other users through the app's web-service
 * classes, then the moderator (ProxRunner.ADMIN, the one account with the "adm" key) works from the feed's drawer.
 */
public class ModerationTest extends AppTest {
    /**
     * Shared by every test of the class; each lieu call increments it, and some tests append it to
     * pseudos and group names so those stay distinct within the shared store.
     */
    private static int lieux = 0;

    @Before
    public void processus() {
        // Runs before each test, so a flag an earlier test set in ConfigFactory's shared instance
        // cannot change how this start behaves.
        nouveauProcessus();
    }

    /** The app's session flags live as long as its process (ConfigFactory's instance); each test is a new start. */
    static void nouveauProcessus() {
        ConfigFactory.getInstance().propositionElargissementFaite = false;
        ConfigFactory.getInstance().hasLoggedPremium = false;
        ConfigFactory.getInstance().alertPremium = false;
    }

    /** A place of its own for each test, far from the other tests' places. */
    static double[] lieu() {
        // Longitude steps 9 degrees over 30 slots, from -150 to 111; every 30 calls the latitude
        // moves 0.7 degree north of 70, by integer division. Example: call 1 gives (-141, 70),
        // call 30 gives (-150, 70.7), call 31 gives (-141, 70.7).
        lieux++;
        return new double[] { -150 + 9 * (lieux % 30), 70 + 0.7 * (lieux / 30) };
    }

    /** Another user, at lng#lat, calls a report web service of the app. */
    static void signaler(double[] l, Runnable appel) {
        // Registering makes the witness the session user, so the calls in appel run as this new
        // account rather than as the content's author.
        inscrire(nouvelEmail("temoin"), "Temoin", l[0], l[1]);
        appel.run();
    }

    static void ok(com.zenvilin.proxima.webservices.BaseWS ws) {
        // Runs the call synchronously and fails the test with the service's error message if it
        // did not succeed.
        ws.call();
        assertTrue(ws.getErrorMessageLowercase(), ws.wsHasSucceeded());
    }

    /** Device state of the user under test: charter accepted, position granted and fed at lng#lat. */
    static void appareil(double lng, double lat) {
        ConfigFactory.getInstance().setCharteAcceptee();
        appareilA(lng, lat);
        // Granted up front for the screens that read images from storage, so they run without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The moderator logs in at lng#lat (signed up the first time), then the app starts on the feed. */
    static FilPublicationsActivity moderateur(double[] l) {
        // The admin account persists across tests in the store: signed up the first time, logged
        // in again afterwards.
        Store.UserRec u = server.store.userByEmail(ProxRunner.ADMIN);
        if (u == null) {
            inscrire(ProxRunner.ADMIN, "Modo", l[0], l[1]);
        } else {
            // Set directly in the store, so the login below can succeed whatever state earlier
            // tests left the account in.
            u.enabled = true;
            // The device location is set before LoginWS, and the same position is sent as
            // "lng#lat", so the moderator is at this test's place.
            ConfigFactory.getInstance().setLocation(position(l[0], l[1]));
            ok(new LoginWS(null, ProxRunner.ADMIN, MOT_DE_PASSE, l[0] + "#" + l[1], "fr", true));
        }
        appareil(l[0], l[1]);
        FilPublicationsActivity fil = demarrer();
        // The admin entry becomes visible for this account; waiting for it keeps menuAdmin from
        // clicking a hidden view.
        until(() -> fil.findViewById(R.id.admin).getVisibility() == View.VISIBLE);
        return fil;
    }

    static FilPublicationsActivity demarrer() {
        Robolectric.buildActivity(SplashscreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        FilPublicationsActivity fil = suivant(FilPublicationsActivity.class);
        // Every start here answers the radius dialog; consentir fails the test if that dialog does
        // not appear.
        consentir();
        return fil;
    }

    /** Fewer than 8 publications around: the user consents to a wider radius (one-time dialog). */
    static void consentir() {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ajuster_rayon_action_interro),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Consent is the neutral button here, not the positive one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    }

    /** Taps the drawer's admin entry labelled texte and builds the screen it opens. */
    static <T extends Activity> T menuAdmin(FilPublicationsActivity fil, String texte, Class<T> ecran) {
        // The label is searched among the admin view's descendants; if none matches, texte returns
        // null and the click throws a NullPointerException.
        texte(fil.findViewById(R.id.admin), texte).performClick();
        return suivant(ecran);
    }

    /** The first TextView under v whose text holds t, or null. */
    static TextView texte(View v, String t) {
        // Depth-first with children in order: v itself is checked before its children, and the
        // first match in that order wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(t))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView r = texte(((ViewGroup) v).getChildAt(i), t);
                if (r != null)
                    return r;
            }
        return null;
    }

    /** The row of the list (bound by the list's own adapter) that shows t, once the list holds it. */
    static View ligne(Activity a, String t) {
        // Rather than laying the list out, each position gets a fresh holder from the adapter and
        // is bound, so rows off screen can be found; until retries while the data loads.
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        View[] r = new View[1];
        until(() -> {
            RecyclerView.Adapter ad = rv.getAdapter();
            // Stops at the first matching position; the result sits in an array so the lambda can
            // set it.
            for (int i = 0; i < ad.getItemCount() && r[0] == null; i++) {
                // The returned row is a detached holder view, not one the list shows; tests click
                // on it, relying on the listeners the adapter sets during binding.
                RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(i));
                ad.bindViewHolder(h, i);
                if (texte(h.itemView, t) != null)
                    r[0] = h.itemView;
            }
            return r[0] != null;
        });
        return r[0];
    }

    /** The latest dialog once it is another than avant. */
    static AlertDialog dialogueApres(AlertDialog avant) {
        // Comparing with avant by identity skips a dialog that was already on top, so passing the
        // dialog just handled waits for the next one; passing null accepts any dialog.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != avant);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void toast(int id) {
        // showedToast looks at every toast shown so far, not only the latest, so an earlier toast
        // with the same text also satisfies it.
        until(() -> ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(id)));
    }

    static boolean notifie(String uid, String texte) {
        // Matches by recipient uid and a substring of the message, so a moderation reason typed in
        // a dialog can be found in the author's notifications.
        return server.store.notifs.stream().anyMatch(n -> n.userId.equals(uid) && n.message.contains(texte));
    }

    /** Whether the moderation queue still holds the publication, asked with the app's own web service. */
    static boolean enFile(String pubId) {
        // Runs as the current session, the moderator's after moderateur; the check is a plain
        // substring search, so it matches only when the id is written as "id":"<pubId>" with no
        // spaces.
        PublicationsAModererWS ws = new PublicationsAModererWS(null);
        ok(ws);
        return ws.getRetourJson().toString().contains("\"id\":\"" + pubId + "\"");
    }

    @Test
    public void sansCleAdminAucuneEntreeAdmin() {
        double[] l = lieu();
        // The author stands 0.01 degree east of the reader, so her post falls within his feed;
        // poster runs as her, the latest registered.
        String auteur = inscrire(nouvelEmail("voisin"), "Voisine", l[0] + 0.01, l[1]);
        poster("Concert au kiosque samedi", "quartier");
        // Registering Lambda makes him the session user who starts the app.
        inscrire(nouvelEmail("lambda"), "Lambda", l[0], l[1]);
        appareil(l[0], l[1]);
        FilPublicationsActivity fil = demarrer();
        // Waiting for fakelocation to show gives the feed time to set its header views before
        // admin's GONE state is read.
        until(() -> fil.findViewById(R.id.fakelocation).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, fil.findViewById(R.id.admin).getVisibility());

        // Clicks on the bound row's comment count and author picture open the detail and the
        // profile, each checked for a hidden admin button.
        View row = ligne(fil, "Concert au kiosque");
        row.findViewById(R.id.nb_comms).performClick();
        CommentairesPublicationActivity detail = suivant(CommentairesPublicationActivity.class);
        assertEquals(View.GONE, detail.findViewById(R.id.admin).getVisibility());

        row.findViewById(R.id.picture_sender).performClick();
        ProfileActivity profil = suivant(ProfileActivity.class);
        until(() -> profil.findViewById(R.id.signaler_user).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, profil.findViewById(R.id.admin).getVisibility());
        // Nothing the non-admin could reach banned the author.
        assertFalse(server.store.user(auteur).banned());
    }

    @Test
    public void publicationsSignaleesConserverOuDesactiver() {
        double[] l = lieu();
        String auteur = inscrire(nouvelEmail("vendeur"), "Vendeur", l[0], l[1]);
        // Both posts are by Vendeur; the witness reports both, one to keep and one to deactivate.
        String garde = poster("Vide-grenier rue des Lilas", "quartier");
        String fausse = poster("Gagnez un iPhone en cliquant ici", "quartier");
        signaler(l, () -> {
            ok(new SignalerPublicationWS(null, garde, "Je doute de la date"));
            ok(new SignalerPublicationWS(null, fausse, "Arnaque évidente"));
        });
        FilPublicationsActivity fil = moderateur(l);
        PublicationsAModererActivity file = menuAdmin(fil, "Publications à modérer", PublicationsAModererActivity.class);

        View row = ligne(file, "Vide-grenier rue des Lilas");
        // Expanding the reports shows each report's reason inside all_signalements.
        row.findViewById(R.id.txt_signalements).performClick();
        assertNotNull(texte(row.findViewById(R.id.all_signalements), "Je doute de la date"));
        row.findViewById(R.id.boutonAccepter).performClick();
        toast(R.string.publication_conservee);
        // A kept publication leaves the moderation queue.
        assertFalse(enFile(garde));

        View row2 = ligne(file, "Gagnez un iPhone");
        // Saved so dialogueApres waits for the deactivation dialog rather than returning a dialog
        // shown earlier.
        AlertDialog avant = ShadowAlertDialog.getLatestAlertDialog();
        row2.findViewById(R.id.boutonRejeter).performClick();
        AlertDialog d = dialogueApres(avant);
        assertEquals(fil.getString(R.string.desactivation_publication), shadowOf(d).getTitle().toString());
        ((EditText) d.findViewById(R.id.input)).setText("  spam ");
        // A short padded reason is refused with a toast, and the publication stays queued.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.vous_devez_saisir_raison_moderation);
        assertTrue(enFile(fausse));

        row2.findViewById(R.id.boutonRejeter).performClick();
        // The button is pressed again, and the previous dialog is passed so the new one is
        // awaited.
        d = dialogueApres(d);
        ((EditText) d.findViewById(R.id.input)).setText("Arnaque manifeste");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.pub_desactivee_point);
        // The accepted reason reaches the author as a notification, and the publication leaves the
        // queue.
        assertTrue(notifie(auteur, "Arnaque manifeste"));
        assertFalse(enFile(fausse));

        // The screen's premium hook leads to the promo.
        file.testInapp(null);
        suivant(com.zenvilin.proxima.activities.PromoInapp.class);
    }

    /** The keyboard's Done key on a valid reason closes the deactivation dialog and deactivates once. */
    @Test
    public void desactiverParLaToucheOk() {
        double[] l = lieu();
        String auteur = inscrire(nouvelEmail("arnaque"), "Arnaqueur", l[0], l[1]);
        String pub = poster("Héritage à partager contre frais", "quartier");
        signaler(l, () -> ok(new SignalerPublicationWS(null, pub, "Escroquerie")));
        FilPublicationsActivity fil = moderateur(l);
        PublicationsAModererActivity file = menuAdmin(fil, "Publications à modérer", PublicationsAModererActivity.class);
        AlertDialog avant = ShadowAlertDialog.getLatestAlertDialog();
        ligne(file, "Héritage à partager").findViewById(R.id.boutonRejeter).performClick();
        AlertDialog d = dialogueApres(avant);
        EditText raison = d.findViewById(R.id.input);
        raison.setText("Escroquerie connue");
        // IME_ACTION_DONE on the reason field submits like the positive button; the exact count of
        // 1 below is what shows the reason was not submitted twice.
        raison.onEditorAction(EditorInfo.IME_ACTION_DONE);
        toast(R.string.pub_desactivee_point);
        assertFalse(d.isShowing());
        assertEquals(1, server.store.notifs.stream().filter(n -> n.userId.equals(auteur) && n.message.contains("Escroquerie connue")).count());
    }

    @Test
    public void commentairesSignalesSupprimesPuisPublicationVue() {
        double[] l = lieu();
        inscrire(nouvelEmail("poste"), "Poste", l[0], l[1]);
        String pub = poster("Travaux sur la place du marché", "quartier");
        inscrire(nouvelEmail("troll"), "Troll", l[0], l[1]);
        // Kept to read the created comment's id, which the report needs.
        PostCommentairePubWS com = new PostCommentairePubWS(null, pub, "Insulte grossière ici", null, null, false, false, null);
        ok(com);
        inscrire(nouvelEmail("poli"), "Poli", l[0], l[1]);
        // Poli's comment is not reported, so moderation mode must leave it out.
        ok(new PostCommentairePubWS(null, pub, "Merci pour l'info", null, null, false, false, null));
        signaler(l, () -> ok(new SignalerCommentaireWS(null, pub, com.getCreatedCommentId(), "Propos injurieux")));

        FilPublicationsActivity fil = moderateur(l);
        PublicationsAModererActivity file = menuAdmin(fil, "Publications à modérer", PublicationsAModererActivity.class);
        View row = ligne(file, "Travaux sur la place");
        // This marker shows when the publication has a reported comment; clicking it opens the
        // comments in moderation mode.
        assertEquals(View.VISIBLE, row.findViewById(R.id.info_com_a_moderer).getVisibility());
        row.findViewById(R.id.info_com_a_moderer).performClick();
        CommentairesPublicationActivity comms = suivant(CommentairesPublicationActivity.class);

        // Moderation mode lists the reported comment only, with its delete button.
        View c = ligne(comms, "Insulte grossière");
        assertEquals(View.VISIBLE, c.findViewById(R.id.btnModerer).getVisibility());
        AlertDialog avant = ShadowAlertDialog.getLatestAlertDialog();
        c.findViewById(R.id.btnModerer).performClick();
        AlertDialog d = dialogueApres(avant);
        assertEquals(fil.getString(R.string.supprimer_ce_commentaire), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the app's comments web service no longer returns the deleted text.
        until(() -> !commentaireEncorePresent(pub));

        // Going back after the comments were handled keeps the publication, shown by the toast and
        // by its absence from the queue.
        comms.onBackPressed();
        toast(R.string.publication_conservee);
        assertFalse(enFile(pub));
    }

    /** Whether the reported comment is still in the publication's comments (read with the app's web service). */
    static boolean commentaireEncorePresent(String pub) {
        com.zenvilin.proxima.webservices.publications.GetCommentsOnPubWS ws =
                new com.zenvilin.proxima.webservices.publications.GetCommentsOnPubWS(null, pub, 1, false);
        // Runs as whoever is the session when called, the moderator in the test above.
        ok(ws);
        return ws.getRetourJson().toString().contains("Insulte grossière");
    }

    @Test
    public void desactiverDepuisLeDetail() {
        double[] l = lieu();
        String auteur = inscrire(nouvelEmail("faux"), "Faussaire", l[0], l[1]);
        String pub = poster("Faux billets à vendre", "quartier");
        signaler(l, () -> ok(new SignalerPublicationWS(null, pub, "Illégal")));
        FilPublicationsActivity fil = moderateur(l);
        PublicationsAModererActivity file = menuAdmin(fil, "Publications à modérer", PublicationsAModererActivity.class);
        ligne(file, "Faux billets").findViewById(R.id.nb_comms).performClick();
        CommentairesPublicationActivity detail = suivant(CommentairesPublicationActivity.class);
        // The detail's admin button appears for the moderator and opens the same reason dialog as
        // the queue.
        until(() -> detail.findViewById(R.id.admin).getVisibility() == View.VISIBLE);

        AlertDialog avant = ShadowAlertDialog.getLatestAlertDialog();
        detail.findViewById(R.id.admin).performClick();
        AlertDialog d = dialogueApres(avant);
        ((EditText) d.findViewById(R.id.input)).setText("abc");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.vous_devez_saisir_raison_moderation);

        detail.findViewById(R.id.admin).performClick();
        d = dialogueApres(d);
        ((EditText) d.findViewById(R.id.input)).setText("Vente illégale");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.pub_desactivee_point);
        assertTrue(notifie(auteur, "Vente illégale"));
        assertFalse(enFile(pub));
    }

    @Test
    public void storiesSignalees() {
        double[] l = lieu();
        String auteur = inscrire(nouvelEmail("conteur"), "Conteur", l[0], l[1]);
        AjouterStoryWS s1 = new AjouterStoryWS(null, "Coucher de soleil au port", 20000f, 0, null, null);
        ok(s1);
        AjouterStoryWS s2 = new AjouterStoryWS(null, "Story choquante du jour", 20000f, 0, null, null);
        ok(s2);
        signaler(l, () -> {
            // Stories are reported by the id from getGeneratedPubId.
            ok(new SignalerStoryWS(null, s1.getGeneratedPubId(), "Pas sûr"));
            ok(new SignalerStoryWS(null, s2.getGeneratedPubId(), "Image violente"));
        });
        FilPublicationsActivity fil = moderateur(l);
        StoriesAModererActivity file = menuAdmin(fil, "Stories à modérer", StoriesAModererActivity.class);

        View row = ligne(file, "Coucher de soleil");
        row.findViewById(R.id.txt_signalements).performClick();
        assertNotNull(texte(row.findViewById(R.id.all_signalements), "Pas sûr"));
        row.findViewById(R.id.boutonAccepter).performClick();
        toast(R.string.publication_conservee);

        View row2 = ligne(file, "Story choquante");
        AlertDialog avant = ShadowAlertDialog.getLatestAlertDialog();
        row2.findViewById(R.id.boutonRejeter).performClick();
        AlertDialog d = dialogueApres(avant);
        ((EditText) d.findViewById(R.id.input)).setText("nul");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.vous_devez_saisir_raison_moderation);
        row2.findViewById(R.id.boutonRejeter).performClick();
        d = dialogueApres(d);
        ((EditText) d.findViewById(R.id.input)).setText("Contenu violent");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.pub_desactivee_point);
        assertTrue(notifie(auteur, "Contenu violent"));
        // Keeping the first story sent its author no notification with that report's reason.
        assertFalse(notifie(auteur, "Pas sûr"));
    }

    @Test
    public void utilisateursSignales() {
        double[] l = lieu();
        // lieux is appended so pseudos stay unique among all tests sharing the store.
        String sage = inscrire(nouvelEmail("sage"), "Sagesse" + lieux, l[0], l[1]);
        String spam = inscrire(nouvelEmail("spam"), "Spammeur" + lieux, l[0], l[1]);
        signaler(l, () -> {
            ok(new SignalerUserWS(null, sage, "Pseudo bizarre"));
            ok(new SignalerUserWS(null, spam, "Envoie des pubs"));
        });
        FilPublicationsActivity fil = moderateur(l);
        UsersAModererActivity file = menuAdmin(fil, "Utilisateurs à modérer", UsersAModererActivity.class);

        View row = ligne(file, "Sagesse" + lieux);
        row.findViewById(R.id.txt_signalements).performClick();
        assertNotNull(texte(row.findViewById(R.id.all_signalements), "Pseudo bizarre"));
        row.findViewById(R.id.boutonAccepter).performClick();
        toast(R.string.utiliseur_conserve);
        // Keeping a user empties his reports and leaves him unbanned.
        assertTrue(server.store.user(sage).reports.isEmpty());
        assertFalse(server.store.user(sage).banned());

        View row2 = ligne(file, "Spammeur" + lieux);
        AlertDialog avant = ShadowAlertDialog.getLatestAlertDialog();
        row2.findViewById(R.id.boutonRejeter).performClick();
        AlertDialog d = dialogueApres(avant);
        // Rejecting a user opens a dialog titled as a ban.
        assertEquals(fil.getString(R.string.bannir_l_utilisateur), shadowOf(d).getTitle().toString());
        ((EditText) d.findViewById(R.id.input)).setText("pub");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.vous_devez_saisir_raison_moderation);
        assertFalse(server.store.user(spam).banned());
        row2.findViewById(R.id.boutonRejeter).performClick();
        d = dialogueApres(d);
        ((EditText) d.findViewById(R.id.input)).setText("Spam répété");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The ban is confirmed in the store; no toast is checked here.
        until(() -> server.store.user(spam).banned());
    }

    @Test
    public void groupesSignales() {
        double[] l = lieu();
        String createur = inscrire(nouvelEmail("club"), "Club", l[0], l[1]);
        CreerGroupeWS g1 = new CreerGroupeWS(null, "Club de lecture " + lieux, "On lit ensemble", false, null, false, false, true, null, null);
        ok(g1);
        CreerGroupeWS g2 = new CreerGroupeWS(null, "Paris truqués " + lieux, "Gagnez gros", false, null, false, false, true, null, null);
        ok(g2);
        signaler(l, () -> {
            ok(new SignalerGroupeWS(null, g1.getGeneratedGroupeId(), "Titre trompeur"));
            ok(new SignalerGroupeWS(null, g2.getGeneratedGroupeId(), "Jeux d'argent"));
        });
        FilPublicationsActivity fil = moderateur(l);
        GroupesAModererActivity file = menuAdmin(fil, "Groupes à modérer", GroupesAModererActivity.class);

        // Group rows hold two groups side by side; demi picks the half that shows the name before
        // its buttons are used.
        View garde = demi(ligne(file, "Club de lecture " + lieux), "Club de lecture " + lieux);
        garde.findViewById(R.id.txt_signalements).performClick();
        assertNotNull(texte(garde.findViewById(R.id.all_signalements), "Titre trompeur"));
        garde.findViewById(R.id.boutonAccepter).performClick();
        toast(R.string.groupe_conserve);

        View rejet = demi(ligne(file, "Paris truqués " + lieux), "Paris truqués " + lieux);
        AlertDialog avant = ShadowAlertDialog.getLatestAlertDialog();
        rejet.findViewById(R.id.boutonRejeter).performClick();
        AlertDialog d = dialogueApres(avant);
        ((EditText) d.findViewById(R.id.input)).setText(" jeu ");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.vous_devez_saisir_raison_moderation);
        rejet.findViewById(R.id.boutonRejeter).performClick();
        d = dialogueApres(d);
        ((EditText) d.findViewById(R.id.input)).setText("Paris illégaux");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deactivating a group ends with the generic ok toast, and only the rejection reason
        // reaches the creator.
        toast(R.string.ok);
        assertTrue(notifie(createur, "Paris illégaux"));
        assertFalse(notifie(createur, "Titre trompeur"));
    }

    /** The half of a groups row that shows t. */
    static View demi(View row, String t) {
        // Checks the left half first; when the text is not there, the right half is returned
        // without checking it.
        View g = row.findViewById(R.id.groupe_gauche);
        return texte(g, t) != null ? g : row.findViewById(R.id.groupe_droite);
    }

    @Test
    public void bannirDepuisLeProfil() {
        double[] l = lieu();
        String cible = inscrire(nouvelEmail("relou"), "Relou" + lieux, l[0], l[1]);
        signaler(l, () -> ok(new SignalerUserWS(null, cible, "Harcèlement")));
        FilPublicationsActivity fil = moderateur(l);
        UsersAModererActivity file = menuAdmin(fil, "Utilisateurs à modérer", UsersAModererActivity.class);
        // The avatar in the users queue opens the profile, whose admin button bans.
        ligne(file, "Relou" + lieux).findViewById(R.id.picture_sender).performClick();
        ProfileActivity profil = suivant(ProfileActivity.class);
        until(() -> profil.findViewById(R.id.admin).getVisibility() == View.VISIBLE);

        AlertDialog avant = ShadowAlertDialog.getLatestAlertDialog();
        profil.findViewById(R.id.admin).performClick();
        AlertDialog d = dialogueApres(avant);
        ((EditText) d.findViewById(R.id.input)).setText("  non  ");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.vous_devez_saisir_raison_moderation);
        assertFalse(server.store.user(cible).banned());

        profil.findViewById(R.id.admin).performClick();
        d = dialogueApres(d);
        ((EditText) d.findViewById(R.id.input)).setText("Harcèlement avéré");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.utilisateur_banni);
        // Hours left until bannedUntil, from epoch milliseconds: a 72-hour ban gives a value in
        // (70, 72] once run time is subtracted. Example: 72 h minus 5 s divides down to 71.
        long jours = (server.store.user(cible).bannedUntil - System.currentTimeMillis()) / (3600 * 1000L);
        assertTrue(jours > 70 && jours <= 72);
        // The profile closes after the ban.
        assertTrue(profil.isFinishing());
    }

    @Test
    public void heatmapSeuilEtSautDePosition() {
        double[] l = lieu();
        // The cluster sits 0.3 degree east of the moderator and the lone user 0.6 east, far enough
        // apart to be separate markers.
        double[] zone = { l[0] + 0.3, l[1] };
        // Three users at one point make a single marker whose title is 3.
        inscrire(nouvelEmail("h"), "H1", zone[0], zone[1]);
        inscrire(nouvelEmail("h"), "H2", zone[0], zone[1]);
        inscrire(nouvelEmail("h"), "H3", zone[0], zone[1]);
        inscrire(nouvelEmail("seul"), "Seul", l[0] + 0.6, l[1]);
        FilPublicationsActivity fil = moderateur(l);
        HeatmapActivity heat = menuAdmin(fil, "Heatmap", HeatmapActivity.class);
        GoogleMap map = carte(heat);
        until(() -> map.getOnMarkerClickListener() != null);
        Marker trois = marqueur(map, zone[0], zone[1]);
        Marker un = marqueur(map, l[0] + 0.6, l[1]);
        assertEquals("3", trois.getTitle());

        ((SeekBar) heat.findViewById(R.id.slider)).setProgress(2);
        assertEquals("A partir de 2 users", ((TextView) heat.findViewById(R.id.txt_nb_users)).getText().toString());
        assertTrue(trois.isVisible());
        assertFalse(un.isVisible());

        AlertDialog avant = ShadowAlertDialog.getLatestAlertDialog();
        // Calls the listener the screen set, as a tap on the marker would.
        map.getOnMarkerClickListener().onMarkerClick(trois);
        AlertDialog d = dialogueApres(avant);
        assertEquals(heat.getString(R.string.forcer_cette_loc_interro), shadowOf(d).getTitle().toString());
        assertEquals(heat.getString(R.string.vous_allez_forcer_cette_loc_continuer), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dialog's handlers run before the location flag is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ConfigFactory.getInstance().isCurrentLocationFake());

        map.getOnMarkerClickListener().onMarkerClick(trois);
        d = dialogueApres(d);
        // Confirming forces the location to the marker's, within 0.02 degree, marks the feed for a
        // full reload and closes the heatmap.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ConfigFactory.getInstance().isCurrentLocationFake());
        assertEquals(zone[0], ConfigFactory.getInstance().getCurrentLocation().getLongitude(), 0.02);
        assertTrue(ConfigFactory.getInstance().needFullReload);
        assertTrue(heat.isFinishing());
    }

    static GoogleMap carte(Activity a) {
        // getMapAsync hands the map to its callback; the array carries it out of the lambda and
        // until waits for it.
        GoogleMap[] m = new GoogleMap[1];
        SupportMapFragment f = (SupportMapFragment) ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.map);
        f.getMapAsync(g -> m[0] = g);
        until(() -> m[0] != null);
        return m[0];
    }

    static Marker marqueur(GoogleMap map, double lng, double lat) {
        // Matches within 0.006 degree on both axes and skips any marker titled with the
        // ca_cest_vous_exclam string, so such a marker at the same spot is never returned.
        for (Marker m : map.getMarkers())
            if (Math.abs(m.getPosition().longitude - lng) < 0.006 && Math.abs(m.getPosition().latitude - lat) < 0.006
                    && !m.getTitle().equals(RuntimeEnvironment.getApplication().getString(R.string.ca_cest_vous_exclam)))
                return m;
        throw new AssertionError("no marker at " + lng + "#" + lat);
    }

    @Test
    public void banniereActualite() throws Exception {
        // Each upload screen writes to its own path under /pics/actu, named here for the "fr"
        // language.
        televerser("Publier une actualité", UploadActualiteActivity.class, "/pics/actu/fr.jpg");
    }

    @Test
    public void imageDuBlog() throws Exception {
        televerser("Image du blog", UploadImageBlogActivity.class, "/pics/actu/blog_fr.jpg");
    }

    @Test
    public void imageHumeur() throws Exception {
        televerser("Humeur du jour", UploadMoodActivity.class, "/pics/actu/mood_fr.jpg");
    }

    /** No language → refused; then an image from the picker and "fr" → stored where the feed reads it. */
    private void televerser(String entree, Class<? extends Activity> ecran, String chemin) throws Exception {
        // Removing the file first makes the null check below mean nothing was uploaded in this
        // run.
        server.store.files.remove(chemin);
        // A fresh place, since moderateur needs one and the admin logs in again.
        FilPublicationsActivity fil = moderateur(lieu());
        Activity up = menuAdmin(fil, entree, ecran);

        // Called by reflection, by name, since ecran is only known as an Activity here.
        up.getClass().getMethod("btnAjoutImage", View.class).invoke(up, (View) null);
        Intent choix = shadowOf(up).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, choix.getAction());
        // A 64x40 JPEG written by javax.imageio to a temp file is the picked image.
        File image = File.createTempFile("banniere", ".jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", image);
        shadowOf(up).receiveResult(choix, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The latest toast text is the assertion message, so a failed image load reports what the
        // screen said.
        assertEquals(ShadowToast.getTextOfLatestToast(), View.VISIBLE, up.findViewById(R.id.uploaded_pic_frame).getVisibility());

        // Without a chosen language the screen refuses and nothing is stored.
        up.getClass().getMethod("createActualite", View.class).invoke(up, (View) null);
        assertEquals("Sélectionnez une langue et une image", ShadowToast.getTextOfLatestToast());
        assertNull(server.store.files.get(chemin));

        Spinner langue = up.findViewById(R.id.edit_type_activite);
        // Selects "fr" by value wherever it sits in the spinner; idling lets the selection
        // listener run before the second try.
        for (int i = 0; i < langue.getCount(); i++)
            if ("fr".equals(langue.getItemAtPosition(i)))
                langue.setSelection(i);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        up.getClass().getMethod("createActualite", View.class).invoke(up, (View) null);
        toast(R.string.ok);
        assertNotNull(server.store.files.get(chemin));
        assertTrue(up.isFinishing());
        // Served back where the feed's carousel and cards load it from.
        try (java.io.InputStream in = new java.net.URL(ProxApplication.baseUrlPics + chemin).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }
}
