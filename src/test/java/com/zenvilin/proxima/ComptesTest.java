/*
 * Robolectric tests that start the app from its launcher intent and follow the user through the
 * splash routing, intro, terms, the three sign-up steps, login, password reset, the profile
 * editor's menu, e-mail change, photos, preferences and push-token registration. Each check covers
 * both what the screens show and what the server's Store holds afterwards. The static helpers
 * build the starting states, such as a fresh install, a signed-up user on the feed or the profile
 * editor, and the tests chain them. Session, charter and profile state lives in the ConfigFactory
 * and UserProfile singletons, which persist across tests in one JVM, so each test resets them
 * first in nouveauProcessus. Server replies arrive asynchronously, so dialogs, toasts and Store
 * changes are waited for with until before they are asserted.
 */
package com.zenvilin.proxima;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.zenvilin.proxima.activities.CharteActivity;
import com.zenvilin.proxima.activities.CreerPublicationActivity;
import com.zenvilin.proxima.activities.FilPublicationsActivity;
import com.zenvilin.proxima.activities.FirstTimeActivity;
import com.zenvilin.proxima.activities.ForgotPasswordActivity;
import com.zenvilin.proxima.activities.IntroActivity;
import com.zenvilin.proxima.activities.LoginActivity;
import com.zenvilin.proxima.activities.PreferencesActivity;
import com.zenvilin.proxima.activities.ProfilEditeActivity;
import com.zenvilin.proxima.activities.Signup2Activity;
import com.zenvilin.proxima.activities.SignupActivity;
import com.zenvilin.proxima.activities.SignupTagsActivity;
import com.zenvilin.proxima.activities.SplashscreenActivity;
import com.zenvilin.proxima.activities.TermsOfUseActivity;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.RechercheTagsFeeder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.Store;

/** Start-up routing and the account jobs, each driven from the launcher against the stand-in. */
public class ComptesTest extends AppTest {

    /**
     * The same start for each test, whatever the earlier tests of the JVM left: no premium flags, and the feed's
     * widening prompt (asked once per process, shown over the screens at a time depending on earlier tests)
     * taken as answered.
     */
    @org.junit.Before
    public void nouveauProcessus() {
        // Reuses the moderation tests' reset, so both test classes start from the same singleton
        // state.
        ModerationTest.nouveauProcessus();
        // If this flag were left false, the prompt could open over a later screen and become the
        // latest dialog, so message() and alerte() would read it instead of the dialog under test.
        ConfigFactory.getInstance().propositionElargissementFaite = true;
    }

    // ---- the way there ----

    /** The launcher starts the splash screen, as Android does. */
    static void demarrer() {
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent a home-screen tap sends. setup() runs
        // create, start and resume at once, so the splash's routing decision happens during this
        // call.
        Robolectric.buildActivity(SplashscreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** A new install: nothing stored but the device id (and a push token if FCM gave one). */
    static void nouvelleInstallation() {
        // Wiping the application's buffers removes the stored session, so the next demarrer()
        // routes to the intro rather than the feed, as the routing test asserts.
        ProxApplication.getApplication().nettoyerBuffers(true);
        // A new process too: the popular tags are not fetched yet.
        ReflectionHelpers.setStaticField(RechercheTagsFeeder.class, "listeTagsJson", null);
    }

    /** A signed-up user (session stored, charter accepted) whose device is at lng#lat, on the feed. */
    static FilPublicationsActivity auFil(String email, double lng, double lat) {
        // The pseudo "Membre" given here is what the profile editor later shows in its pseudo
        // field.
        inscrire(email, "Membre", lng, lat);
        // Accepting the charter beforehand keeps the first-run tutorial and charter screens from
        // opening over the feed, as they do for a new member in the tutorial test.
        ConfigFactory.getInstance().setCharteAcceptee();
        // The device is placed at the account's own coordinates, so the feed runs at the same
        // location the account was registered with.
        appareilA(lng, lat);
        demarrer();
        FilPublicationsActivity fil = suivant(FilPublicationsActivity.class);
        // The feed loads the profile asynchronously. Waiting here lets callers such as editeur and
        // the preferences test use getLoggedUserProfile() without a null.
        until(() -> UserProfile.getInstance().getLoggedUserProfile() != null);
        return fil;
    }

    /** The profile editor, from the feed's drawer. */
    static ProfilEditeActivity editeur(String email) {
        // The drawer's profile entry is invoked with a null view, as every click handler in these
        // tests is.
        auFil(email, 2.35, 48.85).showProfile(null);
        return suivant(ProfilEditeActivity.class);
    }

    /** The chip of a tag in a tag layout, or null. */
    static View puce(android.app.Activity a, String tag) {
        // Both SignupTagsActivity and PreferencesActivity are searched through their R.id.tags
        // layout. A chip is matched by the tag name stored under the R.string.tagname key, exactly
        // and case-sensitively, so callers pass the normalised form, e.g. "veloville" rather than
        // "#Velo Ville".
        android.view.ViewGroup g = a.findViewById(R.id.tags);
        for (int i = 0; i < g.getChildCount(); i++)
            if (tag.equals(g.getChildAt(i).getTag(R.string.tagname)))
                return g.getChildAt(i);
        // Null means no chip for that name. Tests use it to prove that an entry was refused.
        return null;
    }

    /**
     * Fetches a URL the way a plain HTTP client would and returns the body bytes.
     */
    static byte[] lire(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode() sends the request. Checking for 200 first makes a missing file fail
        // here instead of returning an error body to compare.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** A small JPEG, as a camera or the gallery would give. */
    static void photo(OutputStream out, int couleur) throws Exception {
        // A 64×48 ARGB_8888 bitmap is enough to give a real JPEG for the upload paths.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        // Each caller passes its own colour (0xFF3366CC for the photo, 0xFF33CC66 for the banner),
        // so the two uploaded files differ and swapped files would fail the byte comparison.
        b.eraseColor(couleur);
        b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        // The stream is closed here because callers hand over an open FileOutputStream. The file
        // is then complete before the activity result that reads it is delivered.
        out.close();
    }


    /** Splash, intro, "Inscription", terms ticked: the first sign-up screen. */
    static SignupActivity jusquALInscription() {
        // The fresh install comes first so the splash routes to the intro, whose "Inscription"
        // button is the only way to the terms in this path.
        nouvelleInstallation();
        demarrer();
        suivant(IntroActivity.class).onInscriptionPressed(null);
        TermsOfUseActivity cgu = suivant(TermsOfUseActivity.class);
        // One click both records the acceptance and opens SignupActivity, as the terms test
        // checks.
        cgu.findViewById(R.id.accepter).performClick();
        return suivant(SignupActivity.class);
    }

    /** Sign-up step 1 filled in and sent: the pseudo screen. */
    static Signup2Activity inscrit(String email) {
        SignupActivity s = jusquALInscription();
        // The shared MOT_DE_PASSE is used so the password passes the strength check and step 1
        // goes through.
        saisir(s, R.id.edit_login, email);
        saisir(s, R.id.edit_passwd, MOT_DE_PASSE);
        s.onSignupPressed(null);
        return suivant(Signup2Activity.class);
    }

    /**
     * The cast to TextView covers the EditText fields. The text is set directly, so no key events
     * or IME actions fire.
     */
    static void saisir(android.app.Activity a, int id, String texte) {
        ((TextView) a.findViewById(id)).setText(texte);
    }

    static AlertDialog alerte() {
        // The dialog may come only after a server reply, hence the wait for it to be showing.
        // ShadowAlertDialog tracks framework AlertDialogs only, so AppCompat dialogs are read
        // through message() and cast to the androidx type where their buttons are needed.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Text of the latest dialog (framework or AppCompat). */
    static String message() {
        // android.R.id.message is the message view of both framework and AppCompat dialogs, so
        // this works for either kind.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String texte(int idChaine) {
        // Strings are resolved from the app's own resources, so assertions compare against the
        // same localised text the app shows.
        return app().getString(idChaine);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String toast() {
        // This returns the most recent toast only. Where a later toast from the feed may replace
        // it, tests use ShadowToast.showedToast instead.
        return ShadowToast.getTextOfLatestToast();
    }

    static Store store() {
        // server is inherited from AppTest. Its Store holds the users, tokens, mails and files the
        // tests inspect.
        return server.store;
    }

    static Store.UserRec compte(String email) {
        // Returns null once no user has that address, which the account-deletion test relies on.
        return store().userByEmail(email);
    }

    /** A finger flinging across the view, from x1 to x2. */
    static void glisser(View v, float x1, float x2) {
        // Moving the clock on by a second gives each fling a later start time than the previous
        // one, so two flings in a row, as in the intro test, do not share timestamps.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        // The three events span 40 ms at y = 5. For glisser(v, 400, 50) they are a down at 400, a
        // move at 225 and an up at 50, which is a fast leftward fling.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, 5, 0));
    }

    /**
     * The title the intro shows. Robolectric's ViewAnimator keeps its own displayed index, so the switcher
     * writes every new text into the same child, the one getNextView() gives.
     */
    static String titreIntro(IntroActivity intro) {
        return ((TextView) ((TextSwitcher) intro.findViewById(R.id.text_intro_titre)).getNextView()).getText().toString();
    }

    // ---- start-up routing ----

    @Test
    public void demarrageSansSessionIntroAvecSessionProfilPuisFil() {
        // With the session wiped, the splash has to send the user to the intro.
        nouvelleInstallation();
        demarrer();
        suivant(IntroActivity.class);

        // The same process then gets a stored session, so the second start must skip the intro and
        // open the feed.
        String uid = inscrire(nouvelEmail("j1"), "Routage", 2.35, 48.85);
        ConfigFactory.getInstance().setCharteAcceptee();
        appareilA(2.35, 48.85);
        demarrer();
        FilPublicationsActivity fil = suivant(FilPublicationsActivity.class);
        until(() -> UserProfile.getInstance().getLoggedUserProfile() != null);
        assertEquals(uid, UserProfile.getInstance().getLoggedUserProfile().id);
        // getPseudo takes a context. Matching both the id and "Routage" shows the feed loaded the
        // account just created, not an earlier one.
        assertEquals("Routage", UserProfile.getInstance().getLoggedUserProfile().getPseudo(fil));
    }

    @Test
    public void testABPremierePublicationChargeLeProfilPuisLExige() {
        inscrire(nouvelEmail("j1ab"), "Gate", 2.35, 48.85);
        ConfigFactory.getInstance().setCharteAcceptee();
        // The A/B setting 1 is the one under which the feed demands a first publication, shown by
        // finalisez_inscription and leading to CreerPublicationActivity.
        ConfigFactory.getInstance().setForcerMessagePresentationABTest(1);
        appareilA(2.35, 48.85);
        demarrer();
        // The splash loads the profile before the feed (the gate needs it).
        FilPublicationsActivity fil = suivant(FilPublicationsActivity.class);
        // No until is needed here, unlike in auFil, because the profile is already loaded when the
        // feed opens.
        assertNotNull(UserProfile.getInstance().getLoggedUserProfile());
        assertEquals(texte(R.string.finalisez_inscription), message());
        // The dialog's single neutral button opens the publication creator, and the feed finishes
        // so back does not return to it.
        alerte().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        suivant(CreerPublicationActivity.class);
        assertTrue(fil.isFinishing());
    }

    @Test
    public void sessionExpireeRenvoieALaConnexion() {
        inscrire(nouvelEmail("j1x"), "Expire", 2.35, 48.85);
        // Removing the token on the server side invalidates the session while the device still
        // holds it.
        store().tokens.remove(ConfigFactory.getInstance().getAuthToken());
        // Under this setting the splash loads the profile before routing, as the gate test shows,
        // so the dead token is met at start-up and leads to the login screen with a toast.
        ConfigFactory.getInstance().setForcerMessagePresentationABTest(1);
        demarrer();
        suivant(LoginActivity.class);
        assertEquals(texte(R.string.vous_etes_deconnecte), toast());
    }

    // ---- intro ----

    @Test
    public void introGlisseEtMeneALaConnexionOuALInscription() {
        nouvelleInstallation();
        demarrer();
        IntroActivity intro = suivant(IntroActivity.class);
        // profilegloballayout is the area that receives the swipes.
        View zone = intro.findViewById(R.id.profilegloballayout);
        assertEquals(texte(R.string.titre_intro_1), titreIntro(intro));
        // A leftward fling from 400 to 50 moves from the first title to the second.
        glisser(zone, 400, 50);
        assertEquals(texte(R.string.titre_intro_2), titreIntro(intro));
        // Two rightward flings starting from the second title must end on the fourth.
        glisser(zone, 50, 400);
        glisser(zone, 50, 400);
        assertEquals(texte(R.string.titre_intro_4), titreIntro(intro));

        // Connecting finishes the intro, so back from the login screen does not return to it.
        intro.onConnectPressed(null);
        suivant(LoginActivity.class);
        assertTrue(intro.isFinishing());

        // The intro finished above, so a new start is needed to reach it again.
        demarrer();
        suivant(IntroActivity.class).onInscriptionPressed(null);
        TermsOfUseActivity cgu = suivant(TermsOfUseActivity.class);
        // Only the sign-up path adds the "redirect" extra. The charter path opens the same terms
        // screen without it, as the tutorial test checks.
        assertTrue(cgu.getIntent().hasExtra("redirect"));
    }

    // ---- terms of use ----

    @Test
    public void cguRetourRefuseTantQueNonAcceptees() {
        nouvelleInstallation();
        demarrer();
        suivant(IntroActivity.class).onInscriptionPressed(null);
        TermsOfUseActivity cgu = suivant(TermsOfUseActivity.class);
        // Back is refused until the terms are accepted: a dialog is shown and the screen stays
        // open.
        cgu.onBackPressed();
        assertEquals(texte(R.string.vous_devez_accepter_les_cgu), message());
        assertFalse(cgu.isFinishing());
        alerte().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        cgu.findViewById(R.id.accepter).performClick();
        // Acceptance is persisted in ConfigFactory, not only on the screen.
        assertTrue(ConfigFactory.getInstance().isCguAcceptee());
        suivant(SignupActivity.class);
        assertTrue(cgu.isFinishing());
    }

    // ---- sign-up step 1 ----

    @Test
    public void inscriptionEmailEtMotDePasse() {
        SignupActivity s = jusquALInscription();
        // An address with no @ is rejected locally with a toast, before any request is made.
        saisir(s, R.id.edit_login, "pas-une-adresse");
        saisir(s, R.id.edit_passwd, MOT_DE_PASSE);
        s.onSignupPressed(null);
        assertEquals(texte(R.string.error_signup_email), toast());
        // The nanoTime remainder (at most five digits) makes the address unique per run. The
        // surrounding spaces and capitals check normalisation, while " abcd " is still refused as
        // weak.
        saisir(s, R.id.edit_login, "  Nouveau" + System.nanoTime() % 100000 + "@Test.example ");
        saisir(s, R.id.edit_passwd, " abcd ");
        s.onSignupPressed(null);
        assertEquals(texte(R.string.error_signup_password_weak), toast());

        String email = ((TextView) s.findViewById(R.id.edit_login)).getText().toString().trim().toLowerCase();
        saisir(s, R.id.edit_passwd, MOT_DE_PASSE);
        s.onSignupPressed(null);
        suivant(Signup2Activity.class);
        Store.UserRec u = compte(email);
        assertNotNull(u);
        // Step 1 alone creates the account, stores its uid and a live token, and gives it the
        // default pseudo.
        assertEquals(u.id, ConfigFactory.getInstance().getUid());
        assertEquals(u.id, store().tokens.get(ConfigFactory.getInstance().getAuthToken()));
        assertEquals(texte(R.string.pseudo_defaut), u.pseudo);
        // The newest mail, the activation mail, goes to the normalised address.
        assertEquals(email, store().mails.get(store().mails.size() - 1).to);
    }

    @Test
    public void inscriptionAdresseDejaPriseProposeLeNouveauMotDePasse() {
        String email = nouvelEmail("pris");
        inscrire(email, "Pris", 2.35, 48.85);
        // The mail count is taken before the attempt, so index mails is the first mail sent after
        // it.
        int mails = store().mails.size();
        SignupActivity s = jusquALInscription();
        saisir(s, R.id.edit_login, email);
        saisir(s, R.id.edit_passwd, MOT_DE_PASSE);
        s.onSignupPressed(null);
        assertEquals(texte(R.string.user_already_exists_propose_change_password), message());
        // The positive answer asks the server for a reset mail instead of creating a duplicate
        // account.
        alerte().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> store().mails.size() > mails);
        assertEquals(email, store().mails.get(mails).to);
        assertTrue(store().mails.get(mails).link.contains("reinit_password"));
        assertEquals(texte(R.string.mail_reinit_mdp_envoye), message());
        // Closing the confirmation leads to the login screen.
        alerte().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        suivant(LoginActivity.class);
    }

    // ---- sign-up step 2 ----

    @Test
    public void inscriptionPseudoDe2A30Caracteres() {
        String email = nouvelEmail("j5");
        Signup2Activity s = inscrit(email);
        // The pseudo field starts empty even though the server stores pseudo_defaut.
        assertEquals("", ((TextView) s.findViewById(R.id.edit_pseudo)).getText().toString());
        // " a " trims to a single character, which is too short.
        saisir(s, R.id.edit_pseudo, " a ");
        s.onValidePressed(null);
        assertEquals(texte(R.string.saisissez_pseudo_meme_non_unique), message());
        // The dialog is dismissed so the next message() waits for a new dialog rather than reading
        // this one.
        ShadowDialog.getLatestDialog().dismiss();
        // 26 letters plus 5 digits make 31 characters, one more than the allowed 30.
        saisir(s, R.id.edit_pseudo, "abcdefghijklmnopqrstuvwxyz01234");
        s.onValidePressed(null);
        assertEquals(texte(R.string.pseudo_trop_long), message());
        ShadowDialog.getLatestDialog().dismiss();
        // Back is refused on this step as well.
        s.onBackPressed();
        assertFalse(s.isFinishing());

        // The spaces are trimmed, so the stored pseudo is "Camille". The sign-up still counts as
        // incomplete until the tags step.
        saisir(s, R.id.edit_pseudo, "  Camille  ");
        s.onValidePressed(null);
        suivant(SignupTagsActivity.class);
        assertEquals("Camille", compte(email).pseudo);
        assertFalse(ConfigFactory.getInstance().isInscriptionComplete());
    }

    // ---- sign-up step 3 ----

    @Test
    public void inscriptionTagsFavoris() {
        // Both tags get 500 uses each, so they are equally popular. The second tag's absence below
        // therefore comes from the screen's filtering, not from its rank.
        for (int i = 0; i < 500; i++) {
            store().useTag("balade");
            store().useTag("sexyparty");
        }
        String email = nouvelEmail("j6");
        Signup2Activity s2 = inscrit(email);
        saisir(s2, R.id.edit_pseudo, "Randonneur");
        s2.onValidePressed(null);
        SignupTagsActivity s = suivant(SignupTagsActivity.class);
        // The popular tags load asynchronously. Nothing can be asserted until the first chip
        // appears.
        until(() -> puce(s, "balade") != null);
        assertNull(puce(s, "sexyparty"));
        puce(s, "balade").performClick();

        // A one-letter entry adds no chip.
        saisir(s, R.id.edit_search_hashtag, " a ");
        s.onHashtagAdd(null);
        assertNull(puce(s, "a"));
        // The leading #, the inner space and the capitals are removed, so " #Velo Ville" becomes
        // the chip "veloville", and the field is cleared for the next entry.
        saisir(s, R.id.edit_search_hashtag, " #Velo Ville");
        s.onHashtagAdd(null);
        assertNotNull(puce(s, "veloville"));
        assertEquals("", ((TextView) s.findViewById(R.id.edit_search_hashtag)).getText().toString());

        s.onValidePressed(null);
        suivant(FilPublicationsActivity.class);
        // The account ends up with exactly the clicked popular tag and the typed one.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("balade", "veloville")), compte(email).tags);
    }

    // ---- first-run tutorial, charter ----

    @Test
    public void premiereOuvertureTutorielPuisCharte() {
        // The charter is not accepted here, unlike in auFil, so the feed opens the tutorial over
        // itself.
        nouvelleInstallation();
        inscrire(nouvelEmail("j7"), "Nouveau", 2.35, 48.85);
        appareilA(2.35, 48.85);
        demarrer();
        suivant(FilPublicationsActivity.class);
        FirstTimeActivity tuto = suivant(FirstTimeActivity.class);
        int[] titres = { R.string.tuto1titre, R.string.tuto2titre, R.string.tuto3titre };
        // The three tutorial pages are checked in order. Advancing past the third opens the
        // charter and finishes the tutorial.
        for (int titre : titres) {
            assertEquals(texte(titre), ((TextView) tuto.findViewById(R.id.titre)).getText().toString());
            tuto.gotoSuivant(null);
        }
        CharteActivity charte = suivant(CharteActivity.class);
        assertTrue(tuto.isFinishing());

        // The terms opened from the charter carry no "redirect" extra.
        charte.gocharte(null);
        TermsOfUseActivity cgu = suivant(TermsOfUseActivity.class);
        assertFalse(cgu.getIntent().hasExtra("redirect"));
        // Back from the charter counts as acceptance and returns to the feed.
        charte.onBackPressed();
        assertTrue(ConfigFactory.getInstance().isCharteAcceptee());
        suivant(FilPublicationsActivity.class);
    }

    // ---- login, activation mail ----

    static LoginActivity connexion() {
        // Callers wipe the session first, so the splash goes to the intro, and from there to
        // login.
        demarrer();
        suivant(IntroActivity.class).onConnectPressed(null);
        return suivant(LoginActivity.class);
    }

    @Test
    public void connexionRefusOuFil() {
        String email = nouvelEmail("j9");
        String uid = inscrire(email, "Habitue", 2.35, 48.85);
        // The account exists on the server, but the device forgets it, so the login must go
        // through the screen.
        nouvelleInstallation();
        ConfigFactory.getInstance().setCharteAcceptee();
        appareilA(2.35, 48.85);
        LoginActivity l = connexion();

        // Without an @ the login is refused locally with the sign-up e-mail error.
        saisir(l, R.id.edit_login, "habitue.test.example");
        saisir(l, R.id.edit_passwd, MOT_DE_PASSE);
        l.onLoginPressed(null);
        assertEquals(texte(R.string.error_signup_email), toast());

        saisir(l, R.id.edit_login, email);
        saisir(l, R.id.edit_passwd, "mauvais");
        l.onLoginPressed(null);
        // A wrong password is refused by the server, so the toast is waited for.
        until(() -> texte(R.string.identifiants_incorrects).equals(toast()));

        saisir(l, R.id.edit_passwd, MOT_DE_PASSE);
        l.onLoginPressed(null);
        // A freshly registered account is not yet enabled. The negative answer declines resending
        // the activation mail.
        assertEquals(texte(R.string.compte_non_active_renvoyer_mail), message());
        alerte().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        store().user(uid).enabled = true;
        // The ban runs one hour (3 600 000 ms) past now, so it is still active at the next
        // attempt.
        store().user(uid).bannedUntil = System.currentTimeMillis() + 3600_000;
        l.onLoginPressed(null);
        // The check waits for a dialog that is showing with the ban text, because the previous
        // dialog may still be the latest one for a moment.
        until(() -> ShadowDialog.getLatestDialog().isShowing()
                && texte(R.string.compte_banni).equals(message()));
        ShadowDialog.getLatestDialog().dismiss();

        // A bannedUntil of 0 lifts the ban, so this login succeeds.
        store().user(uid).bannedUntil = 0;
        l.onLoginPressed(null);
        suivant(FilPublicationsActivity.class);
        // The token the device now holds maps to the same uid on the server.
        assertEquals(uid, store().tokens.get(ConfigFactory.getInstance().getAuthToken()));
        assertEquals(uid, UserProfile.getInstance().getLoggedUserProfile().id);
    }

    @Test
    public void compteNonActiveRenvoieLeMailDActivation() throws Exception {
        String email = nouvelEmail("j11");
        String uid = inscrire(email, "Distrait", 2.35, 48.85);
        nouvelleInstallation();
        LoginActivity l = connexion();
        saisir(l, R.id.edit_login, email);
        saisir(l, R.id.edit_passwd, MOT_DE_PASSE);
        // The count is taken before the request, so index mails is the activation mail this login
        // triggers.
        int mails = store().mails.size();
        l.onLoginPressed(null);
        assertEquals(texte(R.string.compte_non_active_renvoyer_mail), message());
        alerte().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> texte(R.string.mail_activation_renvoye).equals(message()));
        Store.Mail m = store().mails.get(mails);
        assertEquals(email, m.to);
        // Following the mail's link (checked for HTTP 200) is what enables the account.
        lire(m.link);
        assertTrue(store().user(uid).enabled);
    }

    // ---- forgot password ----

    @Test
    public void motDePasseOublieDepuisLaConnexion() {
        String email = nouvelEmail("j10");
        inscrire(email, "Oublieux", 2.35, 48.85);
        nouvelleInstallation();
        LoginActivity l = connexion();
        int mails = store().mails.size();

        l.onForgotPasswordPressed(null);
        ForgotPasswordActivity f = suivant(ForgotPasswordActivity.class);
        saisir(f, R.id.edit_forgot_password, email);
        f.onValidate(null);
        assertEquals(texte(R.string.mail_dinstructions_envoye), message());
        assertEquals(email, store().mails.get(mails).to);
        assertTrue(store().mails.get(mails).link.contains("reinit_password"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The instructions dialog is AppCompat, so it is closed through its neutral button, after
        // which the screen finishes.
        until(f::isFinishing);

        // Nothing is checked: an empty field is sent, the same message follows and no mail goes out.
        l.onForgotPasswordPressed(null);
        ForgotPasswordActivity vide = suivant(ForgotPasswordActivity.class);
        // The current dialog is kept so the wait below ends only when a new dialog replaces it.
        Dialog avant = ShadowDialog.getLatestDialog();
        vide.onValidate(null);
        until(() -> ShadowDialog.getLatestDialog() != avant);
        assertEquals(texte(R.string.mail_dinstructions_envoye), message());
        // Only the first request produced a mail, so the count rises by one in all.
        assertEquals(mails + 1, store().mails.size());
    }

    // ---- logout, delete account, unblock everyone (the editor's menu) ----

    /** The editor's menu, then the item at index n, then the confirmation's button. */
    static void menu(ProfilEditeActivity e, int n, int bouton) {
        // The editor's menu has three items in this fixed order: logout, delete account, unblock
        // everyone. n indexes that order, e.g. n = 1 expects supprimer_mon_compte.
        e.showContextualMenu(null);
        AlertDialog menu = alerte();
        android.widget.ListView liste = menu.getListView();
        assertEquals(3, liste.getAdapter().getCount());
        assertEquals(texte(new int[] { R.string.logout, R.string.supprimer_mon_compte, R.string.ne_plus_bloquer_personne }[n]),
                liste.getAdapter().getItem(n).toString());
        // The click goes through the list with a view taken from the adapter, as a tap on the item
        // would. The confirmation that follows must be a different dialog from the menu.
        liste.performItemClick(liste.getAdapter().getView(n, null, liste), n, n);
        AlertDialog confirmation = alerte();
        assertTrue(confirmation != menu);
        confirmation.getButton(bouton).performClick();
    }

    @Test
    public void deconnexionApresConfirmation() {
        String email = nouvelEmail("j12");
        ProfilEditeActivity e = editeur(email);
        String uid = ConfigFactory.getInstance().getUid();
        String jeton = ConfigFactory.getInstance().getAuthToken();
        // the device, as the feed registered it (the flag itself may be cleared again by a profile read meanwhile)
        until(() -> compte(email).devices.containsKey(ConfigFactory.getInstance().getDeviceId()));

        // Declining the logout leaves the server token mapped to the user.
        menu(e, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(uid, store().tokens.get(jeton));

        // Confirming removes the token and the device entry on the server, empties the local
        // token, and opens the login screen with the address filled in.
        menu(e, 0, DialogInterface.BUTTON_POSITIVE);
        LoginActivity l = suivant(LoginActivity.class);
        assertNull(store().tokens.get(jeton));
        assertFalse(compte(email).devices.containsKey(ConfigFactory.getInstance().getDeviceId()));
        assertEquals("", ConfigFactory.getInstance().getAuthToken());
        assertEquals(email, ((TextView) l.findViewById(R.id.edit_login)).getText().toString());
    }

    @Test
    public void suppressionDuCompteApresConfirmation() {
        String email = nouvelEmail("j13");
        ProfilEditeActivity e = editeur(email);
        String uid = ConfigFactory.getInstance().getUid();
        menu(e, 1, DialogInterface.BUTTON_POSITIVE);
        // Deletion finishes on the server before the confirmation appears.
        until(() -> store().user(uid) == null);
        // The message's _EMAIL_ placeholder is replaced with the deleted address.
        assertEquals(texte(R.string.message_confirmation_suppression_mail).replace("_EMAIL_", email), message());
        alerte().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        LoginActivity l = suivant(LoginActivity.class);
        assertNull(compte(email));
        // Unlike logout, deletion leaves the login field empty.
        assertEquals("", ((TextView) l.findViewById(R.id.edit_login)).getText().toString());
    }

    @Test
    public void nePlusBloquerPersonne() {
        String autre = inscrire(nouvelEmail("bloque"), "Bloque", 2.35, 48.85);
        String email = nouvelEmail("j17");
        ProfilEditeActivity e = editeur(email);
        // The block is added to the server record directly, after the editor is open.
        compte(email).blocks.add(autre);
        menu(e, 2, DialogInterface.BUTTON_POSITIVE);
        // Any toast of this test counts: the feed behind may toast after it.
        until(() -> ShadowToast.showedToast(texte(R.string.tout_le_monde_est_a_nouveau_visible)));
        assertTrue(compte(email).blocks.isEmpty());
    }

    // ---- change e-mail ----

    @Test
    public void changementDAdresseEmailPuisDeconnexion() {
        String prise = nouvelEmail("prise");
        inscrire(prise, "Voisin", 2.35, 48.85);
        String email = nouvelEmail("j14");
        ProfilEditeActivity e = editeur(email);
        String jeton = ConfigFactory.getInstance().getAuthToken();
        assertEquals(email, ((TextView) e.findViewById(R.id.email)).getText().toString());
        TextView champ = e.findViewById(R.id.edit_text_newmail);

        // Not an address: the field closes, nothing is asked.
        e.proposeEmailChange(null);
        // The change link reveals the new-address field. IME_ACTION_DONE on it submits the entry.
        assertEquals(View.VISIBLE, champ.getVisibility());
        Dialog avant = ShadowDialog.getLatestDialog();
        champ.setText("moi@");
        champ.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(View.GONE, champ.getVisibility());
        // An invalid address hides the field and opens no dialog: the latest dialog is still the
        // same object.
        assertTrue(ShadowDialog.getLatestDialog() == avant);

        e.proposeEmailChange(null);
        // Another account's address passes the local check and the confirmation, then the server
        // refuses it with the user_already_exists toast.
        champ.setText(prise);
        champ.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(texte(R.string.confirm_modif_address_mail), message());
        alerte().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> ShadowToast.showedToast(texte(R.string.user_already_exists)));

        String nouvelle = nouvelEmail("nouvelle");
        int mails = store().mails.size();
        e.proposeEmailChange(null);
        // The surrounding spaces are trimmed, so the confirmation mail goes to the bare address.
        champ.setText(" " + nouvelle + " ");
        champ.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        alerte().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> texte(R.string.email_confirmation_envoye_a_nouvel_email).equals(message()));
        assertEquals(nouvelle, store().mails.get(mails).to);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // After the change the session ends: the login screen opens and the old token no longer
        // exists on the server.
        suivant(LoginActivity.class);
        assertNull(store().tokens.get(jeton));
    }

    // ---- pseudo and bio ----

    @Test
    public void pseudoEtBioEnregistresAuRetour() {
        String email = nouvelEmail("j15");
        ProfilEditeActivity e = editeur(email);
        assertEquals("Membre", ((TextView) e.findViewById(R.id.edit_text_pseudo)).getText().toString());
        saisir(e, R.id.edit_text_pseudo, "Lucie du 11e");
        saisir(e, R.id.edit_text_description, "J'aime les marchés du quartier");
        // retour saves the pseudo and bio on the way back, both on the server and in the locally
        // held profile.
        e.retour(null);
        suivant(FilPublicationsActivity.class);
        assertEquals("Lucie du 11e", compte(email).pseudo);
        assertEquals("J'aime les marchés du quartier", compte(email).bio);
        assertEquals("J'aime les marchés du quartier", UserProfile.getInstance().getLoggedUserProfile().bio);
    }

    // ---- photo and banner ----

    @Test
    public void photoParLAppareilEtBanniereParLaGalerie() throws Exception {
        Application app = app();
        // With these permissions granted in advance, the editor goes straight to its camera or
        // gallery choice.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        String email = nouvelEmail("j16");
        ProfilEditeActivity e = editeur(email);
        String uid = ConfigFactory.getInstance().getUid();
        ShadowActivity ecran = shadowOf(e);

        // The camera closed without a picture: told, nothing pending.
        e.onPhotoClicked(null);
        // Item 0 is the camera, started with request code 1. A cancelled result gives the
        // permission_manquante toast and leaves nothing to upload.
        shadowOf(alerte()).clickOnItem(0);
        ShadowActivity.IntentForResult annule = ecran.getNextStartedActivityForResult();
        assertEquals(1, annule.requestCode);
        ecran.receiveResult(annule.intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(texte(R.string.permission_manquante), toast());

        e.onPhotoClicked(null);
        shadowOf(alerte()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = ecran.getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture intent names its output through EXTRA_OUTPUT. Its last path segment is the
        // file name under the cache directory.
        android.net.Uri sortie = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The camera writes into the file the FileProvider address maps to (the cache root).
        photo(new FileOutputStream(new File(app.getCacheDir(), sortie.getLastPathSegment())), 0xFF3366CC);
        ecran.receiveResult(camera.intent, android.app.Activity.RESULT_OK, null);

        e.onBannerChange(null);
        // Item 1 is the gallery, with request code 2. Its result carries the chosen picture as a
        // file URI in the data.
        shadowOf(alerte()).clickOnItem(1);
        ShadowActivity.IntentForResult galerie = ecran.getNextStartedActivityForResult();
        assertEquals(2, galerie.requestCode);
        File choisie = new File(app.getCacheDir(), "galerie.jpg");
        photo(new FileOutputStream(choisie), 0xFF33CC66);
        ecran.receiveResult(galerie.intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(choisie)));

        // The camera and gallery intents recorded earlier are cleared, so the next started
        // activity checked is the feed.
        shadowOf(app).clearNextStartedActivities();
        e.retour(null);
        // The toast appears when leaving the editor, while the two pictures are being sent.
        assertEquals(texte(R.string.envoi_des_photos_pts_susp), toast());
        suivant(FilPublicationsActivity.class);
        assertTrue(compte(email).profilePic);
        assertTrue(compte(email).covPic);
        com.zenvilin.proxima.entities.User moi = UserProfile.getInstance().getLoggedUserProfile();
        assertTrue(moi.hasCustomProfilePic);
        assertTrue(moi.hasCustomCovPic);
        // Shown back from the stand-in: the addresses the editor loads serve what was uploaded.
        assertArrayEquals(store().files.get("/pics/profile/profile" + uid + ".jpg"),
                lire(com.zenvilin.proxima.entities.User.getFullUrlImageWithExtension(uid, false, true)));
        // The files are kept under /pics/profile/profile<uid>.jpg and /pics/cov/cov<uid>.jpg. The
        // URLs built by the User helpers for that uid must serve exactly those bytes.
        assertArrayEquals(store().files.get("/pics/cov/cov" + uid + ".jpg"),
                lire(com.zenvilin.proxima.entities.User.getFullCovUrlImageWithExtension(uid, false, true)));
    }

    // ---- preferences ----

    @Test
    public void preferencesNiveauDistanceEtTags() {
        String email = nouvelEmail("j18");
        FilPublicationsActivity fil = auFil(email, 2.35, 48.85);
        // While the profile is not loaded yet, the drawer asks to try again.
        com.zenvilin.proxima.entities.User moi = UserProfile.getInstance().getLoggedUserProfile();
        // Clearing the profile makes it look not yet loaded. Restoring the same object afterwards
        // lets the preferences open.
        UserProfile.reinit();
        fil.goPreferences(null);
        assertEquals(texte(R.string.chargement_profil_en_cours_try_again), toast());
        UserProfile.getInstance().setLoggedUserProfile(moi);
        fil.goPreferences(null);
        PreferencesActivity p = suivant(PreferencesActivity.class);

        // Ticking favourites sets notification level 1 on the server.
        p.findViewById(R.id.check_favorites).performClick();
        ((android.widget.SeekBar) p.findViewById(R.id.seekbar_filtres)).setProgress(5000);
        saisir(p, R.id.termes_recherche_hashtags, "ab");
        p.searchTag(null);
        // This entry is refused with a toast, and no chip is added.
        assertEquals(texte(R.string.saisissez_entre_2_et_10_lettres), toast());
        assertNull(puce(p, "ab"));
        // The spaces and the capital are removed, so the chip is "jardins".
        saisir(p, R.id.termes_recherche_hashtags, " Jardins ");
        p.searchTag(null);
        assertNotNull(puce(p, "jardins"));

        // Applying sends the level, the 5000 distance from the seek bar and the tags, then closes
        // the screen.
        p.btnAppliquerCriteres(null);
        until(p::isFinishing);
        Store.UserRec u = compte(email);
        assertEquals(1, u.niveauNotifs);
        assertEquals(5000, u.prefDistance);
        assertTrue(u.tags.contains("jardins"));
    }

    // ---- push registration ----

    @Test
    public void jetonPushTransmisALInscriptionPuisAChaqueRenouvellement() {
        nouvelleInstallation();
        // The host's part: on a device Firebase is set up (from the app's google-services values) before FCM
        // hands out any token.
        if (com.google.firebase.FirebaseApp.getApps(app()).isEmpty())
            com.google.firebase.FirebaseApp.initializeApp(app(), new com.google.firebase.FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setApiKey("cle").setProjectId("proxima").setGcmSenderId("1").build());
        // The messaging service is built and created through Robolectric, so onNewToken can be
        // called as FCM would.
        com.zenvilin.proxima.FCMMessageHandler fcm = Robolectric.buildService(com.zenvilin.proxima.FCMMessageHandler.class).create().get();
        // A token that arrives before any account exists is kept locally.
        fcm.onNewToken("jeton-avant-inscription");
        assertEquals("jeton-avant-inscription", ConfigFactory.getInstance().getPushToken());
        String email = nouvelEmail("j19");
        // Step 1 of sign-up sends the stored token with the device id.
        inscrit(email);
        String appareil = ConfigFactory.getInstance().getDeviceId();
        assertEquals("jeton-avant-inscription", compte(email).devices.get(appareil));

        // A later renewal is pushed to the server for the same device, and the device is then
        // marked registered.
        fcm.onNewToken("jeton-renouvele");
        until(() -> "jeton-renouvele".equals(compte(email).devices.get(appareil)));
        until(() -> ConfigFactory.getInstance().isDeviceRegistered());
    }
}
