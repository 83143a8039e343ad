/*
 * Exercises the app's publication screens under Robolectric against the local test server, end to
 * end: helpers from FilPublicationsTest and AppTest create users and publications, screens are
 * opened from the feed or from a splash-screen intent, the test acts on views, then checks both
 * the UI (toasts, dialogs, visibility) and what the server stored. ConfigFactory is a shared
 * singleton holding the current uid, token and location, so the order of user-creating calls
 * decides who each later web-service call acts as; session and reprendre save and restore that
 * identity. Asynchronous work is awaited by polling with until rather than by fixed waits.
 */
package com.zenvilin.proxima;

import static com.zenvilin.proxima.FilPublicationsTest.bouton;
import static com.zenvilin.proxima.FilPublicationsTest.demarrer;
import static com.zenvilin.proxima.FilPublicationsTest.dialogue;
import static com.zenvilin.proxima.FilPublicationsTest.lance;
import static com.zenvilin.proxima.FilPublicationsTest.lieu;
import static com.zenvilin.proxima.FilPublicationsTest.message;
import static com.zenvilin.proxima.FilPublicationsTest.rang;
import static com.zenvilin.proxima.FilPublicationsTest.poster;
import static com.zenvilin.proxima.FilPublicationsTest.publier;
import static com.zenvilin.proxima.FilPublicationsTest.rangee;
import static com.zenvilin.proxima.FilPublicationsTest.textes;
import static com.zenvilin.proxima.FilPublicationsTest.toast;
import static com.zenvilin.proxima.FilPublicationsTest.utilisateur;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.proxima.activities.CommentairesPublicationActivity;
import com.zenvilin.proxima.activities.CreerPublicationActivity;
import com.zenvilin.proxima.activities.FilPublicationsActivity;
import com.zenvilin.proxima.activities.MapsPublicationsActivity;
import com.zenvilin.proxima.activities.ProfileActivity;
import com.zenvilin.proxima.activities.PublicationsEnregistreesActivity;
import com.zenvilin.proxima.activities.PublicationsUserActivity;
import com.zenvilin.proxima.activities.SplashscreenActivity;
import com.zenvilin.proxima.activities.TopPubsActivity;
import com.zenvilin.proxima.adapters.ListePublicationsAdapter;
import com.zenvilin.proxima.buffers.CurrentPublication;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.publications.AjouterPublicationWS;
import com.zenvilin.proxima.webservices.publications.GetCommentsOnPubWS;
import com.zenvilin.proxima.webservices.tools.UploadPictureWS;
import com.zenvilin.proxima.webservices.publications.GetDetailPublicationWS;
import com.zenvilin.proxima.webservices.publications.LikerPublicationWS;
import com.zenvilin.proxima.webservices.publications.PostCommentairePubWS;
import com.zenvilin.proxima.webservices.relations.BlockUserWS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Publications, from the feed the start opens. */
public class PublicationsTest extends AppTest {

    /** Session of the user under test, kept while another user posts in the background. */
    static String[] session() {
        // Snapshot of the identity the web services currently act as, as [uid, token]; reprendre
        // takes this exact layout back.
        ConfigFactory c = ConfigFactory.getInstance();
        return new String[] { c.getUid(), c.getAuthToken() };
    }

    /**
     * Restores a snapshot from session() and also resets the location to l, because switching
     * users elsewhere can move the shared location. s must have two entries and l at least two
     * (latitude, longitude).
     */
    static void reprendre(String[] s, double[] l) {
        ConfigFactory.getInstance().setUid(s[0]);
        ConfigFactory.getInstance().setAuthToken(s[1]);
        ConfigFactory.getInstance().setLocation(position(l[0], l[1]));
    }

    /** What the stand-in holds for the publication, as the app reads it. */
    static Publication stockee(String pubId) {
        // The null first argument and the direct call() run the request on the test thread and
        // return only when it is done, so the result can be read right after. A failed request
        // yields null, which supprimerMaPublication relies on to prove a deletion.
        GetDetailPublicationWS ws = new GetDetailPublicationWS(null, pubId);
        ws.call();
        return ws.wsHasSucceeded() ? ws.getPublication() : null;
    }

    /**
     * Writes a blank square PNG of side cote into the app's cache dir and returns it, e.g.
     * image("a.png", 300) gives a 300×300 file that Uri.fromFile can hand to the screens as a
     * picked picture.
     */
    static File image(String nom, int cote) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), nom);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(cote, cote, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * Grants on the application's shadow, so the app's own permission checks pass with no request
     * dialog.
     */
    static void permissions(String... p) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p);
    }

    /** A feed showing one publication of another user nearby; returns the feed. */
    static FilPublicationsActivity filAvec(double[] l, String texte, String... tags) {
        // The publication is made under whichever session is active before utilisateur runs, so it
        // belongs to someone other than the reader, 0.01 degrees of longitude away. utilisateur
        // then logs the reader in at l, and the feed is polled until that row has loaded.
        publier(l[0], l[1] + 0.01, texte, tags);
        utilisateur("Lecteur", l[0], l[1]);
        FilPublicationsActivity fil = demarrer();
        until(() -> textes(fil.rowsArrayList).contains(texte));
        return fil;
    }

    /**
     * rang gives the row's position in the feed and rangee its view; clicking the comment button
     * starts the comments screen, which suivant returns.
     */
    static CommentairesPublicationActivity ouvrirCommentaires(FilPublicationsActivity fil, String texte) {
        rangee(fil, rang(fil, texte)).findViewById(R.id.buttonComm).performClick();
        return suivant(CommentairesPublicationActivity.class);
    }

    /** From the feed, the new-publication screen with a text and a tag, camera permissions granted. */
    static CreerPublicationActivity editeur(String texte, String tag) {
        // Opens the feed and goes to the editor with a null View argument. searchTag turns the
        // typed term into a selected tag, which goPublish requires. Camera and storage permissions
        // are granted last, so later media menus open without prompts.
        demarrer().goEcranCreer(null);
        CreerPublicationActivity creer = suivant(CreerPublicationActivity.class);
        ((EditText) creer.findViewById(R.id.edit_message)).setText(texte);
        ((EditText) creer.findViewById(R.id.termes_recherche)).setText(tag);
        creer.searchTag(null);
        permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return creer;
    }

    /**
     * Validation is checked in the order goPublish meets the problems: first a missing tag, then a
     * rejected tag term, then a text too short once spaces are ignored. After that two gallery
     * photos and the options are set and the stored publication is compared field by field.
     */
    @Test
    public void creerPublicationAvecPhotosDeLaGalerie() throws Exception {
        double[] l = lieu();
        String uid = utilisateur("Jardinier", l[0], l[1]);
        FilPublicationsActivity fil = demarrer();
        fil.goEcranCreer(null);
        CreerPublicationActivity creer = suivant(CreerPublicationActivity.class);
        EditText texte = creer.findViewById(R.id.edit_message);
        EditText tag = creer.findViewById(R.id.termes_recherche);

        texte.setText("Potager partagé ouvert à tous");
        creer.goPublish(null);
        // With a text but no tag yet, publishing stops at the tag check.
        assertEquals(creer.getString(R.string.selectionnez_au_moins_un_tag), toast());
        // A two-letter term is refused with the length message, and no tag is added.
        tag.setText("ab");
        creer.searchTag(null);
        assertEquals(creer.getString(R.string.saisissez_entre_2_et_10_lettres), toast());
        tag.setText("jardin");
        creer.searchTag(null);
        // " a " is refused as empty text, while the tag "jardin" from the previous step stays
        // selected.
        texte.setText(" a ");
        creer.goPublish(null);
        assertEquals(creer.getString(R.string.vous_devez_saisir_un_texte), toast());
        texte.setText("Potager partagé ouvert à tous");

        // Two photos from the picker.
        permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Item 1 of the picture menu starts the multi-picture picker as an activity for result.
        creer.showTakePicMenu(null);
        shadowOf(dialogue()).clickOnItem(1);
        ShadowActivity.IntentForResult choix = shadowOf(creer).getNextStartedActivityForResult();
        // The request code must match the one the activity routes in onActivityResult, or
        // receiveResult below would not reach the picker branch.
        assertEquals(0x1A6E, choix.requestCode);
        Intent photos = new Intent();
        // Two URIs in one ClipData model a multi-selection; the first item is built by newRawUri
        // and the second is appended.
        ClipData clip = ClipData.newRawUri("photos", Uri.fromFile(image("a.png", 300)));
        clip.addItem(new ClipData.Item(Uri.fromFile(image("b.png", 400))));
        photos.setClipData(clip);
        // Delivers RESULT_OK with the clip to the activity as if the picker had returned; the
        // carousel showing proves both pictures were taken in.
        shadowOf(creer).receiveResult(choix.intent, Activity.RESULT_OK, photos);
        assertEquals(View.VISIBLE, creer.findViewById(R.id.carrousel).getVisibility());

        ((SeekBar) creer.findViewById(R.id.distance)).setProgress(5000);
        ((CheckBox) creer.findViewById(R.id.autoriser_partage_check)).setChecked(false);
        ((CheckBox) creer.findViewById(R.id.use_localisation_exacte)).setChecked(true);
        // The slider at 5000, sharing off and exact location on must come back as
        // maxDistanceParcourue 5000.0, shareable false and exactLoc 1.
        creer.goPublish(null);
        // vu polls until the sent toast has been shown, because publishing (upload plus request)
        // finishes asynchronously.
        vu(creer, R.string.pub_envoyee_exclam);

        // Reads back every publication of uid from the server; exactly one proves goPublish sent a
        // single request.
        List<Publication> miennes = FilPublicationsTest.publications(uid);
        assertEquals(1, miennes.size());
        Publication p = miennes.get(0);
        assertEquals("Potager partagé ouvert à tous", p.contenu);
        assertTrue(p.tags.contains("jardin"));
        // Two carousel images correspond to the two clip items.
        assertEquals(2, p.nbImagesDansCarrousel);
        assertEquals(1, p.exactLoc);
        assertFalse(p.shareable);
        assertEquals(5000.0, p.maxDistanceParcourue, 0);
    }

    /**
     * Item 0 of the picture menu is the camera. It answers with no data Intent, because the app
     * reads the photo from the file it prepared, and the hide checkbox must end up as hideOnMap.
     */
    @Test
    public void creerPublicationPhotoAppareilMasquee() throws Exception {
        double[] l = lieu();
        String uid = utilisateur("Photographe", l[0], l[1]);
        CreerPublicationActivity creer = editeur("Coucher de soleil sur le port", "paysage");

        // The camera writes its photo into the file the app prepared (mCurrentPhoto), answering code 1.
        creer.showTakePicMenu(null);
        // Opens the camera branch, which also creates the target file kept in mCurrentPhoto.
        shadowOf(dialogue()).clickOnItem(0);
        ShadowActivity.IntentForResult photo = shadowOf(creer).getNextStartedActivityForResult();
        // Request code 1 is what the activity expects back for a camera result.
        assertEquals(1, photo.requestCode);
        // getDeclaredField sees only fields declared by that exact class, so the field is looked
        // up on ProxActivity, where it is declared, and made accessible to read the private file.
        java.lang.reflect.Field f = com.zenvilin.proxima.activities.ProxActivity.class.getDeclaredField("mCurrentPhoto");
        f.setAccessible(true);
        File cible = (File) f.get(creer);
        // Plays the camera: a real 640×480 JPEG is written into the prepared file so the app can
        // decode it.
        try (FileOutputStream out = new FileOutputStream(cible)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A null data Intent is enough, since the result is located through mCurrentPhoto.
        shadowOf(creer).receiveResult(photo.intent, Activity.RESULT_OK, null);
        ((CheckBox) creer.findViewById(R.id.check_hide)).setChecked(true);
        // urlImageContenu being set afterwards shows the photo was uploaded along with the
        // publication.
        creer.goPublish(null);
        vu(creer, R.string.pub_envoyee_exclam);

        Publication p = FilPublicationsTest.publications(uid).get(0);
        assertNotNull(p.urlImageContenu);
        assertTrue(p.hideOnMap);
    }

    /**
     * Item 2 of the menu records a video. A 21 MiB file is refused with a dialog; a 300 KiB one is
     * kept and uploaded byte for byte under the name derived from the publication id and "mp4".
     */
    @Test
    public void creerPublicationVideo() throws Exception {
        double[] l = lieu();
        String uid = utilisateur("Cineaste", l[0], l[1]);
        CreerPublicationActivity creer = editeur("La fanfare passe", "musique");

        // A captured video over 20 MB is refused.
        creer.showTakePicMenu(null);
        // Same menu entry for both attempts; the first result is rejected before anything is
        // uploaded.
        shadowOf(dialogue()).clickOnItem(2);
        ShadowActivity.IntentForResult camera = shadowOf(creer).getNextStartedActivityForResult();
        assertEquals(35, camera.requestCode);
        File grosse = new File(creer.getCacheDir(), "grosse.mp4");
        try (RandomAccessFile f = new RandomAccessFile(grosse, "rw")) {
            // setLength makes a file of 21 × 1024 × 1024 = 22,020,096 bytes without writing
            // content, just over the 20 MB limit the dialog reports.
            f.setLength(21L * 1024 * 1024);
        }
        shadowOf(creer).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(grosse)));
        AlertDialog d = dialogue();
        assertEquals(creer.getString(R.string.video_trop_grosse), message(d));
        // The neutral button closes the refusal so the menu can be opened again.
        bouton(d, DialogInterface.BUTTON_NEUTRAL);

        // A small one is kept and goes up under the publication's video name.
        creer.showTakePicMenu(null);
        shadowOf(dialogue()).clickOnItem(2);
        camera = shadowOf(creer).getNextStartedActivityForResult();
        File petite = new File(creer.getCacheDir(), "petite.mp4");
        try (RandomAccessFile f = new RandomAccessFile(petite, "rw")) {
            // 300 × 1024 = 307,200 bytes, well under the limit.
            f.setLength(300 * 1024);
        }
        shadowOf(creer).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(petite)));
        creer.goPublish(null);
        vu(creer, R.string.pub_envoyee_exclam);
        Publication p = FilPublicationsTest.publications(uid).get(0);
        assertTrue(p.hasVideo);
        assertEquals("mp4", p.extensionVideo);
        // The server stores files by path; Publication.getUrlVideoWithExtension gives the path the
        // app uploads to, and its length must equal the 307,200 bytes written.
        assertEquals(300 * 1024, server.store.files.get(Publication.getUrlVideoWithExtension(p.pubId, "mp4")).length);
    }

    /**
     * Text shared from another app arrives through the splash screen. The URL inside it points at
     * a local web page whose og:image the editor fetches as a link preview, and the publication is
     * saved with that image.
     */
    @Test
    public void texteRecuDUneAutreAppliAvecApercuDuLien() throws Exception {
        // A web page with its og:image, on this machine.
        com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the OS choose a free port; the real one is read back to build the URLs.
        String site = "http://127.0.0.1:" + web.getAddress().getPort();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // The PNG is made with the desktop ImageIO stack in the test JVM, as the body the local
        // server sends for any path other than /article.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // One handler serves every path: /article gets an HTML page whose og:image points back at
        // this server, anything else gets the PNG, each with its Content-Type and exact length.
        web.createContext("/", x -> {
            boolean page = x.getRequestURI().getPath().equals("/article");
            byte[] corps = page ? ("<html><head><meta property=\"og:image\" content=\"" + site + "/une.png\"></head></html>").getBytes() : png.toByteArray();
            x.getResponseHeaders().add("Content-Type", page ? "text/html" : "image/png");
            x.sendResponseHeaders(200, corps.length);
            x.getResponseBody().write(corps);
            x.close();
        });
        web.start();
        try {
            double[] l = lieu();
            String uid = utilisateur("Partageur", l[0], l[1]);
            // An ACTION_SEND of text/plain through the splash screen must open the editor with the
            // shared text already in the field.
            Robolectric.buildActivity(SplashscreenActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Vu dans le journal " + site + "/article")).setup();
            CreerPublicationActivity creer = suivant(CreerPublicationActivity.class);
            assertEquals("Vu dans le journal " + site + "/article", ((EditText) creer.findViewById(R.id.edit_message)).getText().toString());
            // The preview frame becomes visible only after the page and its image have been
            // fetched, which happens asynchronously.
            until(() -> creer.findViewById(R.id.uploaded_pic_frame).getVisibility() == View.VISIBLE);
            ((EditText) creer.findViewById(R.id.termes_recherche)).setText("presse");
            creer.searchTag(null);
            creer.goPublish(null);
            vu(creer, R.string.pub_envoyee_exclam);
            assertNotNull(FilPublicationsTest.publications(uid).get(0).urlImageContenu);
        } finally {
            // Stopped in finally with no delay, so the port is released even when an assertion
            // fails.
            web.stop(0);
        }
    }

    /**
     * Deep links through the splash screen: screen=top opens the top list, screen=map the map, and
     * any other value falls back to the feed. The top list is ordered by likes and filtered
     * locally.
     */
    @Test
    public void liensProfondsVersTopEtCarte() {
        double[] l = lieu();
        String[] ids = { publier(l[0], l[1] + 0.01, "Peu suivie", "info"), publier(l[0], l[1] + 0.02, "Très suivie", "info") };
        // One like, made before the visitor logs in, puts "Très suivie" ahead of "Peu suivie" in
        // the top list.
        LikerPublicationWS like = new LikerPublicationWS(null, ids[1]);
        like.call();
        utilisateur("Visiteur", l[0], l[1]);

        Robolectric.buildActivity(SplashscreenActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://share-app.example/?screen=top"))).setup();
        TopPubsActivity top = suivant(TopPubsActivity.class);
        until(() -> textes(top.rowsArrayList).size() == 2);
        // Order follows likes, not creation order: the liked publication was created second.
        assertEquals(Arrays.asList("Très suivie", "Peu suivie"), textes(top.rowsArrayList));
        assertEquals(View.VISIBLE, top.findViewById(R.id.barre_recherche).getVisibility());
        EditText champ = top.findViewById(R.id.termes_recherche);
        champ.setText("x");                     // under 2 characters: no filter
        top.filtrer(null);
        // One character is below the filter's minimum, so both rows stay shown.
        assertEquals(2, montres(top).size());
        champ.setText("peu");
        top.filtrer(null);
        // "peu" matches "Peu suivie", so the filter here ignores case.
        assertEquals(Arrays.asList("Peu suivie"), montres(top));

        Robolectric.buildActivity(SplashscreenActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://share-app.example/?screen=map"))).setup();
        suivant(MapsPublicationsActivity.class);
        Robolectric.buildActivity(SplashscreenActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://share-app.example/?screen=autre"))).setup();
        // An unknown screen value lands on the feed.
        suivant(FilPublicationsActivity.class);
    }

    /** The texts the list shows (after a local filter). */
    static List<String> montres(Activity a) {
        // mItemList is the adapter's filtered list, while rowsArrayList holds every loaded row;
        // comparing the two shows whether filtrer applied.
        return textes(((ListePublicationsAdapter) ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter()).mItemList);
    }

    static void vu(Activity a, int texte) {
        // showedToast matches any toast shown since the last ShadowToast.reset, not only the
        // latest one.
        until(() -> ShadowToast.showedToast(a.getString(texte)));
    }

    static int nbLignes(Activity a) {
        // Counts the adapter's rows, used as the sign that a screen has finished loading.
        return ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    /** The comments screen of a nearby publication that the user "qui" (or another user) commented. */
    static CommentairesPublicationActivity commentee(String texte, String qui, String commentaire) {
        // With qui null, the comment is written by "Bavard", who then reads, so the comment is the
        // reader's own. Otherwise a separate user named qui writes it and "Lecteur" reads, so it
        // belongs to someone else. Returns the comments screen once its single comment row has
        // loaded.
        double[] l = lieu();
        String pubId = publier(l[0], l[1] + 0.01, texte, "divers");
        if (qui != null)
            inscrire(nouvelEmail("autre"), qui, l[0], l[1] + 0.02);
        else
            utilisateur("Bavard", l[0], l[1]);
        // The comment is posted under whichever user is logged in at this point.
        new PostCommentairePubWS(null, pubId, commentaire, null, new HashSet<>(), false, false, null).call();
        if (qui != null)
            utilisateur("Lecteur", l[0], l[1]);
        FilPublicationsActivity fil = demarrer();
        until(() -> textes(fil.rowsArrayList).contains(texte));
        CommentairesPublicationActivity detail = ouvrirCommentaires(fil, texte);
        until(() -> nbLignes(detail) == 1);
        return detail;
    }

    /** The comments stored for the publication, as the app reads them. */
    static String commentaires(String pubId) {
        // Page 1 of the comments as raw JSON text, so tests can look for fragments such as
        // "\"modo\":1".
        GetCommentsOnPubWS ws = new GetCommentsOnPubWS(null, pubId, 1, false);
        ws.call();
        assertTrue(ws.wsHasSucceeded());
        return ws.getRetourJson().toString();
    }

    /**
     * A long text is shown in full only after expandPub. A one-character comment is refused.
     * Replying to a row prefills the author's mention, and the sent reply is stored and then
     * appears as a second row.
     */
    @Test
    public void detailEtCommentaireEnReponse() {
        double[] l = lieu();
        // The sentence is repeated 15 times, giving a text long enough that the collapsed detail
        // does not show all of it.
        String long_ = "La bibliothèque rouvre lundi : " + "espace enfants, ateliers le mercredi, grainothèque. ".repeat(15);
        String pubId = publier(l[0], l[1] + 0.01, long_, "culture");
        inscrire(nouvelEmail("voisin"), "Voisin", l[0], l[1] + 0.02);
        new PostCommentairePubWS(null, pubId, "Enfin !", null, new HashSet<>(), false, false, null).call();
        utilisateur("Lecteur", l[0], l[1]);
        FilPublicationsActivity fil = demarrer();
        until(() -> textes(fil.rowsArrayList).contains(long_));
        CommentairesPublicationActivity detail = ouvrirCommentaires(fil, long_);
        until(() -> nbLignes(detail) == 1);
        detail.expandPub(null);
        assertEquals(long_, ((TextView) detail.findViewById(R.id.texte_pub)).getText().toString());
        detail.collapsePub(null);

        TextView champ = detail.findViewById(R.id.texte_commentaire);
        champ.setText("a");
        // "a" alone counts as no comment, and the refusal toast comes back at once.
        detail.goAjoutComm(null);
        assertEquals(detail.getString(R.string.saisissez_commentaire_dabord), toast());
        champ.setText("");

        // Reply to the neighbour's comment: the mention goes first, the neighbour is told.
        rangee(detail, 0).findViewById(R.id.reply).performClick();
        // The reply button puts "@Voisin" at the start of the field, ahead of what is then
        // appended.
        assertTrue(champ.getText().toString().startsWith("@Voisin"));
        champ.append("j'y serai");
        detail.goAjoutComm(null);
        vu(detail, R.string.commentaire_envoye);
        assertTrue(commentaires(pubId).contains("@Voisin j'y serai"));
        // Advances the main looper's clock by three seconds so delayed work scheduled after
        // sending runs, then waits for the refreshed list to show two rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        until(() -> nbLignes(detail) == 2);
    }

    /**
     * Four publications by one author differ in media: a YouTube link in the text, an uploaded
     * photo, a carousel count of 2, and an "mp4" video extension. Each detail screen must show the
     * matching view once expanded.
     */
    @Test
    public void detailAvecYoutubePhotoCarrouselOuVideo() throws Exception {
        double[] l = lieu();
        publier(l[0], l[1] + 0.01, "Notre clip https://www.youtube.com/watch?v=dQw4w9WgXcQ", "musique");
        // The picture is uploaded first; its returned info is what the next publication attaches.
        UploadPictureWS photo = new UploadPictureWS(null, image("photo.png", 300), null, "pub");
        photo.call();
        new AjouterPublicationWS(null, "Le lavoir restauré", photo.getUploadedPicInfos(), 20000f, null,
                new HashSet<>(Arrays.asList("patrimoine")), false, null, null, true, null, false).call();
        new AjouterPublicationWS(null, "Deux vues du pont", null, 20000f, null,
                new HashSet<>(Arrays.asList("patrimoine")), false, 2, null, true, null, false).call();
        new AjouterPublicationWS(null, "Le défilé en vidéo", null, 20000f, null,
                new HashSet<>(Arrays.asList("fete")), false, null, "mp4", true, null, false).call();
        // filAvec adds a fifth, plain publication and logs the reader in, so the feed must reach
        // five rows.
        FilPublicationsActivity fil = filAvec(l, "Sans image", "divers");
        until(() -> textes(fil.rowsArrayList).size() == 5);
        CommentairesPublicationActivity clip = ouvrirCommentaires(fil, "Notre clip https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        assertEquals(View.VISIBLE, clip.findViewById(R.id.layoutYoutube).getVisibility());
        // Each detail screen is finished before the next one is opened from the feed.
        clip.finish();
        CommentairesPublicationActivity lavoir = ouvrirCommentaires(fil, "Le lavoir restauré");
        assertEquals(View.GONE, lavoir.findViewById(R.id.layoutYoutube).getVisibility());
        lavoir.expandPub(null);                 // media show in the expanded detail
        assertEquals(View.VISIBLE, lavoir.findViewById(R.id.picture_pub).getVisibility());
        // Tapping the picture opens a dialog holding the full-size image view.
        lavoir.findViewById(R.id.picture_pub).performClick();
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.your_image));
        lavoir.finish();
        CommentairesPublicationActivity pont = ouvrirCommentaires(fil, "Deux vues du pont");
        pont.expandPub(null);
        assertEquals(View.VISIBLE, pont.findViewById(R.id.carrousel_pub).getVisibility());
        // The carousel holds image views once expanded.
        assertNotNull(pont.findViewById(R.id.carrousel_pub).findViewById(R.id.imageView));
        pont.finish();
        CommentairesPublicationActivity defile = ouvrirCommentaires(fil, "Le défilé en vidéo");
        defile.expandPub(null);
        assertEquals(View.VISIBLE, defile.findViewById(R.id.video).getVisibility());
    }

    @Test
    public void commentaireAvecMentionSuggeree() {
        double[] l = lieu();
        String pubId = publier(l[0], l[1] + 0.01, "Fête des voisins", "fete");
        String voisine = inscrire(nouvelEmail("voisine"), "Voisine", l[0], l[1] + 0.02);
        FilPublicationsActivity fil = filAvec(l, "Autre annonce", "divers");
        until(() -> textes(fil.rowsArrayList).contains("Fête des voisins"));
        CommentairesPublicationActivity detail = ouvrirCommentaires(fil, "Fête des voisins");
        android.widget.AutoCompleteTextView champ = detail.findViewById(R.id.texte_commentaire);
        champ.setText("Merci @Vois");
        // The cursor must sit after the partial mention for the suggestion lookup to use it.
        champ.setSelection(champ.length());
        // Lets 400 ms of posted main-thread work run before polling for the suggestion list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        until(() -> champ.getAdapter().getCount() == 1);
        champ.setListSelection(0);
        champ.performCompletion();
        // The completion replaces "@Vois" with the full name followed by one space.
        assertEquals("Merci @Voisine ", champ.getText().toString());
        detail.goAjoutComm(null);
        vu(detail, R.string.commentaire_envoye);
        assertTrue(commentaires(pubId).contains("Merci @Voisine"));
        assertTrue(server.store.notifs.stream().anyMatch(n -> n.userId.equals(voisine) && "com".equals(n.type)));
    }

    /**
     * A GIF committed by the keyboard and a photo from the gallery are each sent as a comment. The
     * stored JSON shows the GIF link for the first and a "pic" entry with is_gif 0 for the second.
     */
    @Test
    public void commentairesGifDuClavierEtPhotoDeLaGalerie() throws Exception {
        double[] l = lieu();
        FilPublicationsActivity fil = filAvec(l, "Le chat du quartier", "animaux");
        // Read from the loaded rows, since the publication was created inside filAvec.
        String pubId = idDe(fil.rowsArrayList, "Le chat du quartier");
        CommentairesPublicationActivity detail = ouvrirCommentaires(fil, "Le chat du quartier");
        // The keyboard commits a GIF into the field.
        com.zenvilin.proxima.utilities.GifEditText champ = detail.findViewById(R.id.texte_commentaire);
        android.view.inputmethod.EditorInfo ei = new android.view.inputmethod.EditorInfo();
        // Plays the keyboard committing rich content through the field's input connection: a
        // content URI, a GIF description and its https link.
        androidx.core.view.inputmethod.InputConnectionCompat.commitContent(champ.onCreateInputConnection(ei), ei,
                new androidx.core.view.inputmethod.InputContentInfoCompat(Uri.parse("content://clavier/1"),
                        new android.content.ClipDescription("gif", new String[] { "image/gif" }), Uri.parse("https://gifs.example/chat.gif")), 0, null);
        detail.goAjoutComm(null);
        until(() -> commentaires(pubId).contains("chat.gif"));
        // Waited for only after the stored comment appears.
        vu(detail, R.string.commentaire_envoye);    // the screen's own reset of the sent GIF and photo comes first

        // A photo from the gallery, alone.
        permissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Called directly on the activity; the next started activity is the gallery.
        detail.launchDialogPictureChooser();
        ShadowActivity.IntentForResult galerie = shadowOf(detail).getNextStartedActivityForResult();
        shadowOf(detail).receiveResult(galerie.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("c.png", 500))));
        detail.goAjoutComm(null);
        // Polls the stored comments until one with a picture exists, since the upload and post are
        // asynchronous.
        until(() -> commentaires(pubId).contains("\"pic\""));
        assertTrue(commentaires(pubId).contains("\"is_gif\":0"));
    }

    /**
     * A comment is refused when the publication's author has blocked the commenter: the blocked
     * toast shows, the screen finishes and nothing is stored.
     */
    @Test
    public void commentaireRefuseSiLAuteurMaBloque() {
        double[] l = lieu();
        String pubId = publier(l[0], l[1] + 0.01, "Réunion de copropriété", "immeuble");
        // Taken right after publier, so this is the author's identity.
        String[] auteur = session();
        String moi = utilisateur("Indesirable", l[0], l[1]);
        String[] s = session();
        // The feed is loaded before the block, so the row is still listed when the block is
        // applied.
        FilPublicationsActivity fil = demarrer();
        until(() -> textes(fil.rowsArrayList).contains("Réunion de copropriété"));
        // Switches to the author to issue the block, then back to the commenter, restoring the
        // location with each switch.
        reprendre(auteur, l);
        new BlockUserWS(null, moi).call();
        reprendre(s, l);
        CommentairesPublicationActivity detail = ouvrirCommentaires(fil, "Réunion de copropriété");
        ((TextView) detail.findViewById(R.id.texte_commentaire)).setText("Je viendrai");
        detail.goAjoutComm(null);
        vu(detail, R.string.le_createur_de_la_publi_vous_bloque);
        assertTrue(detail.isFinishing());
        assertFalse(commentaires(pubId).contains("Je viendrai"));
    }

    @Test
    public void supprimerMonCommentaire() {
        // The comment is the reader's own (qui null), so its row offers deletion. Once confirmed,
        // the comment leaves the server and its row text is replaced in place.
        CommentairesPublicationActivity detail = commentee("Qui a vu mon chat ?", null, "Il était rue Basse");
        // CurrentPublication holds the publication the comments screen opened with.
        String pubId = CurrentPublication.getInstance().getPub().pubId;
        View ligne = rangee(detail, 0);
        ligne.findViewById(R.id.btnfermer).performClick();
        AlertDialog d = dialogue();
        assertEquals(detail.getString(R.string.supprimer_votre_commentaire), message(d));
        bouton(d, DialogInterface.BUTTON_POSITIVE);
        until(() -> !commentaires(pubId).contains("rue Basse"));
        // The same row view is checked, showing the text is updated in place rather than the row
        // being removed.
        until(() -> ((TextView) ligne.findViewById(R.id.texte_commentaire)).getText().toString()
                .equals(detail.getString(R.string.commentaire_supprime)));
    }

    @Test
    public void signalerUnCommentaire() {
        // Someone else's comment can be reported: the panel opens after confirmation, hides when
        // sent, and the stored comment then carries "modo":1.
        CommentairesPublicationActivity detail = commentee("Travaux rue Haute", "Troll", "Propos injurieux");
        String pubId = CurrentPublication.getInstance().getPub().pubId;
        rangee(detail, 0).findViewById(R.id.signaler).performClick();
        AlertDialog d = dialogue();
        assertEquals(detail.getString(R.string.signaler_ce_commentaire), message(d));
        bouton(d, DialogInterface.BUTTON_POSITIVE);
        View panneau = detail.findViewById(R.id.signaleCommentaireFragment);
        assertEquals(View.VISIBLE, panneau.getVisibility());
        ((EditText) panneau.findViewById(R.id.edit_message)).setText("Insultes");
        panneau.findViewById(R.id.boutonsignaler).performClick();
        until(() -> panneau.getVisibility() == View.GONE);
        assertEquals(detail.getString(R.string.signalement_enregistre), toast());
        assertTrue(commentaires(pubId).contains("\"modo\":1"));
    }

    /**
     * The like button on a feed row; the server's count and the reader's liked flag are both read
     * back, each by a fresh request.
     */
    @Test
    public void aimerUnePublication() {
        double[] l = lieu();
        FilPublicationsActivity fil = filAvec(l, "Nouvelle boulangerie", "commerce");
        String pubId = idDe(fil.rowsArrayList, "Nouvelle boulangerie");
        View ligne = rangee(fil, rang(fil, "Nouvelle boulangerie"));
        ligne.findViewById(R.id.buttonlike).performClick();
        vu(fil, R.string.liked);
        assertEquals(1, (int) stockee(pubId).nbLikes);
        assertTrue(stockee(pubId).isLiked());
    }

    /**
     * Sharing is offered only on shareable publications and refused on one's own. Sharing
     * another's sends the panel's message and raises the stored share count to 1.
     */
    @Test
    public void partagerUnePublication() {
        double[] l = lieu();
        String pubId = publier(l[0], l[1] + 0.01, "Concert gratuit samedi", "musique");
        // Same author as the first; false in the tenth argument makes this publication
        // non-shareable, and its share button is then hidden.
        new AjouterPublicationWS(null, "Pas de partage", null, 20000f, null,
                new HashSet<>(Arrays.asList("perso")), false, null, null, false, null, false).call();
        utilisateur("Relais", l[0], l[1]);
        // Posted by the reader, so it is the reader's own publication.
        poster("La mienne", "musique");
        FilPublicationsActivity fil = demarrer();
        until(() -> textes(fil.rowsArrayList).size() == 3);

        // Only when shareable; never one's own.
        assertEquals(View.GONE, rangee(fil, rang(fil, "Pas de partage")).findViewById(R.id.buttonShare).getVisibility());
        rangee(fil, rang(fil, "La mienne")).findViewById(R.id.buttonShare).performClick();
        assertEquals(fil.getString(R.string.vous_ne_pouvez_pas_partager_votre_publi), toast());
        View panneau = fil.findViewById(R.id.shareFragment);
        // The refusal leaves the share panel hidden.
        assertEquals(View.GONE, panneau.getVisibility());

        rangee(fil, rang(fil, "Concert gratuit samedi")).findViewById(R.id.buttonShare).performClick();
        assertEquals(View.VISIBLE, panneau.getVisibility());
        ((EditText) panneau.findViewById(R.id.etMessageShare)).setText("Allez-y !");
        panneau.findViewById(R.id.btnEnvoyerShare).performClick();
        until(() -> panneau.getVisibility() == View.GONE);
        assertEquals(1, (int) stockee(pubId).nbShares);
    }

    static String idDe(java.util.List<Publication> l, String texte) {
        // First publication whose text equals texte exactly; null entries in the list are skipped.
        // If none matches, get() throws and the test fails.
        return l.stream().filter(p -> p != null && texte.equals(p.contenu)).findFirst().get().pubId;
    }

    /**
     * Two publications are saved from the feed's row menu, then found in the saved list, filtered
     * there, and one is un-saved by its row icon, which the server must reflect.
     */
    @Test
    public void enregistrerPuisRetrouverEtRetirer() {
        double[] l = lieu();
        publier(l[0], l[1] + 0.01, "Recette de la tarte aux pommes", "cuisine");
        publier(l[0], l[1] + 0.02, "Horaires de la piscine", "sport");
        utilisateur("Collectionneur", l[0], l[1]);
        FilPublicationsActivity fil = demarrer();
        until(() -> textes(fil.rowsArrayList).size() == 2);
        for (String texte : Arrays.asList("Recette de la tarte aux pommes", "Horaires de la piscine")) {
            rangee(fil, rang(fil, texte)).findViewById(R.id.contextmenu).performClick();
            AlertDialog menu = dialogue();
            // Item 0 of the row menu saves the publication.
            shadowOf(menu).clickOnItem(0);      // "enregistrer cette publication"
            vu(fil, R.string.pub_enregistree);
            // Without this reset, vu on the second pass would already succeed on the first toast.
            ShadowToast.reset();
        }

        fil.goPublicationsEnregistrees(null);
        PublicationsEnregistreesActivity liste = suivant(PublicationsEnregistreesActivity.class);
        until(() -> textes(liste.rowsArrayList).size() == 2);
        assertEquals(View.VISIBLE, liste.findViewById(R.id.barre_recherche).getVisibility());
        EditText champ = liste.findViewById(R.id.termes_recherche);
        // One character is below the filter's minimum, so both rows stay shown.
        champ.setText("p");                     // under 2 characters: no filter
        liste.filtrer(null);
        assertEquals(2, montres(liste).size());
        champ.setText("piscine");
        liste.filtrer(null);
        assertEquals(Arrays.asList("Horaires de la piscine"), montres(liste));
        // Clears the filter so the full list is back before the row is located.
        liste.clearSearch(null);

        // The close icon of a row un-saves it.
        String tarte = idDe(liste.rowsArrayList, "Recette de la tarte aux pommes");
        // On this screen the same contextmenu icon un-saves the row directly, with no menu.
        rangee(liste, rang(liste, "Recette de la tarte aux pommes")).findViewById(R.id.contextmenu).performClick();
        until(() -> montres(liste).size() == 1);
        com.zenvilin.proxima.webservices.users.GetPublicationsMemoriseesWS ws =
                new com.zenvilin.proxima.webservices.users.GetPublicationsMemoriseesWS(null);
        // The same request object is called again on each poll until the stored list no longer
        // contains the id.
        until(() -> {
            ws.call();
            return !ws.getRetourJson().toString().contains("\"id\":\"" + tarte + "\"");
        });
    }

    /**
     * Reporting from the detail screen's own menu: item 2 opens the panel, sending hides it and
     * shows the confirmation toast.
     */
    @Test
    public void signalerUnePublication() {
        double[] l = lieu();
        FilPublicationsActivity fil = filAvec(l, "Vends objets douteux", "vente");
        CommentairesPublicationActivity detail = ouvrirCommentaires(fil, "Vends objets douteux");
        detail.showContextualMenu(null);
        shadowOf(dialogue()).clickOnItem(2);    // "signaler cette publication"
        View panneau = detail.findViewById(R.id.signaleFragment);
        assertEquals(View.VISIBLE, panneau.getVisibility());
        ((EditText) panneau.findViewById(R.id.edit_message)).setText("Arnaque");
        panneau.findViewById(R.id.boutonsignaler).performClick();
        until(() -> panneau.getVisibility() == View.GONE);
        assertEquals(detail.getString(R.string.signalement_enregistre), toast());
    }

    /**
     * The row menu has three items on another user's publication and a fourth, deletion, on one's
     * own. Confirming it removes the publication from the server.
     */
    @Test
    public void supprimerMaPublication() {
        double[] l = lieu();
        publier(l[0], l[1] + 0.01, "Celle d'un autre", "divers");
        utilisateur("Auteur", l[0], l[1]);
        // Posted after the reader logs in, so it belongs to the reader.
        String mienne = poster("Erreur de ma part", "divers");
        FilPublicationsActivity fil = demarrer();
        until(() -> textes(fil.rowsArrayList).size() == 2);

        // Deletion is offered only for one's own publication.
        rangee(fil, rang(fil, "Celle d'un autre")).findViewById(R.id.contextmenu).performClick();
        // Three items on someone else's row: deletion is absent.
        assertEquals(3, shadowOf(dialogue()).getItems().length);
        dialogue().dismiss();
        rangee(fil, rang(fil, "Erreur de ma part")).findViewById(R.id.contextmenu).performClick();
        AlertDialog menu = dialogue();
        assertEquals(fil.getString(R.string.supprimer_ma_publication), shadowOf(menu).getItems()[3].toString());
        shadowOf(menu).clickOnItem(3);
        AlertDialog confirmation = dialogue();
        assertEquals(fil.getString(R.string.confirm_suppression_pub), message(confirmation));
        bouton(confirmation, DialogInterface.BUTTON_POSITIVE);
        vu(fil, R.string.publication_supprimee);
        // stockee returns null once the detail request fails for the deleted id.
        assertEquals(null, stockee(mienne));
    }

    /**
     * Tapping a tag chip on a row offers to add it to favourites; confirming stores it in the
     * user's tags on the server.
     */
    @Test
    public void suivreUnTagVuSurUnePublication() {
        double[] l = lieu();
        FilPublicationsActivity fil = filAvec(l, "Tournoi de pétanque", "petanque");
        String uid = ConfigFactory.getInstance().getUid();
        View ligne = rangee(fil, rang(fil, "Tournoi de pétanque"));
        android.view.ViewGroup tags = ligne.findViewById(R.id.layout_tags);
        View chip = null;
        // The chip is found by the tag name stored on the view under the R.string.tagname key, not
        // by its displayed text.
        for (int i = 0; i < tags.getChildCount(); i++)
            if ("petanque".equals(tags.getChildAt(i).getTag(R.string.tagname)))
                chip = tags.getChildAt(i);
        assertNotNull(chip);
        chip.performClick();
        AlertDialog d = dialogue();
        assertEquals(fil.getString(R.string.ajouter_ce_tag_au_favoris), message(d));
        bouton(d, DialogInterface.BUTTON_POSITIVE);
        until(() -> server.store.user(uid).tags.contains("petanque"));
    }

    /**
     * "Mes publications" lists only the reader's publication under the own-publications title. The
     * author's profile, opened from a feed row, lists that author's two publications and filters
     * them.
     */
    @Test
    public void mesPublicationsEtCellesDUnAutre() {
        double[] l = lieu();
        publier(l[0], l[1] + 0.01, "Balade en forêt dimanche", "nature");
        // Posted under the same session as the publication above, so both belong to one author.
        poster("Sortie champignons", "nature");
        utilisateur("Marcheur", l[0], l[1]);
        poster("Ma première sortie", "nature");
        FilPublicationsActivity fil = demarrer();
        until(() -> textes(fil.rowsArrayList).size() == 3);

        fil.goMesPublications(null);
        PublicationsUserActivity miennes = suivant(PublicationsUserActivity.class);
        until(() -> textes(miennes.rowsArrayList).size() == 1);
        assertEquals("Ma première sortie", textes(miennes.rowsArrayList).get(0));
        assertEquals(miennes.getString(R.string.vos_publications), ((TextView) miennes.findViewById(R.id.titre_ecran)).getText().toString());

        // Another user's, from the profile opened on one of their rows.
        rangee(fil, rang(fil, "Balade en forêt dimanche")).findViewById(R.id.picture_sender).performClick();
        ProfileActivity profil = suivant(ProfileActivity.class);
        // listePubUser is called again on each poll until it has queued an activity start.
        until(() -> {
            profil.listePubUser(null);
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        PublicationsUserActivity siennes = suivant(PublicationsUserActivity.class);
        until(() -> textes(siennes.rowsArrayList).size() == 2);
        EditText champ = siennes.findViewById(R.id.termes_recherche);
        champ.setText("champignons");
        // Filtering the other user's list by "champignons" leaves only the matching publication.
        siennes.filtrer(null);
        assertEquals(Arrays.asList("Sortie champignons"), montres(siennes));
    }
}
