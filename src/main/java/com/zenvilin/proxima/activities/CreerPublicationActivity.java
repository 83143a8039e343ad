/*
 * Builds and sends a new publication from a text message, a set of tags and an optional
 * attachment: up to four gallery images shown in a carousel, a single camera photo, a video, or a
 * preview picture fetched from the first link typed into the message. The chosen media live in
 * shared fields (mCurrentPhoto, imagesRetailles, urlVideoUploaded, videoFile), and the picker,
 * camera, permission and link-preview paths each reset the others so that only one kind of
 * attachment is active at a time. goPublish checks the tags and text, then on an I/O thread
 * uploads the main picture first, creates the publication, and only after the server accepts it
 * uploads the video or the carousel images under the generated publication id. When a group is
 * current in GroupesBuffer, the distance, sharing and location options are hidden and the
 * publication is tied to that group.
 */
package com.zenvilin.proxima.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.groupes.GroupeDetailActivity;
import com.zenvilin.proxima.buffers.GroupesBuffer;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.entities.UploadedPicture;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.Misc;
import com.zenvilin.proxima.utilities.RechercheTagsFeeder;
import com.zenvilin.proxima.webservices.publications.AjouterPublicationWS;
import com.zenvilin.proxima.webservices.tools.UploadPictureWS;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.google.android.flexbox.FlexboxLayout;
import com.jama.carouselview.CarouselView;
import com.jama.carouselview.CarouselViewListener;
import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**

 L'activité proposant à l'utilisateur de saisir texte, sélectionner une éventuelle image (ou vidéo) et les tags pour créer une publication

 Gère le menu de sélection d'image (appareil photo ou galerie)

 Propose à l'utilisateur un champ de recherche pour ajouter des tags.

 Permet de sélectionner plusieurs tags avec un affichage type FlexBox (gère elle-même le nombre de lignes, retour à la ligne auto, etc)

 Appelle le web service uploadPicture pour sauvegarder l'image de la publication auprès du serveur.

 Appelle le web service ajoutePublication pour sauvegarder la publication auprès du serveur avec les tags, le texte,
 l'image envoyée et la distance de diffusion voulue.
 */

public class CreerPublicationActivity extends ProxActivity {

    //utilisé pour donner le résultat renvoyé par le webservice uploadPicture
    UploadedPicture uploadedPicInfos=null;

    //message de l'utilisateur
    EditText mMessage;

    //do we autorize people to reshare the publication ?
    CheckBox checkAutoriserPartage;
    /**
     * Sent as the exact-location flag only when the publication is not hidden;
     * checkuncheckLocExacte unchecks it and hides its row when checkHide is ticked, and group mode
     * also unchecks it.
     */
    CheckBox checkLocExacte;
    /**
     * Read in goPublish as the hidden flag, which also forces the exact-location flag to false in
     * the request.
     */
    CheckBox checkHide;

    //saisie des tags
    EditText mTermesRechercheTag=null;
    /**
     * Holds the tags the user has picked in its hashTagsPubs collection; goPublish refuses to
     * publish while that collection is empty.
     */
    RechercheTagsFeeder rechercheTagsFeeder;
    FlexboxLayout layoutTags=null;
    Typeface myTypeface=null;

    ImageView mPicture, mIconeUpload;
    CarouselView scrollCarrousel;
    FrameLayout frUploadedImage;
    LinearLayout layoutCarrousel;

    /**
     * Request code that onActivityResult matches to treat the result as a camera capture written
     * to the file mCurrentPhoto points to.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Both video request codes are handled the same way in onActivityResult: the returned Uri is
     * stored and checked by checkVideoFile.
     */
    static final int SELECT_VIDEO1 = 35;
    static final int SELECT_VIDEO2 = 36;

    //texte d'indication de la distance
    TextView mTextDistance=null;
    TextView boutonpublish=null;

    LinearLayout zoneCheckShare;
    LinearLayout zoneCheckHide;
    LinearLayout zoneCheckLocExacte;

    TextView tvAnnonceZone;
    TextView nomGroupe;

    ProgressBar pb=null;
    LinearLayout pbAvecMessage=null;

    //barre de distance de diffusion
    SeekBar mDistance=null;

    /**
     * Each URL found in the message is tried at most once per activity instance, so retyping or
     * editing around the same link does not start a new network fetch every time the text changes.
     */
    HashSet<String> urlsDejaTesteesPourRecupImage = new HashSet<>();

    LinearLayout root;

    /**
     * Set by the media menu and read by onRequestPermissionsResult, so that once a permission is
     * granted the flow resumes with the right action (video capture or chooser instead of photo).
     */
    boolean modeVideoPourImagePicker = false;

    /**
     * Get a Bitmap from a URL
     * @param src <code>String</code> URL of the image
     * @return <code>Bitmap</code>
     */
    public static Bitmap getBitmapFromURL(String src) {
        // Downloads the whole response and decodes it in one pass; any failure (bad URL, network
        // error, HTTP error stream) falls into the catch and yields null, and BitmapFactory also
        // returns null when the bytes are not an image, so callers must check for null.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                return myBitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure, so the connection is released even when the method
            // returns from inside the try.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Resets the form to "no attachment": shows the upload icon again, hides image and video
     * previews, and empties every field that goPublish reads to decide what to upload, so a later
     * publish sends text and tags only.
     */
    public void fermerImage(View v) {
        mIconeUpload.setVisibility(View.VISIBLE);
        frUploadedImage.setVisibility(View.GONE);
        mPicture.setVisibility(View.GONE);
        imagesChoisies.clear();
        imagesRetailles.clear();
        nImagesUpload=0;
        mCurrentPhoto = null;
        // Stopping playback can throw if the video view was never prepared; the error is ignored
        // because the view is hidden right after anyway.
        try {uploadedVideo.stopPlayback(); uploadedVideo.setVideoURI(null); } catch (Exception e) {}
        uploadedVideo.setVisibility(View.GONE);
        urlVideoUploaded = null;
        videoFile = null;
        photo = null;
    }

    /**
     * Keeps the images already loaded into imagesRetailles and only closes the carousel panel.
     */
    public void valideSelectionImages(View v) {
        layoutCarrousel.setVisibility(View.GONE);
    }

    /**
     * Rejecting the carousel discards every selected image through fermerImage before the panel is
     * closed.
     */
    public void refuseSelectionImages(View v) {
        fermerImage(v);
        layoutCarrousel.setVisibility(View.GONE);
    }

    public void helpAutoriserPartage(View v) {
        Misc.openInfoMessage(this, getString(R.string.autoriser_partage), getString(R.string.plus_une_publication_est_partag_e_et_aim_e_plus_elle_se_propage_loin_autour_de_l_utilisateur_qui_partage_n_ncela_permet_proxima_de_diffuser_avec_efficacit_les_publications_les_plus_pertinentes_bien_au_del_du_local), root);
    }

    //une publication masquée n'utilise pas la localisation exacte
    public void checkuncheckLocExacte(View v) {
        // A hidden publication cannot use the exact location, so ticking "hide" unchecks that box
        // and removes its row; unticking "hide" only shows the row again and leaves the box
        // unchecked.
        if (checkHide.isChecked()) {
            checkLocExacte.setChecked(false);
            zoneCheckLocExacte.setVisibility(View.GONE);
        }
        else zoneCheckLocExacte.setVisibility(View.VISIBLE);
    }

    /**
     * Looks for a preview image for the first link in the given text. The network work runs on an
     * I/O thread: the page is fetched with Jsoup and its meta tags are scanned for an og:image
     * whose content starts with "http"; if none is found, the page is fetched again with OkHttp
     * and the first image link that Misc.pullImageLinks extracts from the raw HTML is used. Any
     * exception, or a page with no usable image, yields an empty string, which the main-thread
     * subscriber ignores because it does not start with "http".
     */
    public void tentePeuplementImageDepuisUrl(String texte) {

        Observable.fromCallable(() -> {

            try {

                // Only the first link of the text is examined; further links are never fetched.
                ArrayList<String> lstLinks = Misc.pullLinks(texte);
                if (lstLinks != null && lstLinks.size() > 0) {
                    String url = lstLinks.get(0);
                    Document doc = Jsoup.connect(url).get();
                    Elements metaTags = doc.select("meta");
                    for (Element tag : metaTags) {
                        String contentstr = tag.attr("content");
                        String property = tag.attr("property");

                        // Relative og:image values are skipped because they do not start with
                        // "http", so only absolute URLs can be downloaded later.
                        if (property.equalsIgnoreCase("og:image") && tag.attr("content") != null && tag.attr("content").startsWith("http")) {
                            String encodedurl = tag.attr("content");
                            return encodedurl;
                        }
                    }
                    //sinon, première image trouvée dans la page
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    Response response = client.newCall(request).execute();
                    String html = response.body().string();
                    ArrayList<String> outImageUrl = Misc.pullImageLinks(html);
                    if (outImageUrl != null && outImageUrl.size() > 0) {
                        return outImageUrl.get(0);
                    }
                }
            } catch (Exception e) {

            }
            // Returning an empty string instead of null keeps the Observable emitting a value,
            // since a null result from fromCallable would be delivered as an error.
            return "";

        })

                .subscribeOn(Schedulers.io()) // "work" on io thread
                .observeOn(AndroidSchedulers.mainThread()) // "listen" on UIThread
                .subscribe(

                        (encodedurl) -> {

                            // The actual image download is handed to GetBitmapFromURLAsync, which
                            // applies its own size check and only fills the preview if the user
                            // has not picked other media in the meantime.
                            if (encodedurl != null && encodedurl.startsWith("http")) {
                                new GetBitmapFromURLAsync().execute(encodedurl);
                            }


                        }, (throwable) -> {

                        }
                );
    }


    /**
     * Downloads a link preview image in the background, writes it to a temporary JPEG in the cache
     * folder, and on the main thread installs it as the single attached photo (mCurrentPhoto) so
     * that goPublish uploads it like a camera shot.
     */
    private class GetBitmapFromURLAsync extends AsyncTask<String, Void, Boolean> {

        Bitmap bmpPreview = null;
        File fichierPreview = null;

        @Override
        protected Boolean doInBackground(String... urlimage) {
            Bitmap bmpDistant = getBitmapFromURL(urlimage[0]);
            if (bmpDistant == null)
                return false;
            // Small images are rejected by their longest side: a 180 x 150 picture gives maxLength
            // 180, below 200, so it is dropped, while 640 x 120 gives 640 and is kept.
            int maxLength = Math.max(bmpDistant.getWidth(), bmpDistant.getHeight());
            Log.d("maxlength", String.valueOf(maxLength));
            if (maxLength < 200)
                return false;
            // The picture and its cached file are kept here and handed over on the main thread.
            bmpPreview = bmpDistant;

            File cacheFolder = getCacheDir();
            try {
                // The file is created in the app cache with a "PROXphoto" prefix and written at
                // JPEG quality 100, so the preview is stored at the downloaded resolution without
                // further loss.
                fichierPreview =  File.createTempFile("PROXphoto", ".jpg", cacheFolder);
                try (FileOutputStream out = new FileOutputStream(fichierPreview)) {
                    bmpDistant.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                }
                if (fichierPreview != null)
                    return true;
            } catch (Exception ee) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // The view is updated only when the cached file was written successfully and no
                // other media was chosen meanwhile.
                if (result && mCurrentPhoto == null && imagesRetailles.size() == 0 && urlVideoUploaded == null) {
                    // Both fields are assigned together so that the shown preview and the file
                    // later uploaded by goPublish refer to the same picture.
                    photo = bmpPreview;
                    mCurrentPhoto = fichierPreview;
                    mIconeUpload.setVisibility(View.GONE);
                    frUploadedImage.setVisibility(View.VISIBLE);
                    mPicture.setVisibility(View.VISIBLE);
                    Glide
                            .with(CreerPublicationActivity.this)
                            .load(mCurrentPhoto.getAbsolutePath())
                            .apply(ProxApplication.optionsGlide)
                            .into(mPicture);
                }
            }
            catch (Exception e) {
            }
        }

    }

    /**
     * Last rescaled bitmap of the camera or link-preview path; the files in mCurrentPhoto and
     * imagesRetailles are what is actually uploaded.
     */
    Bitmap photo=null;
    /**
     * Number of images returned by the gallery picker, reset to zero when the attachment is
     * closed.
     */
    int nImagesUpload=0;

    VideoView uploadedVideo;
    /**
     * Uri of the chosen video; a non-null value makes goPublish compute a video extension and,
     * after the publication is created, upload videoFile.
     */
    Uri urlVideoUploaded = null;
    /**
     * Local file resolved from urlVideoUploaded by checkVideoFile; the video upload in goPublish
     * needs both this and the Uri to be non-null.
     */
    File videoFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_creer_publication);
        // The typeface is loaded before the tag feeder is built because the feeder receives it to
        // style the tag views it creates.
        myTypeface = Typeface.createFromAsset(getAssets(), "font/andanda_regular.ttf");

        pb=(ProgressBar)findViewById(R.id.progress_bar_creerpub);

        mPicture = (ImageView)findViewById(R.id.uploaded_pic);
        frUploadedImage = (FrameLayout)findViewById(R.id.uploaded_pic_frame);
        mIconeUpload = (ImageView)findViewById(R.id.uploader_pic);
        mMessage = (EditText) findViewById(R.id.edit_message);
        boutonpublish = (TextView)findViewById(R.id.boutonpublish);
        mDistance=(SeekBar)findViewById(R.id.distance);
        mTextDistance=(TextView)findViewById(R.id.valeurDistance);
        pbAvecMessage=(LinearLayout)findViewById(R.id.progressbardetails);
        pbAvecMessage.setVisibility(View.GONE);

        //gérer les tags
        layoutTags = (FlexboxLayout)findViewById(R.id.tags);
        mTermesRechercheTag=(EditText) findViewById(R.id.termes_recherche);

        // The feeder draws tag chips into layoutTags and uses the shared progress bar while
        // searching; searchTag and the popular-tag setup below both go through it.
        rechercheTagsFeeder = new RechercheTagsFeeder(this, layoutTags, myTypeface, pb, null);
        root = (LinearLayout) findViewById(R.id.root_creer_pub);

        checkLocExacte = (CheckBox)findViewById(R.id.use_localisation_exacte);
        checkAutoriserPartage = (CheckBox)findViewById(R.id.autoriser_partage_check);

        // The publish button is hidden while a publication is being sent and restored on every
        // failure path, so it starts visible here.
        boutonpublish.setVisibility(View.VISIBLE);

        layoutCarrousel = (LinearLayout)findViewById(R.id.carrousel);
        scrollCarrousel = (CarouselView)findViewById(R.id.scrollCarrousel);
        // The carousel panel stays hidden until onActivityResult has at least one rescaled gallery
        // image to show.
        layoutCarrousel.setVisibility(View.GONE);

        uploadedVideo = (VideoView)findViewById(R.id.uploaded_video);
        uploadedVideo.setVisibility(View.GONE);

        zoneCheckShare = (LinearLayout)findViewById(R.id.checkshare);
        zoneCheckLocExacte = (LinearLayout)findViewById(R.id.checklocexacte);
        checkHide = (CheckBox)findViewById(R.id.check_hide);
        zoneCheckHide = (LinearLayout)findViewById(R.id.zone_check_hide);
        tvAnnonceZone = (TextView)findViewById(R.id.tvannoncezone);
        nomGroupe = (TextView)findViewById(R.id.groupe);
        helpZone = (ImageView)findViewById(R.id.helpzone);

        //détection d'un lien dans le texte pour en récupérer une image
        mMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {

            }

            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //si on a aucune image
                if (imagesRetailles.size() == 0 && mCurrentPhoto == null && mMessage.getText().toString().contains("http")) {
                    //extraire l'URL
                    String urlTrouvee = Misc.pullFirstNonImageLink(mMessage.getText().toString());
                    // The URL is recorded before the fetch starts, so even a failed attempt is not
                    // retried for the same link.
                    if (!urlsDejaTesteesPourRecupImage.contains(urlTrouvee)) {
                        urlsDejaTesteesPourRecupImage.add(urlTrouvee);
                        tentePeuplementImageDepuisUrl(urlTrouvee);
                    }
                }
            }
        });

        //écouteurs de la barre de distance
        mDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Below 2000 the value is shown in metres; from 2000 upward it is shown in whole
                // kilometres, truncated by integer division, so 1999 reads as 1999 metres and 2999
                // reads as 2 km.
                if (progress<2000) {
                    String phraseDistance = getString(R.string.diffusion__distance__metres_autour);
                    phraseDistance = phraseDistance.replace("_DISTANCE_", String.valueOf(progress));
                    mTextDistance.setText(phraseDistance);
                }
                else {
                    int arrondid = progress/1000;
                    String phraseDistance = getString(R.string.diffusion__distance__km_autour);
                    phraseDistance = phraseDistance.replace("_DISTANCE_", String.valueOf(arrondid));
                    mTextDistance.setText(phraseDistance);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {  }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // With a single-line field and the DONE action, pressing the keyboard's done key runs
        // searchTag exactly like the search button.
        mTermesRechercheTag.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mTermesRechercheTag.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mTermesRechercheTag.setSingleLine(true);

        mTermesRechercheTag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the DONE action is consumed; other editor actions return false so the
                // system keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchTag(null);
                    handled = true;
                }
                return handled;
            }
        });

        // The saved preferred distance is capped at 20000 before being applied; this call triggers
        // the listener above, which writes the distance label when the value differs from the
        // bar's current position.
        mDistance.setProgress( Math.min (ConfigFactory.getInstance().getDistancePreferee().intValue(),20000));

        //si présentation première fois :
        if (ConfigFactory.getInstance().getForcerMessagePresentationABTest() == 1 && !ConfigFactory
                .getInstance()
                .isInscriptionComplete()) {
            // For a user still in the presentation flow, an encouraging hint is shown and a
            // welcome tag is preselected, so the first publication already passes the non-empty
            // tag check in goPublish.
            mMessage.setHint(R.string.incitation_creation_publication);

            String tagSalutation = getResources().getString(R.string.welcome);
            rechercheTagsFeeder.addTagBrut(tagSalutation);
        } else rechercheTagsFeeder.peupleAvecTagsPopulaires(false, false);

        // Text shared from another app arrives in the "shared" extra; it fills the message and is
        // scanned directly for a preview link, since setText may not start the link check when its
        // conditions fail.
        Bundle extras = getIntent().getExtras();
        //texte partagé
        if (extras!=null && extras.getString("shared") != null) {
            String texte = extras.getString("shared");
            mMessage.setText(texte);
            try {
                tentePeuplementImageDepuisUrl(texte);
            }
            catch (Exception e) {
                Log.d("creatente", "echec");
            }
        }

        // Runs last so that the group mode can override the visibility and checkbox states set up
        // earlier in onCreate.
        masqueZonesSiGroupe();

    }

    /**
     * Switches the form between public mode and group mode depending on whether GroupesBuffer has
     * a current group. In group mode the distance bar, its text, the hide, sharing and
     * exact-location rows and the help icon are hidden, sharing and exact location are unchecked,
     * and the group title is substituted into the "_GROUPE_" placeholder; the hide checkbox keeps
     * its state.
     */
    private void masqueZonesSiGroupe() {

        //si non affiliation à un groupe
        if (GroupesBuffer.getInstance().getCurrentGroupe() == null) {
            nomGroupe.setVisibility(View.GONE);
            tvAnnonceZone.setVisibility(View.VISIBLE);
            mTextDistance.setVisibility(View.VISIBLE);
            zoneCheckLocExacte.setVisibility(View.VISIBLE);
            zoneCheckHide.setVisibility(View.VISIBLE);
            zoneCheckShare.setVisibility(View.VISIBLE);
            mDistance.setVisibility(View.VISIBLE);
            helpZone.setVisibility(View.VISIBLE);
        }
        else {
            // These boxes are unchecked as well as hidden because goPublish still reads them, so
            // hidden rows must not carry a ticked value into a group publication.
            checkAutoriserPartage.setChecked(false);
            checkLocExacte.setChecked(false);

            tvAnnonceZone.setVisibility(View.GONE);
            helpZone.setVisibility(View.GONE);
            mTextDistance.setVisibility(View.GONE);
            zoneCheckLocExacte.setVisibility(View.GONE);
            zoneCheckHide.setVisibility(View.GONE);
            zoneCheckShare.setVisibility(View.GONE);
            mDistance.setVisibility(View.GONE);
            String phraseGroupe = getString(R.string.dans_le_groupe_groupe);
            phraseGroupe = phraseGroupe.replace("_GROUPE_", GroupesBuffer.getInstance().getCurrentGroupe().titre);
            nomGroupe.setText(phraseGroupe);
            nomGroupe.setVisibility(View.VISIBLE);
        }
    }

    //accueil
    public void goback(View v) {
        onBackPressed();
    }

    public void btnAjoutImage(View v) {
        showTakePicMenu(v);
    }

    /**
     * Accepts the typed tag only when the raw text is 3 to 50 characters long; the text is trimmed
     * before being added and the field is cleared so another tag can be typed. Any other length
     * shows the error toast and keeps the text.
     */
    public void searchTag(View v) {
        if (mTermesRechercheTag.getText().length() > 2 && mTermesRechercheTag.getText().length() <= 50) {
            //récupérer les termes
            String termesTapes=mTermesRechercheTag.getText().toString().trim();
            rechercheTagsFeeder.addTagFromSearch(termesTapes);
            mTermesRechercheTag.setText("");
        }
        else Toast.makeText(getApplicationContext(), R.string.saisissez_entre_2_et_10_lettres, Toast.LENGTH_LONG).show();
    }

    ImageView helpZone = null;

    public void helpLocExacte(View v) {
        Misc.openInfoMessage(this, getString(R.string.localisation_dune_pub), getString(R.string.disclaimer_use_exact_loc_pub), root);
    }

    /**
     * Offers three sources in a dialog; the chosen index maps to photo capture (0), gallery picker
     * (1) or video capture (2).
     */
    public void showTakePicMenu(View v) {
        final CharSequence[] items = {getString(R.string.lappareil_photo), getString(R.string.votre_galerie), getString(R.string.votre_camera)};

        // Creating and Building the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.inserer_image_depuis);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                // The video flag is set before launching so that a permission prompt raised by the
                // launch can be resumed in the same mode by onRequestPermissionsResult.
                if (item==0) {
                    modeVideoPourImagePicker = false;
                    launchTakePhoto();
                }
                else if (item==1) {
                    modeVideoPourImagePicker = false;
                    launchDialogPictureChooser(true);
                }
                else if (item==2) {
                    modeVideoPourImagePicker = true;
                    launchTakeVideo();
                }
            }
        });
        builder.show();
    }

    /**
     * Video capture needs storage write, camera and audio recording; the checks run in that order
     * and the capture intent is dispatched only when all three return true, otherwise a toast
     * names the first permission that failed.
     */
    private void launchTakeVideo() {
        modeVideoPourImagePicker = true;

        if (ProxApplication.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, ProxApplication.MY_PERMISSIONS_REQUEST_WRITE_STORAGE, R.string.permission_write_storage, this)) {
                if (ProxApplication.checkPermissions(Manifest.permission.CAMERA, ProxApplication.MY_PERMISSIONS_REQUEST_CAMERA, R.string.permission_camera, this)) {
                    if (ProxApplication.checkPermissions(Manifest.permission.RECORD_AUDIO, ProxApplication.MY_PERMISSIONS_REQUEST_AUDIO_READ, R.string.permission_audio, this)) {
                        dispatchTakeVideoIntent();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_audio), Toast.LENGTH_LONG).show();
                    }
                }
                else Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_camera), Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_write_storage), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Resumes the action that was waiting for a permission. Each case handles only its own
        // request code, and a denial shows a toast and leaves the screen through onBackPressed.
        switch (requestCode) {
            case ProxApplication.MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permissionDemandeePourGalerie, set by launchDialogPictureChooser, tells a
                    // camera or storage grant whether it belongs to the gallery flow or to a
                    // capture flow, so the right launcher is called again.
                    if (permissionDemandeePourGalerie) {
                        if (modeVideoPourImagePicker) {
                            launchDialogVideoChooser();
                        }
                        else
                            launchDialogPictureChooser(true);
                    }
                    else if (!modeVideoPourImagePicker)
                        launchTakePhoto();
                    else
                        launchTakeVideo();
                } else {
                    Toast.makeText(
                            getApplicationContext(), R.string.permission_camera,
                            Toast.LENGTH_LONG).show();
                    // A refused permission closes the creation screen rather than leaving the user
                    // on a form whose media action cannot proceed.
                    onBackPressed();
                }
                break;
            }
            case ProxApplication.MY_PERMISSIONS_REQUEST_READ_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A read-storage grant always resumes a chooser, never a capture, since only
                    // the chooser path asks for it.
                    if (modeVideoPourImagePicker)
                        launchDialogVideoChooser();
                    else
                        launchDialogPictureChooser(true);
                } else {
                    Toast.makeText(
                            getApplicationContext(), R.string.permission_read_storage,
                            Toast.LENGTH_LONG).show();

                    onBackPressed();
                }
                break;
            }
            case ProxApplication.MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (permissionDemandeePourGalerie) {
                        if (modeVideoPourImagePicker) {
                            launchDialogVideoChooser();
                        }
                        else
                            launchDialogPictureChooser(true);
                    }
                    else if (!modeVideoPourImagePicker)
                        launchTakePhoto();
                    else
                        launchTakeVideo();
                } else {
                    Toast.makeText(
                            getApplicationContext(), R.string.permission_write_storage,
                            Toast.LENGTH_LONG).show();

                    onBackPressed();
                }
                break;
            }
            case ProxApplication.MY_PERMISSIONS_REQUEST_AUDIO_READ: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The audio permission is requested only by the video capture path, so its
                    // grant restarts launchTakeVideo, which rechecks all three permissions.
                    launchTakeVideo();
                } else {
                    Toast.makeText(
                            getApplicationContext(), R.string.permission_audio,
                            Toast.LENGTH_LONG).show();

                    onBackPressed();
                }
                break;
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are dispatched in order: gallery picker first, then camera capture, then the two
        // video codes; any other or unsuccessful result falls through to the last branch and
        // clears the attachment.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            //si on revient de getImage
            if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
                try {
                    // The picker's selection replaces any previous one, and its size is kept in
                    // nImagesUpload.
                    imagesChoisies = ImagePicker.getImages(data);
                    nImagesUpload = imagesChoisies.size();

                    //si on a au moins une image :
                    if (nImagesUpload>0) {
                        // Choosing gallery images drops a previous single photo, so the carousel
                        // list becomes the only image source for goPublish.
                        imagesRetailles.clear();
                        mCurrentPhoto = null;

                        try {
                            for (int i = 0; i < imagesChoisies.size(); i++) {
                                Image imageChoisie = imagesChoisies.get(i);
                                // Each image is decoded, rescaled and written as a new cache JPEG
                                // with an index in its name; a failure on one image shows a toast
                                // and skips it, so imagesRetailles can end up shorter than the
                                // selection.
                                Bitmap photo = BitmapFactory.decodeFile(imageChoisie.getPath());
                                photo = rescaleBitmap(photo);
                                try {
                                    File pictureFile = File.createTempFile("PROXphoto_compressed_" + String.valueOf(i), ".jpg", this.getCacheDir());
                                    try (FileOutputStream out = new FileOutputStream(pictureFile)) {
                                        photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                        out.flush();
                                    }
                                    // EXIF data is copied from the original file because
                                    // re-encoding the bitmap writes a JPEG without it.
                                    copyExif(imageChoisie.getPath(), pictureFile.getAbsolutePath());
                                    imagesRetailles.add(pictureFile);
                                } catch (Exception ee) {
                                    Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.une_erreur_est_survenue), Toast.LENGTH_LONG).show();
                                }
                            }

                        } catch (Exception e) {
                            mCurrentPhoto = null;
                            Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                        }

                    }
                    // The carousel is built only from images that were written successfully; with
                    // none, the panel stays hidden and no preview changes.
                    if (imagesRetailles.size()>0) {
                        layoutCarrousel.setVisibility(View.VISIBLE);
                        scrollCarrousel.hideIndicator(false);
                        scrollCarrousel.setSize(imagesRetailles.size());
                        scrollCarrousel.setResource(R.layout.center_carousel_item);
                        scrollCarrousel.setAutoPlay(false);
                        scrollCarrousel.setIndicatorAnimationType(IndicatorAnimationType.SLIDE);
                        scrollCarrousel.setCarouselOffset(OffsetType.START);
                        // Each carousel page loads its picture lazily from imagesRetailles by
                        // position when the view binds it.
                        scrollCarrousel.setCarouselViewListener(new CarouselViewListener() {
                            @Override
                            public void onBindView(View view, int position) {
                                ImageView imageView = view.findViewById(R.id.imageView);

                                Glide
                                        .with(imageView.getContext())
                                        .load(imagesRetailles.get(position))
                                        .apply(ProxApplication.optionsGlide)
                                        .into(imageView);
                            }
                        });
                        scrollCarrousel.show();

                        // The main preview shows the first carousel image and any video selection
                        // is dropped, keeping one attachment kind active.
                        mIconeUpload.setVisibility(View.GONE);
                        frUploadedImage.setVisibility(View.VISIBLE);
                        uploadedVideo.setVisibility(View.GONE);
                        urlVideoUploaded=null;
                        mPicture.setVisibility(View.VISIBLE);
                        Glide
                                .with(this)
                                .load(imagesRetailles.get(0).getAbsolutePath())
                                .apply(ProxApplication.optionsGlide)
                                .into(mPicture);
                    }
                    else layoutCarrousel.setVisibility(View.GONE);
                }
                catch (Exception e) {
                    Log.d("oups", e.getMessage());
                }
            }
            else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
                // A camera shot replaces any carousel images and any video chosen before it.
                imagesRetailles.clear();
                imagesChoisies.clear();
                urlVideoUploaded = null;
                videoFile = null;
                uploadedVideo.setVisibility(View.GONE);

                try {
                    // mCurrentPhoto still points at the full-size capture here; if decoding or
                    // rescaling fails, the attachment is cleared and the method returns before any
                    // preview is shown.
                    bitmap = BitmapFactory.decodeFile(mCurrentPhoto.getAbsolutePath());
                    photo = rescaleBitmap(bitmap);
                } catch (Exception e) {
                    mCurrentPhoto = null;
                    Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    // The rescaled shot is written to a new cache file, and mCurrentPhoto is then
                    // switched to it so goPublish uploads the smaller copy rather than the
                    // original capture.
                    File pictureFile = File.createTempFile("PROXphoto_compressed", ".jpg", this.getCacheDir());
                    try (FileOutputStream out = new FileOutputStream(pictureFile)) {
                        photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                    }

                    copyExif(mCurrentPhoto.getAbsolutePath(), pictureFile.getAbsolutePath());
                    mCurrentPhoto = pictureFile;

                } catch (Exception e) {
                    mCurrentPhoto = null;
                    Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                }
                // If the compressed copy failed, mCurrentPhoto is null here and the preview call
                // throws, which lands in this catch and shows the error toast.
                try {
                    mIconeUpload.setVisibility(View.GONE);
                    frUploadedImage.setVisibility(View.VISIBLE);
                    mPicture.setVisibility(View.VISIBLE);
                    Glide
                            .with(this)
                            .load(mCurrentPhoto.getAbsolutePath())
                            .apply(ProxApplication.optionsGlide)
                            .into(mPicture);
                }
                catch (Exception e) {
                    mCurrentPhoto = null;
                    Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                }
            }
            else if (requestCode == SELECT_VIDEO1 && resultCode == Activity.RESULT_OK) {
                // The video Uri is kept first and then validated; checkVideoFile clears it again
                // if the file is rejected.
                urlVideoUploaded = data.getData();
                checkVideoFile();
            }
            else if (requestCode == SELECT_VIDEO2 && resultCode == Activity.RESULT_OK) {
                urlVideoUploaded = data.getData();
                checkVideoFile();
            }
            else {
                // Reached for a cancelled capture or selection as well as for unknown request
                // codes, so backing out of any picker leaves the form with no attachment.
                mCurrentPhoto = null;
                mCurrentVideo = null;
                urlVideoUploaded=null;
                videoFile =null;
                fermerImage(null);
            }
        }
        catch (Exception e) {
            Log.d("oups", e.getMessage());
        }
    }

    /**
     * Holds the most recently decoded bitmap, shared by the camera result and the video thumbnail
     * generation.
     */
    Bitmap bitmap = null;
    /**
     * Raw picker results, replaced on each gallery selection and cleared when the attachment is
     * closed.
     */
    List<Image> imagesChoisies = new ArrayList<Image>();
    /**
     * Rescaled cache copies of the gallery images; its size decides in goPublish whether one image
     * goes out as the main picture or several go out as carousel images.
     */
    List<File> imagesRetailles = new ArrayList<>();

    private void launchDialogVideoChooser() {
    }

    /**
     * Creates a rescaled JPEG thumbnail of the local video and stores it as mCurrentPhoto, so
     * goPublish uploads it as the publication's picture while the video itself is uploaded
     * separately. Any failure is only logged, which can leave mCurrentPhoto null or pointing to an
     * empty temp file.
     */
    protected void genMiniatureVideo(String videolocalurl) {
        try {
            bitmap = ThumbnailUtils.createVideoThumbnail(videolocalurl, MediaStore.Images.Thumbnails.MINI_KIND);
            //on resize pour tenir moins de place:
            Bitmap miniature = rescaleBitmap(bitmap);
            mCurrentPhoto =  File.createTempFile("PROXphoto", ".jpg", this.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(mCurrentPhoto)) {
                miniature.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }
        }
        catch (Exception e) {
            Log.d("genminvideo", "erreur:" + e.getMessage());
        }
    }

    /**
     * Resolves the chosen Uri to a local path and rejects the video when no path is found or when
     * Misc reports a duration above 15 or a size above 20. A rejection shows a blocking dialog
     * whose OK button clears the video state and brings back the upload icon; an accepted video
     * switches the form to video mode.
     */
    protected void checkVideoFile() {

        String path = generatePath(urlVideoUploaded, this);
        if (path != null) {
            // videoFile is assigned before the checks, so a rejected video keeps it set until the
            // dialog's OK button clears it.
            videoFile = new File(path);
            //vérifier taille et durée
            if (Misc.getVideoDuration(this, videoFile) > 15)
                path = null;
            if (Misc.getVideoSize(this, videoFile) > 20)
                path = null;
        }

        if (path == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.video_trop_grosse);
            builder.setCancelable(false);
            builder.setNeutralButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            videoFile =null;
                            urlVideoUploaded = null;
                            uploadedVideo.setVisibility(View.GONE);
                            try { uploadedVideo.setVideoPath(null); } catch (Exception e) {}
                            mIconeUpload.setVisibility(View.VISIBLE);
                            uploadedVideo.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        } else {

            //tout est ok, on choisit la vidéo, mode vidéo
            frUploadedImage.setVisibility(View.VISIBLE);
            // Video mode clears the photo and carousel images first; genMiniatureVideo then sets
            // mCurrentPhoto again to the video's thumbnail.
            mCurrentPhoto=null;
            imagesRetailles.clear();
            uploadedVideo.setVisibility(View.VISIBLE);
            try {
                // The view starts one pixel high and is given its wrapped height only once the
                // player is prepared, so an unprepared video does not occupy space with an empty
                // frame.
                uploadedVideo.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,1));
                uploadedVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer arg0)
                    {
                        uploadedVideo.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
                    }
                });
                //miniature de la vidéo
                genMiniatureVideo(path);
                uploadedVideo.setMediaController(mediaControls);
                uploadedVideo.setVideoURI(Uri.parse(path));
                uploadedVideo.setVisibility(View.VISIBLE);
                uploadedVideo.requestFocus();
                uploadedVideo.start();
            } catch (Exception e) {
                Log.d("oups", e.getMessage());
            }
            // The carousel and the image preview are hidden so only the playing video remains
            // visible in the attachment frame.
            scrollCarrousel.setVisibility(View.GONE);
            mIconeUpload.setVisibility(View.GONE);
            mPicture.setVisibility(View.GONE);

            uploadedVideo.start();
        }
    }
    MediaController mediaControls=null;

    /**
     * Opens the image picker after checking storage write, camera and storage read in that order,
     * showing a toast for the first check that returns false. In multi mode up to four images can
     * be chosen; the picker's own camera button is turned off.
     */
    protected void launchDialogPictureChooser(boolean modeMulti) {
        // Set before the checks so that onRequestPermissionsResult knows a later grant belongs to
        // the gallery flow.
        permissionDemandeePourGalerie = true;

        //besoin même pour récupérer les images de from the gallery
        if (ProxApplication.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, ProxApplication.MY_PERMISSIONS_REQUEST_WRITE_STORAGE, R.string.permission_write_storage, this)) {
            if (ProxApplication.checkPermissions(Manifest.permission.CAMERA, ProxApplication.MY_PERMISSIONS_REQUEST_CAMERA, R.string.permission_camera, this)) {
                if (ProxApplication.checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, ProxApplication.MY_PERMISSIONS_REQUEST_READ_STORAGE, R.string.permission_read_storage, this)) {
                    if (modeMulti)
                        ImagePicker.create(this)
                                .folderMode(false)
                                .multi()
                                .limit(4)
                                .showCamera(false)
                                .enableLog(false)
                                .start();
                    else ImagePicker.create(this)
                            .folderMode(false)
                            .single()
                            .showCamera(false)
                            .enableLog(false)
                            .start();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_read_storage), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_camera), Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_write_storage), Toast.LENGTH_LONG).show();
        }
    }

    //publier
    public void goPublish(View v) {
        // Any exception thrown while preparing the request restores the publish button in the
        // outer catch, so the user can try again.
        try {
            // Hiding the button blocks a second tap while the publication is sent; each validation
            // failure and each completion path shows it again.
            boutonpublish.setVisibility(View.GONE);

            // At least one tag is required, then a trimmed message of at least two characters; the
            // first failing rule shows its toast and nothing is sent.
            if (rechercheTagsFeeder.hashTagsPubs.size()==0) {
                boutonpublish.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), R.string.selectionnez_au_moins_un_tag, Toast.LENGTH_LONG).show();
            } else if (mMessage.getText().toString().trim().length()<2) {
                boutonpublish.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), R.string.vous_devez_saisir_un_texte, Toast.LENGTH_LONG).show();
            } else {
                pbAvecMessage.setVisibility(View.VISIBLE);
                String dotExtensionVideo=null;
                // The video extension is taken from the Uri's MIME type, falling back to the type
                // guessed from its text; "video/3gpp" maps to "3gp" and every other type to "mp4".
                if (urlVideoUploaded != null) {
                    //extension
                    String type = Misc.getMimeType(this, urlVideoUploaded);
                    if (type == null)
                        type = Misc.getTypeFromExtension(urlVideoUploaded.toString());
                    dotExtensionVideo = type.equals("video/3gpp")?"3gp":"mp4";
                }
                // The extension is copied into an effectively final variable so the background
                // lambda can capture it.
                String finalDotExtensionVideo = dotExtensionVideo;
                Observable
                        .fromCallable(() -> {

                            // The main picture is uploaded before the publication is created,
                            // because its returned infos are part of the creation request. A
                            // single photo (camera, link preview or video thumbnail) wins;
                            // otherwise exactly one carousel image is used; with two or more
                            // images no main picture is sent.
                            if (mCurrentPhoto != null) {
                                UploadPictureWS uploadWS = new UploadPictureWS(null, mCurrentPhoto, null, "pub");
                                uploadWS.call();
                                this.uploadedPicInfos = uploadWS.getUploadedPicInfos();
                            }
                            else if (imagesRetailles.size() == 1) {
                                UploadPictureWS uploadWS = new UploadPictureWS(null, imagesRetailles.get(0), null, "pub");
                                uploadWS.call();
                                this.uploadedPicInfos = uploadWS.getUploadedPicInfos();
                            }
                            else
                                uploadedPicInfos = null;

                            // A hidden publication never uses the exact location, whatever the
                            // exact-location box says.
                            boolean isMasque = checkHide.isChecked();
                            boolean useExactLoc = checkLocExacte.isChecked() && !isMasque;

                            // The current group id, when one exists, ties the publication to that
                            // group; otherwise null is sent.
                            String idgroupe=null;
                            if (GroupesBuffer.getInstance().getCurrentGroupe() != null)
                                idgroupe = GroupesBuffer.getInstance().getCurrentGroupe().groupeId;

                            // The request carries the trimmed text, the main picture infos, the
                            // seek bar value as the distance, the selected tags, the number of
                            // carousel images, the video extension and the sharing, group and
                            // hidden flags.
                            AjouterPublicationWS ajoutePubWS = new AjouterPublicationWS(null, mMessage.getText().toString().trim(), uploadedPicInfos, (new Float(mDistance.getProgress())), null, rechercheTagsFeeder.hashTagsPubs, useExactLoc, imagesRetailles.size(), finalDotExtensionVideo, checkAutoriserPartage.isChecked(), idgroupe, isMasque);
                            ajoutePubWS.call();
                            // The generated publication id names the files uploaded next, so those
                            // uploads can only run after the creation call.
                            String nomimage = ajoutePubWS.getGeneratedPubId();

                            //upload de la vidéo ou des images du carrousel
                            if (ajoutePubWS.wsHasSucceeded()) {
                                // Follow-up uploads run only when the creation call succeeded. A
                                // video is uploaded to its publication video URL; otherwise, with
                                // two or more carousel images and no single photo, each image goes
                                // to a carousel URL numbered from 1, so three images go to
                                // positions 1, 2 and 3.
                                if (urlVideoUploaded != null && videoFile != null) {
                                    UploadPictureWS uploadWS = new UploadPictureWS(null, videoFile, null, "pub", com.zenvilin.proxima.entities.Publication.getUrlVideo(nomimage));
                                    uploadWS.call();
                                    Log.d("creer", "upload video ok");
                                }
                                else if (imagesRetailles.size()>1 && mCurrentPhoto == null) {
                                    for (int i=0; i<imagesRetailles.size(); i++) {
                                        UploadPictureWS uploadCarrouselWS = new UploadPictureWS(null, imagesRetailles.get(i), null, "pub", Publication.getUrlImagePourCarrousel(i+1, nomimage));
                                        uploadCarrouselWS.call();
                                    }
                                }
                            }

                            // The web service object is passed to the main thread so the
                            // subscriber can read its success state.
                            return ajoutePubWS;

                        })

                        .subscribeOn(Schedulers.io()) // "work" on io thread
                        .observeOn(AndroidSchedulers.mainThread()) // "listen" on UIThread
                        .subscribe(

                                (ajoutePubWS) -> {
                                    try {

                                        // Recording the analytics user property is wrapped
                                        // separately so that an analytics failure does not stop
                                        // the result handling.
                                        mFirebaseAnalytics.setUserProperty("a_publie", "1");
                                    } catch (Exception e) { Log.d("anytics", "exception lors enregistrement user property"); }

                                    // The button and progress view are reset before checking
                                    // success, so a failed publication leaves the form ready for a
                                    // retry.
                                    boutonpublish.setVisibility(View.VISIBLE);
                                    pbAvecMessage.setVisibility(View.INVISIBLE);

                                    if (!ajoutePubWS.wsHasSucceeded()) {
                                        Toast.makeText(getApplicationContext(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    Toast.makeText(getApplicationContext(), R.string.pub_envoyee_exclam, Toast.LENGTH_LONG).show();

                                    // A user in the presentation flow is marked as fully
                                    // registered after the first successful publication, a
                                    // notification sync is forced, and the feed activity is opened
                                    // on top of a cleared back stack.
                                    if (ConfigFactory.getInstance().getForcerMessagePresentationABTest() == 1 && !ConfigFactory
                                            .getInstance()
                                            .isInscriptionComplete()) {
                                        //marquer que l'inscription est complète
                                        ConfigFactory.getInstance().setInscriptionComplete();
                                        LastNotifications.getInstance().forceProchaineSynchro();

                                        Intent intent = new Intent(this, FilPublicationsActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent);
                                        finish();
                                    }
                                    else {
                                        if (ajoutePubWS.wsHasSucceeded())
                                            LastNotifications.getInstance().forceProchaineSynchro();
                                        // The progress view is shown again during the two-second
                                        // delay before this screen closes.
                                        pbAvecMessage.setVisibility(View.VISIBLE);
                                        //ouvrir activité détail groupe si la pub est liée à un groupe
                                        if (GroupesBuffer.getInstance() != null && GroupesBuffer.getInstance().getCurrentGroupe() != null && GroupesBuffer.getInstance().getCurrentGroupe().groupeId != null) {
                                            // délai de deux secondes avant l'ouverture
                                            new Handler().postDelayed(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The group id is read from GroupesBuffer when the
                                                            // delayed task runs, not when the publication was
                                                            // sent.
                                                            Intent intent = new Intent(CreerPublicationActivity.this, GroupeDetailActivity.class);
                                                            intent.putExtra("groupeid", GroupesBuffer.getInstance().getCurrentGroupe().groupeId);
                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                    }, 2000);
                                        }
                                        else
                                            new Handler().postDelayed(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Without a group, the screen simply returns to the
                                                            // previous one after the delay.
                                                            onBackPressed();
                                                        }
                                                    }, 2000);
                                    }
                                }, (throwable) -> {
                                    // An error escaping the background work only restores the
                                    // publish button; no message is shown.
                                    boutonpublish.setVisibility(View.VISIBLE);
                                }
                        );
            }
        } catch (Exception e) {
            boutonpublish.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the explanation of the notification distance in the info dialog anchored on the root
     * layout.
     */
    public void helpZoneNotif(View v) {
        String titre=getString(R.string.distance_notification);
        String contenu;

        contenu=  getString(R.string.explication_distance_notification);
        Misc.openInfoMessage(this, titre, contenu, root);

    }

}
