/*
 * Lets the user compose a story from a text caption, an optional GIF or sticker chosen in the text
 * field, and a background taken from a camera photo, gallery images or a recorded video. Picks
 * come back through onActivityResult, which either rescales each picture into a JPEG in the cache
 * dir or hands the video to checkVideoFile, then shows a preview; fermerImage clears all of that
 * shared media state. Permission checks chain through onRequestPermissionsResult, which resumes
 * the pending action from the modeVideoPourImagePicker and permissionDemandeePourGalerie flags.
 * goPublish snapshots the state, creates the story and uploads its media on an IO thread, then
 * updates the UI on the main thread.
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
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.entities.Story;
import com.zenvilin.proxima.entities.UploadedPicture;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.GifEditText;
import com.zenvilin.proxima.utilities.Misc;
import com.zenvilin.proxima.webservices.stories.AjouterStoryWS;
import com.zenvilin.proxima.webservices.tools.UploadPictureWS;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.model.Image;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CreerStoryActivity extends ProxActivity {

    LinearLayout root;
    /**
     * Filled only by the single-photo branch of goPublish, from the upload service's result, and
     * written from the IO thread.
     */
    UploadedPicture uploadedPicInfos=null;
    TextView boutonpublish=null;
    ProgressBar pb=null;
    LinearLayout pbAvecMessage=null;
    FrameLayout frUploadedImage;

    Bitmap photo;
    /**
     * Tells onRequestPermissionsResult whether to resume a video action or a picture action; set
     * by showTakePicMenu and again by launchTakeVideo.
     */
    boolean modeVideoPourImagePicker=false;
    /**
     * Last full-size bitmap decoded, either from a camera photo or from a video thumbnail, before
     * it is rescaled.
     */
    Bitmap bitmap=null;
    GifEditText mMessage;
    ImageView mPicture;
    ImageView mIconeUpload;
    /**
     * Both flags are set in goPublish from the text field's selection, and neither is reset
     * anywhere in this class; a GIF wins, since the sticker is only looked at when no GIF is
     * selected.
     */
    boolean isGif=false;
    boolean isSticker=false;
    /**
     * Number of images returned by the picker; fermerImage resets it to zero.
     */
    int nImagesUpload=0;

    /**
     * Content Uri of the chosen video; when it is non-null, goPublish derives a file extension and
     * takes the video upload branch.
     */
    Uri urlVideoUploaded=null;
    /**
     * Raw picker results; imagesRetailles holds their rescaled JPEG copies in pick order, skipping
     * any that failed, and those copies are what goPublish uploads.
     */
    List<Image> imagesChoisies=new ArrayList<Image>();
    List<File> imagesRetailles=new ArrayList<File>();
    /**
     * Local file resolved from urlVideoUploaded by checkVideoFile; the video upload runs only when
     * both this and the Uri are set.
     */
    File videoFile=null;

    Typeface myTypeface=null;

    VideoView uploadedVideo=null;
    MediaController mediaControls=null;

    ImageView btnFermerImage=null;

    ImageView helpZone=null;
    /**
     * Overlay showing the trimmed caption over the preview, hidden while the caption is blank.
     */
    TextView incrustationTexte=null;

    /**
     * ImageView handed to mMessage in onCreate as its GIF viewer; hidden at start.
     */
    ImageView apercuGif=null;

    /**
     * Drops every media selection (gallery images, camera photo, video) and puts the upload icon
     * back, so a publish after this sends no media unless new media is chosen. onActivityResult
     * calls it with a null view when a pick is cancelled.
     */
    public void fermerImage(View view) {

        mIconeUpload.setVisibility(View.VISIBLE);
        btnFermerImage.setVisibility(View.GONE);
        mPicture.setVisibility(View.GONE);
        imagesChoisies.clear();
        imagesRetailles.clear();
        nImagesUpload=0;
        mCurrentPhoto=null;
        urlVideoUploaded=null;
        videoFile=null;
        // Any exception from stopping or clearing the video is swallowed, so the rest of the reset
        // still runs.
        try {uploadedVideo.stopPlayback();uploadedVideo.setVideoURI(null);} catch (Exception e) {}
        uploadedVideo.setVisibility(View.GONE);
        photo=null;
    }

    public void helpAutoriserPartage(View view){
        Misc.openInfoMessage(this, getString(R.string.autoriser_partage),getString(R.string.plus_une_publication_est_partag_e_et_aim_e_plus_elle_se_propage_loin_autour_de_l_utilisateur_qui_partage_n_ncela_permet_proxima_de_diffuser_avec_efficacit_les_publications_les_plus_pertinentes_bien_au_del_du_local),root);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creer_story);

        myTypeface=Typeface.createFromAsset(getAssets(), "font/andanda_regular.ttf");
        pb=(ProgressBar)findViewById(R.id.progress_bar_creerpub);
        mPicture = (ImageView) findViewById(R.id.uploaded_pic);
        frUploadedImage=(FrameLayout)findViewById(R.id.uploaded_pic_frame);
        mIconeUpload = (ImageView) findViewById(R.id.uploader_pic);
        mIconeUpload.setVisibility(View.VISIBLE);

        mMessage = (GifEditText) findViewById(R.id.edit_message);
        boutonpublish= (TextView) findViewById(R.id.boutonpublish);
        pbAvecMessage=(LinearLayout)findViewById(R.id.progressbardetails);
        // Start state: only the upload icon and publish button show; progress, video, caption
        // overlay, close button and GIF preview stay hidden until needed.
        pbAvecMessage.setVisibility(View.GONE);
        root= (LinearLayout) findViewById(R.id.root_creer_pub);
        boutonpublish.setVisibility(View.VISIBLE);
        uploadedVideo=(VideoView)findViewById(R.id.uploaded_video);
        uploadedVideo.setVisibility(View.GONE);
        helpZone=(ImageView)findViewById(R.id.helpzone);

        btnFermerImage=(ImageView)findViewById(R.id.btnFermer);
        incrustationTexte=(TextView)findViewById(R.id.incrustation_texte);
        incrustationTexte.setVisibility(View.GONE);
        btnFermerImage.setVisibility(View.GONE);

        apercuGif=(ImageView)findViewById(R.id.apercugif);
        apercuGif.setVisibility(View.GONE);

        mMessage.setImageViewer(apercuGif);

        mMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit: "  hi " shows "hi" on the overlay, while a caption of
                // only spaces hides it.
                if (mMessage.getText().toString().trim().length()>0){
                    incrustationTexte.setVisibility(View.VISIBLE);
                    incrustationTexte.setText(mMessage.getText().toString().trim());
                }
                else{
                    incrustationTexte.setVisibility(View.GONE);
                }

            }
        });

        // Opens the source menu as soon as the screen is built, so the user picks a background
        // first.
        showTakePicMenu(null);

    }

    public void goback(View view) {onBackPressed();}

    public void btnAjoutImage(View v) {
        showTakePicMenu(v);
    }


    /**
     * Items map by index: 0 takes a photo, 1 opens the gallery, 2 records a video. The flag is set
     * before each launch because a permission prompt resumes the action later from
     * onRequestPermissionsResult.
     */
    public void showTakePicMenu(View v) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.creer_un_fond_a_partir_de);

        CharSequence[] items = new CharSequence[]{getString(R.string.lappareil_photo),getString(R.string.votre_galerie), getString(R.string.votre_camera)};

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The menu closes before launching, so it is gone whether the launch opens another
                // screen or stops on a missing permission.
                dialog.dismiss();

                if (which == 0){
                    modeVideoPourImagePicker=false;
                    launchTakePhoto();
                }
                else if(which ==1){
                    modeVideoPourImagePicker=false;
                    launchDialogPictureChooser(true);
                }
                else if (which ==2){
                    modeVideoPourImagePicker=true;
                    launchTakeVideo();
                }
            }
        });

        builder.show();
    }

    /**
     * Checks write storage, then camera, then microphone, in that order; the first failing check
     * shows its toast and stops. Each check passes its own request code, matching a case in
     * onRequestPermissionsResult, which calls back into this method or the picture path to
     * continue.
     */
    private void launchTakeVideo(){
        // Set here as well because onRequestPermissionsResult calls this method directly, without
        // going through the menu.
        modeVideoPourImagePicker=true;
        if (ProxApplication.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, ProxApplication.MY_PERMISSIONS_REQUEST_WRITE_STORAGE, R.string.permission_write_storage, this)) {
            if (ProxApplication.checkPermissions(Manifest.permission.CAMERA, ProxApplication.MY_PERMISSIONS_REQUEST_CAMERA, R.string.permission_camera, this)) {
                if (ProxApplication.checkPermissions(Manifest.permission.RECORD_AUDIO, ProxApplication.MY_PERMISSIONS_REQUEST_AUDIO_READ, R.string.permission_audio, this)) {
                    dispatchTakeVideoIntent();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_audio), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_camera), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_write_storage), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A denial shows a toast and leaves the screen through onBackPressed. A camera or
     * write-storage grant resumes the gallery path when permissionDemandeePourGalerie is set,
     * otherwise capture, choosing video or picture from modeVideoPourImagePicker; e.g. the gallery
     * item with storage granted reopens launchDialogPictureChooser(true). A read-storage grant
     * always resumes a chooser, and an audio grant always resumes launchTakeVideo.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // appareil photo
            case ProxApplication.MY_PERMISSIONS_REQUEST_CAMERA: {
                // Only the first result is read, and an empty array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (permissionDemandeePourGalerie){
                        if (modeVideoPourImagePicker){launchDialogVideoChooser();}
                        else{launchDialogPictureChooser(true);}
                    }else{
                        if (!modeVideoPourImagePicker) {launchTakePhoto();}
                        else {launchTakeVideo();}
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_camera, Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
                return;
            }

            // lecture du stockage
            case ProxApplication.MY_PERMISSIONS_REQUEST_READ_STORAGE: {
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    if (modeVideoPourImagePicker){launchDialogVideoChooser();} else{launchDialogPictureChooser(true);}
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_read_storage, Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
                return;
            }

            // écriture du stockage
            case ProxApplication.MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    if (permissionDemandeePourGalerie){
                        if (modeVideoPourImagePicker){launchDialogVideoChooser();}
                        else{launchDialogPictureChooser(true);}
                    }
                    else{
                        if (!modeVideoPourImagePicker) {launchTakePhoto();}
                        else {launchTakeVideo();}
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_write_storage, Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
                return;
            }

            // micro
            case ProxApplication.MY_PERMISSIONS_REQUEST_AUDIO_READ: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchTakeVideo();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_audio, Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
                return;
            }
        }
    }

    /**
     * Cases are tried in this order: ImagePicker results, video capture, request code 36 (handled
     * the same as video capture), then photo capture. Any other code, or a result that is not OK,
     * clears every selection. Exceptions escaping the branches are only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        try {

            if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {

                Image im;

                // Replaces the current selection with the picker's list.
                imagesChoisies=ImagePicker.getImages(data);

                nImagesUpload = imagesChoisies.size();
                // Earlier rescaled copies and the camera photo are dropped only when the picker
                // returned at least one image.
                if (nImagesUpload > 0) {
                    imagesRetailles.clear();
                    mCurrentPhoto=null;
                    try {

                        File compressed;

                        // Each image is decoded, rescaled, written as a quality-100 JPEG to a new
                        // temp file in the cache dir, and given the source's EXIF data. A failing
                        // image shows a toast and is skipped, so 3 picks with one failure leave 2
                        // files.
                        for (int i = 0; i < imagesChoisies.size(); i++) {

                            im = imagesChoisies.get(i);

                            Bitmap b=BitmapFactory.decodeFile(im.getPath());
                            b=rescaleBitmap(b);
                            try {
                                // The index only makes the prefix distinct; createTempFile adds
                                // its own unique part to the name.
                                compressed = File.createTempFile("PROXphoto_compressed_"+String.valueOf(i), ".jpg", this.getCacheDir());
                                try (FileOutputStream out = new FileOutputStream(compressed)) {
                                    b.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    out.flush();
                                }
                                copyExif(im.getPath(),compressed.getAbsolutePath());
                                imagesRetailles.add(compressed);

                            } catch (Exception e) {Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue), Toast.LENGTH_LONG).show();}}}
                    catch(Exception e){
                        mCurrentPhoto=null;
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();}
                }

                // The preview shows the first rescaled copy. Picture mode clears the video and the
                // camera photo, so goPublish takes the images branch.
                if (imagesRetailles.size()>0){
                    btnFermerImage.setVisibility(View.VISIBLE);
                    mIconeUpload.setVisibility(View.GONE);
                    frUploadedImage.setVisibility(View.VISIBLE);
                    uploadedVideo.setVisibility(View.GONE);
                    mCurrentPhoto=null;
                    urlVideoUploaded = null;
                    videoFile = null;
                    mPicture.setVisibility(View.VISIBLE);
                    Glide.with(this).load(imagesRetailles.get(0).getAbsolutePath()).apply(ProxApplication.optionsGlide).into(mPicture);
                    mPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                else{
                    mPicture.setVisibility(View.GONE);
                }

            }
            else if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == Activity.RESULT_OK){
                // The returned content Uri is kept, then checkVideoFile validates it and builds
                // the preview.
                urlVideoUploaded = data.getData();
                checkVideoFile();
            }

            else if (requestCode == 36 && resultCode == Activity.RESULT_OK){
                urlVideoUploaded = data.getData();
                checkVideoFile();
            }

            else if (requestCode != REQUEST_IMAGE_CAPTURE || resultCode != Activity.RESULT_OK) {
                // Reached for anything other than a successful photo capture, cancellations
                // included; the screen goes back to its empty state.
                mCurrentPhoto=null;
                mCurrentVideo=null;
                urlVideoUploaded=null;
                videoFile=null;
                fermerImage(null);
                return;
            }

            else {
                // A successful camera photo replaces any gallery images and video; mCurrentPhoto
                // must already point at the captured file.
                imagesRetailles.clear();
                imagesChoisies.clear();
                urlVideoUploaded=null;
                videoFile=null;

                try{
                    File compressed;
                    // Decoded from the captured file, then rescaled into photo before writing.
                    bitmap = BitmapFactory.decodeFile(mCurrentPhoto.getAbsolutePath());
                    photo=rescaleBitmap(bitmap);

                    try {
                        // The rescaled JPEG keeps the original's EXIF data and replaces
                        // mCurrentPhoto, so the upload sends the compressed copy rather than the
                        // raw capture.
                        compressed = File.createTempFile("PROXphoto_compressed", ".jpg", this.getCacheDir());
                        try (FileOutputStream out = new FileOutputStream(compressed)) {
                            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                        }
                        copyExif(mCurrentPhoto.getAbsolutePath(),compressed.getAbsolutePath());
                        mCurrentPhoto = compressed;
                    } catch (Exception e) {mCurrentPhoto=null;Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();}

                    // The preview is revealed and filled from mCurrentPhoto, which is the
                    // compressed copy at this point.
                    mIconeUpload.setVisibility(View.GONE);
                    btnFermerImage.setVisibility(View.VISIBLE);
                    frUploadedImage.setVisibility(View.VISIBLE);
                    mPicture.setVisibility(View.VISIBLE);
                    Glide.with(this).load(mCurrentPhoto.getAbsolutePath()).apply(ProxApplication.optionsGlide).into(mPicture);
                    mPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                catch (Exception e) {mCurrentPhoto=null;Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();}

            }
        } catch (Exception e) {
            Log.d("oups", e.getMessage()); }
    }

    /**
     * Builds a MINI_KIND thumbnail from the local video path, rescales it and writes it as a
     * quality-100 JPEG to a new temp file kept in mCurrentPhoto. Errors are only logged.
     */
    protected void genMiniatureVideo(final String videoLocalUrl){
        try{
            bitmap = ThumbnailUtils.createVideoThumbnail(videoLocalUrl , MediaStore.Images.Thumbnails.MINI_KIND);
            Bitmap miniature=rescaleBitmap(bitmap);
            mCurrentPhoto = File.createTempFile("PROXphoto", ".jpg", this.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(mCurrentPhoto)) {
                miniature.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }
        } catch(Exception e){Log.d("genminvideo","erreur:"+e.getMessage());}
    }


    /**
     * Resolves urlVideoUploaded to a local path and rejects it when Misc reports a duration over
     * 15 or a size over 20, in Misc's own units. A rejected video gets a blocking dialog; an
     * accepted one replaces the image selection and plays in the preview.
     */
    protected void checkVideoFile() {
        String videoLocalUrl = generatePath(urlVideoUploaded, this);
        // A path that cannot be resolved skips both checks and goes straight to the rejection
        // dialog.
        if (videoLocalUrl != null) {
            videoFile = new File(videoLocalUrl);
            // The comparisons are strict, so a duration of exactly 15 passes and 16 is rejected;
            // the same holds for size against 20.
            if (Misc.getVideoDuration(CreerStoryActivity.this, videoFile) > 15) {videoLocalUrl = null;}
            if (Misc.getVideoSize(CreerStoryActivity.this, videoFile) > 20) {videoLocalUrl = null;}
        }

        if (videoLocalUrl == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(CreerStoryActivity.this);

            builder.setMessage(R.string.video_trop_grosse);
            // The dialog cannot be dismissed without OK, so the user always runs the reset in its
            // listener.
            builder.setCancelable(false);
            builder.setNeutralButton(
                    R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            videoFile=null;
                            urlVideoUploaded=null;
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
            frUploadedImage.setVisibility(View.VISIBLE);
            // mCurrentPhoto is cleared here and then set again to the thumbnail by
            // genMiniatureVideo. goPublish does not send that thumbnail as a photo, because a
            // video sets the extension and the photo branch needs none.
            mCurrentPhoto = null;
            imagesRetailles.clear();
            uploadedVideo.setVisibility(View.VISIBLE);
            try {

                // The view stays 1 pixel high until the player is prepared; onPrepared then
                // switches it to WRAP_CONTENT.
                uploadedVideo.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1));
                uploadedVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        uploadedVideo.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    }
                });

                genMiniatureVideo(videoLocalUrl);
                uploadedVideo.setMediaController(mediaControls);
                uploadedVideo.setVideoURI(Uri.parse(videoLocalUrl));
                uploadedVideo.setVisibility(View.VISIBLE);
                uploadedVideo.requestFocus();
                uploadedVideo.start();
            } catch (Exception e) {
                Log.d("oups", e.getMessage());
            }
            mIconeUpload.setVisibility(View.GONE);
            btnFermerImage.setVisibility(View.VISIBLE);
            mPicture.setVisibility(View.GONE);
            uploadedVideo.start();
        }
    }


    /**
     * Marks the request as coming from the gallery, checks write storage, camera and read storage
     * in turn, then starts ImagePicker on a flat list without a camera tile, with one selectable
     * image and all results returned.
     */
    protected void launchDialogPictureChooser(boolean modeMulti){

        // Set before the checks because a permission prompt resumes through
        // onRequestPermissionsResult, which reads this flag.
        permissionDemandeePourGalerie=true;

        if (ProxApplication.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, ProxApplication.MY_PERMISSIONS_REQUEST_WRITE_STORAGE, R.string.permission_write_storage, this)) {
            if (ProxApplication.checkPermissions(Manifest.permission.CAMERA, ProxApplication.MY_PERMISSIONS_REQUEST_CAMERA, R.string.permission_camera, this)) {
                if (ProxApplication.checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, ProxApplication.MY_PERMISSIONS_REQUEST_READ_STORAGE, R.string.permission_read_storage, this)) {
                    if (modeMulti) {
                        ImagePicker.create(this)
                                .returnMode(ReturnMode.ALL)
                                .folderMode(false)
                                .single()
                                .showCamera(false)
                                .enableLog(false)
                                .start();
                    }
                    else{
                        ImagePicker.create(this)
                                .folderMode(false)
                                .returnMode(ReturnMode.ALL)
                                .single()
                                .showCamera(false)
                                .enableLog(false)
                                .start();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_read_storage), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_camera), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_write_storage), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides the publish button and shows the progress panel, snapshots the selection, then on an
     * IO thread creates the story and uploads its media. The result is handled on the main thread:
     * a failed creation restores the button, a success either returns to the feed or closes the
     * screen after a delay.
     */
    public void goPublish(View v){

        try{
            Uri uriGif=null;

            // A selected GIF takes precedence; its Uri, or else the sticker's, is sent with the
            // story.
            if (mMessage.getUriSelectedGif()!=null){this.isGif=true;}
            else if (mMessage.getUriSelectedSticker()!=null){this.isSticker=true;}

            uriGif=isGif?mMessage.getUriSelectedGif():(this.isSticker?mMessage.getUriSelectedSticker():null);

            boutonpublish.setVisibility(View.GONE);

            int relativeRadius=20000;

            pbAvecMessage.setVisibility(View.VISIBLE);
            boutonpublish.setVisibility(View.GONE);

            String ext=null;
            // Only a video gets an extension: the MIME type comes from the Uri, or from the URL's
            // extension when that lookup gives null; "video/3gpp" maps to "3gp" and any other type
            // to "mp4".
            if (urlVideoUploaded!=null){
                String type = Misc.getMimeType(CreerStoryActivity.this, urlVideoUploaded);
                if (type==null){type=Misc.getTypeFromExtension(urlVideoUploaded.toString());}
                if (type.equals("video/3gpp")){ext="3gp";}
                else{ext="mp4";}
            }

            // Effectively final copies for the lambda. The image list is copied into a new
            // ArrayList, so later changes to imagesRetailles on the UI thread do not touch the
            // list being uploaded.
            String ext2=ext;

            Uri finalUriGif = uriGif;
            String texte=mMessage.getText().toString().trim();
            List<File> imagesAEnvoyer=new ArrayList<File>(imagesRetailles);
            File photoAEnvoyer=mCurrentPhoto;
            Uri videoUriAEnvoyer=urlVideoUploaded;
            File videoAEnvoyer=videoFile;

            Observable.fromCallable(() -> {
                // The fourth argument is 1 when there is no video and there are images or a photo,
                // otherwise 0. A camera photo gives 1; a video gives 0 even though its thumbnail
                // sits in mCurrentPhoto; text alone gives 0.
                AjouterStoryWS ajoutPub2=new AjouterStoryWS(null, texte, new Float(relativeRadius), (ext2==null && (imagesAEnvoyer.size()>0 || photoAEnvoyer!=null)?1:0), ext2, finalUriGif);

                // Runs the request synchronously on the IO thread; the generated id is used to
                // build every media URL below.
                ajoutPub2.call();
                String pubId=ajoutPub2.getGeneratedPubId();

                // si creation pub a fonctionné
                if (ajoutPub2.wsHasSucceeded()){
                    ///////////////////// VIDEOS ///////////////////////
                    if (videoUriAEnvoyer!=null && videoAEnvoyer!=null){
                        // The branches are exclusive and tried in order: video, gallery images,
                        // single photo. They run only if the story was created.
                        UploadPictureWS mPicUploader_obj=new UploadPictureWS(null, videoAEnvoyer, null,"story", Story.getUrlVideo(pubId));
                        mPicUploader_obj.call();
                        Log.d("creer","upload video ok");
                    }

                    ///////////////////// IMAGES ///////////////////////
                    else if (imagesAEnvoyer.size()>=1){
                        for(int i=0;i<imagesAEnvoyer.size();i=i+1){
                            // Files are numbered from 1: the file at index i goes to carousel slot
                            // i+1, so two images land in slots 1 and 2.
                            UploadPictureWS mPicUploader_obj=new UploadPictureWS(null, imagesAEnvoyer.get(i), null,"story",Story.getUrlImagePourCarrousel(i+1,pubId));
                            mPicUploader_obj.call();
                        }}

                    ///////////////////// PHOTO UNIQUE /////////////
                    else if (photoAEnvoyer!=null && ext2==null){

                        // A single camera photo uses slot 1, the same slot as the first carousel
                        // image.
                        UploadPictureWS hyperUpload=new UploadPictureWS(null, photoAEnvoyer, null,"story",Story.getUrlImagePourCarrousel(1,pubId));
                        hyperUpload.call();
                        uploadedPicInfos=hyperUpload.getUploadedPicInfos();
                    }
                } return ajoutPub2; })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ajoutPub2 -> {

                        // The subscriber only checks whether the story was created. On failure it
                        // restores the button and hides progress so the user can retry.
                        if (!ajoutPub2.wsHasSucceeded()){
                            boutonpublish.setVisibility(View.VISIBLE);
                            pbAvecMessage.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Records in analytics that the user has published; an exception here is
                        // only logged, and publishing still counts as done.
                        try{mFirebaseAnalytics.setUserProperty("a_publie","1");}
                        catch (Exception e){Log.d("anytics","exception lors enregistrement user property");}

                        boutonpublish.setVisibility(View.VISIBLE);
                        pbAvecMessage.setVisibility(View.INVISIBLE);

                        Toast.makeText(getApplicationContext(), R.string.storie_envoyee, Toast.LENGTH_LONG).show();

                        // When the config flag equals 1 and registration is not yet complete, it
                        // marks registration complete, forces the next notification sync, returns
                        // to the feed with CLEAR_TOP and SINGLE_TOP, and finishes this screen.
                        if ((ConfigFactory.getInstance().getForcerMessagePresentationABTest()==1) && (!ConfigFactory.getInstance().isInscriptionComplete())){
                            ConfigFactory.getInstance().setInscriptionComplete();
                            LastNotifications.getInstance().forceProchaineSynchro();
                            Intent intent = new Intent(CreerStoryActivity.this, FilPublicationsActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            finish();
                        }

                        else{
                            // Otherwise it forces the next sync, shows the progress panel again,
                            // and leaves the screen after 2000 ms through BackPressedRunnable.
                            if (ajoutPub2.wsHasSucceeded()){LastNotifications.getInstance().forceProchaineSynchro();}
                            pbAvecMessage.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new BackPressedRunnable(CreerStoryActivity.this), 2000);
                        }

                    }, throwable -> {
                        // An error from the observable hides progress and restores the button.
                        pbAvecMessage.setVisibility(View.GONE);
                        boutonpublish.setVisibility(View.VISIBLE);
                    });

        }
        catch(Exception e){boutonpublish.setVisibility(View.VISIBLE);}
    }

    public void helpZoneNotif(View view){
        Misc.openInfoMessage(this, getString(R.string.distance_notification),getString(R.string.explication_distance_notification),root);
    }

    // Pas de sélecteur de vidéo pour les stories : rien à faire
    private void launchDialogVideoChooser() {}

}
