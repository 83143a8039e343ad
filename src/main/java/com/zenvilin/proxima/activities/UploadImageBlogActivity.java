/*
 * Lets the user attach one image, store it in the app cache as a rescaled JPEG, preview it, and
 * upload it with a language whose tag is prefixed with "blog_". onActivityResult takes a picker
 * result (request code 2) or a camera capture and leaves the compressed file in the inherited
 * mCurrentPhoto. fermerImage clears that file and createActualite uploads it, so these three
 * methods share it as the current selection. Uploading needs both a real language and an image;
 * the web call runs on an IO thread and its outcome is shown on the main thread before the screen
 * closes.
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

public class UploadImageBlogActivity extends ProxActivity {

    // Langue de l'image
    Spinner langueActualite;
    // Image jointe
    ImageView mPicture;
    /**
     * Rescaled bitmap that is compressed into the upload file; fermerImage sets it to null.
     */
    Bitmap photo;
    /**
     * Set on the IO thread after the upload call returns.
     */
    UploadedPicture uploadedPicInfos = null;
    FrameLayout frUploadedImage = null;

    ImageView mIconeUpload;
    /**
     * Empty until the spinner listener stores the chosen entry; the upload callable reads it when
     * it runs.
     */
    String langueSelectionnee = "";
    FrameLayout root;
    /**
     * Text of spinner position 0 and the "no language" sentinel that createActualite rejects.
     */
    String valeurLangueDefaut = "selectionnez langue";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_image_blog);
        mPicture = findViewById(R.id.uploaded_pic);
        frUploadedImage = findViewById(R.id.uploaded_pic_frame);
        mIconeUpload = findViewById(R.id.uploader_pic);
        root = findViewById(R.id.root_creer_pub);

        // Remplir la langue de l'image
        langueActualite = findViewById(R.id.edit_type_activite);
        // Liste des langues
        List<String> listLangue = new ArrayList<>();
        // Placeholder first, so the N authorized languages take positions 1 to N.
        listLangue.add(valeurLangueDefaut);
        for (String lang : ConfigFactory.getInstance().AUTHORIZED_LANGUAGES) listLangue.add(lang);
        // Cloner dans le spinner
        ArrayAdapter adaptateurSpinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listLangue);
        langueActualite.setAdapter(adaptateurSpinner);
        // Position 0 stores the sentinel, so submission stays blocked until a real language is
        // picked.
        langueActualite.setSelection(0);
        langueActualite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Récupérer la langue sélectionnée
                langueSelectionnee = (String) parent.getItemAtPosition(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the sentinel so no upload can start.
                langueSelectionnee = valeurLangueDefaut;
            }
        });

    }

    public void btnAjoutImage(View view) {
        launchDialogPictureChooser();
    }


    public void launchDialogPictureChooser() {
        // Without permission only a toast is shown and the picker is not opened.
        if (ProxApplication.checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, ProxApplication.MY_PERMISSIONS_REQUEST_READ_STORAGE, R.string.permission_read_storage, this ) == true) {
            Intent dialogPictureChooser = new Intent(Intent.ACTION_GET_CONTENT);
            dialogPictureChooser.setType("image/*");
            // Code 2 marks a picker result in onActivityResult.
            startActivityForResult(dialogPictureChooser, 2);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_read_storage), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Shows the upload icon again and forgets the image, so createActualite rejects the next press
     * until a new pick.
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
        // Other request codes are passed to super only.
        if (requestCode == 2 || requestCode == REQUEST_IMAGE_CAPTURE) {
            try {
                switch (resultCode) {
                    case RESULT_OK:
                        // Si l'image vient d'AILLEURS ( non pas de la caméra )
                        if (requestCode == 2) {
                            if (data == null) {
                                // An OK result with no Intent carries no URI to read.
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.aucune_photo_prise), Toast.LENGTH_LONG).show();
                                mCurrentPhoto = null;
                                return;
                            }
                            // Sauvegarder dans un fichier temporaire
                            try (InputStream is = getContentResolver().openInputStream(data.getData())) {
                                // Copying the URI's stream to a cache file gives decodeFile and
                                // copyExif a file path.
                                mCurrentPhoto = File.createTempFile("PROXphoto", ".jpg", getCacheDir());
                                try (FileOutputStream fos = new FileOutputStream(mCurrentPhoto)) {
                                    int read;
                                    // 1024-byte chunks until -1; a 3000-byte source is written as
                                    // 1024, 1024 and 952 bytes.
                                    byte[] buffer = new byte[1024];
                                    while ((read = is.read(buffer)) != -1)
                                        fos.write(buffer, 0, read);
                                    fos.flush();
                                }
                            } catch (Exception ignor) {
                                // The null makes the decode below throw, which shows the error
                                // toast a second time.
                                mCurrentPhoto = null;
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                                Log.d("dcpa", "oups");
                            }
                        }
                        try {
                            // A camera capture is not copied, so mCurrentPhoto must already hold
                            // the captured file.
                            photo = rescaleBitmap(BitmapFactory.decodeFile(mCurrentPhoto.getAbsolutePath()));
                            // Compresser l'image et sauvegarder
                            try {
                                // Compression de l'image
                                File compressedPhoto = File.createTempFile("PROXphoto" + "_compressed", ".jpg", getCacheDir());
                                // A separate output file keeps the original readable for copyExif.
                                try (FileOutputStream out = new FileOutputStream(compressedPhoto)) {
                                    // JPEG at quality 80 out of 100.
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
                                mCurrentPhoto = null;
                                // With mCurrentPhoto null, the Glide call below throws and the
                                // outer catch adds a second error toast.
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                            }
                            // Charger dans l'imageView
                            Glide.with(this).load(mCurrentPhoto.getAbsolutePath()).signature(new IntegerVersionSignature(new Long(System.currentTimeMillis()).intValue())).apply(ProxApplication.optionsGlideNoCache).into(mPicture);
                            // Runs only with a compressed file; the signature above is the current
                            // time cut to an int, so each preview load gets a new Glide cache key.
                            mPicture.setVisibility(View.VISIBLE);
                            frUploadedImage.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            mCurrentPhoto = null;
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        // A cancel or any other non-OK result drops the selection.
                        mCurrentPhoto = null;
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_manquante), Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (Exception exception) {
                // Errors that escape the branches above are only logged.
                Log.d("oups", exception.getMessage());
            }
        }
    }


    /**
     * Same flow as posting an actualité, except the language sent carries a "blog_" prefix.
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
                // The selected entry L is sent as "blog_" + L; file and language are read on the
                // IO thread when this runs.
                UploadPictureWS uploadWS = new UploadPictureWS(null, mCurrentPhoto, null, "actu", "blog_" + langueSelectionnee);
                uploadWS.call();
                uploadedPicInfos = uploadWS.getUploadedPicInfos();
                return uploadWS;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(uploadWS -> {
                        // The web service can report failure even when call() returned without
                        // throwing.
                        if (uploadWS.wsHasSucceeded()) {
                            Toast.makeText(getApplicationContext(), R.string.ok, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
                        }
                        // Leaves the screen after either outcome toast; a thrown error goes to the
                        // error callback, which keeps the screen open.
                        onBackPressed();
                    }, throwable -> Toast.makeText(getApplicationContext(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show());
        } catch (Exception e) {
            // Only synchronous setup failures reach here.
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
