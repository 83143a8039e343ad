/*
 * Robolectric tests of the location and map screens. Each test takes its own spot far from the
 * others and has background accounts publish or create groups near it through the app's
 * web-service classes. It then signs up the user under test and starts the app from the launcher.
 * Geocodeur answers Geocoder calls from a list that lieuConnu fills and geocodeurVide empties
 * before each test. The helpers idle the main looper until the next started activity, a feed row
 * or a map marker shows up, and the tests then assert what the screens show and which intents they
 * send.
 */
package com.zenvilin.proxima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenvilin.proxima.activities.CommentairesPublicationActivity;
import com.zenvilin.proxima.activities.DidacticielActivity;
import com.zenvilin.proxima.activities.FilPublicationsActivity;
import com.zenvilin.proxima.activities.LocationSelectorActivity;
import com.zenvilin.proxima.activities.MapsPublicationsActivity;
import com.zenvilin.proxima.activities.ProfileActivity;
import com.zenvilin.proxima.activities.PromoInapp;
import com.zenvilin.proxima.activities.SplashscreenActivity;
import com.zenvilin.proxima.activities.groupes.CreerGroupeActivity;
import com.zenvilin.proxima.activities.groupes.GroupeDetailActivity;
import com.zenvilin.proxima.activities.groupes.MapGroupesActivity;
import com.zenvilin.proxima.activities.groupes.MesGroupesActivity;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.entities.UploadedPicture;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.groupes.CreerGroupeWS;
import com.zenvilin.proxima.webservices.publications.AjouterPublicationWS;
import com.zenvilin.proxima.webservices.tools.UploadPictureWS;
import com.zenvilin.proxima.webservices.users.LoginWS;
import com.zenvilin.proxima.webservices.users.RegisterUserWS;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Maps and location: the device position fed to Robolectric's LocationManager, the device's
 * geocoder played by {@link Geocodeur}, the maps through the stand-in's GoogleMap (markers and listeners).
 */
@Config(shadows = CartesTest.Geocodeur.class)
public class CartesTest extends AppTest {

    /**
     * The device's geocoder (a network service the test machine lacks): the places a test names, found back
     * by their name or, from a position, the nearest one within 3 km.
     */
    @Implements(Geocoder.class)
    public static class Geocodeur {
        /**
         * Static so that every Geocoder the app creates sees the places the test added.
         * CopyOnWriteArrayList lets a lookup loop run while another thread adds or clears entries.
         */
        static final List<Address> LIEUX = new CopyOnWriteArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as available to any caller of Geocoder.isPresent.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // At most one address comes back and max is ignored. The result is a new mutable list,
            // empty when no place qualifies.
            Address proche = null;
            float[] d = new float[1];
            float min = 3000;
            for (Address a : LIEUX) {
                // distanceBetween writes the metres into d[0]. A place exactly 3000 m away is not
                // chosen because the comparison is strict, and on a tie the earlier place wins.
                Location.distanceBetween(latitude, longitude, a.getLatitude(), a.getLongitude(), d);
                if (d[0] < min) {
                    min = d[0];
                    proche = a;
                }
            }
            return proche == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(proche));
        }

        @Implementation
        protected List<Address> getFromLocationName(String nom, int max) {
            // Case-insensitive substring match on the first address line, in the order the places
            // were added, stopping at max. Both "quai des brumes" and "Quai" match "Quai des
            // Brumes, Brumeville".
            List<Address> l = new ArrayList<>();
            for (Address a : LIEUX)
                if (l.size() < max && a.getAddressLine(0).toLowerCase().contains(nom.toLowerCase()))
                    l.add(a);
            return l;
        }
    }

    /** A place the geocoder knows: "rue, ville" at lng#lat. */
    static void lieuConnu(String rue, String ville, double lng, double lat) {
        Address a = new Address(Locale.FRANCE);
        a.setThoroughfare(rue);
        a.setLocality(ville);
        // This line is what getFromLocationName searches, and the tests later expect it as the
        // address the app shows.
        a.setAddressLine(0, rue + ", " + ville);
        a.setLongitude(lng);
        a.setLatitude(lat);
        Geocodeur.LIEUX.add(a);
    }

    /** Each test its own place, 20° of longitude (about 700 km) from the others', at 71°N. */
    static double[] lieu(int n) {
        // n = 1 gives longitude -150 and n = 7 gives -30. The latitude is the same for every test.
        return new double[] {-170 + 20 * n, 71};
    }

    @Before
    public void geocodeurVide() {
        // Runs before each test, after AppTest's logged-out reset, because the static list would
        // otherwise keep the previous test's places. Location permissions are granted here so
        // every screen can read the device position.
        Geocodeur.LIEUX.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    // ------------------------------------ helpers -------------------------------------------------

    static LocationManager gps() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A background author at lng#lat publishes texte (with a picture when image), through the app's own WS. */
    static String publier(String pseudo, double lng, double lat, String texte, boolean image, boolean exact, boolean cachee)
            throws Exception {
        // Signing up makes the author the logged-in account, so the upload and the publication
        // below are sent as them. A caller that reads getUid right after gets the author's id.
        inscrire(nouvelEmail("auteur"), pseudo, lng, lat);
        UploadedPicture photo = null;
        if (image) {
            // A few fixed bytes in a temp .png file are enough for the upload call. The picture
            // info from its response is then attached to the publication.
            File f = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0});
            }
            UploadPictureWS up = new UploadPictureWS(null, f, texte, "pub");
            up.call();
            assertTrue(up.getErrorMessageLowercase(), up.wsHasSucceeded());
            photo = up.getUploadedPicInfos();
        }
        // exact and cachee decide whether the place is shared precisely or hidden, which the map
        // and itinerary tests rely on.
        AjouterPublicationWS ws = new AjouterPublicationWS(null, texte, photo, 20000f, null,
                Collections.singleton("quartier"), exact, null, null, true, null, cachee);
        ws.call();
        assertTrue(ws.getErrorMessageLowercase(), ws.wsHasSucceeded());
        return ws.getGeneratedPubId();
    }

    /** The logged-in user creates an event (in a week) or an activity (typeActivite) at lng#lat. */
    static String creerGroupe(String titre, double lng, double lat, boolean evenement, Integer typeActivite) {
        // Formatted in UTC so the expiry string does not depend on the machine's time zone. 7 *
        // 86400000 ms is one week, and only events get an expiry.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String expire = evenement ? f.format(new Date(System.currentTimeMillis() + 7 * 86400000L)) : null;
        CreerGroupeWS ws = new CreerGroupeWS(null, titre, "Description de " + titre, false, expire, true, evenement, true,
                position(lng, lat), typeActivite);
        ws.call();
        assertTrue(ws.getErrorMessageLowercase(), ws.wsHasSucceeded());
        return ws.getGeneratedGroupeId();
    }

    /** The user under test, signed up at lng#lat, charter accepted, the device there. */
    static String utilisateur(String pseudo, double lng, double lat) {
        String uid = inscrire(nouvelEmail(pseudo.toLowerCase()), pseudo, lng, lat);
        // Marked before the app starts, so demarrer can expect the feed as the next screen.
        ConfigFactory.getInstance().setCharteAcceptee();
        // The device is put where the account was registered, so the app's position and the
        // account's match from the start.
        shadowOf(gps()).simulateLocation(position(lng, lat));
        return uid;
    }

    /** The one account the stand-in makes admin: signed up the first time, else logged in. */
    static String admin(double lng, double lat) {
        ConfigFactory.getInstance().setLocation(position(lng, lat));
        RegisterUserWS r = new RegisterUserWS(null, ProxRunner.ADMIN, "Modo", lng + "#" + lat, MOT_DE_PASSE, "fr", true,
                null, null, null);
        r.call();
        // The server keeps accounts across tests, so after the first test signing up fails with
        // USER_ALREADY_EXISTS. The account is then marked enabled again in the server's store and
        // logged in with the same password.
        if (!r.wsHasSucceeded()) {
            assertEquals(BaseWS.USER_ALREADY_EXISTS, r.getReasonForFailure());
            server.store.userByEmail(ProxRunner.ADMIN).enabled = true;
            LoginWS l = new LoginWS(null, ProxRunner.ADMIN, MOT_DE_PASSE, lng + "#" + lat, "fr", true);
            l.call();
            assertTrue(l.getErrorMessageLowercase(), l.wsHasSucceeded());
        }
        ConfigFactory.getInstance().setCharteAcceptee();
        shadowOf(gps()).simulateLocation(position(lng, lat));
        return ConfigFactory.getInstance().getUid();
    }

    /** The next activity the app started, as Android builds it, with its controller (for recreate/resume). */
    static <T extends Activity> ActivityController<T> controleur(Class<T> cls) {
        // A one-element array lets the polling lambda hand back the intent it took.
        Intent[] i = new Intent[1];
        until(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), i[0].getComponent().getClassName());
        // Robolectric's setup runs the activity through create, start and resume with the app's
        // own intent.
        return Robolectric.buildActivity(cls, i[0]).setup();
    }

    /** The next activity the app asked for, not built: its intent. */
    static Intent lance(Class<?> cls) {
        // Polling removes the intent from the queue, so the next lance or controleur waits for a
        // later start.
        Intent[] i = new Intent[1];
        until(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), i[0].getComponent().getClassName());
        return i[0];
    }

    /** The start as Android does it (launcher, splash), up to the feed. */
    static ActivityController<FilPublicationsActivity> demarrer() {
        // The splash is built from a launcher intent and left to route. Only the screen it starts
        // next is kept.
        Robolectric.buildActivity(SplashscreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return controleur(FilPublicationsActivity.class);
    }

    /** The feed's row with this text once loaded (the one-time widening consent given when asked). */
    static Publication ligne(ActivityController<FilPublicationsActivity> fil, String texte) {
        Publication[] p = new Publication[1];
        until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Only the dialog with this exact message gets its neutral button pressed; any other
            // dialog is left open and the polling goes on.
            if (d != null && d.isShowing() && fil.get().getString(R.string.ajuster_rayon_action_interro)
                    .equals(shadowOf(d).getMessage().toString()))
                d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // The list is copied first because running the looper can change it. Null entries and
            // rows with other text are skipped, and the last match wins.
            for (Publication q : new ArrayList<>(fil.get().rowsArrayList))
                if (q != null && texte.equals(q.contenu))
                    p[0] = q;
            return p[0] != null;
        });
        return p[0];
    }

    /** The map the screen's SupportMapFragment handed to it. */
    static GoogleMap carte(AppCompatActivity ecran) {
        // getMapAsync may answer later on the main looper, so the map is collected into an array
        // and waited for.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) ecran.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        until(() -> m[0] != null);
        return m[0];
    }

    static Marker marqueur(GoogleMap carte, String titre) {
        Marker[] m = new Marker[1];
        // The markers are read again on every poll, since they appear only once the screen's data
        // has arrived.
        until(() -> {
            for (Marker x : carte.getMarkers())
                if (titre.equals(x.getTitle()))
                    m[0] = x;
            return m[0] != null;
        });
        return m[0];
    }

    static List<String> titres(GoogleMap carte) {
        List<String> l = new ArrayList<>();
        for (Marker m : carte.getMarkers())
            l.add(m.getTitle());
        // Sorted so the comparison does not depend on the order in which the markers were added.
        Collections.sort(l);
        return l;
    }

    /** Runs the main looper's clock on by s seconds (animations, delayed confirmations, tutorials). */
    static void attendre(int s) {
        // Nothing sleeps in real time: tasks posted with delays up to s seconds run at once.
        // until, by contrast, only runs what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    /** A button of the dialog on screen, its answer run. */
    static void repondre(int bouton) {
        // Works on the latest alert dialog, so the dialog to answer must be the last one shown.
        // idle then runs whatever the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(bouton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String texte(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }


    @Test
    public void positionAttendueEnregistreeAvecSaVilleEtRechargeAuDelaDe5Km() throws Exception {
        // Portville sits at the user's spot and Lacville 0.5° east, and each gets a publication
        // about 0.001° from it, so each city's feed has its own row to find.
        double[] l = lieu(1);
        lieuConnu("Rue du Port", "Portville", l[0], l[1]);
        lieuConnu("Avenue du Lac", "Lacville", l[0] + 0.5, l[1]); // ~18 km east
        publier("Voisin", l[0] + 0.001, l[1], "Brocante sur le port", false, false, false);
        publier("Voisin2", l[0] + 0.501, l[1], "Concert au bord du lac", false, false, false);
        inscrire(nouvelEmail("nomade"), "Nomade", l[0], l[1]);
        ConfigFactory.getInstance().setCharteAcceptee();
        ConfigFactory.getInstance().reinitLoc(); // the app doesn't know where the device is yet

        ActivityController<FilPublicationsActivity> fil = demarrer();
        // One second on the clock gives the feed time to react before it is checked.
        attendre(1);
        // The feed waits: nothing loaded, the app listens to the device's position.
        assertTrue(fil.get().rowsArrayList.stream().noneMatch(p -> p != null && p.specialType == null));
        assertFalse(shadowOf(gps()).getRequestLocationUpdateListeners().isEmpty());

        FilPublicationsActivity avant = fil.get();
        shadowOf(gps()).simulateLocation(position(l[0], l[1]));
        // Compares against the screen captured before the position arrived, so a recreation shows
        // up as a new instance.
        until(() -> fil.get() != avant); // new position: the feed is recreated around it
        Location ici = ConfigFactory.getInstance().getCurrentLocation();
        assertEquals(l[0], ici.getLongitude(), 1e-9);
        assertEquals(l[1], ici.getLatitude(), 1e-9);
        // The city comes from Geocodeur: Rue du Port is the known place nearest to the reported
        // position and within 3 km of it.
        assertEquals("Portville", ConfigFactory.getInstance().getNomVilleAffiche());
        assertTrue(ligne(fil, "Brocante sur le port").distance < 1000);
        until(() -> "Rue du Port, Portville".equals(texte(fil.get(), R.id.adresse_detectee)));

        // A move of less than 5 km: the same feed, no reload.
        FilPublicationsActivity premier = fil.get();
        shadowOf(gps()).simulateLocation(position(l[0] + 0.05, l[1])); // ~1.8 km
        // pause and resume give the feed a chance to look at the new position. This step is below
        // the 5 km threshold, so the same instance must remain.
        fil.pause().resume();
        attendre(1);
        assertSame(premier, fil.get());

        // More than 5 km: stored with its city and address, the feed reloads around it.
        shadowOf(gps()).simulateLocation(position(l[0] + 0.5, l[1]));
        // This lands on Lacville's own coordinates, so the next reverse lookup returns Avenue du
        // Lac and the feed is recreated.
        fil.pause().resume();
        until(() -> fil.get() != premier);
        assertEquals("Lacville", ConfigFactory.getInstance().getNomVilleAffiche());
        assertEquals("Avenue du Lac, Lacville", ConfigFactory.getInstance().getAdresseAffiche());
        assertTrue(ligne(fil, "Concert au bord du lac").distance < 1000);
    }


    @Test
    public void carteDesPublicationsEtActivitesAutour() throws Exception {
        double[] l = lieu(2);
        // Published with a picture. The uid read on the next line is this author's, since they are
        // still the logged-in account.
        publier("Photographe", l[0] + 0.01, l[1] + 0.005, "Aurore boréale ce soir", true, false, false);
        String auteur = ConfigFactory.getInstance().getUid();
        publier("Pecheur", l[0] - 0.01, l[1], "Pêche sur glace demain", false, false, false);
        // cachee is true here, so this publication must not appear on the map.
        publier("Discret", l[0], l[1] + 0.01, "Ma position reste secrète", false, false, true);
        // Activities of type 5, not events. The second one, 5° east, lies far outside the circle
        // drawn around the user.
        String boulangerie = creerGroupe("Boulangerie du cap", l[0] + 0.02, l[1], false, 5);
        creerGroupe("Épicerie lointaine", l[0] + 5, l[1], false, 5); // ~180 km: not around
        utilisateur("Curieux", l[0], l[1]);
        ActivityController<FilPublicationsActivity> fil = demarrer();
        // Waiting for both rows makes sure the publications around were loaded before the map
        // opens.
        ligne(fil, "Pêche sur glace demain");
        ligne(fil, "Aurore boréale ce soir");

        // The drawer's "carte".
        fil.get().goCarte(null);
        MapsPublicationsActivity ecran = controleur(MapsPublicationsActivity.class).get();
        GoogleMap carte = carte(ecran);
        Marker aurore = marqueur(carte, "Photographe");
        Marker activite = marqueur(carte, "Boulangerie du cap");
        marqueur(carte, "Pecheur");
        until(() -> carte.getOnMarkerClickListener() != null);
        // Three markers from the data plus the user's own marker, which is titled with the
        // ca_cest_vous_exclam string.
        List<String> attendus = new ArrayList<>(Arrays.asList("Boulangerie du cap", "Pecheur", "Photographe",
                ecran.getString(R.string.ca_cest_vous_exclam)));
        Collections.sort(attendus);
        assertEquals(attendus, titres(carte)); // the hidden publication and the far activity left out
        // The first circle on the map is 5000 m around the user.
        assertEquals(5000, carte.getCircles().get(0).getRadius(), 0);

        // A publication marker: its panel, the picture zoomed, the author's profile, "en savoir plus".
        assertTrue(carte.getOnMarkerClickListener().onMarkerClick(aurore));
        assertEquals(View.VISIBLE, ecran.findViewById(R.id.detail_pub).getVisibility());
        assertEquals("Aurore boréale ce soir", texte(ecran, R.id.contenu));
        // The picture's author is 0.01° east (about 0.36 km at 71°N) and 0.005° north (about 0.56
        // km), some 0.66 km in all, hence the under-1-km text.
        assertEquals(ecran.getString(R.string.a_moins_de_1_km), texte(ecran, R.id.distance));
        ecran.findViewById(R.id.contenuImage).performClick();
        // Tapping the picture opens a dialog, which is closed again before the next step.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        ecran.findViewById(R.id.picture_sender).performClick();
        assertEquals(auteur, lance(ProfileActivity.class).getStringExtra("userid"));
        ecran.btn_ensavoirplus(null);
        assertEquals("detail", lance(CommentairesPublicationActivity.class).getStringExtra("want"));
        ecran.onBackPressed(); // closes the panel, stays on the map
        assertEquals(View.GONE, ecran.findViewById(R.id.detail_pub).getVisibility());
        assertFalse(ecran.isFinishing());

        // An activity marker: its page.
        assertTrue(carte.getOnMarkerClickListener().onMarkerClick(activite));
        // The activity marker opens the group page directly, with the id that creerGroupe
        // returned.
        assertEquals(boulangerie, lance(GroupeDetailActivity.class).getStringExtra("groupeid"));
    }

    @Test
    public void carteOuverteDuMenuEtDUneNotification() throws Exception {
        double[] l = lieu(3);
        publier("Skieur", l[0] + 0.01, l[1], "Piste damée ce matin", false, false, false);
        utilisateur("Randonneur", l[0], l[1]);
        ActivityController<FilPublicationsActivity> fil = demarrer();
        ligne(fil, "Piste damée ce matin");

        // The bar's "Autres" -> Carte: the tutorial the first time, then the map.
        fil.get().findViewById(R.id.btnSearchAutour).performClick();
        // Item 0 of the list that the bar's button shows is the map entry.
        ShadowAlertDialog choix = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        choix.clickOnItem(0);
        controleur(DidacticielActivity.class);
        // The tutorial gets four seconds on the clock before the map is expected as the next
        // screen.
        attendre(4);
        GoogleMap carte = carte(controleur(MapsPublicationsActivity.class).get());
        marqueur(carte, "Skieur");

        // A push "screen=map": the splash loads the publications around, then the map.
        Robolectric.buildActivity(SplashscreenActivity.class, new Intent().putExtra("t", "screen").putExtra("v", "map"))
                .setup();
        marqueur(carte(controleur(MapsPublicationsActivity.class).get()), "Skieur");
    }


    @Test
    public void carteDesEvenements() {
        double[] l = lieu(4);
        inscrire(nouvelEmail("orga"), "Organisateur", l[0], l[1]);
        String orga = ConfigFactory.getInstance().getUid();
        // The events get an expiry a week ahead. The one 5° east (about 180 km) must stay off the
        // map, as must the plain group created without the event flag.
        String course = creerGroupe("Course de traîneaux", l[0] + 0.01, l[1], true, null);
        creerGroupe("Festival des glaces", l[0] - 0.01, l[1], true, null);
        creerGroupe("Fête lointaine", l[0] + 5, l[1], true, null);
        creerGroupe("Club de lecture", l[0], l[1] + 0.01, false, null); // a group, not an event
        utilisateur("Spectateur", l[0], l[1]);
        ActivityController<FilPublicationsActivity> fil = demarrer();
        // Waits until the logged user's profile is loaded before pressing the bar's buttons.
        until(() -> UserProfile.getInstance().getLoggedUserProfile() != null);

        // The bar's groups button (tutorial the first time), then the groups bar's map button.
        fil.get().findViewById(R.id.gototops).performClick();
        controleur(DidacticielActivity.class);
        attendre(4);
        MesGroupesActivity groupes = controleur(MesGroupesActivity.class).get();
        groupes.findViewById(R.id.btnSearchAutour).performClick();
        MapGroupesActivity ecran = controleur(MapGroupesActivity.class).get();
        GoogleMap carte = carte(ecran);
        Marker marqueur = marqueur(carte, "Course de traîneaux");
        marqueur(carte, "Festival des glaces");
        until(() -> carte.getOnMarkerClickListener() != null);
        assertEquals(3, carte.getMarkers().size()); // me and the two events around
        assertEquals(5000, carte.getCircles().get(0).getRadius(), 0);

        // The map button on the events map itself opens no second map.
        ecran.findViewById(R.id.btnSearchAutour).performClick();
        attendre(1);
        // No intent queued after a second means the button started nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A marker: its panel, "en savoir plus", its creator's profile.
        assertTrue(carte.getOnMarkerClickListener().onMarkerClick(marqueur));
        assertEquals(View.VISIBLE, ecran.findViewById(R.id.detail_groupe).getVisibility());
        assertEquals("Course de traîneaux", texte(ecran, R.id.titre_groupe));
        assertEquals("Description de Course de traîneaux", texte(ecran, R.id.description_groupe));
        ecran.btn_ensavoirplus(null);
        assertEquals(course, lance(GroupeDetailActivity.class).getStringExtra("groupeid"));
        // The group's picture leads to its creator, whose uid was read right after the organiser
        // signed up.
        ecran.findViewById(R.id.picture_groupe).performClick();
        assertEquals(orga, lance(ProfileActivity.class).getStringExtra("userid"));

        // "Ajouter un événement".
        ecran.gotoaddevent(null);
        assertEquals("evenement", lance(CreerGroupeActivity.class).getStringExtra("type"));
        // The events map closes itself once the creation screen is asked for, and the intent's
        // type extra says an event is wanted.
        assertTrue(ecran.isFinishing());
    }


    /** The feed row of this publication, bound by the feed's own adapter. */
    static View rangee(ActivityController<FilPublicationsActivity> fil, Publication pub) {
        RecyclerView rv = fil.get().findViewById(R.id.recyclerView);
        int pos = fil.get().rowsArrayList.indexOf(pub);
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = rv.getAdapter();
        // Builds a new holder with the adapter's own view type for that position and binds it, so
        // the row carries the click listeners the feed sets. The holder is never attached to the
        // RecyclerView.
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(pos));
        a.bindViewHolder(h, pos);
        return h.itemView;
    }

    /** From the map's marker of this publication to its detail screen, then its menu's entries. */
    static ShadowAlertDialog menuDuDetail(GoogleMap carte, String auteur, MapsPublicationsActivity ecran) {
        assertTrue(carte.getOnMarkerClickListener().onMarkerClick(marqueur(carte, auteur)));
        ecran.btn_ensavoirplus(null);
        CommentairesPublicationActivity detail = controleur(CommentairesPublicationActivity.class).get();
        // showContextualMenu with a null view opens the menu dialog, which the helper returns as
        // the latest alert.
        detail.showContextualMenu(null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void localiserUnePublicationEtItineraire() throws Exception {
        double[] l = lieu(5);
        // exact is true only for the Guide's publication, and that is what gives its menu the
        // itinerary entry.
        publier("Guide", l[0] + 0.02, l[1], "Cabane au bord du fjord", false, true, false);
        publier("Vague", l[0] - 0.02, l[1], "Balade quelque part", false, false, false);
        publier("Discret", l[0], l[1] + 0.01, "Rendez-vous secret", false, false, true);
        utilisateur("Explorateur", l[0], l[1]);
        ActivityController<FilPublicationsActivity> fil = demarrer();
        Publication cabane = ligne(fil, "Cabane au bord du fjord");
        Publication secret = ligne(fil, "Rendez-vous secret");
        until(() -> UserProfile.getInstance().getLoggedUserProfile() != null);

        // Its author hid its place: the dialog says so, no map.
        rangee(fil, secret).findViewById(R.id.distance).performClick();
        assertEquals(fil.get().getString(R.string.utilisateur_a_refuse_localisation),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No activity may be queued: the dialog alone answers the tap.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The distance of a row: the map with that publication only, centred on it.
        rangee(fil, cabane).findViewById(R.id.distance).performClick();
        MapsPublicationsActivity ecran = controleur(MapsPublicationsActivity.class).get();
        GoogleMap carte = carte(ecran);
        marqueur(carte, "Guide");
        until(() -> carte.getOnMarkerClickListener() != null);
        // Two markers: the chosen publication and the user's own.
        assertEquals(2, carte.getMarkers().size());
        assertEquals(cabane.loc.getLongitude(), carte.getCameraPosition().target.longitude, 1e-6);

        // Its author shared the exact place: the menu's itinerary opens the navigation there.
        ShadowAlertDialog menu = menuDuDetail(carte, "Guide", ecran);
        // Four entries when the place is exact. The fourth (index 3) sends a navigation intent,
        // latitude first, to the maps package.
        assertEquals(4, menu.getItems().length);
        menu.clickOnItem(3);
        Intent nav = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("google.navigation:q=" + cabane.loc.getLatitude() + "," + cabane.loc.getLongitude(),
                nav.getData().toString());
        assertEquals("com.google.android.apps.maps", nav.getPackage());

        // Not the exact place: no itinerary in the menu.
        rangee(fil, ligne(fil, "Balade quelque part")).findViewById(R.id.distance).performClick();
        MapsPublicationsActivity ecran2 = controleur(MapsPublicationsActivity.class).get();
        GoogleMap carte2 = carte(ecran2);
        until(() -> carte2.getOnMarkerClickListener() != null);
        // The same menu without the itinerary gives three entries.
        assertEquals(3, menuDuDetail(carte2, "Vague", ecran2).getItems().length);
    }


    @Test
    public void forcerPuisArreterMaPosition() {
        double[] l = lieu(6);
        // Far enough that the forced place gets its own feed and its own nearest known place in
        // Geocodeur.
        double qLng = l[0] + 3, qLat = l[1]; // about 110 km away
        lieuConnu("Rue Réelle", "Vraieville", l[0], l[1]);
        lieuConnu("Quai des Brumes", "Brumeville", qLng, qLat);
        // publier throws checked exceptions and this test declares none, so they are wrapped.
        try {
            publier("Voisin", l[0] + 0.001, l[1], "Chez moi", false, false, false);
            publier("Lointain", qLng + 0.001, qLat, "Là-bas", false, false, false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Runs as the admin account, since the next test shows an ordinary user cannot reach the
        // selector.
        admin(l[0], l[1]);
        ActivityController<FilPublicationsActivity> fil = demarrer();
        assertTrue(ligne(fil, "Chez moi").distance < 1000);
        until(() -> UserProfile.getInstance().getLoggedUserProfile() != null);

        // The drawer's item: the admin reaches the selector, no stop button yet.
        fil.get().fakeLocation(null);
        LocationSelectorActivity selecteur = controleur(LocationSelectorActivity.class).get();
        assertEquals(View.GONE, selecteur.findViewById(R.id.stopfakingposition).getVisibility());
        GoogleMap carte = carte(selecteur);
        until(() -> carte.getOnMapClickListener() != null);

        // A tap on the map, then "non": nothing forced.
        carte.getOnMapClickListener().onMapClick(new LatLng(qLat, qLng));
        assertEquals(selecteur.getString(R.string.vous_allez_forcer_cette_loc_continuer),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The negative answer must leave the real position in use.
        repondre(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ConfigFactory.getInstance().isCurrentLocationFake());

        // An address of 4 characters is refused; a longer one is found, shown, then confirmed.
        EditText adresse = selecteur.findViewById(R.id.adresse);
        adresse.setText("Quai");
        adresse.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(selecteur.getString(R.string.vous_devez_saisir_un_texte), ShadowToast.getTextOfLatestToast());
        adresse.setText("quai des brumes");
        adresse.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The found place is marked at once with the endroit_selectionne title, and the
        // confirmation shows up after five seconds on the clock.
        assertEquals(selecteur.getString(R.string.endroit_selectionne), carte.getMarkers().get(0).getTitle());
        attendre(5);
        assertEquals(selecteur.getString(R.string.vous_allez_forcer_cette_loc_continuer),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        repondre(DialogInterface.BUTTON_POSITIVE);
        assertTrue(selecteur.isFinishing());
        assertTrue(ConfigFactory.getInstance().isCurrentLocationFake());
        // The forced longitude is the one Geocodeur returned for the address, since the tap on the
        // map was refused.
        assertEquals(qLng, ConfigFactory.getInstance().getCurrentLocation().getLongitude(), 1e-6);

        // Back on the feed: it loads around the forced place, whose address it shows.
        fil.pause().resume();
        assertTrue(ligne(fil, "Là-bas").distance < 1000);
        until(() -> "Quai des Brumes, Brumeville".equals(texte(fil.get(), R.id.adresse_detectee)));

        // Through the map's position button this time; the stop button, confirmed.
        fil.get().goCarte(null);
        MapsPublicationsActivity ecranCarte = controleur(MapsPublicationsActivity.class).get();
        // The map shows the fakepositionactivated view while a position is forced, and the
        // gotofake button reopens the selector.
        assertEquals(View.VISIBLE, ecranCarte.findViewById(R.id.fakepositionactivated).getVisibility());
        ecranCarte.findViewById(R.id.gotofake).performClick();
        LocationSelectorActivity selecteur2 = controleur(LocationSelectorActivity.class).get();
        View stop = selecteur2.findViewById(R.id.stopfakingposition);
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        assertEquals(selecteur2.getString(R.string.vous_allez_stopper_force_cette_loc_continuer),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        repondre(DialogInterface.BUTTON_POSITIVE);
        assertTrue(selecteur2.isFinishing());
        assertFalse(ConfigFactory.getInstance().isCurrentLocationFake());
        fil.pause().resume();
        assertTrue(ligne(fil, "Chez moi").distance < 1000);
        // Once forcing stops, the address shown comes back to the real place.
        assertEquals("Rue Réelle, Vraieville", ConfigFactory.getInstance().getAdresseAffiche());
    }

    @Test
    public void forcerSaPositionReserveAuxPremiumEtAdmins() {
        double[] l = lieu(7);
        utilisateur("Ordinaire", l[0], l[1]);
        ActivityController<FilPublicationsActivity> fil = demarrer();
        until(() -> UserProfile.getInstance().getLoggedUserProfile() != null);
        // An ordinary account: its admin flag is false.
        assertFalse(UserProfile.getInstance().getLoggedUserProfile().admin);

        // The drawer's item and the map's position button lead to the premium offer.
        fil.get().fakeLocation(null);
        lance(PromoInapp.class);
        fil.get().goCarte(null);
        MapsPublicationsActivity ecran = controleur(MapsPublicationsActivity.class).get();
        ecran.findViewById(R.id.gotofake).performClick();
        lance(PromoInapp.class);
        // The map closes after sending the user to the premium offer.
        assertTrue(ecran.isFinishing());

        // The selector itself, reached anyway, closes at once.
        LocationSelectorActivity selecteur = Robolectric.buildActivity(LocationSelectorActivity.class).setup().get();
        assertTrue(selecteur.isFinishing());
        assertFalse(ConfigFactory.getInstance().isCurrentLocationFake());
    }
}
