/*
 * Drives the app under Robolectric from a launcher start to the feed, then taps drawer entries and
 * buttons and checks which screen or dialog comes next. It covers the premium gate and purchase
 * flow, the share, contact and legal screens, a blog card in the feed, and the tutorials shown on
 * first use. Each test starts from ModerationTest.nouveauProcessus, signs a user up against the
 * test server, and launches through lancer, which keeps the feed's controller in feed so a later
 * step can pause and resume it. Screens are reached with the inherited suivant and polled with
 * until.
 */
package com.zenvilin.proxima;

import static com.zenvilin.proxima.FilPublicationsTest.poster;
import static com.zenvilin.proxima.ModerationTest.appareil;
import static com.zenvilin.proxima.ModerationTest.dialogueApres;
import static com.zenvilin.proxima.ModerationTest.lieu;
import static com.zenvilin.proxima.ModerationTest.ok;
import static com.zenvilin.proxima.ModerationTest.texte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.zenvilin.proxima.activities.DidacticielActivity;
import com.zenvilin.proxima.activities.FilPublicationsActivity;
import com.zenvilin.proxima.activities.InappActivity;
import com.zenvilin.proxima.activities.InfoActivity;
import com.zenvilin.proxima.activities.ListeConversationsPriveesActivity;
import com.zenvilin.proxima.activities.LocationSelectorActivity;
import com.zenvilin.proxima.activities.MapsPublicationsActivity;
import com.zenvilin.proxima.activities.PrivacyPolicyActivity;
import com.zenvilin.proxima.activities.PromoInapp;
import com.zenvilin.proxima.activities.SplashscreenActivity;
import com.zenvilin.proxima.activities.SpreadActivity;
import com.zenvilin.proxima.activities.TermsOfUseActivity;
import com.zenvilin.proxima.activities.groupes.CreerGroupeActivity;
import com.zenvilin.proxima.activities.groupes.MesGroupesActivity;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.factories.billingrepository.BillingRepository;
import com.zenvilin.proxima.webservices.groupes.CreerGroupeWS;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;

/** Premium, the information screens and the rest of the drawer, the first-time tutorials. */
public class PremiumTest extends AppTest {
    /**
     * Controller of the feed that the latest lancer call built; achatPayeParLeTestDebloquePremium
     * runs a pause and resume cycle on it to get the unlock dialog.
     */
    private ActivityController<FilPublicationsActivity> feed;

    /**
     * Runs before every test, so each one starts from the state ModerationTest.nouveauProcessus
     * sets up and not from the state a previous test left.
     */
    @Before
    public void nouveauProcessus() {
        ModerationTest.nouveauProcessus();
    }

    /** A new user at a place of its own, the app started from the launcher up to the feed with the profile loaded. */
    private FilPublicationsActivity demarrer(double[] l) {
        // Coordinates go in as l[0], l[1], the same order inscrire takes them in everywhere here;
        // nouvelEmail gives each call a new address.
        inscrire(nouvelEmail("client"), "Client", l[0], l[1]);
        return lancer(l);
    }

    private FilPublicationsActivity lancer(double[] l) {
        // The device is placed at the sign-up position before launch, so the feed is loaded around
        // the new user.
        appareil(l[0], l[1]);
        // The MAIN action with the LAUNCHER category matches a launcher tap; setup drives the
        // splash screen through create, start and resume.
        Robolectric.buildActivity(SplashscreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // A one-element array lets the lambda below store the intent, since a lambda can only
        // capture effectively final locals.
        Intent[] i = new Intent[1];
        // The splash hands off later, so this polls; getNextStartedActivity removes the intent
        // from the queue, so it is read once and kept in i[0].
        until(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The splash must lead straight to the feed; any other first screen fails the test here.
        assertEquals(FilPublicationsActivity.class.getName(), i[0].getComponent().getClassName());
        // The feed is built from the exact intent the splash sent, so any extras it carries reach
        // the feed.
        feed = Robolectric.buildActivity(FilPublicationsActivity.class, i[0]).setup();
        FilPublicationsActivity fil = feed.get();
        ModerationTest.consentir();
        // A visible fakelocation button is the sign that the feed is ready with a non-premium
        // profile; the paid test later waits for the same view to become GONE.
        until(() -> fil.findViewById(R.id.fakelocation).getVisibility() == View.VISIBLE);
        return fil;
    }

    /** Taps the drawer entry labelled t. */
    private static void menu(FilPublicationsActivity fil, String t) {
        // texte returns the view showing t, often a label inside a row, so the loop climbs parents
        // until it reaches one that handles clicks.
        View v = texte(fil.findViewById(R.id.drawer_layout), t);
        while (!v.isClickable())
            v = (View) v.getParent();
        v.performClick();
    }

    /**
     * Used by two tests: from the promo screen through the purchase button to a finished flow that
     * leaves premium off.
     */
    private static void tapPromoPuisAchat() {
        PromoInapp promo = suivant(PromoInapp.class);
        // goinapp is called directly with a null view; it must finish the promo screen and start
        // the in-app screen.
        promo.goinapp(null);
        assertTrue(promo.isFinishing());
        InappActivity inapp = suivant(InappActivity.class);
        inapp.findViewById(R.id.btn_acheter).performClick();
        // Moves the main looper's clock one second ahead so the billing callbacks posted by the
        // tap run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The store stand-in takes no payment: the flow ends cancelled and premium stays off.
        assertFalse(ConfigFactory.getInstance().isPremium());
        assertFalse(ConfigFactory.getInstance().alertPremium);
    }

    @Test
    public void positionForceeSansPremiumMeneAuPromoEtLAchatResteImpaye() {
        FilPublicationsActivity fil = demarrer(lieu());
        menu(fil, "Changer ma position (premium)");
        tapPromoPuisAchat();

        // The gate stays closed.
        menu(fil, "Changer ma position (premium)");
        suivant(PromoInapp.class);
        // server.store is the test server's in-memory state, read directly to check what the app
        // sent.
        assertFalse(server.store.user(ConfigFactory.getInstance().getUid()).premium);
    }

    @Test
    public void carteEtQuotaDActivitesMenentAuPromo() {
        double[] l = lieu();
        inscrire(nouvelEmail("commerce"), "Commerce", l[0], l[1]);
        // Both groups are created as this user before launch, so the loaded profile counts
        // nbActivites as 2, as checked below.
        for (String titre : new String[] { "Boulangerie Martin", "Atelier vélo" })
            ok(new CreerGroupeWS(null, titre, "Ouvert du mardi au samedi", false, null, true, false, true,
                    position(l[0], l[1]), 1));
        FilPublicationsActivity fil = lancer(l);
        menu(fil, "Carte");
        MapsPublicationsActivity carte = suivant(MapsPublicationsActivity.class);
        // The fake-location button on the map closes the map and opens the promo screen.
        carte.findViewById(R.id.gotofake).performClick();
        assertTrue(carte.isFinishing());
        suivant(PromoInapp.class);

        assertEquals(2, com.zenvilin.proxima.buffers.UserProfile.getInstance().getLoggedUserProfile().nbActivites);
        // The latest dialog is noted first so dialogueApres returns the one shown after it, not an
        // earlier dialog.
        AlertDialog avant = ShadowAlertDialog.getLatestAlertDialog();
        menu(fil, "Proposer une activité");
        suivant(CreerGroupeActivity.class);
        AlertDialog d = dialogueApres(avant);
        assertEquals(fil.getString(R.string.quota_non_premium_activite), shadowOf(d).getMessage().toString());
        // The quota dialog's neutral button is the path to the promo screen.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        tapPromoPuisAchat();
    }

    @Test
    public void achatPayeParLeTestDebloquePremium() throws Exception {
        FilPublicationsActivity fil = demarrer(lieu());
        String uid = ConfigFactory.getInstance().getUid();
        menu(fil, "Changer ma position (premium)");
        PromoInapp promo = suivant(PromoInapp.class);
        promo.goinapp(null);
        suivant(InappActivity.class);

        // Only test code makes the store pay: it hands the app a purchased premium.
        Purchase achat = new Purchase("{\"productId\":\"premium\",\"purchaseToken\":\"t\",\"purchaseState\":0}", "sig");
        // Calling the repository's listener with an OK result delivers the purchase as the store
        // would; premium is already on when the next line runs.
        BillingRepository.getInstance(ProxApplication.getApplication()).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(achat));
        assertTrue(ConfigFactory.getInstance().isPremium());

        AlertDialog avant = ShadowAlertDialog.getLatestAlertDialog();
        // The unlock dialog is expected after this pause and resume of the kept feed controller.
        feed.pause().resume();
        AlertDialog d = dialogueApres(avant);
        assertEquals(fil.getString(R.string.achat_debloque), shadowOf(d).getMessage().toString());
        // The premium flag reaches the server asynchronously, so the test polls instead of
        // asserting at once.
        until(() -> server.store.user(uid).premium);
        until(() -> fil.findViewById(R.id.fakelocation).getVisibility() == View.GONE);
        // With premium on, fakeLocation opens the location selector instead of the promo.
        fil.fakeLocation(null);
        suivant(LocationSelectorActivity.class);
    }

    @Test
    public void faireConnaitreLApplication() {
        FilPublicationsActivity fil = demarrer(lieu());
        menu(fil, "Faire connaître l'application");
        SpreadActivity spread = suivant(SpreadActivity.class);
        // The intent is read from the share screen's own shadow, as it is that activity that
        // starts the chooser.
        Intent choix = shadowOf(spread).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
        Intent partage = choix.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, partage.getAction());
        assertTrue(partage.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=com.zenvilin.proxima"));

        // Each button is called with a null view; every call queues one intent, read before the
        // next call so the checks stay in order.
        spread.whatsappClic(null);
        assertTrue(shadowOf(spread).getNextStartedActivity().getDataString().startsWith("whatsapp://send?text="));
        spread.facebookClic(null);
        assertEquals("https://www.facebook.com/sharer.php?u=https%3A%2F%2Fshare-app.example",
                shadowOf(spread).getNextStartedActivity().getDataString());
        spread.twitterClic(null);
        assertTrue(shadowOf(spread).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet?url=https%3A%2F%2Fshare-app.example"));
        spread.linkedinClic(null);
        assertTrue(shadowOf(spread).getNextStartedActivity().getDataString().startsWith("https://www.linkedin.com/sharing/"));

        // The carousel's first slide leads there as well.
        fil.findViewById(R.id.carrousel_actus_prox).findViewById(R.id.imageView).performClick();
        // The carousel's first slide opens the same share screen as the drawer entry.
        suivant(SpreadActivity.class);
    }

    @Test
    public void ecrireALEquipe() {
        FilPublicationsActivity fil = demarrer(lieu());
        menu(fil, "Écrire à l'équipe");
        // The mail intent is read from the application shadow, which sees activities started from
        // any context.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@app.example", mail.getDataString());
        // Only the start of the subject is fixed: it begins with the app name.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(fil.getString(R.string.app_name)));
    }

    @Test
    public void politiqueDeConfidentialiteEtConditions() {
        FilPublicationsActivity fil = demarrer(lieu());
        menu(fil, "Politique de confidentialité");
        PrivacyPolicyActivity pp = suivant(PrivacyPolicyActivity.class);
        // The WebView shadow records the last URL loaded, so the page address is checked without
        // loading anything.
        assertEquals(fil.getString(R.string.url_privacy_policy_short),
                shadowOf((WebView) pp.findViewById(R.id.webView)).getLastLoadedUrl());

        menu(fil, "Conditions d'utilisation");
        TermsOfUseActivity cgu = suivant(TermsOfUseActivity.class);
        assertEquals(fil.getString(R.string.url_terms_of_use_short),
                shadowOf((WebView) cgu.findViewById(R.id.webView1)).getLastLoadedUrl());
        // Back is refused while the terms are not accepted.
        AlertDialog avant = ShadowAlertDialog.getLatestAlertDialog();
        // Back is called directly; the activity must show the acceptance warning and keep running.
        cgu.onBackPressed();
        assertEquals(fil.getString(R.string.vous_devez_accepter_les_cgu), shadowOf(dialogueApres(avant)).getMessage().toString());
        assertFalse(cgu.isFinishing());
        ((CheckBox) cgu.findViewById(R.id.accepter)).performClick();
        assertTrue(ConfigFactory.getInstance().isCguAcceptee());
        assertTrue(cgu.isFinishing());
    }

    @Test
    public void carteBlogOuvreLaPageInfo() {
        double[] l = lieu();
        // A neighbour 0.01 degrees away signs up and posts, so the new user's feed has content for
        // the blog row to sit among.
        inscrire(nouvelEmail("voisin"), "Voisin", l[0] + 0.01, l[1]);
        poster("Marché de Noël ce week-end", "quartier");
        FilPublicationsActivity fil = demarrer(l);
        // The list can hold null entries, so each element is checked for null before its
        // specialType is read.
        until(() -> fil.rowsArrayList.stream().anyMatch(p -> p != null && "blog".equals(p.specialType)));
        RecyclerView rv = fil.findViewById(R.id.recyclerView);
        int pos = 0;
        // Finds the first blog row; the loop ends because the wait above proved one exists.
        while (fil.rowsArrayList.get(pos) == null || !"blog".equals(fil.rowsArrayList.get(pos).specialType))
            pos++;
        // The holder is created and bound by hand for that position, so the click works whether or
        // not the row is laid out on screen.
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(pos));
        rv.getAdapter().bindViewHolder(h, pos);
        h.itemView.findViewById(R.id.layout_fake_pub).performClick();
        InfoActivity info = suivant(InfoActivity.class);
        assertEquals("https://blog.example/le-blog/", shadowOf((WebView) info.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void tutorielsALaPremiereFois() {
        // A fresh install: no tutorial seen yet.
        ProxApplication.getApplication().nettoyerBuffers(true);
        FilPublicationsActivity fil = demarrer(lieu());

        // The search button shows a list dialog; its first item leads to the map, behind the
        // search tutorial.
        fil.findViewById(R.id.btnSearchAutour).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        tutoriel(R.string.tuto_search_feed_titre, MapsPublicationsActivity.class);
        fil.findViewById(R.id.ajoutpubsub).performClick();
        tutoriel(R.string.tuto_mp_titre, ListeConversationsPriveesActivity.class);
        fil.findViewById(R.id.gototops).performClick();
        tutoriel(R.string.tuto_tops_titre, MesGroupesActivity.class);

        // Seen once: the next taps go straight to the screens.
        fil.findViewById(R.id.ajoutpubsub).performClick();
        suivant(ListeConversationsPriveesActivity.class);
        fil.findViewById(R.id.gototops).performClick();
        suivant(MesGroupesActivity.class);
    }

    /** The tutorial screen shows titre, then opens the destination after its 3 seconds. */
    private static void tutoriel(int titre, Class<? extends Activity> destination) {
        // The tutorial screen comes first in place of the destination, with the given title and
        // some content text.
        DidacticielActivity tuto = suivant(DidacticielActivity.class);
        assertEquals(tuto.getString(titre), ((TextView) tuto.findViewById(R.id.titre)).getText().toString());
        assertNotNull(((TextView) tuto.findViewById(R.id.contenu)).getText());
        // Nothing has started yet, so the destination cannot open before the delay.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null);
        // Moving the main looper's clock three seconds ahead runs the delayed launch of the
        // destination.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        suivant(destination);
    }
}
