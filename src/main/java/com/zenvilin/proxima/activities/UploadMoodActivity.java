/*
 * Lets the user pick an image, copies and recompresses it into the cache directory, previews it,
 * and uploads it tagged with a chosen language. onCreate fills a spinner whose first entry is a
 * placeholder. The picker result arrives in onActivityResult, which leaves the file to send in
 * mCurrentPhoto (inherited state shared with the camera path) and the decoded image in photo.
 * createActualite refuses to send until both a real language and a file exist, then runs the
 * upload on an I/O thread and reports the outcome on the main thread. fermerImage clears that
 * state so another image can be chosen.
 */
package com.zenvilin.proxima.activities;

import android.Manifest;
import android.app.Activity;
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

public class UploadMoodActivity extends ProxActivity {

    FrameLayout root;

    /**
     * Set from the upload response on the I/O thread inside createActualite.
     */
    UploadedPicture uploadedPicInfos = null;

    FrameLayout frUploadedImage = null;
    ImageView mIconeUpload;
    ImageView mPicture;

    Bitmap photo;


    Spinner langueActualite;
    /**
     * Holds the spinner text currently chosen; createActualite compares it with valeurLangueDefaut
     * to detect that no real language was picked.
     */
    String langueSelectionnee = "";
    String valeurLangueDefaut = "selectionnez langue";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_upload_mood);

        mPicture = (ImageView) findViewById(R.id.uploaded_pic);
        frUploadedImage = (FrameLayout) findViewById(R.id.uploaded_pic_frame);
        mIconeUpload = (ImageView) findViewById(R.id.uploader_pic);

        root = (FrameLayout) findViewById(R.id.root_creer_pub);




        langueActualite = (Spinner) findViewById(R.id.edit_type_activite);


        // Position 0 is the placeholder and the configured languages follow in order, so with two
        // configured languages the spinner shows three entries.
        ArrayList<String> list = new ArrayList<String>();
        list.add(valeurLangueDefaut);

        for (String langue : ConfigFactory.getInstance().AUTHORIZED_LANGUAGES) {
            list.add(langue);
        }

        ArrayAdapter<String> adapterLangues = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        langueActualite.setAdapter(adapterLangues);
        langueActualite.setSelection(0);


        langueActualite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Stores the displayed string itself, so picking the placeholder stores
                // valeurLangueDefaut, which later blocks the upload.
                langueSelectionnee = (String) parent.getItemAtPosition(pos);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                langueSelectionnee = valeurLangueDefaut;
            }
        });



    }

    public void btnAjoutImage(View v) {
        launchDialogPictureChooser();
    }


    /**
     * Ouvre le sélecteur d'images si la permission de lecture du stockage est accordée
     */
    public void launchDialogPictureChooser() {

        // checkPermissions returns false when read access is not yet granted; the picker is then
        // not opened, and nothing here reopens it, so another tap is needed after granting.
        if (!ProxApplication.checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, ProxApplication.MY_PERMISSIONS_REQUEST_READ_STORAGE, R.string.permission_read_storage, this)) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_read_storage), Toast.LENGTH_LONG).show();
        } else {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            // Request code 2 marks the gallery pick and must match the literal tested in
            // onActivityResult.
            startActivityForResult(i, 2);
        }

    }

    public void fermerImage(View view) {
        mIconeUpload.setVisibility(View.VISIBLE);
        frUploadedImage.setVisibility(View.GONE);
        mPicture.setVisibility(View.GONE);

        // Clearing mCurrentPhoto is what makes createActualite refuse to send until another image
        // is picked.
        mCurrentPhoto = null;
        photo = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);


        // Handles both the gallery pick (2) and a camera capture; for a capture no copy is made
        // and the file already held in mCurrentPhoto is recompressed.
        if ((requestCode == 2) || (requestCode == REQUEST_IMAGE_CAPTURE)) {
            try {
                if (resultCode == Activity.RESULT_OK) {

                    if (requestCode == 2) {

                        if (data == null) {

                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.aucune_photo_prise), Toast.LENGTH_LONG).show();

                            mCurrentPhoto = null;

                            return;

                        }

                        // The content URI is copied in 1 KB chunks into a temp file in the cache
                        // dir, so the steps below can decode it and read its Exif from a plain
                        // file path.
                        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                            mCurrentPhoto = File.createTempFile("PROXphoto", ".jpg", getCacheDir());


                            try (FileOutputStream out = new FileOutputStream(mCurrentPhoto)) {
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = in.read(buf)) != -1) {
                                    out.write(buf, 0, len);
                                }

                                // Flush the stream
                                out.flush();
                            }
                        } catch (Exception e) {
                            mCurrentPhoto = null;
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                            // Une erreur est survenue, desactiver la photo
                            Log.d("dcpa", "oups");
                        }

                    }

                    try {
                        // Decodes the copied or captured file and passes it through rescaleBitmap;
                        // the result is also kept in photo.
                        photo = rescaleBitmap(BitmapFactory.decodeFile(mCurrentPhoto.getAbsolutePath()));


                        try {
                            // The rescaled image is re-encoded as JPEG at quality 80 into a second
                            // temp file, which becomes the file that gets uploaded.
                            File temp = File.createTempFile("PROXphoto_compressed", ".jpg", getCacheDir());
                            try (FileOutputStream out2 = new FileOutputStream(temp)) {
                                photo.compress(Bitmap.CompressFormat.JPEG, 80, out2);
                                out2.flush();
                            }


                            // Exif is copied from the source before that file is deleted, since
                            // Bitmap.compress writes no metadata of its own.
                            copyExif(mCurrentPhoto.getAbsolutePath(), temp.getAbsolutePath());
                            // The temporary uncompressed copy is no longer needed
                            if (requestCode == 2) mCurrentPhoto.delete();

                            // Only the gallery copy was deleted; a camera capture's file stays in
                            // place while mCurrentPhoto now points at the compressed copy.
                            mCurrentPhoto = temp;
                        } catch (Exception lOut) {
                            mCurrentPhoto = null;
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                        }


                        // A signature built from the current time, together with the no-cache
                        // options, keeps Glide from serving the preview from a cached entry.
                        Glide.with(this)
                                .load(mCurrentPhoto.getAbsolutePath())
                                .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis()).intValue()))
                                .apply(ProxApplication.optionsGlideNoCache)
                                .into(mPicture);


                        mPicture.setVisibility(View.VISIBLE);
                        frUploadedImage.setVisibility(View.VISIBLE);


                    } catch (Exception lOut) {
                        mCurrentPhoto = null;
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Any non-OK result, including the user cancelling the picker, clears the
                    // photo and shows the missing-permission message.
                    mCurrentPhoto = null;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_manquante), Toast.LENGTH_LONG).show();
                }
            } catch (Exception lOut) {
                // Errors that escape the inner handlers are only logged, leaving the views as they
                // were.
                Log.d("oups", lOut.getMessage());
            }
        }
    }

    public void createActualite(View v) {

        try {



            // Both a real language and a prepared file are required; if either is missing the
            // method stops here, before any network call.
            if ( langueSelectionnee.equals(valeurLangueDefaut) || mCurrentPhoto == null ) {

                Toast.makeText(getApplicationContext(), "Sélectionnez une langue et une image", Toast.LENGTH_LONG).show();

                return;
            }



            Toast.makeText(getApplicationContext(), "Envoi ...", Toast.LENGTH_LONG).show();


            Observable.fromCallable(() -> {

                        // The tag is built as "mood_" plus the language text, so a language X is
                        // sent as mood_X.
                        UploadPictureWS wsUpload = new UploadPictureWS(null, mCurrentPhoto, null, "actu", "mood_"+langueSelectionnee);

                        wsUpload.call();

                        uploadedPicInfos = wsUpload.getUploadedPicInfos();

                        return wsUpload;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(wsUpload -> {



                        // Runs on the main thread; wsHasSucceeded decides only which message is
                        // shown.
                        if ( wsUpload.wsHasSucceeded() ) {

                            Toast.makeText(getApplicationContext(), R.string.ok, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(getApplicationContext(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
                        }


                        // Closes the screen whether the service reported success or failure, while
                        // the throwable handler below keeps it open.
                        onBackPressed();

                    }, throwable -> {

                        Toast.makeText(getApplicationContext(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
                    });




        } catch (Exception e) {
            // Catches failures while setting up the request; errors raised during the upload reach
            // the throwable handler instead.
            Toast.makeText(getApplicationContext(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
        }

    }


    public void goback(View view) {
        onBackPressed();
    }
}
