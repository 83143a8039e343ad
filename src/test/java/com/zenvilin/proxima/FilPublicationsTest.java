/*
 * Robolectric tests of the publication feed, run end to end against the app's own web-service
 * classes. Each test takes a distinct coordinate from lieu(), registers authors who post near it
 * through publier or poster, and then registers the reader with utilisateur. It then opens the
 * feed through the launcher path in demarrer and polls the activity's rows, dialogs, toasts and
 * started intents through the static helpers. poster takes no author, so it posts for whichever
 * session the last inscrire left, which is why every test creates its reader after the authors.
 * ConfigFactory's singleton flags are shared state: they must be set before demarrer so the opened
 * feed reads them.
 */
package com.zenvilin.proxima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.proxima.activities.CharteActivity;
import com.zenvilin.proxima.activities.CreerPublicationActivity;
import com.zenvilin.proxima.activities.ExplicationChatboxActivity;
import com.zenvilin.proxima.activities.FilPublicationsActivity;
import com.zenvilin.proxima.activities.FirstTimeActivity;
import com.zenvilin.proxima.activities.InfoActivity;
import com.zenvilin.proxima.activities.RechercheUserActivity;
import com.zenvilin.proxima.activities.Signup2Activity;
import com.zenvilin.proxima.activities.SignupTagsActivity;
import com.zenvilin.proxima.activities.SpreadActivity;
import com.zenvilin.proxima.adapters.ListePublicationsAdapter;
import com.zenvilin.proxima.webservices.tags.GetPubsByUserWS;
import com.zenvilin.proxima.activities.SplashscreenActivity;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.webservices.publications.AjouterPublicationWS;
import com.zenvilin.proxima.webservices.publications.SharePublicationWS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/** The feed: reached from the start with a stored session and a device position. */
public class FilPublicationsTest extends AppTest {
    /**
     * Counter shared by every test in the class and never reset, so each call to lieu() within a
     * run gets a new grid cell.
     */
    private static int lieux = 0;

    /** A place of its own for each test (publications stay on the shared stand-in), far from the others. */
    static double[] lieu() {
        // Incremented before use, so the first place comes from lieux = 1, not 0.
        lieux++;
        // Longitude steps 11 degrees across 30 columns, and latitude steps 12 degrees per row. For
        // example lieux = 1 gives {-159, -60}, and lieux = 30 wraps to {-170, -48}. Latitude stays
        // at or below 90 only while lieux / 30 is at most 12.
        return new double[] { -170 + 11 * (lieux % 30), -60 + 12 * (lieux / 30) };
    }

    /** A new user at lng#lat posts a background publication through the app's own web-service class. */
    static String publier(double lng, double lat, String texte, String... tags) {
        // The pseudo carries the current counter, so all authors created within one test share the
        // same name.
        inscrire(nouvelEmail("auteur"), "Auteur" + lieux, lng, lat);
        return poster(texte, tags);
    }

    /** The logged-in user posts through AjouterPublicationWS (background content only). */
    static String poster(String texte, String... tags) {
        // The tags go through a LinkedHashSet, so duplicates are dropped and the given order is
        // kept.
        AjouterPublicationWS ws = new AjouterPublicationWS(null, texte, null, 20000f, null,
                new LinkedHashSet<>(Arrays.asList(tags)), false, null, null, true, null, false);
        ws.call();
        // The web service's error text becomes the failure message when the call did not succeed.
        assertTrue(ws.getErrorMessageLowercase(), ws.wsHasSucceeded());
        // The generated id lets callers act on the post later, as the sharing in the first test
        // does.
        return ws.getGeneratedPubId();
    }

    /** The user under test: signed up at lng#lat, charter accepted, device at that place. */
    static String utilisateur(String pseudo, double lng, double lat) {
        // The lowercased pseudo only prefixes the email; the pseudo itself keeps its case.
        String uid = inscrire(nouvelEmail(pseudo.toLowerCase()), pseudo, lng, lat);
        // These settings come after inscrire so they apply to the reader's session and not to an
        // author's.
        ConfigFactory.getInstance().setCharteAcceptee();
        ConfigFactory.getInstance().propositionElargissementFaite = true;    // consent asked once per run
        // The device is put at the sign-up place, so the feed is centred where the offsets in each
        // test are measured from.
        appareilA(lng, lat);
        return uid;
    }

    /** The start as Android does it (launcher -> splash), the splash opening the feed. */
    static FilPublicationsActivity demarrer() {
        // setup() drives the splash through create, start and resume, which is when it starts the
        // next screen.
        Robolectric.buildActivity(SplashscreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // suivant returns the started activity of the given class, so the test fails here if the
        // splash opened anything else.
        return suivant(FilPublicationsActivity.class);
    }

    /** The user's publications as the stand-in holds them, read as the app reads them. */
    static List<Publication> publications(String uid) {
        // Reads back what the server holds for uid, independently of any screen.
        GetPubsByUserWS ws = new GetPubsByUserWS(null, uid);
        ws.call();
        assertTrue(ws.wsHasSucceeded());
        List<Publication> l = new ArrayList<>();
        try {
            // Each element of "pubs" is parsed by the app's own Publication constructor, so the
            // test sees the same fields as the app.
            org.json.JSONArray a = ws.getRetourJson().getJSONArray("pubs");
            for (int i = 0; i < a.length(); i++)
                l.add(new Publication(a.getJSONObject(i)));
        } catch (org.json.JSONException e) {
            // The checked JSON exception is turned into a test failure, so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
        return l;
    }

    /**
     * Keeps only ordinary publications, in order. For example [A, null, blog card, B] gives [A,
     * B]: null rows and special cards are skipped.
     */
    static List<String> textes(List<Publication> l) {
        List<String> t = new ArrayList<>();
        for (Publication p : l)
            if (p != null && p.specialType == null)
                t.add(p.contenu);
        return t;
    }

    /** The adapter's row at pos, laid out by the RecyclerView (or bound by its adapter when off screen). */
    static View rangee(android.app.Activity a, int pos) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // A 20000-pixel-high measure lets the RecyclerView lay out most rows at once instead of
        // only a screenful.
        rv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 20000);
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(pos);
        // No holder exists for a row outside the laid-out area.
        if (vh == null) {
            // The fallback holder is created and bound by the adapter but never attached to the
            // RecyclerView, so only the row's own views and listeners are usable.
            vh = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(pos));
            rv.getAdapter().bindViewHolder(vh, pos);
        }
        return vh.itemView;
    }

    /** Position in the shown list of the publication with this text, or of the special card of this type. */
    static int rang(android.app.Activity a, String texteOuCarte) {
        // Reads the adapter's own list, which the assertions below can then index.
        List<Publication> l = ((ListePublicationsAdapter) ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter()).mItemList;
        for (int i = 0; i < l.size(); i++)
            if (l.get(i) != null && (texteOuCarte.equals(l.get(i).specialType) || l.get(i).specialType == null && texteOuCarte.equals(l.get(i).contenu)))
                return i;
        // The failure lists the ordinary texts that are shown, to help find a wrong label.
        throw new AssertionError(texteOuCarte + " absent de " + textes(l));
    }

    static AlertDialog dialogue() {
        // Polls until the newest dialog is actually showing, since the feed opens dialogs after
        // asynchronous work.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        // String.valueOf turns a missing message into the text "null", so the comparison fails
        // instead of throwing.
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** A dialog button: its click reaches the listener through the main looper. */
    static void bouton(AlertDialog d, int quel) {
        d.getButton(quel).performClick();
        // Idling the main looper runs the work the click posted, so its effects can be asserted
        // right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent lance() {
        // Each call removes the intent it returns and gives null when none is left, which the
        // back-button test and the draining loop further on rely on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void filProcheAvecElargissementConsentiEtBanniere() {
        double[] l = lieu();
        // The offsets are in degrees of latitude: +0.01 is close, +1.5 matches the "160 km" text,
        // and +8 and +9 lie far beyond.
        publier(l[0], l[1] + 0.01, "Marché du coin ce matin", "marche");
        publier(l[0], l[1] + 1.5, "Fête à 160 km", "fete");
        String loin = publier(l[0], l[1] + 8, "Bien trop loin", "loin");
        publier(l[0], l[1] + 9, "Loin aussi, pas partagée", "loin");
        inscrire(nouvelEmail("relais"), "Relayeur", l[0], l[1] + 0.02);
        // A second user shares the far post from +0.02, which brings it near the reader even
        // though its author is far away.
        new SharePublicationWS(null, loin, "À voir", 20000f).call();      // shared near here
        utilisateur("Lecteur", l[0], l[1]);
        // Robolectric's geocoder answers per instance: the device's reverse geocoding, as the app keeps it.
        ConfigFactory.getInstance().setNomVilleAffiche("Bourg");
        ConfigFactory.getInstance().setAdresseAffiche("rue Haute, Bourg");
        // The flag is cleared after utilisateur set it, so this opening asks for consent.
        ConfigFactory.getInstance().propositionElargissementFaite = false;
        FilPublicationsActivity fil = demarrer();

        // Fewer than 8 publications around: the one-time consent to widen the radius.
        AlertDialog d = dialogue();
        assertEquals(fil.getString(R.string.ajuster_rayon_action_interro), message(d));
        // The neutral button gives consent. The wider search then brings in the 160 km post, and
        // the shared one arrives as well, making three.
        bouton(d, DialogInterface.BUTTON_NEUTRAL);
        until(() -> textes(fil.rowsArrayList).size() == 3);
        assertTrue(ConfigFactory.getInstance().isAjustementAutoRayonActionAutorise());
        // Compared as sets, because the order of rows is not what this test checks. The unshared
        // post at +9 must stay out.
        assertEquals(new HashSet<>(Arrays.asList("Bien trop loin", "Fête à 160 km", "Marché du coin ce matin")),
                new HashSet<>(textes(fil.rowsArrayList)));
        // The shared copy is found by the original pub id and credits the sharer.
        assertEquals("Relayeur", fil.rowsArrayList.stream().filter(p -> p != null && loin.equals(p.pubId)).findFirst().get().pseudoSharer);
        // The address banner with the detected address.
        assertEquals(View.VISIBLE, fil.findViewById(R.id.banniere_adresse).getVisibility());
        assertEquals("rue Haute, Bourg", ((TextView) fil.findViewById(R.id.adresse_detectee)).getText().toString());
    }

    @Test
    public void filPagineEtSepareLesNouveautes() throws Exception {
        double[] l = lieu();
        inscrire(nouvelEmail("auteur"), "Voisine", l[0], l[1] + 0.01);
        for (int lot = 0; lot < 3; lot++) {
            for (int i = 0; i < 10; i++)
                poster("Annonce " + lot + "-" + i, "quartier");
            // Posts within one batch may share a timestamp, but waiting just over a second orders
            // the batches strictly: 2-x is newest and 0-x is oldest.
            Thread.sleep(1100);     // wire dates have whole seconds: one second per batch of 10
        }
        utilisateur("Lectrice", l[0], l[1]);
        FilPublicationsActivity fil = demarrer();
        // The first page holds 20 ordinary rows, with batch 2 on top.
        until(() -> textes(fil.rowsArrayList).size() == 20);
        assertEquals("Annonce 2-9", textes(fil.rowsArrayList).get(0));
        // First page, 8 rows or more: blog, chatbox and mood or rating cards among them.
        assertTrue(fil.rowsArrayList.stream().anyMatch(p -> p != null && "blog".equals(p.specialType)));

        // Scrolling to the bottom loads the next page.
        View decor = fil.getWindow().getDecorView();
        // A 200-pixel-high window makes the content taller than the viewport, so the scroll can
        // reach an end.
        decor.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 200);
        ((NestedScrollView) fil.findViewById(R.id.la_big_scroll_view)).scrollTo(0, 1000000);
        // Gives any delayed scroll handling 600 ms of virtual time to run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        until(() -> textes(fil.rowsArrayList).size() == 30);
        // With 30 rows the list ends at the oldest post of the first batch.
        assertEquals("Annonce 0-0", textes(fil.rowsArrayList).get(29));

        // Back later: what was posted since the last visit comes before the separator.
        Thread.sleep(1100);
        // The reader's session is saved before publier signs up another author, then restored.
        String[] moi = PublicationsTest.session();
        publier(l[0], l[1] - 0.01, "Tout nouveau", "quartier");
        PublicationsTest.reprendre(moi, l);
        FilPublicationsActivity retour = demarrer();
        until(() -> retour.rowsArrayList.contains(null));
        assertEquals("Tout nouveau", retour.rowsArrayList.get(0).contenu);
        // The separator is a null row placed right after the one post that is new since the last
        // visit.
        assertNull(retour.rowsArrayList.get(1));
    }

    @Test
    public void filtreParRayonPeriodeEtTags() {
        double[] l = lieu();
        // The author sits at +0.05, close enough for the default feed. The post at +0.3 is not, so
        // the initial count is 8 football posts plus 1 music post.
        inscrire(nouvelEmail("auteur"), "Sportif", l[0], l[1] + 0.05);
        for (int i = 0; i < 8; i++)
            poster("Match " + i, "football");
        poster("Concert ce soir", "musique");
        publier(l[0], l[1] + 0.3, "Concert à 33 km", "musique");
        utilisateur("Filtreur", l[0], l[1]);
        FilPublicationsActivity fil = demarrer();
        until(() -> textes(fil.rowsArrayList).size() == 9);

        fil.showPanelFiltres(null);
        assertEquals(View.VISIBLE, fil.findViewById(R.id.filtresPanel).getVisibility());
        EditText tag = fil.findViewById(R.id.termes_recherche_hashtags);
        // The "mu" input must produce the toast below and leave the tag unapplied.
        tag.setText("mu");                      // too short
        fil.searchTag(null);
        assertEquals(fil.getString(R.string.saisissez_entre_2_et_10_lettres), toast());
        tag.setText("musique");
        fil.searchTag(null);
        // An accepted tag empties the field.
        assertEquals("", tag.getText().toString());
        ((SeekBar) fil.findViewById(R.id.seekbar_filtres)).setProgress(40000);
        ((RadioButton) fil.findViewById(R.id.check_this_week)).setChecked(true);
        // A 40000 radius reaches the post at +0.3. Combined with the music tag this leaves exactly
        // the two concerts, and the radius is also stored as the preferred distance.
        fil.btnAppliquerCriteres(null);
        until(() -> textes(fil.rowsArrayList).size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("Concert ce soir", "Concert à 33 km")), new HashSet<>(textes(fil.rowsArrayList)));
        assertEquals(40000.0, ConfigFactory.getInstance().getDistancePreferee(), 0);

        // The filter icon again clears the filter: the feed as it was.
        fil.showPanelFiltres(null);
        until(() -> textes(fil.rowsArrayList).size() == 9);
    }

    @Test
    public void rechercheRapideDansLeFil() {
        double[] l = lieu();
        publier(l[0], l[1] + 0.01, "Vide-grenier dimanche", "brocante");
        publier(l[0], l[1] + 0.02, "Perdu un chat roux", "animaux");
        utilisateur("Chercheur", l[0], l[1]);
        FilPublicationsActivity fil = demarrer();
        until(() -> textes(fil.rowsArrayList).size() == 2);
        EditText champ = fil.findViewById(R.id.termes_recherche);

        // A leading # matches on tags, while plain words match inside the text, as in "grenier"
        // against "Vide-grenier".
        champ.setText("#animaux");
        fil.filtrePubs(null);
        assertEquals(Arrays.asList("Perdu un chat roux"), PublicationsTest.montres(fil));
        fil.clearSearch(null);
        champ.setText("grenier");
        fil.filtrePubs(null);
        assertEquals(Arrays.asList("Vide-grenier dimanche"), PublicationsTest.montres(fil));
        fil.clearSearch(null);
        // Blank characters are not counted, so " x " leaves the list unchanged.
        champ.setText(" x ");                   // under 2 non-blank characters: list unchanged
        fil.filtrePubs(null);
        assertEquals(2, PublicationsTest.montres(fil).size());

        // An @pseudo found nowhere: the app offers a user search.
        champ.setText("@Personne");
        fil.filtrePubs(null);
        assertEquals(0, PublicationsTest.montres(fil).size());
        AlertDialog d = dialogue();
        bouton(d, DialogInterface.BUTTON_POSITIVE);
        Intent i = lance();
        assertEquals(RechercheUserActivity.class.getName(), i.getComponent().getClassName());
        // The user search receives the pseudo without its @.
        assertEquals("Personne", i.getStringExtra("recherche"));
        fil.clearSearch(null);
        assertEquals(2, PublicationsTest.montres(fil).size());
    }

    @Test
    public void premierePublicationForcee() {
        double[] l = lieu();
        appareilA(l[0], l[1]);
        // The property is set only while inscrit runs and is cleared in finally even if sign-up
        // throws, so it cannot leak into later tests.
        System.setProperty("proxima.ab", "1");  // the remote configuration's stand-in
        Signup2Activity s2;
        try {
            s2 = ComptesTest.inscrit(nouvelEmail("nouveau"));
        } finally {
            System.clearProperty("proxima.ab");
        }
        String uid = ConfigFactory.getInstance().getUid();
        ComptesTest.saisir(s2, R.id.edit_pseudo, "Nouveau");
        s2.onValidePressed(null);
        suivant(SignupTagsActivity.class).onValidePressed(null);
        suivant(FilPublicationsActivity.class);
        FirstTimeActivity tuto = suivant(FirstTimeActivity.class);
        // Three steps take the tutorial to the charter screen, and leaving it with back returns to
        // the feed.
        for (int i = 0; i < 3; i++)
            tuto.gotoSuivant(null);
        suivant(CharteActivity.class).onBackPressed();
        suivant(FilPublicationsActivity.class);
        // Waits for the profile to load before reopening the feed; the dialog is expected only on
        // this later opening.
        until(() -> UserProfile.getInstance().getLoggedUserProfile() != null);
        FilPublicationsActivity fil = demarrer();   // the next opening asks for it
        AlertDialog d = dialogue();
        assertEquals(fil.getString(R.string.finalisez_inscription), message(d));
        // The neutral button opens the publication screen.
        bouton(d, DialogInterface.BUTTON_NEUTRAL);
        CreerPublicationActivity creer = suivant(CreerPublicationActivity.class);
        ((EditText) creer.findViewById(R.id.edit_message)).setText("Bonjour le quartier");
        creer.goPublish(null);                  // the welcome tag is already chosen
        suivant(FilPublicationsActivity.class);
        assertTrue(ConfigFactory.getInstance().isInscriptionComplete());
        assertTrue(ShadowToast.showedToast(creer.getString(R.string.pub_envoyee_exclam)));
        // Reading from the server proves the post was stored with the welcome tag, not merely
        // shown.
        Publication p = publications(uid).get(0);
        assertEquals("Bonjour le quartier", p.contenu);
        assertTrue(p.tags.contains(creer.getString(R.string.welcome)));
    }

    @Test
    public void cartesSpecialesEtCarrousel() {
        double[] l = lieu();
        publier(l[0], l[1] + 0.01, "Premier", "info");
        publier(l[0], l[1] + 0.02, "Second", "info");
        publier(l[0], l[1] + 0.03, "Troisième", "info");
        publier(l[0], l[1] + 0.04, "Quatrième", "info");
        utilisateur("Curieux", l[0], l[1]);
        FilPublicationsActivity fil = demarrer();
        // Four posts are enough for the chatbox and blog cards to be inserted among the rows,
        // which rang looks up by special type.
        until(() -> textes(fil.rowsArrayList).size() == 4);

        rangee(fil, rang(fil, "chatbox")).findViewById(R.id.layout_fake_pub).performClick();
        assertEquals(ExplicationChatboxActivity.class.getName(), lance().getComponent().getClassName());
        rangee(fil, rang(fil, "blog")).findViewById(R.id.layout_fake_pub).performClick();
        Intent blog = lance();
        assertEquals(InfoActivity.class.getName(), blog.getComponent().getClassName());
        assertEquals("https://blog.example/le-blog/", blog.getStringExtra("URL"));

        // Header carousel, slide 0: the invitation to spread the app.
        fil.findViewById(R.id.carrousel_actus_prox).findViewById(R.id.imageView).performClick();
        assertEquals(SpreadActivity.class.getName(), lance().getComponent().getClassName());
    }

    @Test
    public void quitterAvecConfirmation() {
        double[] l = lieu();
        utilisateur("Partant", l[0], l[1]);
        FilPublicationsActivity fil = demarrer();
        fil.onBackPressed();
        AlertDialog d = dialogue();
        assertEquals(fil.getString(R.string.confirm_sur_fermer_proxima), message(d));
        // Declining must start nothing, so lance() still returns null.
        bouton(d, DialogInterface.BUTTON_NEGATIVE);
        assertNull(lance());
        fil.onBackPressed();
        bouton(dialogue(), DialogInterface.BUTTON_POSITIVE);
        // Confirming sends the user to the home screen instead of merely finishing the activity.
        assertTrue(lance().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void filAttendLaPositionDeLAppareil() {
        double[] l = lieu();
        publier(l[0], l[1] + 0.01, "Juste à côté", "info");
        inscrire(nouvelEmail("sanspos"), "Egare", l[0], l[1]);
        ConfigFactory.getInstance().setCharteAcceptee();
        ConfigFactory.getInstance().propositionElargissementFaite = true;
        // The stored position is cleared after utilisateur-like setup, so the feed has no place to
        // load from.
        ConfigFactory.getInstance().reinitLoc();
        FilPublicationsActivity fil = demarrer();
        // No position yet: nothing is loaded, the app asks for the location permission.
        assertTrue(Arrays.asList(shadowOf(fil).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Nothing is loaded while no position is known.
        assertTrue(fil.rowsArrayList.isEmpty());

        appareilA(l[0], l[1]);
        // The result is delivered with the same request code the activity used, so its own handler
        // accepts it.
        fil.onRequestPermissionsResult(shadowOf(fil).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
        until(() -> ConfigFactory.getInstance().hasLocationSet());
        // Drains every intent started so far, so none is left over for later checks.
        while (lance() != null)
            ;   // what the permission request started
        // A fresh opening, now that a position is stored, loads the nearby post.
        FilPublicationsActivity rechargee = demarrer();
        until(() -> textes(rechargee.rowsArrayList).contains("Juste à côté"));
    }
}
