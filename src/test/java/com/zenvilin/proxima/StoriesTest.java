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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.proxima.activities.CreerStoryActivity;
import com.zenvilin.proxima.activities.DetailConversationPriveeActivity;
import com.zenvilin.proxima.activities.FilPublicationsActivity;
import com.zenvilin.proxima.activities.ProfileActivity;
import com.zenvilin.proxima.activities.SplashscreenActivity;
import com.zenvilin.proxima.activities.StoryViewActivity;
import com.zenvilin.proxima.adapters.ListeStoriesAdapter;
import com.zenvilin.proxima.buffers.LastPubList;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.Story;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.utilities.GifEditText;
import com.zenvilin.proxima.webservices.stories.AjouterStoryWS;
import com.zenvilin.proxima.webservices.tools.UploadPictureWS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import stubserver.Store;

/** Stories: created, viewed, liked, answered, reported and deleted through the screens. */
public class StoriesTest extends AppTest {

    /** Each test has its own place, far from the others' (the feed may widen its radius). */
    private static double lieu = -175;

    /**
     * Moves 12 degrees of longitude east on each call and returns {longitude, latitude}, the order
     * that inscrire and demarre take. The first call gives {-163, 12} and the second {-151, 12}.
     * The counter is static, so it keeps moving across tests in the same run.
     */
    private static double[] nouveauLieu() {
        lieu += 12;
        return new double[]{lieu, 12};
    }


    @Test
    public void creerUneStoryPhotoEtTexteDepuisLeFil() throws Exception {
        double[] p = nouveauLieu();
        String moi = inscrire(nouvelEmail("conteuse"), "Conteuse", p[0], p[1]);
        FilPublicationsActivity fil = demarre(p[0], p[1]);

        CreerStoryActivity cs = ouvreCreation(fil, 0);
        // Menu item 0 starts the camera for a result with request code 1. demande skips any other
        // activity started before it.
        ShadowActivity.IntentForResult photo = demande(cs, 1);
        // the camera writes its picture where the FileProvider uri points (the cache dir)
        Uri sortie = photo.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(cs.getCacheDir(), sortie.getLastPathSegment()))) {
            out.write(jpeg());
        }
        // The result carries no data intent, and the picture preview still becomes visible. That
        // shows the screen takes the picture from the output file it asked for, which now holds
        // the JPEG bytes.
        shadowOf(cs).receiveResult(photo.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, cs.findViewById(R.id.uploaded_pic).getVisibility());

        ((EditText) cs.findViewById(R.id.edit_message)).setText("  Coucher de soleil sur le port ");
        TextView incrustation = cs.findViewById(R.id.incrustation_texte);
        assertEquals(View.VISIBLE, incrustation.getVisibility());
        // The overlay shows the message trimmed: the two leading spaces and the trailing one are
        // gone.
        assertEquals("Coucher de soleil sur le port", incrustation.getText().toString());

        cs.findViewById(R.id.boutonpublish).performClick();
        until(() -> ShadowToast.showedToast(cs.getString(R.string.storie_envoyee)));
        Object story = storyDe(moi);
        assertEquals("Coucher de soleil sur le port", champ(story, "message"));
        // The stored csl field is 1, and a file under the carousel name built with index 1 and
        // this story's id is present, so the photo went up under that name.
        assertEquals(1, champ(story, "csl"));
        assertTrue(server.store.files.containsKey(Story.getUrlImagePourCarrouselWithExtension(1, (String) champ(story, "id"))));
        // The screen closes itself some time after the toast. Three seconds of main-looper time
        // let that delayed step run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(cs.isFinishing());
    }

    @Test
    public void creerUneStoryImageDeGalerieEtGif() throws Exception {
        double[] p = nouveauLieu();
        String moi = inscrire(nouvelEmail("galerie"), "Galeriste", p[0], p[1]);
        FilPublicationsActivity fil = demarre(p[0], p[1]);

        // Menu item 1 opens the gallery. Its pick is matched by request code 0x1A6E and answered
        // with a file uri to a JPEG in the cache dir.
        CreerStoryActivity cs = ouvreCreation(fil, 1);
        ShadowActivity.IntentForResult choix = demande(cs, 0x1A6E);
        File image = fichier("galerie", ".jpg", jpeg());
        shadowOf(cs).receiveResult(choix.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals(View.VISIBLE, cs.findViewById(R.id.btnFermer).getVisibility());

        // a GIF from the keyboard, committed as the keyboard does it
        GifEditText message = cs.findViewById(R.id.edit_message);
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection gives the connection a keyboard would use. commitContent passes
        // a content uri, an image/gif description and the web link, and the preview turning
        // visible shows that the edit text took it.
        InputConnection ic = message.onCreateInputConnection(info);
        Uri gif = Uri.parse("https://media.example/danse.gif");
        ic.commitContent(new InputContentInfo(Uri.parse("content://clavier/danse"),
                new ClipDescription("gif", new String[]{"image/gif"}), gif), 0, null);
        assertEquals(View.VISIBLE, cs.findViewById(R.id.apercugif).getVisibility());

        cs.goPublish(null);
        until(() -> ShadowToast.showedToast(cs.getString(R.string.storie_envoyee)));
        Object story = storyDe(moi);
        assertEquals(gif.toString(), champ(story, "extUrl"));
        assertEquals("", champ(story, "message"));
        assertTrue(server.store.files.containsKey(Story.getUrlImagePourCarrouselWithExtension(1, (String) champ(story, "id"))));
    }

    @Test
    public void creerUneStoryVideoDureeEtTailleVerifiees() throws Exception {
        double[] p = nouveauLieu();
        String moi = inscrire(nouvelEmail("cineaste"), "Cineaste", p[0], p[1]);
        FilPublicationsActivity fil = demarre(p[0], p[1]);
        Context ctx = RuntimeEnvironment.getApplication();

        // too long: 20 s
        CreerStoryActivity cs = ouvreCreation(fil, 2);
        // video() makes a 1000-byte file and registers a 20000 ms duration for it, so only the
        // duration can cause the refusal.
        File longue = video("longue", 20000, 1000);
        filmer(cs, longue);
        // The same refusal text is used for the duration case and the size case. Its neutral
        // button dismisses the dialog, and uploader_pic is visible again.
        AlertDialog refus = dialogue(cs.getString(R.string.video_trop_grosse));
        refus.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(View.VISIBLE, cs.findViewById(R.id.uploader_pic).getVisibility());

        // too big: 21 MB
        File grosse = video("grosse", 10000, 21L * 1024 * 1024);
        // 21L * 1024 * 1024 is 22,020,096 bytes, with an accepted 10 s duration, so here only the
        // size differs from the clip that is kept below.
        filmer(cs, grosse);
        refus = dialogue(cs.getString(R.string.video_trop_grosse));
        refus.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // 10 s and small: kept and sent
        File bonne = video("bonne", 10000, 2000);
        filmer(cs, bonne);
        // With 10000 ms and 2000 bytes, the clip is kept and shown in the video preview.
        assertEquals(View.VISIBLE, cs.findViewById(R.id.uploaded_video).getVisibility());
        cs.goPublish(null);
        until(() -> ShadowToast.showedToast(ctx.getString(R.string.storie_envoyee)));
        Object story = storyDe(moi);
        // The stored vdo field is "mp4". The file under the video path built from that id and
        // extension is exactly 2000 bytes, the size of the clip sent.
        assertEquals("mp4", champ(story, "vdo"));
        String chemin = Story.getUrlVideoWithExtension((String) champ(story, "id"), "mp4");
        assertEquals(2000, server.store.files.get(chemin).length);
    }


    @Test
    public void voirLesStoriesDuFilDefilementTapVideoGif() throws Exception {
        double[] p = nouveauLieu();
        // a second apart: the wire dates (to the second) order them, newest first
        storyDAutrui("Gifeuse", p[0] + 0.02, p[1], "Regardez", null, "https://media.example/chat.gif");
        // Sleeping 1.1 s puts each story in a later second than the one before, so the viewer
        // meets them in the order Bob, Videaste, Gifeuse.
        Thread.sleep(1100);
        storyDAutrui("Videaste", p[0] + 0.01, p[1], "Ma rue", "mp4", null);
        Thread.sleep(1100);
        storyDAutrui("Bob", p[0] + 0.03, p[1], "Bonjour d'à côté", "jpg", null);
        // Read right after Bob's sign-up and before the reader's own inscrire replaces the current
        // user, so this is Bob's id.
        String bob = ConfigFactory.getInstance().getUid();
        inscrire(nouvelEmail("lectrice"), "Lectrice", p[0], p[1]);
        FilPublicationsActivity fil = demarre(p[0], p[1]);

        StoryViewActivity sv = ouvreStoryDuFil(fil, bob);
        assertEquals("Bob", ((TextView) sv.findViewById(R.id.pseudo_sender_pub)).getText().toString());
        assertEquals("Bonjour d'à côté", ((TextView) sv.findViewById(R.id.texte_pub)).getText().toString());
        // Bob is 0.03 degrees of longitude east at latitude 12, about 0.03 × 111.3 × cos 12° ≈ 3.3
        // km, so the shown distance contains a 3.
        assertTrue(((TextView) sv.findViewById(R.id.distance)).getText().toString().contains("3"));
        View carrousel = sv.findViewById(R.id.carrousel_pub);
        assertEquals(View.VISIBLE, carrousel.getVisibility());

        // a tap on the picture: next story (the video), whose timer waits for the clip
        carrousel.findViewById(R.id.imageView).performClick();
        assertEquals("Videaste", ((TextView) sv.findViewById(R.id.pseudo_sender_pub)).getText().toString());
        android.widget.VideoView video = sv.findViewById(R.id.video);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, carrousel.getVisibility());
        String url = shadowOf(video).getVideoURIString();
        // The shadow player knows no media by itself. The URL gets a 4000 ms duration and no
        // preparation delay, and a prepared player is then handed to the view's own listener, as
        // real playback would start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(url);
        mp.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(mp);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // the clip's 4 s run out: the GIF story comes by itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Six seconds have passed since preparation, more than the 4000 ms clip. The viewer has
        // moved to the GIF story, shown in picture_pub, with the video hidden.
        assertEquals("Gifeuse", ((TextView) sv.findViewById(R.id.pseudo_sender_pub)).getText().toString());
        assertEquals(View.VISIBLE, sv.findViewById(R.id.picture_pub).getVisibility());
        assertEquals(View.GONE, video.getVisibility());

        // "Suivante" on the last story: no more stories, the viewer is left
        shadowOf(sv).setIsTaskRoot(false); // it was opened over the feed
        sv.goSuivante(null);
        // A short idle lets the viewer's reaction to goSuivante run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(sv.isFinishing());
    }

    @Test
    public void voirUneStoryDepuisUnProfilEtUneNotification() throws Exception {
        double[] p = nouveauLieu();
        String bobStory = storyDAutrui("Bobette", p[0] + 0.01, p[1], "Fête des voisins", null, null);
        String bob = ConfigFactory.getInstance().getUid();
        inscrire(nouvelEmail("voisin"), "Voisin", p[0], p[1]);
        demarre(p[0], p[1]);
        // Waits until the feed has put Bob's story into LastPubList before the notification and
        // profile entry points are tried.
        until(() -> LastPubList.getInstance().hasUserIdAStory(bob));

        // from a tapped push notification "story" (its target: the story)
        Intent notif = new Intent(RuntimeEnvironment.getApplication(), SplashscreenActivity.class)
                .putExtra("t", "story").putExtra("v", bobStory).putExtra("message", "Bobette a publié une story");
        // A new Splash carrying the notification extras is expected to go straight to the story
        // viewer instead of the feed.
        Robolectric.buildActivity(SplashscreenActivity.class, notif).setup();
        StoryViewActivity depuisNotif = suivant(StoryViewActivity.class);
        assertEquals("Bobette", ((TextView) depuisNotif.findViewById(R.id.pseudo_sender_pub)).getText().toString());
        assertEquals("Fête des voisins", ((TextView) depuisNotif.findViewById(R.id.texte_pub)).getText().toString());

        // from the profile's story link
        ProfileActivity profil = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("userid", bob)).setup().get();
        View lien = profil.findViewById(R.id.story);
        // The link becomes visible after the profile has loaded, so the click waits for that.
        until(() -> lien.getVisibility() == View.VISIBLE);
        // Time is frozen before the click, so the viewer's timer cannot run out at the first idle.
        // That is why the timer bar is still visible afterwards.
        figeLeTemps();
        lien.performClick();
        StoryViewActivity sv = suivant(StoryViewActivity.class);
        assertEquals("Fête des voisins", ((TextView) sv.findViewById(R.id.texte_pub)).getText().toString());
        assertEquals(View.VISIBLE, sv.findViewById(R.id.progressbartimer).getVisibility());
    }


    @Test
    public void aimerUneStory() throws Exception {
        double[] p = nouveauLieu();
        String story = storyDAutrui("Aimee", p[0] + 0.01, p[1], "Mon jardin", null, null);
        String aimee = ConfigFactory.getInstance().getUid();
        inscrire(nouvelEmail("fan"), "Fan", p[0], p[1]);
        StoryViewActivity sv = ouvreStoryDuFil(demarre(p[0], p[1]), aimee);
        // The delete button is hidden on someone else's story. On one's own story it is shown and
        // the like button is hidden, as supprimerMaStoryApresConfirmation checks.
        assertEquals(View.GONE, sv.findViewById(R.id.btnSupprimer).getVisibility());

        sv.findViewById(R.id.btnLike).performClick();
        until(() -> sv.findViewById(R.id.btnLiked).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, sv.findViewById(R.id.btnLike).getVisibility());
        assertTrue(((java.util.Set<?>) champDeStory(story, "likes")).contains(ConfigFactory.getInstance().getUid()));
        // The flag turns true if any stored notification goes to Aimee, has type story, targets
        // this story and names the fan in its message.
        boolean prevenue = false;
        for (Store.Notif n : server.store.notifs)
            prevenue |= n.userId.equals(aimee) && n.type.equals("story") && n.targetId.equals(story) && n.message.contains("Fan");
        assertTrue(prevenue);
    }

    @Test
    public void repondreAUneStoryEnMessagePrive() throws Exception {
        double[] p = nouveauLieu();
        storyDAutrui("Auteure", p[0] + 0.01, p[1], "Qui vient courir ?", null, null);
        String auteure = ConfigFactory.getInstance().getUid();
        inscrire(nouvelEmail("coureur"), "Coureur", p[0], p[1]);
        String moi = ConfigFactory.getInstance().getUid();
        StoryViewActivity sv = ouvreStoryDuFil(demarre(p[0], p[1]), auteure);

        // The comment button opens a private conversation addressed to the story's author, not a
        // comment on the story.
        sv.findViewById(R.id.btnComment).performClick();
        DetailConversationPriveeActivity conv = suivant(DetailConversationPriveeActivity.class);
        assertEquals("Auteure", ((TextView) conv.findViewById(R.id.pseudo_dest)).getText().toString());
        // The conversation first asks whether to start messaging, with the author's pseudo put in
        // place of _PSEUDO_. The positive button accepts.
        dialogue(conv.getString(R.string.commencer_mp).replace("_PSEUDO_", "Auteure")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) conv.findViewById(R.id.texte_commentaire)).setText("Moi ! À quelle heure ?");
        conv.goAjout(null);
        until(() -> {
            for (Store.Conv c : server.store.convs.values())
                if (c.members.contains(moi) && c.members.contains(auteure) && !c.msgs.isEmpty())
                    return c.msgs.get(0).content.equals("Moi ! À quelle heure ?");
            return false;
        });
    }

    @Test
    public void signalerUneStoryRaisonFacultative() throws Exception {
        double[] p = nouveauLieu();
        String story = storyDAutrui("Douteux", p[0] + 0.01, p[1], "Achetez ici", null, null);
        String douteux = ConfigFactory.getInstance().getUid();
        inscrire(nouvelEmail("vigilant"), "Vigilant", p[0], p[1]);
        StoryViewActivity sv = ouvreStoryDuFil(demarre(p[0], p[1]), douteux);
        List<?> signalements = (List<?>) champDeStory(story, "reports");
        View panneau = sv.findViewById(R.id.signaleFragment);

        // no reason: sent as an empty one
        sv.goSignaler(null);
        assertEquals(View.VISIBLE, panneau.getVisibility());
        panneau.findViewById(R.id.boutonsignaler).performClick();
        until(() -> signalements.size() == 1);
        assertEquals("", signalements.get(0));
        until(() -> panneau.getVisibility() == View.GONE);
        assertTrue(ShadowToast.showedToast(sv.getString(R.string.story_signalee_exclam)));

        // with a reason, sent by the keyboard's Done
        sv.goSignaler(null);
        EditText raison = panneau.findViewById(R.id.edit_message);
        raison.setText("  publicité déguisée ");
        // The keyboard's Done action submits the panel as its button does. The reason arrives
        // trimmed of its two leading spaces and its trailing space.
        raison.onEditorAction(EditorInfo.IME_ACTION_DONE);
        until(() -> signalements.size() == 2);
        assertEquals("publicité déguisée", signalements.get(1));
    }


    @Test
    public void supprimerMaStoryApresConfirmation() throws Exception {
        double[] p = nouveauLieu();
        String moi = inscrire(nouvelEmail("ephemere"), "Ephemere", p[0], p[1]);
        // There is no new sign-up here, so the story belongs to the current user, moi.
        String story = nouvelleStory("À effacer", null, null);
        StoryViewActivity sv = ouvreStoryDuFil(demarre(p[0], p[1]), moi);
        assertEquals(View.VISIBLE, sv.findViewById(R.id.btnSupprimer).getVisibility());
        assertEquals(View.GONE, sv.findViewById(R.id.btnLike).getVisibility());

        // "non" keeps it
        sv.findViewById(R.id.btnSupprimer).performClick();
        AlertDialog confirmation = dialogue(sv.getString(R.string.supprimer_story));
        confirmation.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the dialog's answer, time being frozen
        assertFalse(confirmation.isShowing());
        assertNotNull(stories().get(story));

        sv.findViewById(R.id.btnSupprimer).performClick();
        dialogue(sv.getString(R.string.supprimer_story)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        suivant(FilPublicationsActivity.class);
        assertTrue(ShadowToast.showedToast(sv.getString(R.string.story_supprimee)));
        assertNull(stories().get(story));
        assertFalse(LastPubList.getInstance().hasUserIdAStory(moi));
    }

    // ------------------------------------------------------------------ the screens' way in

    /** The signed-up user starts the app with a device position: Splash, then the feed with its profile. */
    static FilPublicationsActivity demarre(double lng, double lat) {
        // The charter is marked as accepted, so no charter step stands between Splash and the
        // feed.
        ConfigFactory.getInstance().setCharteAcceptee();
        ConfigFactory.getInstance().propositionElargissementFaite = true;    // consent asked once per run
        // appareilA gives the device position the feed is opened at. Permissions are granted up
        // front so no permission prompt interrupts the screens.
        appareilA(lng, lat);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Robolectric.buildActivity(SplashscreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // The feed is the activity Splash starts. The wait below makes sure the logged user's
        // profile has loaded before the caller acts on the feed.
        FilPublicationsActivity fil = suivant(FilPublicationsActivity.class);
        until(() -> UserProfile.getInstance().getLoggedUserProfile() != null);
        return fil;
    }

    /** The feed's own avatar, then the background menu's choice (0 photo, 1 gallery, 2 video). */
    private static CreerStoryActivity ouvreCreation(FilPublicationsActivity fil, int choix) {
        // The feed's own avatar opens the creation screen. That screen first asks for a background
        // through a list dialog, found here by its title.
        fil.findViewById(R.id.icone_creer_story).performClick();
        CreerStoryActivity cs = suivant(CreerStoryActivity.class);
        shadowOf(dialogue(cs.getString(R.string.creer_un_fond_a_partir_de))).clickOnItem(choix);
        return cs;
    }

    /** The camera answers the video request with a clip of the given length (ms) and size (bytes). */
    private static void filmer(CreerStoryActivity cs, File clip) {
        // Request code 35 is the video capture. Any other activity started for a result before it
        // is skipped.
        ShadowActivity.IntentForResult camera = demande(cs, 35);
        if (camera == null) { // the screen's own button asks again after a refusal
            cs.showTakePicMenu(null);
            shadowOf(dialogue(cs.getString(R.string.creer_un_fond_a_partir_de))).clickOnItem(2);
            camera = demande(cs, 35);
        }
        shadowOf(cs).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        // Idles the main looper so the screen checks the clip and shows either the preview or the
        // refusal dialog before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest dialog shown whose title or message is this text (the feed may show its own meanwhile). */
    static AlertDialog dialogue(String texte) {
        // A one-slot array lets the lambda pass its find back out.
        AlertDialog[] trouve = {null};
        until(() -> {
            List<android.app.Dialog> l = ShadowAlertDialog.getShownDialogs();
            // Searches from the newest shown dialog down and stops at the first match, so an older
            // dialog with the same text is passed over. String.valueOf lets a dialog with no title
            // or no message be compared without failing.
            for (int i = l.size() - 1; i >= 0 && trouve[0] == null; i--)
                if (l.get(i) instanceof AlertDialog && l.get(i).isShowing()) {
                    ShadowAlertDialog sd = shadowOf((AlertDialog) l.get(i));
                    if (texte.equals(String.valueOf(sd.getTitle())) || texte.equals(String.valueOf(sd.getMessage())))
                        trouve[0] = (AlertDialog) l.get(i);
                }
            return trouve[0] != null;
        });
        return trouve[0];
    }

    /** The next activity started for a result with this request code (others started before are passed). */
    private static ShadowActivity.IntentForResult demande(Activity act, int code) {
        ShadowActivity.IntentForResult r;
        // Drains the started-for-result requests until one has the code. It returns null when none
        // matches, and requests with other codes are dropped, not kept for later calls.
        while ((r = shadowOf(act).getNextStartedActivityForResult()) != null && r.requestCode != code)
            ;
        return r;
    }

    /**
     * setLength gives the file its size without writing any content. The duration is registered
     * with Robolectric's shadow metadata retriever under the file's uri, so a retriever opened on
     * that uri reports dureeMs.
     */
    private static File video(String nom, long dureeMs, long taille) throws Exception {
        File f = File.createTempFile(nom, ".mp4", RuntimeEnvironment.getApplication().getCacheDir());
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(taille);
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(f)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(dureeMs));
        return f;
    }

    /** The row of avatars over the feed: the given user's avatar opens their stories. */
    static StoryViewActivity ouvreStoryDuFil(FilPublicationsActivity fil, String userId) {
        RecyclerView rang = fil.findViewById(R.id.recyclerViewStories);
        ListeStoriesAdapter adapter = (ListeStoriesAdapter) rang.getAdapter();
        int[] pos = {-1};
        until(() -> {
            // Keeps the last index whose id is userId, then waits until that row has a bound view
            // holder, since a row with no holder has no view to click.
            for (int i = 0; i < adapter.mItemList.size(); i++)
                if (adapter.mItemList.get(i).id.equals(userId))
                    pos[0] = i;
            return pos[0] >= 0 && rang.findViewHolderForAdapterPosition(pos[0]) != null;
        });
        // Time is frozen just before the viewer opens, so its timer does not run through the
        // stories at the first idle.
        figeLeTemps();
        rang.findViewHolderForAdapterPosition(pos[0]).itemView.findViewById(R.id.picture_sender).performClick();
        return suivant(StoryViewActivity.class);
    }

    /**
     * The viewer's timer is an animation: Robolectric otherwise runs its frames, advancing the clock, at the
     * first idle. From here on, time passes only when a test lets it (idleFor).
     */
    static void figeLeTemps() {
        ShadowChoreographer.setPaused(true);
    }

    // ------------------------------------------------------------------ others' stories (made before the user under test signs up)

    /** Signs another user up at lng#lat and publishes a story for them; media "jpg" or "mp4" is uploaded. */
    static String storyDAutrui(String pseudo, double lng, double lat, String texte, String media, String gif) throws Exception {
        // Signing up makes this user the current one, so the story below is published as them. The
        // address is built from the lowercased pseudo.
        inscrire(nouvelEmail(pseudo.toLowerCase()), pseudo, lng, lat);
        return nouvelleStory(texte, media, gif);
    }

    static String nouvelleStory(String texte, String media, String gif) throws Exception {
        // Passes a 20000f radius, 1 only for jpg media and 0 otherwise, "mp4" only for a video,
        // and the GIF link only when one is given.
        AjouterStoryWS ws = new AjouterStoryWS(null, texte, 20000f, "jpg".equals(media) ? 1 : 0,
                "mp4".equals(media) ? "mp4" : null, gif == null ? null : Uri.parse(gif));
        ws.call();
        assertTrue(ws.getErrorMessageLowercase(), ws.wsHasSucceeded());
        String id = ws.getGeneratedPubId();
        if (media != null) {
            // The same JPEG bytes are uploaded in both media cases. Only the target name differs,
            // the video path or the carousel path with index 1, sent with the kind "story".
            File f = fichier("media", "." + media, jpeg());
            String nom = "mp4".equals(media) ? Story.getUrlVideo(id) : Story.getUrlImagePourCarrousel(1, id);
            UploadPictureWS up = new UploadPictureWS(null, f, null, "story", nom);
            up.call();
            assertTrue(up.getErrorMessageLowercase(), up.wsHasSucceeded());
        }
        return id;
    }

    /** A small real JPEG picture. */
    private static byte[] jpeg() {
        // A 64 × 48 bitmap filled with one colour and compressed as JPEG at quality 90, so the
        // screens decode real image data.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static File fichier(String nom, String ext, byte[] contenu) throws Exception {
        File f = File.createTempFile(nom, ext, RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(contenu);
        }
        return f;
    }

    // ------------------------------------------------------------------ what the stand-in stored

    /** The stand-in's stories, kept by its story handler (package-private there). */
    private static Map<?, ?> stories() throws Exception {
        // StoriesHandlers.of(store) gives the handler tied to this store. Its private stories
        // field is the map of stored stories, keyed by story id, as the get(story) calls in the
        // tests use it.
        Class<?> c = Class.forName("stubserver.StoriesHandlers");
        Method of = c.getDeclaredMethod("of", Store.class);
        of.setAccessible(true);
        Field f = c.getDeclaredField("stories");
        f.setAccessible(true);
        return (Map<?, ?>) f.get(of.invoke(null, server.store));
    }

    /** The newest story of a user, or null. */
    private static Object storyDe(String userId) throws Exception {
        // Keeps the last match in the map's iteration order.
        Object dernier = null;
        for (Object st : stories().values())
            if (champ(st, "userId").equals(userId))
                dernier = st;
        return dernier;
    }

    private static Object champDeStory(String storyId, String nom) throws Exception {
        return champ(stories().get(storyId), nom);
    }

    private static Object champ(Object o, String nom) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        Field f = o.getClass().getDeclaredField(nom);
        f.setAccessible(true);
        return f.get(o);
    }
}



