/*
 * Checks profiles, follows, blocks, reports and user search by driving the real screens. Other
 * users are signed up first through autre and post as themselves, then the tested user signs up
 * last so the session is theirs, and the feed is started with StoriesTest.demarre. A profile is
 * usually reached by tapping an avatar in the feed through profilDepuisLeFil. Assertions read both
 * the widgets and the test server's store: follows, followers, blocks, reports, notifications and
 * conversation state. Each test takes its own place from nouveauLieu, and the helpers at the end
 * poll with until for rows that must be laid out before they can be clicked.
 */
package com.zenvilin.proxima;

import static com.zenvilin.proxima.FilPublicationsTest.poster;
import static com.zenvilin.proxima.StoriesTest.demarre;
import static com.zenvilin.proxima.StoriesTest.dialogue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.proxima.activities.CommentairesPublicationActivity;
import com.zenvilin.proxima.activities.DetailConversationPriveeActivity;
import com.zenvilin.proxima.activities.FilPublicationsActivity;
import com.zenvilin.proxima.activities.ListeAbonnementsActivity;
import com.zenvilin.proxima.activities.ListeConversationsPriveesActivity;
import com.zenvilin.proxima.activities.ProfileActivity;
import com.zenvilin.proxima.activities.RechercheUserActivity;
import com.zenvilin.proxima.adapters.ListePublicationsAdapter;
import com.zenvilin.proxima.buffers.LastPubList;
import com.zenvilin.proxima.buffers.ListeAbonnements;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.messages_prives.AddMessageToConversationWS;
import com.zenvilin.proxima.webservices.relations.AddAbonnementWS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import stubserver.Store;

/** Profiles, follows, blocks, reports and user search, through the screens. */
public class ProfilsTest extends AppTest {

    /**
     * Shared by every test in the class and moved on by each nouveauLieu call, so the tests' users
     * are far apart.
     */
    private static double lieu = -170;

    /**
     * Adds 12 degrees of longitude per call: the first gives -158, the seventh -86, which stays
     * within range for the seven tests here. Latitude is always -25.
     */
    private static double[] nouveauLieu() {
        lieu += 12;
        return new double[]{lieu, -25};
    }


    @Test
    public void voirUnProfilDepuisUnAvatarDuFil() throws Exception {
        double[] p = nouveauLieu();
        // Bertille signs up before anyone else, so the poster and nouvelleStory calls below run in
        // her session.
        String bertille = autre("Bertille", p[0] + 0.03, p[1]);
        poster("Bouquets de saison à la boutique", "quartier");
        StoriesTest.nouvelleStory("Arrivage de tulipes", null, null);
        // Editing her store record directly gives her a bio, the certified mark and a profile
        // photo without going through the app.
        Store.UserRec b = server.store.user(bertille);
        b.bio = "Fleuriste du coin";
        b.certified = true;
        b.profilePic = true;
        // Ariane signs up last, so hers is the session the feed starts with.
        inscrire(nouvelEmail("ariane"), "Ariane", p[0], p[1]);
        FilPublicationsActivity fil = demarre(p[0], p[1]);
        // Waits until the story buffer knows Bertille has a story, as the profile's story badge
        // depends on it.
        until(() -> LastPubList.getInstance().hasUserIdAStory(bertille));

        ProfileActivity profil = profilDepuisLeFil(fil, bertille);
        assertEquals("Fleuriste du coin", texte(profil, R.id.text_bio));
        assertEquals(View.VISIBLE, profil.findViewById(R.id.certifie).getVisibility());
        // At latitude -25, 0.03 degrees of longitude is about 0.03 × 111 km × cos 25°, roughly 3
        // km, so the distance text contains 3.
        assertTrue(texte(profil, R.id.text_origin).contains("3"));
        assertEquals(View.VISIBLE, profil.findViewById(R.id.story).getVisibility());
        assertEquals(View.VISIBLE, profil.findViewById(R.id.contextmenu).getVisibility());

        // the avatar zooms
        profil.findViewById(R.id.image_profile_picture).performClick();
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom.isShowing());
        assertNotNull(zoom.findViewById(R.id.your_image));
        zoom.dismiss();

        // the last publication: like, then open
        View carte = profil.findViewById(R.id.frame_publi_moment);
        assertEquals("Bouquets de saison à la boutique", ((TextView) carte.findViewById(R.id.texte_pub)).getText().toString());
        carte.findViewById(R.id.buttonlike).performClick();
        // The like is sent to the server, so the test waits for the liked button to appear.
        until(() -> carte.findViewById(R.id.buttonliked).getVisibility() == View.VISIBLE);
        boolean prevenue = false;
        // Scans every notification; the or-assignment keeps the flag true once any notice to
        // Bertille of type pub starts with the liker's pseudo.
        for (Store.Notif n : server.store.notifs)
            prevenue |= n.userId.equals(bertille) && n.type.equals("pub") && n.message.startsWith("Ariane");
        assertTrue(prevenue);
        carte.findViewById(R.id.texte_pub).performClick();
        CommentairesPublicationActivity detail = suivant(CommentairesPublicationActivity.class);
        // Opening the publication passes want=detail and finishes the profile.
        assertEquals("detail", detail.getIntent().getStringExtra("want"));
        assertTrue(profil.isFinishing());
    }


    @Test
    public void suivrePuisNePlusSuivreUnUtilisateur() throws Exception {
        double[] p = nouveauLieu();
        String basile = autre("Basile", p[0] + 0.015, p[1]); // about 1.5 km away
        poster("Vide-grenier dimanche", "quartier");
        inscrire(nouvelEmail("suiveuse"), "Suiveuse", p[0], p[1]);
        String moi = ConfigFactory.getInstance().getUid();
        FilPublicationsActivity fil = demarre(p[0], p[1]);
        ProfileActivity profil = profilDepuisLeFil(fil, basile);
        // The 1.5 km distance shows as 1 in the text built from a_environ, the number and km.
        assertEquals(profil.getString(R.string.a_environ) + " 1 " + profil.getString(R.string.km) + ".", texte(profil, R.id.text_origin));
        TextView bouton = profil.findViewById(R.id.isabonne);
        assertEquals(profil.getString(R.string.sabonner_a_cette_personne), bouton.getText().toString());

        // cancelling the confirmation follows nobody
        bouton.performClick();
        // The follow dialog's title is the follow label, a space, then the pseudo; dialogue finds
        // the dialog by this text.
        String titre = profil.getString(R.string.abonnement) + " Basile";
        dialogue(titre).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(server.store.user(moi).follows.contains(basile));

        bouton.performClick();
        dialogue(titre).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The label turns to the unfollow text only once the server has replied, hence the wait.
        until(() -> bouton.getText().toString().equals(profil.getString(R.string.me_desabonner)));
        assertTrue(server.store.user(moi).follows.contains(basile));
        assertTrue(server.store.followers(basile).contains(moi));

        bouton.performClick();
        // The unfollow title has _PSEUDO_ replaced by the pseudo.
        dialogue(profil.getString(R.string.desabonnement_de__pseudo__).replace("_PSEUDO_", "Basile"))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> bouton.getText().toString().equals(profil.getString(R.string.sabonner_a_cette_personne)));
        assertFalse(server.store.user(moi).follows.contains(basile));

        // my own profile has no follow, message or block menu
        ProfileActivity moiMeme = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra(ProfileActivity.EXTRA_SHOW_MY_PROFILE, true)).setup().get();
        assertEquals("Suiveuse", texte(moiMeme, R.id.text_pseudo));
        assertEquals(View.GONE, moiMeme.findViewById(R.id.contextmenu).getVisibility());
        assertEquals(View.GONE, moiMeme.findViewById(R.id.isabonne).getVisibility());
    }


    @Test
    public void listerFiltrerEtNePlusSuivreMesAbonnements() throws Exception {
        double[] p = nouveauLieu();
        String camille = autre("Camille", p[0] + 0.01, p[1]);
        String dominique = autre("Dominique", p[0] + 0.02, p[1]);
        inscrire(nouvelEmail("fidele"), "Fidele", p[0], p[1]);
        String moi = ConfigFactory.getInstance().getUid();
        // Both follows are made through the web service, called synchronously as the current user,
        // before the feed starts.
        for (String id : new String[]{camille, dominique}) {
            AddAbonnementWS ws = new AddAbonnementWS(null, id);
            ws.call();
            assertTrue(ws.wsHasSucceeded());
        }
        FilPublicationsActivity fil = demarre(p[0], p[1]);
        // The feed loads the follow list in the background; the list screen is opened only once
        // both follows are in the buffer.
        until(() -> ListeAbonnements.getInstance().getAbonnements().size() == 2);

        fil.goMesAbonnements(null);
        ListeAbonnementsActivity liste = suivant(ListeAbonnementsActivity.class);
        RecyclerView rv = liste.findViewById(R.id.recyclerView);
        EditText champ = liste.findViewById(R.id.termes_recherche);
        assertEquals(2, rv.getAdapter().getItemCount());
        liste.clearSearch(null); // before any filter: nothing to restore, all stay
        assertEquals(2, rv.getAdapter().getItemCount());

        // one letter: not filtered
        champ.setText("D");
        // The keyboard's done action starts the filter the same way a user would.
        champ.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(2, rv.getAdapter().getItemCount());
        champ.setText("Domi");
        champ.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Domi matches Dominique and not Camille, leaving one row.
        assertEquals(1, rv.getAdapter().getItemCount());
        champ.setText("domi"); // the filter is case-sensitive
        // filtrer is called directly, which applies the field's current text.
        liste.filtrer(null);
        assertEquals(0, rv.getAdapter().getItemCount());
        // Clearing the search restores both rows.
        liste.clearSearch(null);
        assertEquals(2, rv.getAdapter().getItemCount());

        // the delete icon unfollows at once
        ligne(rv, camille, u -> u.id).findViewById(R.id.supprimer).performClick();
        // The icon's removal reaches the buffer asynchronously; the store is checked only after
        // that.
        until(() -> !ListeAbonnements.getInstance().isAbonne(camille));
        assertFalse(server.store.user(moi).follows.contains(camille));
        assertTrue(server.store.user(moi).follows.contains(dominique));

        // a row opens the profile and leaves the list
        ligne(rv, dominique, u -> u.id).findViewById(R.id.pseudo).performClick();
        ProfileActivity profil = suivant(ProfileActivity.class);
        until(() -> texte(profil, R.id.text_pseudo).equals("Dominique"));
        // Opening a profile from a row finishes the list screen.
        assertTrue(liste.isFinishing());
    }


    @Test
    public void bloquerDepuisLeProfilLaConversationDisparait() throws Exception {
        double[] p = nouveauLieu();
        String eloi = autre("Eloi", p[0] + 0.01, p[1]);
        poster("Cours de guitare", "quartier");
        inscrire(nouvelEmail("bloqueuse"), "Bloqueuse", p[0], p[1]);
        String moi = ConfigFactory.getInstance().getUid();
        // Written before the feed starts, in Bloqueuse's session, so a conversation with Eloi
        // exists to disappear.
        ecrireA(eloi, "Bonjour Eloi");
        FilPublicationsActivity fil = demarre(p[0], p[1]);
        ProfileActivity profil = profilDepuisLeFil(fil, eloi);

        // "non" blocks nobody
        profil.alertBlocage(null);
        String avertissement = profil.getString(R.string.confirm_bloc_mp_delete_all_convs);
        dialogue(avertissement).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(server.store.blocks(moi, eloi));

        profil.alertBlocage(null);
        dialogue(avertissement).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> ShadowToast.showedToast(profil.getString(R.string.cest_fait)));
        assertTrue(server.store.blocks(moi, eloi));

        // my conversations no longer hold it
        ConfigFactory.getInstance().setDidacticielVu("tuto_mp");
        fil.goConversationsPrivees(null);
        ListeConversationsPriveesActivity convs = suivant(ListeConversationsPriveesActivity.class);
        // Rows are counted only after the progress bar hides; the adapter can be null when the
        // list was never filled, which counts as zero.
        until(() -> convs.findViewById(R.id.pb).getVisibility() != View.VISIBLE);
        RecyclerView rv = convs.findViewById(R.id.recyclerView);
        assertEquals(0, rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount());
    }

    @Test
    public void bloquerDepuisUneConversation() throws Exception {
        double[] p = nouveauLieu();
        String fanny = autre("Fanny", p[0] + 0.01, p[1]);
        inscrire(nouvelEmail("importune"), "Importune", p[0], p[1]);
        String moi = ConfigFactory.getInstance().getUid();
        ecrireA(fanny, "On se voit ?");
        ConfigFactory.getInstance().setDidacticielVu("tuto_mp");
        FilPublicationsActivity fil = demarre(p[0], p[1]);

        fil.goConversationsPrivees(null);
        ListeConversationsPriveesActivity convs = suivant(ListeConversationsPriveesActivity.class);
        RecyclerView rv = convs.findViewById(R.id.recyclerView);
        // Waits for exactly one conversation whose row is laid out, so the click below has a view
        // to hit.
        until(() -> rv.getAdapter().getItemCount() == 1 && rv.findViewHolderForAdapterPosition(0) != null);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pseudo).performClick();
        DetailConversationPriveeActivity conv = suivant(DetailConversationPriveeActivity.class);
        assertEquals("Fanny", texte(conv, R.id.pseudo_dest));

        // The context menu is a list dialog; its first item leads to the block warning.
        conv.showContextualMenu(null);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        dialogue(conv.getString(R.string.confirm_bloc_mp_delete_all_convs)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> ShadowToast.showedToast(conv.getString(R.string.cest_fait)));
        assertTrue(server.store.blocks(moi, fanny));
        // Every conversation between the two must have my clearedUpTo equal to its message count,
        // so my view of it is cleared up to the last message. Long.valueOf matches the map's boxed
        // value type.
        for (Store.Conv c : server.store.convs.values())
            if (c.members.contains(fanny) && c.members.contains(moi))
                assertEquals(Long.valueOf(c.msgs.size()), c.clearedUpTo.get(moi));
    }


    @Test
    public void signalerUnUtilisateurRaisonDeCinqCaracteres() throws Exception {
        double[] p = nouveauLieu();
        String gaetan = autre("Gaetan", p[0] + 0.01, p[1]);
        poster("Promo incroyable cliquez", "quartier");
        inscrire(nouvelEmail("temoin"), "Temoin", p[0], p[1]);
        ProfileActivity profil = profilDepuisLeFil(demarre(p[0], p[1]), gaetan);
        String tropCourt = profil.getString(R.string.vous_devez_saisir_raison_moderation);

        profil.findViewById(R.id.signaler_user).performClick();
        // Confirming the report dialog opens a second dialog that asks for a reason.
        dialogue(profil.getString(R.string.signaler_cet_utilisateur)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText raison = raisonDemandee();
        // Trimmed, this is spa, three characters, below the five the test name gives, so the
        // warning toast appears and nothing is sent.
        raison.setText("  spa  ");
        raison.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(ShadowToast.showedToast(tropCourt));
        raison.setText("  Arnaque répétée ");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> ShadowToast.showedToast(profil.getString(R.string.signalement_enregistre)));
        assertEquals(Collections.singletonList("Arnaque répétée"), server.store.user(gaetan).reports);
        // Either ending is accepted: the profile finishes or its task is moved to the back.
        assertTrue(profil.isFinishing() || shadowOf(profil).isTaskMovedToBack());
    }


    @Test
    public void rechercherDesUtilisateursParPseudo() throws Exception {
        double[] p = nouveauLieu();
        String zephyrin = autre("Zephyrin", p[0] + 0.01, p[1]);
        // Zephyra signs up next, so the poster call just after runs as her; Ulysse, signed up
        // later, posts nothing.
        autre("Zephyra", p[0] + 0.02, p[1]);
        poster("Atelier poterie samedi", "quartier");
        autre("Ulysse", p[0] + 0.03, p[1]);
        inscrire(nouvelEmail("chercheuse"), "Chercheuse", p[0], p[1]);
        ConfigFactory.getInstance().setDidacticielVu("tuto_mp");
        FilPublicationsActivity fil = demarre(p[0], p[1]);

        // from the drawer: the text is trimmed, the search has no minimum length
        fil.goRechercheUser(null);
        RechercheUserActivity recherche = suivant(RechercheUserActivity.class);
        EditText champ = recherche.findViewById(R.id.termes_recherche);
        RecyclerView rv = recherche.findViewById(R.id.recyclerView);
        // The lower-case zephyr finds both Zephyrin and Zephyra, so this search ignores case,
        // unlike the follow list's filter.
        champ.setText("  zephyr ");
        champ.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("zephyr", champ.getText().toString());
        // Waits for both rows and for the second to be laid out before a row is looked up and
        // clicked.
        until(() -> rv.getAdapter().getItemCount() == 2 && rv.findViewHolderForAdapterPosition(1) != null);
        assertEquals(View.GONE, recherche.findViewById(R.id.noresult).getVisibility());
        ligne(rv, zephyrin, u -> u.id).findViewById(R.id.pseudo).performClick();
        ProfileActivity profil = suivant(ProfileActivity.class);
        until(() -> texte(profil, R.id.text_pseudo).equals("Zephyrin"));

        // pre-filled from the feed's search: no publication is by "@Ulysse"
        until(() -> fil.rowsArrayList.stream().anyMatch(pub -> pub != null && pub.sender != null));
        EditText champFil = fil.findViewById(R.id.termes_recherche);
        // With the @ prefix the feed search finds no publication; the no-result dialog's positive
        // button opens user search pre-filled with Ulysse, without the @.
        champFil.setText("@Ulysse");
        fil.filtrePubs(null);
        dialogue(fil.getString(R.string.aucun_resultat)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RechercheUserActivity depuisFil = suivant(RechercheUserActivity.class);
        RecyclerView rv2 = depuisFil.findViewById(R.id.recyclerView);
        until(() -> rv2.getAdapter().getItemCount() == 1);
        assertEquals("Ulysse", texte(depuisFil, R.id.termes_recherche));

        // pre-filled from the conversations' search
        fil.goConversationsPrivees(null);
        ListeConversationsPriveesActivity convs = suivant(ListeConversationsPriveesActivity.class);
        ((EditText) convs.findViewById(R.id.termes_recherche)).setText("Zephyra");
        convs.filtrer(null);
        dialogue(convs.getString(R.string.aucun_resultat)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RechercheUserActivity depuisConvs = suivant(RechercheUserActivity.class);
        RecyclerView rv3 = depuisConvs.findViewById(R.id.recyclerView);
        // Zephyrin does not contain Zephyra, so one user is listed.
        until(() -> rv3.getAdapter().getItemCount() == 1);
        assertTrue(convs.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** Another user, signed up at lng#lat (the session is theirs until the next sign-up). */
    private static String autre(String pseudo, double lng, double lat) {
        // The e-mail is built from the lower-cased pseudo; the returned value is used as the
        // user's id throughout the tests.
        return inscrire(nouvelEmail(pseudo.toLowerCase()), pseudo, lng, lat);
    }

    /** A first private message from the current session's user. */
    private static void ecrireA(String userId, String texte) {
        // Only the text and the recipient id are set; call runs the request synchronously in the
        // current session.
        AddMessageToConversationWS ws = new AddMessageToConversationWS(null, null, texte, null, userId, null);
        ws.call();
        // On failure the assertion message is the web service's error text.
        assertTrue(ws.getErrorMessageLowercase(), ws.wsHasSucceeded());
    }

    /** The feed's row of a publication by this user: its avatar opens the profile. */
    private static ProfileActivity profilDepuisLeFil(FilPublicationsActivity fil, String userId) {
        // Each poll scans the adapter's items for a publication by userId whose row is laid out;
        // the last such row found is kept.
        RecyclerView rv = fil.findViewById(R.id.recyclerView);
        ListePublicationsAdapter adapter = (ListePublicationsAdapter) rv.getAdapter();
        View[] ligne = {null};
        until(() -> {
            List<Publication> l = adapter.mItemList;
            for (int i = 0; i < l.size(); i++)
                if (l.get(i) != null && l.get(i).sender != null && userId.equals(l.get(i).sender.id)
                        && rv.findViewHolderForAdapterPosition(i) != null)
                    ligne[0] = rv.findViewHolderForAdapterPosition(i).itemView;
            return ligne[0] != null;
        });
        ligne[0].findViewById(R.id.picture_sender).performClick();
        ProfileActivity profil = suivant(ProfileActivity.class);
        // The context menu shows only on another user's loaded profile, so its visibility marks
        // the profile as ready.
        until(() -> profil.findViewById(R.id.contextmenu).getVisibility() == View.VISIBLE);
        return profil;
    }

    /** The laid-out row of a user list whose user has this id. */
    private static View ligne(RecyclerView rv, String id, Function<User, String> cle) {
        // Each poll looks at every position and keeps the last laid-out row whose key, taken by
        // cle, equals id.
        View[] v = {null};
        until(() -> {
            for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
                // Only the follow list adapter and the user list adapter are handled, through
                // their mItemList; any other adapter makes the cast fail.
                User u = rv.getAdapter() instanceof com.zenvilin.proxima.adapters.ListeAbonnementsAdapter
                        ? ((com.zenvilin.proxima.adapters.ListeAbonnementsAdapter) rv.getAdapter()).mItemList.get(i)
                        : ((com.zenvilin.proxima.adapters.ListeUsersAdapter) rv.getAdapter()).mItemList.get(i);
                if (h != null && id.equals(cle.apply(u)))
                    v[0] = h.itemView;
            }
            return v[0] != null;
        });
        return v[0];
    }

    /** The reason field of the dialog the profile opened. */
    private static EditText raisonDemandee() {
        // Polls until the latest dialog exists and holds the input field, which the report flow
        // adds after its first confirmation.
        EditText[] e = {null};
        until(() -> ShadowDialog.getLatestDialog() != null
                && (e[0] = ShadowDialog.getLatestDialog().findViewById(R.id.input)) != null);
        return e[0];
    }

    private static String texte(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
