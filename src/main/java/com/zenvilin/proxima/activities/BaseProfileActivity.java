/*
 * Base screen for editing a profile: picking a profile picture or banner, previewing it and saving
 * the changes. onPhotoClicked or onBannerChange records which picture is being changed and opens a
 * camera-or-gallery menu. Permission requests may detour through onRequestPermissionsResult, which
 * re-runs the chosen action once it is granted. onActivityResult turns the result into a rescaled
 * JPEG in the cache dir, stores it as the pending profile or banner file and previews it.
 * sauvegardeModifications uploads whichever files are pending, updates the profile, reloads it
 * and, on success, opens the publication feed.
 */
package com.zenvilin.proxima.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.UploadedPicture;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.tools.UploadPictureWS;
import com.zenvilin.proxima.webservices.users.GetProfileWS;
import com.zenvilin.proxima.webservices.users.UpdateProfileWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class BaseProfileActivity extends ProxActivity {
    /**
     * Holds the last bitmap decoded and rescaled in onActivityResult; it is the source compressed
     * into the JPEG that gets uploaded.
     */
    protected Bitmap photo;

    protected ImageView mProfilePic;
    protected ImageView mProfileBanner;

    /**
     * These are the files picked in this screen for upload; null means no upload is made for that
     * picture when saving.
     */
    protected File mCurrentPhotoProfile = null;
    protected File mCurrentPhotoBanner = null;

    /**
     * Selects the slot the next picked image fills. "banner" routes it to the banner, and any
     * other value, including the initial empty string, routes it to the profile picture.
     */
    protected String pictureToChange = "";

    /**
     * Runs the whole save chain: picture uploads, profile update, then a fresh profile fetch, each
     * on an IO thread with results handled on the main thread. When a progress view is given, it
     * stays visible for the whole chain and is hidden on the inner success, the inner error and
     * the outer error.
     */
    protected void sauvegardeModifications(View mProgressBarLayout,
                                           final String pseudo,
                                           String descr)
    {
        try {
            // This is set before any upload starts, so it stays set even when the save later
            // fails.
            UserProfile.getInstance().stopWarningPhotoProfileCetteSession = true;

            LastNotifications lastNotifications = LastNotifications.getInstance();
            lastNotifications.forceProchaineSynchro();

            if (mProgressBarLayout != null) {
                mProgressBarLayout.setVisibility(View.VISIBLE);
            }

            Observable
                    .fromCallable(() -> {
                        UploadedPicture uploadedPicInfos = null;
                        // The profile and banner uploads run one after the other inside the same
                        // callable, before the update call, because the update takes their
                        // returned picture infos.
                        if (mCurrentPhotoProfile != null) {
                            UserProfile.getInstance().reinitImagePrint();
                            Log.d("BaseWS", "Le nom du putain de fichier : " + mCurrentPhotoProfile.getAbsolutePath());
                            UploadPictureWS uploadPictureWS = new UploadPictureWS(null, mCurrentPhotoProfile, null, "profile", "profile" + ConfigFactory.getInstance().getUid());
                            uploadPictureWS.call();
                            uploadedPicInfos = uploadPictureWS.getUploadedPicInfos();
                            try {
                                mFirebaseAnalytics.setUserProperty("a_image_profil", "1");
                            } catch (Exception e) {
                                Log.d("anytics", "exception lors enregistrement user property");
                            }
                        }

                        UploadedPicture uploadedPicInfosCover = null;
                        if (mCurrentPhotoBanner != null) {
                            UserProfile.getInstance().reinitImagePrint();
                            UploadPictureWS uploadPictureWS = new UploadPictureWS(null, mCurrentPhotoBanner, null, "cov", "cov" + ConfigFactory.getInstance().getUid());
                            uploadPictureWS.call();
                            uploadedPicInfosCover = uploadPictureWS.getUploadedPicInfos();
                        }

                        // A null picture info is passed for any picture that was not picked. The
                        // update's own result is not inspected; what the user sees is decided by
                        // the profile fetch that follows.
                        UpdateProfileWS updateProfileWS = new UpdateProfileWS(null, pseudo, null, false, descr, uploadedPicInfos, uploadedPicInfosCover);
                        updateProfileWS.call();
                        return updateProfileWS;
                    }
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    updateProfileWS -> {
                        // The fetch starts from the main thread only after the update has
                        // finished, so the two calls never overlap.
                        Observable
                                .fromCallable(() -> {
                                    GetProfileWS getProfileWS = new GetProfileWS(null);
                                    getProfileWS.call();
                                    return getProfileWS;
                                }
                        )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                getProfileWS -> {
                                    if (mProgressBarLayout != null) {
                                        mProgressBarLayout.setVisibility(View.GONE);
                                    }
                                    // On success the returned user is stored and this screen is
                                    // replaced by the publication feed; a NOT_LOGGED_IN failure
                                    // goes to login, and any other failure leaves through the
                                    // superclass back behaviour.
                                    if (getProfileWS.wsHasSucceeded()) {
                                        UserProfile.getInstance().setLoggedUserProfile(getProfileWS.getUser());
                                        startActivity(new Intent(this, FilPublicationsActivity.class));
                                        finish();
                                    } else if (!getProfileWS.wsHasSucceeded() && getProfileWS.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                                        redirectLogin();
                                    } else {
                                        // Calling super here skips any onBackPressed override
                                        // declared in subclasses of this activity.
                                        super.onBackPressed();
                                    }
                                }, error -> {
                                    if (mProgressBarLayout != null) {
                                        mProgressBarLayout.setVisibility(View.GONE);
                                    }
                                    // The progress view is hidden and a toast shown; the screen
                                    // stays open with its pending files unchanged.
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                                }
                        );
                    }, error -> {
                        if (mProgressBarLayout != null) {
                            mProgressBarLayout.setVisibility(View.GONE);
                        }
                        // Errors thrown by the uploads or the update land here, so the profile
                        // fetch is never started in that case.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                    }
            );

        } catch (Exception e) {}
    }

    public void showTakePicMenu(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.inserer_image_depuis);
        CharSequence[] choix = {getString(R.string.lappareil_photo), getString(R.string.votre_galerie)};
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();

                // The item index follows the order of choix: 0 is the camera and 1 is the gallery.
                if (item == 0) {
                    launchTakePhoto();
                } else if (item == 1) {
                    launchDialogPictureChooser();
                }

            }
        };
        builder.setItems(choix, listener);

        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Each request code re-runs the action that asked for it once granted. A denial, or the
        // empty result array given for a cancelled request, shows the matching toast and leaves
        // the screen through onBackPressed.
        switch (requestCode) {
            case ProxApplication.MY_PERMISSIONS_REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchTakePhoto();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_camera, Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
                break;
            case ProxApplication.MY_PERMISSIONS_REQUEST_READ_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchDialogPictureChooser();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_read_storage, Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
                break;
            case ProxApplication.MY_PERMISSIONS_REQUEST_WRITE_STORAGE:
                // A write-storage grant goes back through launchTakePhoto, which then checks the
                // camera permission next.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchTakePhoto();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_write_storage, Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void launchTakePhoto() {
        // Write storage is checked before the camera, and the request codes passed here are the
        // ones onRequestPermissionsResult switches on.
        if (ProxApplication.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, ProxApplication.MY_PERMISSIONS_REQUEST_WRITE_STORAGE, R.string.permission_write_storage, this)) {
            if (ProxApplication.checkPermissions(Manifest.permission.CAMERA, ProxApplication.MY_PERMISSIONS_REQUEST_CAMERA, R.string.permission_camera, this)) {
                dispatchTakePictureIntent();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_camera), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_write_storage), Toast.LENGTH_LONG).show();
        }
    }

    public void launchDialogPictureChooser() {
        if (ProxApplication.checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, ProxApplication.MY_PERMISSIONS_REQUEST_READ_STORAGE, R.string.permission_read_storage, this)) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Request code 2 marks the gallery path in onActivityResult.
            startActivityForResult(intent, 2);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_read_storage), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the gallery code (2) and the camera code are handled. On the camera path no data is
        // read from the intent, so mCurrentPhoto must already name the captured file.
        if (requestCode == 2 || requestCode == REQUEST_IMAGE_CAPTURE) {

            try {

                if (resultCode == RESULT_OK) {

                    // A content URI can't be decoded as a file path, so the gallery image is first
                    // copied into a temp file in the cache dir, after which both paths continue
                    // from a file.
                    if (requestCode == 2) {
                        if (data == null) {

                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.aucune_photo_prise), Toast.LENGTH_LONG).show();
                            mCurrentPhoto = null;

                            return;
                        }

                        try (InputStream istream = getContentResolver().openInputStream(data.getData())) {

                            mCurrentPhoto = File.createTempFile(
                                    "PROXphoto",
                                    ".jpg",
                                    getCacheDir()
                            );

                            try (OutputStream ostream = new FileOutputStream(mCurrentPhoto)) {
                                byte[] buffer = new byte[1024];
                                int bytesRead = -1;
                                // The stream is copied in 1024-byte chunks until read returns -1
                                // at end of stream; for example, a 2500-byte image takes reads of
                                // 1024, 1024 and 452 bytes.
                                while ((bytesRead = istream.read(buffer)) != -1) {
                                    ostream.write(buffer, 0, bytesRead);
                                }
                                ostream.flush();
                            }

                        } catch (Exception e) {
                            // After a failed copy mCurrentPhoto is null, so the decode step below
                            // throws and its catch ends the method.
                            mCurrentPhoto = null;

                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                            Log.d("dcpa", "oups");
                        }
                    }

                    try {
                        // The original file is left as it is at this point, because it is still
                        // needed afterwards as the EXIF source.
                        photo = rescaleBitmap(BitmapFactory.decodeFile(mCurrentPhoto.getAbsolutePath()));
                    } catch (Exception e) {
                        mCurrentPhoto = null;
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                        return;
                    }

                    try {
                        File f = File.createTempFile(
                                "PROXphoto_compressed",
                                ".jpg",
                                getCacheDir()
                        );
                        try (OutputStream fOut = new FileOutputStream(f)) {
                            // Quality 80 is on the 0–100 JPEG scale. Bitmap.compress writes no
                            // EXIF, so the original's path is passed to copyExif together with the
                            // new file.
                            photo.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                            fOut.flush();
                        }

                        copyExif(mCurrentPhoto.getAbsolutePath(), f.getAbsolutePath());

                        // From here on, mCurrentPhoto names the compressed file rather than the
                        // original or the gallery copy.
                        mCurrentPhoto = f;

                    } catch (Exception e) {
                        // A failure here leaves mCurrentPhoto null. The next block then stores
                        // null in the chosen slot, and the Glide load throws into its catch.
                        mCurrentPhoto = null;
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                    }

                    try {
                        if (pictureToChange.equals("banner")) {
                            mCurrentPhotoBanner = mCurrentPhoto;

                            mProfileBanner.setVisibility(View.VISIBLE);
                            Glide
                                    .with(this)
                                    .load(mCurrentPhotoBanner.getAbsolutePath())
                                    .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis()).intValue()))
                                    .apply(ProxApplication.optionsGlideNoCache)
                                    .into(mProfileBanner);
                        } else {
                            mCurrentPhotoProfile = mCurrentPhoto;

                            mProfilePic.setVisibility(View.VISIBLE);
                            Glide
                                    .with(this)
                                    .load(mCurrentPhotoProfile.getAbsolutePath())
                                    .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis()).intValue()))
                                    .apply(ProxApplication.optionsGlideNoCache)
                                    .apply(RequestOptions.circleCropTransform())
                                    .into(mProfilePic);
                        }

                        return;
                    } catch (Exception ee) {
                        mCurrentPhoto = null;
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Any result other than OK, such as a cancelled picker or camera, clears the
                    // pending file and shows the missing-permission message.
                    mCurrentPhoto = null;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_manquante), Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {}

        } // 1 ou 2
    }

    /**
     * The target is set before the menu opens, because onActivityResult reads pictureToChange only
     * when the result arrives later.
     */
    public void onPhotoClicked(View view) {
        pictureToChange = "profile";
        showTakePicMenu(view);
    }

    public void onBannerChange(View view) {
        pictureToChange = "banner";
        showTakePicMenu(view);
    }
}
