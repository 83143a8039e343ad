/*
 * Drives the app's groups, events and activities screens under Robolectric, and checks both what
 * the screens show and what the test server (server.store) ends up storing. Background data is
 * created through the app's own web-service classes: each call acts as whichever account's uid and
 * token ConfigFactory holds at that moment, so the order of compte, utilisateur and en calls
 * decides who owns, joins or posts. The UI is then reached from the real start screen. The helpers
 * wait with until for asynchronous loads and run the main looper to flush posted work. The
 * server's group, publication and support records are read back by reflection on its handler
 * classes. Each test takes a fresh place from lieu() so its groups don't show up in another test's
 * nearby lists.
 */
package com.zenvilin.proxima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenvilin.proxima.activities.CreerPublicationActivity;
import com.zenvilin.proxima.activities.DidacticielActivity;
import com.zenvilin.proxima.activities.ExplicationActivitesActivity;
import com.zenvilin.proxima.activities.FilPublicationsActivity;
import com.zenvilin.proxima.activities.MapsPublicationsActivity;
import com.zenvilin.proxima.activities.PromoInapp;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.activities.SplashscreenActivity;
import com.zenvilin.proxima.activities.groupes.CreerActiviteProxyActivity;
import com.zenvilin.proxima.activities.groupes.CreerGroupeActivity;
import com.zenvilin.proxima.activities.groupes.DemandesARejoindreGroupeActivity;
import com.zenvilin.proxima.activities.groupes.GroupeDetailActivity;
import com.zenvilin.proxima.activities.groupes.MesGroupesActivity;
import com.zenvilin.proxima.adapters.ListeGroupesAdapter;
import com.zenvilin.proxima.buffers.GroupesBuffer;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.Groupe;
import com.zenvilin.proxima.entities.TypeActivite;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.utilities.DateConvertUtility;
import com.zenvilin.proxima.webservices.groupes.BannirFromGroupeWS;
import com.zenvilin.proxima.webservices.groupes.CreerGroupeWS;
import com.zenvilin.proxima.webservices.groupes.DemanderARejoindreGroupeWS;
import com.zenvilin.proxima.webservices.groupes.SoutenirActiviteWS;
import com.zenvilin.proxima.webservices.groupes.SupprimerGroupeWS;
import com.zenvilin.proxima.webservices.publications.AjouterPublicationWS;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/** Groups, events and activities, from the feed's bar, against the back-end stand-in. */
public class GroupesTest extends AppTest {
    /**
     * XML namespace of the android: attributes, so getAttributeValue can read action,
     * targetPackage and targetClass from the shortcuts resource.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Shared by every test in the JVM and never reset, so each lieu() call gets a different place
     * even though the server keeps groups from earlier tests.
     */
    private static int lieux = 0;

    /** A place of its own for each test (groups stay on the shared stand-in), far from the others. */
    static double[] lieu() {
        // Index 0 is the longitude and index 1 the latitude, in the order compte, utilisateur and
        // creer take them. The first call gives {62.5, -45} and the second {65, -45}. At latitude
        // 45° a 2.5° longitude step is about 196 km.
        lieux++;
        return new double[] { 60 + 2.5 * lieux, -45 };
    }

    /** A new account at lng#lat, logged in; its session {uid, token} to act as it again. */
    static String[] compte(String pseudo, double lng, double lat) {
        // The session is read back from ConfigFactory right after sign-up, so it must be captured
        // here, before another account is created and replaces it.
        inscrire(nouvelEmail(pseudo.toLowerCase()), pseudo, lng, lat);
        return new String[] { ConfigFactory.getInstance().getUid(), ConfigFactory.getInstance().getAuthToken() };
    }

    static void en(String[] compte) {
        // The uid and the token are set together. Any web-service call made afterwards, including
        // banning or deleting, acts as this account.
        ConfigFactory.getInstance().setUid(compte[0]);
        ConfigFactory.getInstance().setAuthToken(compte[1]);
    }

    /** The user under test: signed up at lng#lat, charter accepted, device there. */
    static String[] utilisateur(String pseudo, double lng, double lat) {
        // Same setup as the feed tests. The returned pair lets a test switch back to this user
        // with en after acting as someone else.
        FilPublicationsTest.utilisateur(pseudo, lng, lat);
        return new String[] { ConfigFactory.getInstance().getUid(), ConfigFactory.getInstance().getAuthToken() };
    }

    /** Background content: the logged-in user creates a group, event (date) or activity (act) at lng#lat. */
    static String creer(String titre, boolean ouvert, Date date, Integer act, double lng, double lat) {
        // A null date sets both date flags to false, which gives a plain group or activity. A date
        // gives an event. A null act means a group or event, while a number is the activity sector
        // id (5 and 6 below). The description is derived from the title, prefixed by "À propos :
        // ".
        CreerGroupeWS ws = new CreerGroupeWS(null, titre, "À propos : " + titre, false,
                DateConvertUtility.currentTimezoneDateToUTCString(date), date != null, date != null, ouvert,
                position(lng, lat), act);
        ws.call();
        // On failure the server's error text becomes the assertion message.
        assertTrue(ws.getErrorMessageLowercase(), ws.wsHasSucceeded());
        // The returned id is the key the tests use in groupesServeur() and in the join, ban and
        // delete calls.
        return ws.getGeneratedGroupeId();
    }

    static Date dansJours(int jours) {
        // The current time is truncated to whole minutes, so 12:34:56.789 becomes 12:34:00.000,
        // and then jours days are added. The L literal makes the product long. With int
        // arithmetic, 25 days would already overflow: 25 × 86,400,000 = 2,160,000,000, which is
        // above 2,147,483,647. A negative jours gives a past date.
        return new Date(System.currentTimeMillis() / 60000 * 60000 + jours * 86400000L);
    }

    /** The start (launcher -> splash -> feed). */
    static FilPublicationsActivity demarrer() {
        // The launcher intent makes the splash start the way the app starts from the home screen.
        // setup() runs it through create, start and resume, so it can hand over to the next
        // screen.
        Robolectric.buildActivity(SplashscreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return suivant(FilPublicationsActivity.class);
    }

    /** From the start to the groups list through the feed bar's groups button (tutorial already seen). */
    static MesGroupesActivity mesGroupes() {
        // Without this flag the groups button opens the tutorial first, as
        // parcourirGroupesEtEvenementsProchesOuMiens shows after resetting the preferences.
        ConfigFactory.getInstance().setDidacticielVu("tuto_tops");
        FilPublicationsActivity fil = demarrer();
        fil.findViewById(R.id.gototops).performClick();
        return suivant(MesGroupesActivity.class);
    }

    /** Titles of the groups the list shows, two per row, in order. */
    static List<String> titres(MesGroupesActivity liste) {
        // The list adapter keeps its rows as pairs, one pair per on-screen row.
        ListeGroupesAdapter a = (ListeGroupesAdapter) ((RecyclerView) liste.findViewById(R.id.recyclerView)).getAdapter();
        List<String> t = new ArrayList<>();
        // A null second means the last row holds a single group. For example, titles A, B and C
        // give rows (A, B) and (C, null), and this returns [A, B, C].
        for (Pair<Groupe, Groupe> p : a.mItemList) {
            t.add(p.first.titre);
            if (p.second != null)
                t.add(p.second.titre);
        }
        return t;
    }

    // ---- what the stand-in stored (its group handler is package-private: read by reflection) ----

    static Map<?, ?> groupesServeur() {
        // Keyed by group id, as the tests' get(id) calls rely on.
        return etat("stubserver.GroupesHandlers", "groupes");
    }

    /** A map a handler class of the stand-in keeps for this server. */
    static Map<?, ?> etat(String classe, String nom) {
        try {
            // The handler class exposes a static of(Store) that returns its per-store instance.
            // setAccessible is needed because the class and its method are not public.
            Method of = Class.forName(classe).getDeclaredMethod("of", stubserver.Store.class);
            of.setAccessible(true);
            // Null receiver because of is static. The named field is then read from the returned
            // handler.
            return champ(of.invoke(null, server.store), nom);
        } catch (Exception e) {
            // Any reflective failure, such as a missing class, method or field, fails the test at
            // once instead of spreading checked exceptions through every caller.
            throw new AssertionError(e);
        }
    }

    static Object groupeParTitre(String titre) {
        // This is a linear scan that returns the first group whose title matches, or null when
        // none does. With duplicate titles, the map's iteration order decides which one is
        // returned.
        for (Object g : groupesServeur().values())
            if (titre.equals(champ(g, "titre")))
                return g;
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T champ(Object o, String nom) {
        try {
            // getDeclaredField looks only at the object's own class, not at its superclasses, so
            // nom must be declared there.
            Field f = o.getClass().getDeclaredField(nom);
            f.setAccessible(true);
            // Unchecked cast: a wrong target type only fails as a ClassCastException where the
            // caller uses the value. The value returned is the stored object itself, so a
            // collection read this way shows later server changes.
            return (T) f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }


    /** Background: the logged-in user asks to join (joins an open group) through the app's web-service class. */
    static void rejoindre(String groupeId) {
        // On an open group this joins at once. On a private one it leaves a pending request in the
        // group's "demandes" list, as accepterEtRefuserLesDemandes relies on.
        DemanderARejoindreGroupeWS ws = new DemanderARejoindreGroupeWS(null, groupeId);
        ws.call();
        assertTrue(ws.getErrorMessageLowercase(), ws.wsHasSucceeded());
    }

    /** Background: the logged-in user posts in a group; the date is set back by minutesAvant. */
    static void publierDans(String groupeId, String texte, int minutesAvant) {
        // Posts texte into groupeId with the single tag "quartier", as the logged-in account.
        AjouterPublicationWS ws = new AjouterPublicationWS(null, texte, null, 20000f, null,
                new LinkedHashSet<>(Arrays.asList("quartier")), false, null, null, true, groupeId, false);
        ws.call();
        assertTrue(ws.getErrorMessageLowercase(), ws.wsHasSucceeded());
        // The stored publication is found by the id the call generated, so its date can be
        // shifted.
        Object pub = etat("stubserver.PubsHandlers", "pubs").get(ws.getGeneratedPubId());
        try {
            Field date = pub.getClass().getDeclaredField("date");
            date.setAccessible(true);
            // The date is a primitive long in milliseconds. For example, minutesAvant 30 moves it
            // back 1,800,000 ms. Larger values make a publication older, and the detail tests use
            // this to fix the order of the list, where "numéro 1" at 1 minute comes first.
            date.setLong(pub, date.getLong(pub) - minutesAvant * 60000L);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The view holder at pos, once the list is laid out on a 480x800 screen. */
    static RecyclerView.ViewHolder ligne(RecyclerView rv, int pos) {
        // Under Robolectric nothing is laid out until measured. Exact 480x800 specs make the
        // RecyclerView create holders for the rows that fit on that screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        // Returns null for a position that isn't laid out, such as one beyond the first screenful,
        // hence the assertion.
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(pos);
        assertNotNull("row " + pos, vh);
        return vh;
    }

    /** Taps the group's half-row in the list; its detail screen, once loaded. */
    static GroupeDetailActivity ouvrir(MesGroupesActivity liste, String titre) {
        // The list loads asynchronously, so this waits for the title before computing its
        // position.
        until(() -> titres(liste).contains(titre));
        int i = titres(liste).indexOf(titre);
        // Index i sits in row i / 2, on the left half when i is even. For example, index 3 is row
        // 1, right half.
        ligne(liste.findViewById(R.id.recyclerView), i / 2).itemView
                .findViewById(i % 2 == 0 ? R.id.groupe_gauche : R.id.groupe_droite).performClick();
        // The detail screen fills its views after loading, so charge waits for the title.
        return charge(suivant(GroupeDetailActivity.class), titre);
    }

    static GroupeDetailActivity charge(GroupeDetailActivity detail, String titre) {
        // The title view showing the expected title means the group's data has arrived.
        until(() -> titre.equals(texte(detail, R.id.txttitregroupe)));
        return detail;
    }

    static String texte(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean visible(android.app.Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static AlertDialog dialogue() {
        // The dialog must be both present and showing, so one that was shown and then dismissed
        // earlier doesn't count.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the dialog now showing, then its button. */
    static String repondre(int bouton) {
        AlertDialog d = dialogue();
        // The message is read before the click, because the click dismisses the dialog.
        String message = String.valueOf(shadowOf(d).getMessage());
        d.getButton(bouton).performClick();
        // Runs the work the button posts to the main thread, such as a finish or a next dialog,
        // before the caller checks its effects.
        idle();
        return message;
    }

    static void idle() {
        // Runs every task due now on the main looper, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        // Only the latest toast. ShadowToast.showedToast is used where an earlier toast must be
        // found.
        return ShadowToast.getTextOfLatestToast();
    }

    static String s(int id) {
        // Resolves the app's strings, so the assertions follow the resources rather than fixed
        // text.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The map a screen's SupportMapFragment hands to its callbacks (maps stand-in). */
    static GoogleMap carte(androidx.fragment.app.FragmentActivity a) {
        // A one-element array because the lambda can only assign into an effectively final local.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        // getMapAsync delivers the map later, so this waits for it.
        until(() -> m[0] != null);
        return m[0];
    }

    /** The device's geocoder, fed by the test: addresses by name, and reverse lookups. */
    @Implements(Geocoder.class)
    public static class Geocodeur {
        static final Map<String, Address> ADRESSES = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocationName(String nom, int max) {
            // An exact match on the whole text, otherwise an empty list. The max argument is
            // ignored.
            Address a = ADRESSES.get(nom);
            return a == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(a));
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Matches within 1e-6 degrees. Unlike adresse, this method takes the latitude first,
            // following Geocoder's signature.
            for (Address a : ADRESSES.values())
                if (Math.abs(a.getLatitude() - lat) < 1e-6 && Math.abs(a.getLongitude() - lng) < 1e-6)
                    return new ArrayList<>(Arrays.asList(a));
            return new ArrayList<>();
        }

        static void adresse(String ligne, double lng, double lat) {
            // The address line is both the key for lookups by name and the text a reverse lookup
            // returns.
            Address a = new Address(Locale.FRANCE);
            a.setAddressLine(0, ligne);
            a.setLongitude(lng);
            a.setLatitude(lat);
            ADRESSES.put(ligne, a);
        }
    }

    @Before
    public void sansGroupeCourant() {
        // Resets the app's current-groups buffer and the geocoder addresses before each test, so
        // no state carries over from the previous one.
        GroupesBuffer.reinit();
        Geocodeur.ADRESSES.clear();
    }

    // ---- lists ----

    @Test
    public void parcourirGroupesEtEvenementsProchesOuMiens() {
        // Resetting the preferences is what makes the groups button open the tutorial first in
        // this test.
        ConfigFactory.getInstance().resetSharedPrefs(true); // tutorials not seen yet
        double[] l = lieu();
        // The neighbour owns four groups: two within 0.02° of longitude, one about 80 km away and
        // one dated yesterday. Only the first two are expected in the nearby list.
        compte("Voisine", l[0], l[1]);
        creer("Jardin partagé", true, null, null, l[0] + 0.01, l[1]);
        creer("Concert au parc", true, dansJours(3), null, l[0] + 0.02, l[1]);
        creer("Club lointain", true, null, null, l[0] + 1, l[1]); // ~80 km
        creer("Vide-grenier passé", true, new Date(System.currentTimeMillis() - 86400000L), null, l[0], l[1]);
        // The user under test signs up at the same place and creates a private group there, so
        // their own group is nearby too.
        utilisateur("Flaneur", l[0], l[1]);
        creer("Mon club de lecture", false, null, null, l[0], l[1]);

        FilPublicationsActivity fil = demarrer();
        fil.findViewById(R.id.gototops).performClick();
        // the first time, the tutorial comes first and opens the list after its 3 s
        suivant(DidacticielActivity.class);
        // The tutorial opens the list only after 3 s of main-looper time, so the clock is advanced
        // by exactly that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MesGroupesActivity liste = suivant(MesGroupesActivity.class);

        // Expects three titles: "Club lointain" is out of range and "Vide-grenier passé" is over.
        until(() -> titres(liste).size() == 3);
        assertEquals(Arrays.asList("Mon club de lecture", "Concert au parc", "Jardin partagé"), titres(liste));
        // events only
        liste.findViewById(R.id.checkgroupes).performClick();
        until(() -> titres(liste).equals(Arrays.asList("Concert au parc")));
        // groups only
        liste.findViewById(R.id.checkgroupes).performClick();
        liste.findViewById(R.id.checkevents).performClick();
        until(() -> titres(liste).equals(Arrays.asList("Mon club de lecture", "Jardin partagé")));
        // mine (bar button), groups and events
        liste.findViewById(R.id.checkevents).performClick();
        // The same bar button used elsewhere to reach "my" groups. Only the user's own group
        // remains.
        liste.findViewById(R.id.ajoutpubsub).performClick();
        until(() -> titres(liste).equals(Arrays.asList("Mon club de lecture")));
        // nearby again (bar button)
        liste.findViewById(R.id.gototops).performClick();
        until(() -> titres(liste).size() == 3);
    }

    @Test
    public void rechercherGroupesEtEvenements() {
        double[] l = lieu();
        compte("Guide", l[0], l[1]);
        // Three degrees of longitude from the search point. It is still found, so the search
        // doesn't filter by distance.
        creer("Randonnée Kerlouan", true, null, null, l[0] + 3, l[1]); // far away: search isn't limited to the area
        creer("Sortie Kerlouan en kayak", true, dansJours(5), null, l[0], l[1]);
        creer("Atelier vélo", true, null, null, l[0], l[1]);
        utilisateur("Chercheuse", l[0], l[1]);
        MesGroupesActivity liste = mesGroupes();
        // Before searching, only the two local matches show; the far group isn't among them.
        until(() -> titres(liste).size() == 2);

        TextView champ = liste.findViewById(R.id.termes_recherche);
        champ.setText("kerlouan");
        // The keyboard's Done action is what starts the search.
        champ.onEditorAction(EditorInfo.IME_ACTION_DONE);
        until(() -> titres(liste).equals(Arrays.asList("Sortie Kerlouan en kayak", "Randonnée Kerlouan")));
        assertTrue(visible(liste, R.id.recherche_actif));
        // events only, searched again
        liste.findViewById(R.id.checkgroupes).performClick();
        // The checkbox alone doesn't search again here; Done re-runs the search with the filter.
        champ.onEditorAction(EditorInfo.IME_ACTION_DONE);
        until(() -> titres(liste).equals(Arrays.asList("Sortie Kerlouan en kayak")));
        // Clearing the search also empties the text field.
        liste.clearSearch(null);
        assertEquals("", champ.getText().toString());
    }

    @Test
    public void listerMesActivites() {
        double[] l = lieu();
        compte("Commercante", l[0], l[1]);
        // Another account lists an activity at the same place. It must not appear in "my
        // activities".
        creer("Boulangerie d'à côté", true, null, 6, l[0], l[1]);
        utilisateur("Libraire", l[0], l[1]);
        creer("Librairie des Quais", true, null, 4, l[0], l[1]);
        // The user's plain group, with a null act, is not an activity, so it is left out too.
        creer("Club des lecteurs", true, null, null, l[0], l[1]);

        // The drawer entry's click handler, called directly with a null view.
        demarrer().goMesActivites(null); // drawer "mes activités"
        MesGroupesActivity liste = suivant(MesGroupesActivity.class);
        until(() -> titres(liste).equals(Arrays.asList("Librairie des Quais")));
        assertEquals(s(R.string.mes_activites), texte(liste, R.id.titre_mes_groupes));
        // In activities mode the search bar and the groups action bar are hidden, and the
        // activities bar is shown instead.
        assertFalse(visible(liste, R.id.barre_recherche));
        assertFalse(visible(liste, R.id.barre_actions));
        assertTrue(visible(liste, R.id.barre_actions_activites));
    }

    // ---- create, edit, delete ----

    @Test
    public void leRaccourciDuLanceurOuvreLaFicheActivite() throws Exception {
        // the manifest's shortcut (res/xml/shortcuts) is what starts CreerActiviteProxyActivity
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.shortcuts);
        // Each intent tag overwrites the previous one, so the last intent in the file is the one
        // checked.
        Intent raccourci = null;
        for (int e = xml.next(); e != XmlResourceParser.END_DOCUMENT; e = xml.next())
            if (e == XmlResourceParser.START_TAG && xml.getName().equals("intent"))
                raccourci = new Intent(xml.getAttributeValue(ANDROID, "action")).setClassName(
                        xml.getAttributeValue(ANDROID, "targetPackage"), xml.getAttributeValue(ANDROID, "targetClass"));
        assertEquals(CreerActiviteProxyActivity.class.getName(), raccourci.getComponent().getClassName());
        // A user account is needed before the shortcut's target can open the form.
        utilisateur("Raccourci", 0, 0);
        // The proxy screen finishes straight after setup, having started the creation form.
        assertTrue(Robolectric.buildActivity(CreerActiviteProxyActivity.class, raccourci).setup().get().isFinishing());
        CreerGroupeActivity creation = suivant(CreerGroupeActivity.class);
        // The form opens in activity mode, with the activity heading.
        assertEquals(s(R.string.repertorier_votre_activite), texte(creation, R.id.titrepage));
    }

    @Test
    public void creerUnGroupePriveAvecPhoto() throws Exception {
        double[] l = lieu();
        utilisateur("Fondatrice", l[0], l[1]);
        MesGroupesActivity liste = mesGroupes();
        liste.findViewById(R.id.creer_pub).performClick();
        // Item 0 of the create dialog is the group form.
        shadowOf(dialogue()).clickOnItem(0); // "Groupe"
        CreerGroupeActivity creation = suivant(CreerGroupeActivity.class);
        // Opening the form finishes the list, so a later return shows a fresh list.
        assertTrue(liste.isFinishing());
        assertEquals(s(R.string.creer_un_groupe), texte(creation, R.id.titrepage));

        TextView titre = creation.findViewById(R.id.edit_message), desc = creation.findViewById(R.id.edit_desc_groupe);
        // the checks: title 3..60 and description >= 5 characters, after trim
        titre.setText("  ab  ");
        desc.setText("Tricot et thé chaque jeudi");
        creation.createGroupe(null);
        assertEquals(s(R.string.un_groupe_doit_avoir_titre_et_desc), toast());
        titre.setText("Les tricoteuses");
        // " abc " trims to 3 characters, which is fewer than 5.
        desc.setText(" abc ");
        creation.createGroupe(null);
        assertEquals(s(R.string.un_groupe_doit_avoir_titre_et_desc), toast());
        // This title is 68 characters, over the 60 limit, so it gets its own message.
        titre.setText("Les tricoteuses du jeudi qui se retrouvent au salon de thé d'en face");
        desc.setText("Tricot et thé chaque jeudi");
        creation.createGroupe(null);
        assertEquals(s(R.string.titre_groupe_max_car), toast());
        // Refused checks leave the create button visible for another try.
        assertTrue(visible(creation, R.id.boutoncreer));

        // a photo from the camera (code 1, into the screen's mCurrentPhoto)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        creation.btnAjoutImage(null);
        // Item 0 of the picture dialog is the camera.
        shadowOf(dialogue()).clickOnItem(0);
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The screen keeps the target file in ProxActivity's private mCurrentPhoto. A real 64x48
        // JPEG is written there so the result handler finds a readable image.
        Field f = ProxActivity.class.getDeclaredField("mCurrentPhoto");
        f.setAccessible(true);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", (File) f.get(creation));
        // Delivers the camera's OK result to the screen for the intent it started.
        shadowOf(creation).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        assertTrue(visible(creation, R.id.uploaded_pic_frame));

        // The title is reset to a valid length before the real submit.
        titre.setText("Les tricoteuses");
        creation.findViewById(R.id.radio_prive).performClick();
        creation.createGroupe(null);
        MesGroupesActivity apres = suivant(MesGroupesActivity.class);
        assertTrue(ShadowToast.showedToast(s(R.string.groupe_cree)));
        until(() -> titres(apres).contains("Les tricoteuses"));
        Object g = groupeParTitre("Les tricoteuses");
        assertFalse(champ(g, "open"));
        assertFalse(champ(g, "event"));
        assertTrue(champ(g, "pic"));
        assertEquals("Tricot et thé chaque jeudi", champ(g, "desc"));
        // The upload is stored under the group's id with the _grp.jpg suffix.
        assertTrue(server.store.files.containsKey("/pics/groupe/" + champ(g, "id") + "_grp.jpg"));
    }

    /** A description whose line-break tags make it shorter once shortened: another user opens the group and its page shows the member count and distance. */
    @Test
    public void groupeDontLaDescriptionALaLigneSOuvre() {
        double[] l = lieu();
        utilisateur("Randonneuse", l[0], l[1]);
        MesGroupesActivity liste = mesGroupes();
        liste.findViewById(R.id.creer_pub).performClick();
        shadowOf(dialogue()).clickOnItem(0); // "Groupe"
        CreerGroupeActivity creation = suivant(CreerGroupeActivity.class);
        ((TextView) creation.findViewById(R.id.edit_message)).setText("Rando du dimanche");
        ((TextView) creation.findViewById(R.id.edit_desc_groupe)).setText("Rando<br/><br/><br/><br/>du dimanche");
        creation.createGroupe(null);
        suivant(MesGroupesActivity.class);

        // A second user at the same place opens the group. Its creator is its only member, and the
        // distance is under 1 km.
        utilisateur("Marcheur", l[0], l[1]);
        GroupeDetailActivity detail = ouvrir(mesGroupes(), "Rando du dimanche");
        assertEquals(s(R.string.participants_nb).replace("_NB_", "1"), texte(detail, R.id.txtparticipants));
        assertEquals(s(R.string.a_moins_de_1_km), texte(detail, R.id.text_origin));
    }

    @Test
    @Config(shadows = Geocodeur.class)
    public void creerUnEvenementDateEtLieu() {
        double[] l = lieu();
        utilisateur("Organisateur", l[0], l[1]);
        // The address sits 0.03° east and 0.01° from the start point, so a map tap at those
        // coordinates reverse-geocodes to this line.
        Geocodeur.adresse("Place du Marché, Quimper", l[0] + 0.03, l[1] + 0.01);
        MesGroupesActivity liste = mesGroupes();
        liste.findViewById(R.id.creer_pub).performClick();
        // Item 1 of the create dialog is the event form.
        shadowOf(dialogue()).clickOnItem(1); // "Événement"
        CreerGroupeActivity creation = suivant(CreerGroupeActivity.class);
        assertEquals(s(R.string.creer_un_evenement), texte(creation, R.id.titrepage));
        ((TextView) creation.findViewById(R.id.edit_message)).setText("Bal populaire");
        ((TextView) creation.findViewById(R.id.edit_desc_groupe)).setText("Orchestre et guinguette");

        // no date yet
        creation.createGroupe(null);
        assertEquals(s(R.string.un_evenement_doit_avoir_une_date), toast());
        // a date in the past
        Calendar hier = Calendar.getInstance();
        hier.add(Calendar.DAY_OF_MONTH, -1);
        choisirDate(creation, hier);
        // The past date is refused with a dialog. Its neutral button closes it and no date is
        // kept, so submitting still asks for one.
        assertEquals(s(R.string.date_pas_dans_le_futur), repondre(DialogInterface.BUTTON_NEUTRAL));
        creation.createGroupe(null);
        assertEquals(s(R.string.un_evenement_doit_avoir_une_date), toast());
        // in ten days at 18:30
        Calendar jour = Calendar.getInstance();
        jour.add(Calendar.DAY_OF_MONTH, 10);
        choisirDate(creation, jour);
        creation.selectHeure(null);
        TimePickerDialog heure = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 18:30 on the chosen day. This is the time the stored expiry is checked against.
        heure.updateTime(18, 30);
        heure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The event's date summary appears once both the date and the time are set.
        assertTrue(visible(creation, R.id.descevenement));

        // the address needs more than 4 characters
        TextView adresse = creation.findViewById(R.id.adresse);
        // "Quai" is 4 characters, so it is refused.
        adresse.setText("Quai");
        adresse.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(s(R.string.vous_devez_saisir_un_texte), toast());
        // the place, tapped on the map
        creation.selectLieu(null);
        assertTrue(visible(creation, R.id.locationselector));
        // LatLng takes the latitude first, so this is the address's point.
        carte(creation).getOnMapClickListener().onMapClick(new LatLng(l[1] + 0.01, l[0] + 0.03));
        assertEquals(s(R.string.choisir_cet_emplacement_pour_evenemnt), repondre(DialogInterface.BUTTON_POSITIVE));
        // Confirming the point hides the map selector and shows the address from the reverse
        // lookup.
        assertFalse(visible(creation, R.id.locationselector));
        assertEquals("Place du Marché, Quimper", texte(creation, R.id.desclieu));

        creation.createGroupe(null);
        MesGroupesActivity apres = suivant(MesGroupesActivity.class);
        assertTrue(ShadowToast.showedToast(s(R.string.event_cree)));
        until(() -> titres(apres).contains("Bal populaire"));
        Object g = groupeParTitre("Bal populaire");
        assertTrue(champ(g, "event"));
        assertTrue(champ(g, "exactLoc"));
        // The expected expiry is the chosen day at 18:30:00.000 local time, in milliseconds. The
        // seconds and milliseconds must be zeroed to match what the picker produces.
        Calendar attendu = (Calendar) jour.clone();
        attendu.set(Calendar.HOUR_OF_DAY, 18);
        attendu.set(Calendar.MINUTE, 30);
        attendu.set(Calendar.SECOND, 0);
        attendu.set(Calendar.MILLISECOND, 0);
        assertEquals(Long.valueOf(attendu.getTimeInMillis()), champ(g, "expires"));
        // Stored as {longitude, latitude}.
        double[] loc = champ(g, "loc");
        assertEquals(l[0] + 0.03, loc[0], 1e-6);
        assertEquals(l[1] + 0.01, loc[1], 1e-6);
    }

    static void choisirDate(CreerGroupeActivity creation, Calendar c) {
        creation.selectDate(null);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based in both Calendar and DatePicker, so it passes through unchanged.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the date handler's posted work, such as the past-date dialog, run.
        idle();
    }

    @Test
    @Config(shadows = Geocodeur.class)
    public void repertorierUneActiviteJusquauQuota() {
        double[] l = lieu();
        utilisateur("Epiciere", l[0], l[1]);
        // The activity the user already has, which with the new one reaches the quota below.
        creer("Ma première épicerie", true, null, 5, l[0], l[1]); // one already listed
        Geocodeur.adresse("3 quai des Brumes, Le Havre", l[0] + 0.02, l[1]);
        FilPublicationsActivity fil = demarrer();
        // Waits for the logged-in profile to load, which the "+" button's choice depends on.
        until(() -> UserProfile.getInstance().getLoggedUserProfile() != null);
        // the feed's "+" shows the explanation the first time, which leads to the form
        fil.findViewById(R.id.creer_pub).performClick();
        suivant(ExplicationActivitesActivity.class).gotoSuivant(null);
        CreerGroupeActivity creation = suivant(CreerGroupeActivity.class);
        assertEquals(s(R.string.repertorier_votre_activite), texte(creation, R.id.titrepage));
        assertFalse(visible(creation, R.id.radiogroupconfidentialite)); // always public
        ((TextView) creation.findViewById(R.id.edit_message)).setText("Épicerie vrac du port");
        ((TextView) creation.findViewById(R.id.edit_desc_groupe)).setText("Produits en vrac et locaux");

        // the sector is required
        creation.createGroupe(null);
        assertEquals(s(R.string.selectionnez_un_secteur), toast());
        Spinner secteurs = creation.findViewById(R.id.edit_type_activite);
        // Selects the sector whose id is 5. If several matched, the last one would stay selected.
        for (int i = 0; i < secteurs.getCount(); i++)
            if (((TypeActivite) secteurs.getItemAtPosition(i)).idActivite == 5)
                secteurs.setSelection(i);
        // The spinner reports its selection through posted work, so the looper runs before
        // submitting.
        idle();
        // the place from its address: the map shows it, then asks to confirm
        creation.selectLieu(null);
        TextView adresse = creation.findViewById(R.id.adresse);
        adresse.setText("3 quai des Brumes, Le Havre");
        // Done on the address field looks it up in Geocodeur.
        adresse.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Five seconds of main-looper time let the map show the found place before the confirm
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(s(R.string.choisir_cet_emplacement_pour_evenemnt), repondre(DialogInterface.BUTTON_POSITIVE));
        creation.createGroupe(null);
        MesGroupesActivity liste = suivant(MesGroupesActivity.class);
        assertTrue(ShadowToast.showedToast(s(R.string.activite_creee)));
        // The list reopens in activities mode, as its "type" extra shows.
        assertEquals("activite", liste.getIntent().getStringExtra("type"));
        // Two titles: the earlier activity and the new one.
        until(() -> titres(liste).size() == 2);
        Object g = groupeParTitre("Épicerie vrac du port");
        assertEquals(Integer.valueOf(5), champ(g, "act"));
        assertTrue(champ(g, "open"));
        assertEquals(l[0] + 0.02, ((double[]) champ(g, "loc"))[0], 1e-6);

        // two listed: a third one leads to the premium promotion
        liste.findViewById(R.id.barre_actions_activites).findViewById(R.id.creer_pub).performClick();
        CreerGroupeActivity encore = suivant(CreerGroupeActivity.class);
        // Two activities listed means the quota dialog. Its neutral button goes to the promotion
        // screen and closes the form.
        assertEquals(s(R.string.quota_non_premium_activite), repondre(DialogInterface.BUTTON_NEUTRAL));
        suivant(PromoInapp.class);
        assertTrue(encore.isFinishing());
    }

    /** The admin's path to the edit screen: my groups, the group, its edit icon. */
    static CreerGroupeActivity edition(String titre) {
        MesGroupesActivity liste = mesGroupes();
        // Switches to "my" groups, where the admin's own group is listed.
        liste.findViewById(R.id.ajoutpubsub).performClick();
        GroupeDetailActivity detail = ouvrir(liste, titre);
        // The admin sees the edit icon but not the report button, which is only for others'
        // groups.
        assertTrue(visible(detail, R.id.admin));
        assertFalse(visible(detail, R.id.signalergroupe));
        detail.findViewById(R.id.admin).performClick();
        return suivant(CreerGroupeActivity.class);
    }

    @Test
    public void modifierUnGroupe() {
        double[] l = lieu();
        utilisateur("Couturiere", l[0], l[1]);
        String id = creer("Atelier couture", true, null, null, l[0], l[1]);
        CreerGroupeActivity edition = edition("Atelier couture");
        assertEquals(s(R.string.modifier_un_groupe), texte(edition, R.id.titrepage));
        assertEquals("Atelier couture", texte(edition, R.id.edit_message));
        // The form comes filled in from the group, including its public setting.
        assertTrue(((RadioButton) edition.findViewById(R.id.radio_public)).isChecked());

        ((TextView) edition.findViewById(R.id.edit_message)).setText("Atelier couture et tricot");
        ((TextView) edition.findViewById(R.id.edit_desc_groupe)).setText("Le samedi, machines fournies");
        edition.findViewById(R.id.radio_prive).performClick();
        // The same button used to create; here it saves the changes.
        edition.findViewById(R.id.boutoncreer).performClick();
        suivant(MesGroupesActivity.class);
        assertTrue(ShadowToast.showedToast(s(R.string.groupe_modifie)));
        // Read by the id the group was created with, which shows the edit updated the same record.
        Object g = groupesServeur().get(id);
        assertEquals("Atelier couture et tricot", champ(g, "titre"));
        assertEquals("Le samedi, machines fournies", champ(g, "desc"));
        assertFalse(champ(g, "open"));
    }

    @Test
    public void supprimerUnEvenementApresConfirmation() {
        double[] l = lieu();
        utilisateur("Pique", l[0], l[1]);
        String id = creer("Pique-nique au lac", true, dansJours(2), null, l[0], l[1]);
        CreerGroupeActivity edition = edition("Pique-nique au lac");
        // The delete button's label says event when the group has a date.
        assertEquals(s(R.string.supprimer_Evenement), texte(edition, R.id.supprimerGroupe));

        edition.findViewById(R.id.supprimerGroupe).performClick();
        // Cancelling keeps the group on the server.
        assertEquals(s(R.string.etes_vous_sur), repondre(DialogInterface.BUTTON_NEGATIVE));
        assertNotNull(groupesServeur().get(id));
        edition.findViewById(R.id.supprimerGroupe).performClick();
        assertEquals(s(R.string.etes_vous_sur), repondre(DialogInterface.BUTTON_POSITIVE));
        suivant(MesGroupesActivity.class);
        // The generic OK toast follows the deletion and the return to the list.
        assertTrue(ShadowToast.showedToast(s(R.string.ok)));
        assertNull(groupesServeur().get(id));
    }

    /** The server refuses the deletion (the group is gone already): an error, and the screen stays. */
    @Test
    public void suppressionRefuseeParLeServeur() {
        double[] l = lieu();
        utilisateur("Brocanteur", l[0], l[1]);
        String id = creer("Vide-grenier", true, null, null, l[0], l[1]);
        CreerGroupeActivity edition = edition("Vide-grenier");
        // Deleted first through the web-service as the same logged-in user, so the screen's own
        // deletion then fails.
        new SupprimerGroupeWS(null, id).call(); // from another device
        edition.findViewById(R.id.supprimerGroupe).performClick();
        assertEquals(s(R.string.etes_vous_sur), repondre(DialogInterface.BUTTON_POSITIVE));
        // Waits for either outcome, so the assertion that follows reports which one occurred.
        until(() -> ShadowToast.showedToast(s(R.string.une_erreur_est_survenue)) || ShadowToast.showedToast(s(R.string.ok)));
        assertFalse(ShadowToast.showedToast(s(R.string.ok)));
        assertFalse(edition.isFinishing());
    }

    // ---- a group's screen ----

    @Test
    public void detailDUnGroupeSesPublicationsRechercheEtPages() {
        double[] l = lieu();
        // The group is 0.05° of longitude away, about 3.9 km at latitude 45°. The screen is
        // expected to show the distance figure 3.
        compte("Chef", l[0] + 0.05, l[1]);
        String id = creer("Fanfare du quartier", true, null, null, l[0] + 0.05, l[1]); // ~4 km
        for (int i = 1; i <= 24; i++)
            publierDans(id, "Répétition numéro " + i, i);
        publierDans(id, "Concert de Noël annoncé", 30);
        String prive = creer("Cercle fermé", false, null, null, l[0], l[1]);
        publierDans(prive, "Réservé aux membres", 1);
        compte("Trompette", l[0], l[1]);
        // A second member, so the count reads 2: the creator and this account.
        rejoindre(id);
        utilisateur("Curieux", l[0], l[1]);

        MesGroupesActivity liste = mesGroupes();
        GroupeDetailActivity detail = ouvrir(liste, "Fanfare du quartier");
        assertEquals(s(R.string.participants_nb).replace("_NB_", "2"), texte(detail, R.id.txtparticipants));
        assertEquals(s(R.string.a_environ_distance_short_km).replace("_DISTANCE_", "3"), texte(detail, R.id.text_origin));
        assertTrue(visible(detail, R.id.signalergroupe));
        assertEquals(s(R.string.rejoindre), texte(detail, R.id.btnparticiper));
        // The first page holds 20 publications, newest first.
        until(() -> detail.rowsArrayList.size() == 20);
        assertEquals("Répétition numéro 1", detail.rowsArrayList.get(0).contenu);

        // the next page, at the bottom of the list
        basDeListe(detail.findViewById(R.id.recyclerView));
        // The second page adds the remaining 5.
        until(() -> detail.rowsArrayList.size() == 25);

        // the search needs more than 2 characters
        TextView recherche = detail.findViewById(R.id.termes_recherche);
        recherche.setText("no");
        recherche.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // "no" has 2 characters, so no search is made and the 25 stay.
        assertEquals(25, detail.rowsArrayList.size());
        recherche.setText("noël");
        recherche.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // "noël" matches only the Christmas publication.
        until(() -> detail.rowsArrayList.size() == 1);
        assertEquals("Concert de Noël annoncé", detail.rowsArrayList.get(0).contenu);
        detail.clearSearch(null);
        // Clearing restores the 25 at once, with no new load awaited.
        assertEquals(25, detail.rowsArrayList.size());

        // a private group: its publications stay hidden from a non-member
        detail.goback(null);
        // Going back finishes the detail, and the list still open above it serves the next tap.
        GroupeDetailActivity ferme = ouvrir(liste, "Cercle fermé");
        assertTrue(visible(ferme, R.id.txtgroupeprive));
        assertFalse(visible(ferme, R.id.recyclerView));
        assertTrue(ferme.rowsArrayList.isEmpty());
    }

    /** Search pages and the plain pages each keep all their publications, before and after a search. */
    @Test
    public void pagesDeRechercheEtPagesSansFiltre() {
        double[] l = lieu();
        compte("Chef", l[0], l[1]);
        String id = creer("Harmonie", true, null, null, l[0], l[1]);
        for (int i = 1; i <= 30; i++)
            publierDans(id, "Répétition " + i, i <= 25 ? i : i + 20);
        for (int i = 1; i <= 20; i++)
            publierDans(id, "Annonce " + i, 25 + i);
        utilisateur("Curieux", l[0], l[1]);
        GroupeDetailActivity detail = ouvrir(mesGroupes(), "Harmonie");
        until(() -> detail.rowsArrayList.size() == 20);
        RecyclerView rv = detail.findViewById(R.id.recyclerView);
        basDeListe(rv);
        until(() -> detail.rowsArrayList.size() == 40); // répétitions 1-25, annonces 1-15

        TextView recherche = detail.findViewById(R.id.termes_recherche);
        recherche.setText("répétition");
        recherche.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The search's first page holds the 20 newest repetitions.
        until(() -> detail.rowsArrayList.size() == 20);
        basDeListe(rv);
        until(() -> detail.rowsArrayList.size() > 20);
        // The second search page brings the remaining 10, so all 30 repetitions are listed.
        assertEquals(30, detail.rowsArrayList.size());

        detail.clearSearch(null);
        // The unfiltered pages loaded before the search come back as they were.
        assertEquals(40, detail.rowsArrayList.size());
        basDeListe(rv);
        until(() -> detail.rowsArrayList.size() > 40);
        // Their next page adds announcements 16-20 and repetitions 26-30, which makes 50.
        assertEquals(50, detail.rowsArrayList.size());
    }

    /** Scrolls the list to its end, where the next page is asked for. */
    static void basDeListe(RecyclerView rv) {
        // Starts from the top and lays out the list so that the fling and the scroll act on real
        // rows.
        rv.scrollToPosition(0);
        ligne(rv, 0);
        rv.fling(0, 8000); // the list moves (a scroll state change), then reaches its end
        // A distance far past the content clamps at the last row.
        rv.scrollBy(0, 100000);
        // 600 ms of main-looper time let the scroll callbacks and the page request run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void rejoindreUnGroupeOuDemanderPourUnGroupePrive() {
        double[] l = lieu();
        compte("Animatrice", l[0], l[1]);
        String ouvert = creer("Club de pétanque", true, null, null, l[0], l[1]);
        String prive = creer("Cercle des poètes", false, null, null, l[0], l[1]);
        creer("Fête de la musique", true, dansJours(4), null, l[0], l[1]);
        String[] moi = utilisateur("Nouveau", l[0], l[1]);
        MesGroupesActivity liste = mesGroupes();

        GroupeDetailActivity detail = ouvrir(liste, "Club de pétanque");
        // On an open group the button joins at once. The confirmation's neutral button then closes
        // the screen.
        detail.findViewById(R.id.btnparticiper).performClick();
        assertEquals(s(R.string.vous_voila_membre), repondre(DialogInterface.BUTTON_NEUTRAL));
        assertTrue(detail.isFinishing());
        assertTrue(((Set<?>) champ(groupesServeur().get(ouvert), "members")).contains(moi[0]));

        detail = ouvrir(liste, "Cercle des poètes");
        detail.findViewById(R.id.btnparticiper).performClick();
        // On a private group the same button only sends a request, so the user isn't a member yet.
        assertEquals(s(R.string.demande_envoyee), repondre(DialogInterface.BUTTON_NEUTRAL));
        Object g = groupesServeur().get(prive);
        assertFalse(((Set<?>) champ(g, "members")).contains(moi[0]));
        // The request records the asker's uid.
        assertEquals(moi[0], champ(((List<?>) champ(g, "demandes")).get(0), "userId"));

        // an event: "participer", the same request
        detail = ouvrir(liste, "Fête de la musique");
        // On an event the button is labelled "participer", and it behaves as for a group.
        assertEquals(s(R.string.participer), texte(detail, R.id.btnparticiper));
        detail.findViewById(R.id.btnparticiper).performClick();
        assertEquals(s(R.string.vous_voila_membre), repondre(DialogInterface.BUTTON_NEUTRAL));
    }

    /** A user banned from an open group taps "rejoindre": refused with a message, and the screen stays. */
    @Test
    public void rejoindreUnGroupeDontJeSuisBanni() {
        double[] l = lieu();
        String[] admin = compte("Arbitre", l[0], l[1]);
        String id = creer("Club de ping-pong", true, null, null, l[0], l[1]);
        String[] moi = utilisateur("Tricheur", l[0], l[1]);
        // The ban is made as the admin, and then the session returns to the banned user.
        en(admin);
        new BannirFromGroupeWS(null, moi[0], id).call();
        en(moi);
        GroupeDetailActivity detail = ouvrir(mesGroupes(), "Club de ping-pong");
        detail.findViewById(R.id.btnparticiper).performClick();
        // Waits for either the error toast or any dialog, so the no-dialog assertion reports which
        // one appeared.
        until(() -> ShadowToast.showedToast(s(R.string.erreur_verifiez_date)) || ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(detail.isFinishing());
        assertFalse(((Set<?>) champ(groupesServeur().get(id), "members")).contains(moi[0]));
    }

    @Test
    public void quitterUnGroupe() {
        double[] l = lieu();
        compte("Capitaine", l[0], l[1]);
        String id = creer("Club de voile", true, null, null, l[0], l[1]);
        String[] moi = utilisateur("Matelot", l[0], l[1]);
        // Joins as the user under test, so the group shows among their own.
        rejoindre(id);
        MesGroupesActivity liste = mesGroupes();
        liste.findViewById(R.id.ajoutpubsub).performClick();
        GroupeDetailActivity detail = ouvrir(liste, "Club de voile");
        assertFalse(visible(detail, R.id.btnparticiper));
        // A member sees the leave button in place of the join button.
        assertEquals(s(R.string.quittergroupe), texte(detail, R.id.btnparticipe));
        detail.findViewById(R.id.btnparticipe).performClick(); // no confirmation
        until(detail::isFinishing);
        assertFalse(((Set<?>) champ(groupesServeur().get(id), "members")).contains(moi[0]));
    }

    @Test
    public void publierDansLeGroupe() {
        double[] l = lieu();
        compte("Jardiniere", l[0], l[1]);
        String id = creer("Potager collectif", true, null, null, l[0], l[1]);
        // Open groups accept a publication from a non-member.
        String[] moi = utilisateur("Semeur", l[0], l[1]); // not a member: an open group takes anyone's publication
        GroupeDetailActivity detail = ouvrir(mesGroupes(), "Potager collectif");
        assertEquals(s(R.string.publier_dans_le_groupe), texte(detail, R.id.txtBoutonCreer));
        detail.findViewById(R.id.creer_pub).performClick();
        CreerPublicationActivity creation = suivant(CreerPublicationActivity.class);
        assertEquals(s(R.string.dans_le_groupe_groupe).replace("_GROUPE_", "Potager collectif"), texte(creation, R.id.groupe));
        ((TextView) creation.findViewById(R.id.edit_message)).setText("Les tomates sont mûres, venez !");
        ((TextView) creation.findViewById(R.id.termes_recherche)).setText("potager");
        // Adds the typed search term as the publication's tag.
        creation.searchTag(null);
        creation.goPublish(null);
        until(() -> s(R.string.pub_envoyee_exclam).equals(toast()));
        // Two seconds let the creation screen hand back to the group's detail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        GroupeDetailActivity apres = charge(suivant(GroupeDetailActivity.class), "Potager collectif");
        until(() -> apres.rowsArrayList.size() == 1);
        assertEquals("Les tomates sont mûres, venez !", apres.rowsArrayList.get(0).contenu);
        Object pub = etat("stubserver.PubsHandlers", "pubs").values().stream()
                .filter(p -> id.equals(champ(p, "groupeId"))).findFirst().get();
        assertEquals(moi[0], champ(pub, "userId"));
    }

    @Test
    public void bannirUnMembreDeMonGroupe() {
        double[] l = lieu();
        String[] moi = utilisateur("Moderatrice", l[0], l[1]);
        String id = creer("Entraide du quartier", true, null, null, l[0], l[1]);
        String[] gene = compte("Importun", l[0], l[1]);
        // The ban target joins and posts as its own account before the session returns to the
        // admin.
        rejoindre(id);
        publierDans(id, "Achetez mes produits miracles", 1);
        en(moi);
        MesGroupesActivity liste = mesGroupes();
        liste.findViewById(R.id.ajoutpubsub).performClick();
        GroupeDetailActivity detail = ouvrir(liste, "Entraide du quartier");
        until(() -> detail.rowsArrayList.size() == 1);
        ligne(detail.findViewById(R.id.recyclerView), 0).itemView.findViewById(R.id.contextmenu).performClick();
        // Item 3 of the publication's menu is ban.
        shadowOf(dialogue()).clickOnItem(3); // save, share, report, ban
        // Cancelling leaves the author a member.
        assertEquals(s(R.string.confirm_ban), repondre(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(((Set<?>) champ(groupesServeur().get(id), "members")).contains(gene[0]));

        ligne(detail.findViewById(R.id.recyclerView), 0).itemView.findViewById(R.id.contextmenu).performClick();
        shadowOf(dialogue()).clickOnItem(3);
        assertEquals(s(R.string.confirm_ban), repondre(DialogInterface.BUTTON_POSITIVE));
        until(() -> s(R.string.ok).equals(toast()));
        Object g = groupesServeur().get(id);
        assertFalse(((Set<?>) champ(g, "members")).contains(gene[0]));
        // A confirmed ban both removes the member and records them as banned.
        assertTrue(((Set<?>) champ(g, "banned")).contains(gene[0]));
    }

    /** From the start to the requests to join my groups, through the groups list's button. */
    static DemandesARejoindreGroupeActivity demandesRecues() {
        MesGroupesActivity liste = mesGroupes();
        // The requests button appears only after the list has loaded and found requests.
        until(() -> visible(liste, R.id.demandes_join));
        liste.findViewById(R.id.demandes_join).performClick();
        return suivant(DemandesARejoindreGroupeActivity.class);
    }

    @Test
    public void accepterEtRefuserLesDemandes() {
        double[] l = lieu();
        String[] moi = utilisateur("Choriste", l[0], l[1]);
        String id = creer("Chorale", false, null, null, l[0], l[1]);
        String[] alto = compte("Alto", l[0], l[1]);
        // Each rejoindre on the private group leaves a request, Alto's first.
        rejoindre(id);
        String[] basse = compte("Basse", l[0], l[1]);
        rejoindre(id);
        en(moi);

        DemandesARejoindreGroupeActivity demandes = demandesRecues();
        assertEquals("Alto", texte(demandes, R.id.pseudo));
        assertEquals(s(R.string.demande_approbation).replace("_GROUPE_", "Chorale"), texte(demandes, R.id.txtDemande));
        demandes.approuver(null);
        // Approving moves the screen on to the next request, Basse's.
        until(() -> "Basse".equals(texte(demandes, R.id.pseudo)));
        demandes.refuser(null);
        // Refusing the last request leaves none, so the screen closes with a toast.
        until(demandes::isFinishing);
        assertEquals(s(R.string.aucune_demande_rejoindre_l_un_des_groupes_que_vous_administrez), toast());

        Object g = groupesServeur().get(id);
        assertTrue(((Set<?>) champ(g, "members")).contains(alto[0]));
        assertFalse(((Set<?>) champ(g, "members")).contains(basse[0]));
        // Both answers empty the group's request list.
        assertTrue(((List<?>) champ(g, "demandes")).isEmpty());
    }

    /** An answer the server refuses (the group is gone): an error, and the same request stays shown. */
    @Test
    public void reponseRefuseeParLeServeur() {
        double[] l = lieu();
        String[] moi = utilisateur("Organiste", l[0], l[1]);
        String id = creer("Orgue et clavecin", false, null, null, l[0], l[1]);
        compte("Soprano", l[0], l[1]);
        rejoindre(id);
        compte("Tenor", l[0], l[1]);
        rejoindre(id);
        en(moi);
        DemandesARejoindreGroupeActivity demandes = demandesRecues();
        assertEquals("Soprano", texte(demandes, R.id.pseudo));
        // The admin deletes the group first, so approving then fails on the server.
        new SupprimerGroupeWS(null, id).call(); // from another device
        demandes.approuver(null);
        until(() -> s(R.string.une_erreur_est_survenue).equals(toast()));
        // The request still shown is the same one, Soprano's.
        assertEquals("Soprano", texte(demandes, R.id.pseudo));
        assertFalse(demandes.isFinishing());
    }

    @Test
    public void signalerUnGroupeAvecUneRaison() {
        double[] l = lieu();
        compte("Douteux", l[0], l[1]);
        String id = creer("Vente de faux billets", true, null, null, l[0], l[1]);
        utilisateur("Vigilante", l[0], l[1]);
        GroupeDetailActivity detail = ouvrir(mesGroupes(), "Vente de faux billets");
        assertFalse(visible(detail, R.id.admin));

        detail.findViewById(R.id.signalergroupe).performClick();
        // The first dialog confirms the report; its positive button opens the reason dialog.
        assertEquals(s(R.string.signaler_ce_groupe), repondre(DialogInterface.BUTTON_POSITIVE));
        AlertDialog raison = dialogue();
        ((TextView) raison.findViewById(R.id.input)).setText(" abc ");
        raison.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(s(R.string.vous_devez_saisir_raison_moderation), toast());
        assertTrue(((List<?>) champ(groupesServeur().get(id), "reports")).isEmpty());

        detail.findViewById(R.id.signalergroupe).performClick();
        repondre(DialogInterface.BUTTON_POSITIVE);
        raison = dialogue();
        ((TextView) raison.findViewById(R.id.input)).setText("Arnaque manifeste");
        // A real reason is stored, and the screen closes.
        raison.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> s(R.string.signalement_enregistre).equals(toast()));
        assertTrue(detail.isFinishing());
        assertEquals(Arrays.asList("Arnaque manifeste"), champ(groupesServeur().get(id), "reports"));
    }

    /** An activity is reached from the publications map: its marker opens its screen. */
    static GroupeDetailActivity activiteDepuisLaCarte(String titre) {
        // Marks the search tutorial as seen, so the search button opens its choice dialog
        // directly.
        ConfigFactory.getInstance().setDidacticielVu("tuto_search_feed");
        FilPublicationsActivity fil = demarrer();
        fil.findViewById(R.id.btnSearchAutour).performClick();
        // Item 0 of the search dialog is the map.
        shadowOf(dialogue()).clickOnItem(0); // "Carte"
        MapsPublicationsActivity map = suivant(MapsPublicationsActivity.class);
        GoogleMap carte = carte(map);
        // Markers arrive after a load, so this waits for the one titled after the activity.
        until(() -> carte.getMarkers().stream().anyMatch(m -> titre.equals(m.getTitle())));
        Marker m = carte.getMarkers().stream().filter(x -> titre.equals(x.getTitle())).findFirst().get();
        // Markers are clicked through the map's listener. That opens the activity's screen.
        carte.getOnMarkerClickListener().onMarkerClick(m);
        return charge(suivant(GroupeDetailActivity.class), titre);
    }

    @Test
    public void messagesDeSoutienDUneActivite() {
        double[] l = lieu();
        String[] gerant = compte("Gerant", l[0], l[1]);
        String id = creer("Épicerie du Port", true, null, 5, l[0] + 0.01, l[1]);
        compte("Cliente", l[0], l[1]);
        // A support message posted by another account before the user under test signs up.
        new SoutenirActiviteWS(null, id, "Accueil chaleureux").call();
        String[] moi = utilisateur("Habitant", l[0], l[1]);

        GroupeDetailActivity detail = activiteDepuisLaCarte("Épicerie du Port");
        // For an activity the join button reads "suivre".
        assertEquals(s(R.string.suivre), texte(detail, R.id.btnparticiper));
        detail.voir_coups_de_coeur_activites(null);
        RecyclerView soutiens = detail.findViewById(R.id.recyclerCoupsDeCoeurs);
        // The list holds the single support message posted by the client.
        assertEquals(1, soutiens.getAdapter().getItemCount());
        View row = ligne(soutiens, 0).itemView;
        assertEquals("Cliente", ((TextView) row.findViewById(R.id.pseudo)).getText().toString());
        assertEquals("Accueil chaleureux", ((TextView) row.findViewById(R.id.message_soutien)).getText().toString());

        // at least 3 characters
        detail.gosoutenir(null);
        TextView message = detail.findViewById(R.id.edit_message_soutien);
        // " ok " trims to 2 characters, so a dialog asks for a message.
        message.setText(" ok ");
        detail.publieSoutien(null);
        assertEquals(s(R.string.saisissez_un_message_dabord), repondre(DialogInterface.BUTTON_NEUTRAL));
        message.setText("Des produits locaux au top");
        // Done on the field submits the message, as the publish button would.
        message.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(s(R.string.merci), repondre(DialogInterface.BUTTON_NEUTRAL));
        until(() -> soutiens.getAdapter().getItemCount() == 2);
        assertTrue(visible(detail, R.id.recyclerCoupsDeCoeurs));
        // The server's own list, read once. Being the same object, it also shows later changes.
        List<String[]> stockes = champ(groupesServeur().get(id), "soutiens");
        // The newest support comes first: the user under test's.
        assertEquals(moi[0], stockes.get(0)[0]);

        // once banned from the activity, refused
        en(gerant);
        // The manager bans the user under test from the activity through the web-service.
        new BannirFromGroupeWS(null, moi[0], id).call();
        en(moi);
        detail.gosoutenir(null);
        message.setText("Encore bravo");
        detail.publieSoutien(null);
        until(() -> s(R.string.utilisateur_banni_du_groupe).equals(toast()));
        // The refused message is not stored, so there are still two.
        assertEquals(2, stockes.size());
    }

    @Test
    public void ajouterLEvenementALAgendaEtItineraire() {
        double[] l = lieu();
        compte("Brocanteur", l[0], l[1]);
        Date date = dansJours(6);
        creer("Brocante de printemps", true, date, null, l[0] + 0.02, l[1]);
        utilisateur("Chineuse", l[0], l[1]);
        GroupeDetailActivity detail = ouvrir(mesGroupes(), "Brocante de printemps");
        assertTrue(visible(detail, R.id.btnagenda));

        detail.findViewById(R.id.btnagenda).performClick();
        Intent agenda = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, agenda.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, agenda.getData());
        assertEquals("Brocante de printemps", agenda.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(TimeZone.getDefault().getID(), agenda.getStringExtra(CalendarContract.Events.EVENT_TIMEZONE));
        // The event starts at the group's date, which dansJours truncated to the minute.
        assertEquals(date.getTime(), agenda.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // It ends two hours later: 7,200,000 ms.
        assertEquals(date.getTime() + 7200000L, agenda.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        detail.itineraire(null);
        Intent route = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("com.google.android.apps.maps", route.getPackage());
        // The navigation URI's query is "lat,lng", so the latitude comes first.
        String[] q = route.getData().toString().replace("google.navigation:q=", "").split(",");
        assertEquals(l[1], Double.parseDouble(q[0]), 1e-6);
        assertEquals(l[0] + 0.02, Double.parseDouble(q[1]), 1e-6);
        // no navigation app on the device
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        detail.itineraire(null);
        assertEquals(s(R.string.aucune_appli_itineraire), toast());
    }
}
