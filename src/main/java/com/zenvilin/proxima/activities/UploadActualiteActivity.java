/*
 * Lets the user attach one image, copy it into the app cache as a rescaled JPEG, preview it, and
 * upload it tagged with a language chosen from a spinner. The image comes from a content picker
 * (request code 2) or from a camera capture; onActivityResult turns either into a compressed cache
 * file held in the inherited mCurrentPhoto. fermerImage clears that reference and createActualite
 * sends it, so these three methods share it as the current selection. An upload starts only after
 * both a real language and an image are chosen; the network call runs on an IO thread and the
 * result is shown on the main thread.
 */
package com.zenvilin.proxima.activities;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.entities.UploadedPicture;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
import com.zenvilin.proxima.webservices.tools.UploadPictureWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Relies on ProxActivity for mCurrentPhoto, REQUEST_IMAGE_CAPTURE, rescaleBitmap and copyExif.
 */
public class UploadActualiteActivity extends ProxActivity {

    // Langue de l'actualité
    Spinner langueActualite;
    // Image jointe
    ImageView mPicture;
    /**
     * The rescaled bitmap that gets compressed into the upload file; fermerImage sets it back to
     * null.
     */
    Bitmap photo;
    /**
     * Written on the IO thread once the upload call returns.
     */
    UploadedPicture uploadedPicInfos = null;
    FrameLayout frUploadedImage = null;

    ImageView mIconeUpload;
    /**
     * Starts empty, then the spinner listener sets it to the entry at the chosen position; the
     * upload callable reads it on the IO thread when it runs.
     */
    String langueSelectionnee = "";
    FrameLayout root;
    /**
     * Placeholder shown at position 0 and sentinel for "no language"; createActualite rejects any
     * value equal to this text.
     */
    String valeurLangueDefaut = "selectionnez langue de l'actualité";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_actualite);
        mPicture = findViewById(R.id.uploaded_pic);
        frUploadedImage = findViewById(R.id.uploaded_pic_frame);
        mIconeUpload = findViewById(R.id.uploader_pic);
        root = findViewById(R.id.root_creer_pub);

        // Remplir la langue de l'actualité
        langueActualite = findViewById(R.id.edit_type_activite);
        // Liste des langues
        List<String> listLangue = new ArrayList<>();
        // The placeholder goes first so index 0 means no choice; with N authorized languages the
        // spinner has N + 1 items.
        listLangue.add(valeurLangueDefaut);
        for (String lang : ConfigFactory.getInstance().AUTHORIZED_LANGUAGES) listLangue.add(lang);
        // Cloner dans le spinner
        ArrayAdapter adaptateurSpinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listLangue);
        langueActualite.setAdapter(adaptateurSpinner);
        // Position 0 is the placeholder, so choosing it stores the sentinel and blocks submission.
        langueActualite.setSelection(0);
        langueActualite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Récupérer la langue sélectionnée
                langueSelectionnee = (String) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the sentinel so createActualite refuses to upload.
                langueSelectionnee = valeurLangueDefaut;
            }
        });

    }


    /**
     * Takes a View so it can serve as a click handler; it only delegates to the picker.
     */
    public void btnAjoutImage(View view) {
        launchDialogPictureChooser();
    }


    public void launchDialogPictureChooser() {
        // The picker opens only when checkPermissions returns true; otherwise the user just sees
        // the permission message.
        if (ProxApplication.checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, ProxApplication.MY_PERMISSIONS_REQUEST_READ_STORAGE, R.string.permission_read_storage, this ) == true) {
            Intent dialogPictureChooser = new Intent(Intent.ACTION_GET_CONTENT);
            dialogPictureChooser.setType("image/*");
            // Request code 2 is the value onActivityResult uses to tell a picker result from a
            // camera capture.
            startActivityForResult(dialogPictureChooser, 2);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_read_storage), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Restores the empty state: shows the upload icon, hides the preview, and drops the file and
     * bitmap so createActualite refuses until a new image is chosen.
     */
    public void fermerImage(View view) {
        mIconeUpload.setVisibility(View.VISIBLE);
        frUploadedImage.setVisibility(View.GONE);
        mPicture.setVisibility(View.GONE);
        mCurrentPhoto = null;
        photo = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only picker and capture results are handled; any other request code is left to the
        // superclass.
        if (requestCode == 2 || requestCode == REQUEST_IMAGE_CAPTURE) {
            try {
                switch (resultCode) {
                    case RESULT_OK:
                        // Si l'image vient d'AILLEURS ( non pas de la caméra )
                        if (requestCode == 2) {
                            // An OK result with no Intent means nothing was returned to read.
                            if (data == null) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.aucune_photo_prise), Toast.LENGTH_LONG).show();
                                mCurrentPhoto = null;
                                return;
                            }
                            try {
                                // Sauvegarder dans un fichier temporaire
                                try (InputStream is = getContentResolver().openInputStream(data.getData())) {
                                    // The content URI is copied into a fresh cache file so
                                    // decodeFile and copyExif can work on a plain path.
                                    mCurrentPhoto = File.createTempFile("PROXphoto", ".jpg", getCacheDir());
                                    try (FileOutputStream fos = new FileOutputStream(mCurrentPhoto)) {
                                        int read;
                                        // Copies in 1024-byte chunks until read returns -1; a
                                        // 2500-byte image is written as 1024, 1024 and 452 bytes.
                                        byte[] buffer = new byte[1024];
                                        while ((read = is.read(buffer)) != -1)
                                            fos.write(buffer, 0, read);
                                        fos.flush();
                                    }
                                }
                            } catch (Exception ignor) {
                                // With mCurrentPhoto null, the decode below throws and its catch
                                // shows the same error again.
                                mCurrentPhoto = null;
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                                Log.d("dcpa", "oups");
                            }
                        }
                        try {
                            // For a camera capture no copy is made, so mCurrentPhoto must already
                            // point at the captured file when this runs.
                            photo = rescaleBitmap(BitmapFactory.decodeFile(mCurrentPhoto.getAbsolutePath()));
                            // Compresser l'image et sauvegarder
                            try {
                                // Compression de l'image
                                File compressedPhoto = File.createTempFile("PROXphoto" + "_compressed", ".jpg", getCacheDir());
                                // The compressed output goes to a separate temp file so the
                                // original still exists when its Exif headers are copied.
                                try (FileOutputStream out = new FileOutputStream(compressedPhoto)) {
                                    // Quality 80 on the 0–100 JPEG scale.
                                    photo.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                    out.flush();
                                }
                                // Copies les en-têtes Exif de l'image originale vers l'image compréssée
                                copyExif(mCurrentPhoto.getAbsolutePath(), compressedPhoto.getAbsolutePath());
                                // The temporary uncompressed copy is no longer needed
                                if (requestCode == 2) mCurrentPhoto.delete();
                                // Assigner le lien de la photo compréssée
                                mCurrentPhoto = compressedPhoto;
                            } catch (Exception e) {
                                // Photo non compressée
                                if (requestCode == 2 && mCurrentPhoto != null) mCurrentPhoto.delete();
                                mCurrentPhoto = null;
                                // mCurrentPhoto is now null, so the Glide call below throws and
                                // the outer catch shows a second error toast.
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                            }
                            // Charger dans l'imageView
                            Glide.with(this).load(mCurrentPhoto.getAbsolutePath()).signature(new IntegerVersionSignature(new Long(System.currentTimeMillis()).intValue())).apply(ProxApplication.optionsGlideNoCache).into(mPicture);
                            // Reached only with a compressed file; the Glide request above uses
                            // the current time, cut to an int, as its signature, so each load gets
                            // a new cache key and the preview cannot show an older image.
                            mPicture.setVisibility(View.VISIBLE);
                            frUploadedImage.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            mCurrentPhoto = null;
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        // Any result other than RESULT_OK, including the user cancelling, clears
                        // the selection.
                        mCurrentPhoto = null;
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_manquante), Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (Exception exception) {
                // Anything that escapes the branches above is only logged.
                Log.d("oups", exception.getMessage());
            }
        }
    }


    /**
     * Checks the inputs, then runs the upload on the IO thread and handles its result on the main
     * thread.
     */
    public void createActualite(View view) {
        try {
            // Obligatoire de spécifier la langue
            if (langueSelectionnee.equals(valeurLangueDefaut) || mCurrentPhoto == null) {
                Toast.makeText(getApplicationContext(), "Sélectionnez une langue et une image", Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(getApplicationContext(), "Envoi ...", Toast.LENGTH_LONG).show();
            Observable.fromCallable(() -> {
                // The file and language are read when the callable runs on the IO thread, not when
                // the button is pressed.
                UploadPictureWS uploadWS = new UploadPictureWS(null, mCurrentPhoto, null, "actu", langueSelectionnee);
                uploadWS.call();
                uploadedPicInfos = uploadWS.getUploadedPicInfos();
                return uploadWS;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(uploadWS -> {
                        // wsHasSucceeded reflects the web service's own result; a call that
                        // returned normally can still report failure.
                        if (uploadWS.wsHasSucceeded()) {
                            Toast.makeText(getApplicationContext(), R.string.ok, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
                        }
                        // Closes the screen after either toast; an exception instead goes to the
                        // error callback, which leaves the screen open so the user can retry.
                        onBackPressed();
                    }, throwable -> Toast.makeText(getApplicationContext(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show());
        } catch (Exception e) {
            // Catches only synchronous failures while the request is being set up.
            Toast.makeText(getApplicationContext(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Takes a View so it can serve as a click handler.
     */
    public void goback(View view) {
        onBackPressed();
    }


}
