package com.zenvilin.proxima.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvilin.proxima.BuildConfig;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.Misc;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Ancêtre de presque tous les écrans : session expirée, analytics, photo et vidéo de l'appareil,
 * localisation de l'appareil, configuration distante et demande de notation.
 * Les rappels WSCallback arrivent sur le thread io qui exécute ws.call() : ils ne font que tracer,
 * les écrans lisent ensuite wsHasSucceeded() sur le thread principal.
 */
public class ProxActivity extends AppCompatActivity implements WSCallback {

    private static final String TAG = "ProxActivity";

    /**
     * Codes 1 à 4 : ProxApplication.MY_PERMISSIONS_REQUEST_*. La localisation prend le suivant.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 5;

    /** Appareil photo (CreerPublicationActivity.REQUEST_IMAGE_CAPTURE). */
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    /** Caméra (CreerPublicationActivity.SELECT_VIDEO1) ; 36 reste aux écrans. */
    public static final int REQUEST_VIDEO_CAPTURE = 35;

    /** Doit être l'autorité du FileProvider du manifeste (chemins : res/xml/file_paths.xml). */
    public static final String AUTORITE_FILEPROVIDER = "com.zenvilin.proxima.fileprovider";

    /** Plus grand côté, en pixels, d'une photo avant compression et envoi. */
    static final int TAILLE_MAX_IMAGE = 1280;
    /** Limites vérifiées ensuite par checkVideoFile des écrans : 15 s et 20 Mo. */
    static final int DUREE_MAX_VIDEO_SECONDES = 15;
    static final long TAILLE_MAX_VIDEO_OCTETS = 20L * 1024 * 1024;

    static final String EMAIL_EQUIPE = "contact@app.example";

    /** Valeur du test A/B quand la propriété système proxima.ab n'est pas donnée. */
    static final long DEFAUT_FORCER_MESSAGE_PRESENTATION_AB_TEST = 0;

    /**
     * Photo courante : dispatchTakePictureIntent la crée avant d'ouvrir l'appareil photo, et le
     * résultat du code 1 la lit. Les écrans la remplacent ensuite par sa copie compressée.
     */
    protected File mCurrentPhoto = null;
    /**
     * La caméra rend l'Uri de sa vidéo dans le résultat (35) ; rien n'est écrit ici par la base.
     */
    protected File mCurrentVideo = null;
    /** Mis à true par les sélecteurs de galerie des écrans, remis à false par launchTakePhoto. */
    protected boolean permissionDemandeePourGalerie = false;
    /** Le splash le met à false : la localisation n'y est alors qu'un préchargement silencieux. */
    protected boolean allowPopup = true;
    protected FirebaseAnalytics mFirebaseAnalytics = null;

    /** Demandé par un appel de getLastLocation pas encore servi. */
    private boolean rechargerApresLocalisation = false;
    private LocationListener ecouteurLocalisation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        } catch (Exception e) {
            Log.d(TAG, "analytics indisponible : " + e.getMessage());
        }

        // Une ouverture de l'appli est un lancement depuis le lanceur (pas une recréation).
        Intent intent = getIntent();
        if (savedInstanceState == null && intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            ConfigFactory.getInstance().incNbOuverturesAppli();
        }
    }

    @Override
    protected void onDestroy() {
        arreteEcouteLocalisation();
        super.onDestroy();
    }

    // ------------------------------------ WSCallback ------------------------------------------

    @Override
    public void onWSCompleted(BaseWS caller) {
        Log.d(TAG, "ws ok : " + caller.getUrl());
    }

    @Override
    public void onWSError(BaseWS caller, Exception ex) {
        Log.d(TAG, "ws erreur : " + caller.getUrl() + " " + (ex != null ? ex.getMessage() : ""));
    }

    @Override
    public void onWSFailed(BaseWS caller, String errorMessage) {
        Log.d(TAG, "ws échec : " + caller.getUrl() + " " + errorMessage);
    }

    // ------------------------------------ session ---------------------------------------------

    /**
     * Session expirée (BaseWS a déjà effacé le jeton) : retour à l'écran de connexion.
     */
    public void redirectLogin() {
        Toast.makeText(getApplicationContext(), R.string.vous_etes_deconnecte, Toast.LENGTH_LONG).show();
        Intent goLogin = new Intent(this, LoginActivity.class);
        goLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(goLogin);
        finish();
    }

    public RequestManager initGlide() {
        return Glide.with(this).setDefaultRequestOptions(ProxApplication.optionsGlide);
    }

    // ------------------------------------ photo et vidéo --------------------------------------

    /**
     * Réduit la photo pour que son plus grand côté ne dépasse pas TAILLE_MAX_IMAGE, proportions
     * gardées. null donne null.
     */
    protected Bitmap rescaleBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        int largeur = bitmap.getWidth();
        int hauteur = bitmap.getHeight();
        int plusGrandCote = Math.max(largeur, hauteur);
        if (plusGrandCote <= TAILLE_MAX_IMAGE)
            return bitmap;
        float ratio = (float) TAILLE_MAX_IMAGE / plusGrandCote;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(largeur * ratio)), Math.max(1, Math.round(hauteur * ratio)), true);
    }

    /**
     * Bitmap.compress n'écrit pas d'EXIF : orientation, dates et appareil sont recopiés depuis
     * l'original. La position GPS n'est pas recopiée. Un échec laisse la copie sans EXIF.
     */
    protected void copyExif(String cheminOrigine, String cheminCopie) {
        String[] attributs = new String[]{
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.TAG_DATETIME,
                ExifInterface.TAG_DATETIME_ORIGINAL,
                ExifInterface.TAG_DATETIME_DIGITIZED,
                ExifInterface.TAG_MAKE,
                ExifInterface.TAG_MODEL};
        try {
            ExifInterface exifOrigine = new ExifInterface(cheminOrigine);
            ExifInterface exifCopie = new ExifInterface(cheminCopie);
            for (String attribut : attributs) {
                String valeur = exifOrigine.getAttribute(attribut);
                if (valeur != null)
                    exifCopie.setAttribute(attribut, valeur);
            }
            exifCopie.saveAttributes();
        } catch (Exception e) {
            Log.d(TAG, "copie exif impossible : " + e.getMessage());
        }
    }

    /**
     * Écriture du stockage (3) puis appareil photo (1) ; leurs réponses reviennent ici par
     * onRequestPermissionsResult.
     */
    public void launchTakePhoto() {
        permissionDemandeePourGalerie = false;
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

    /**
     * Crée mCurrentPhoto dans le cache puis ouvre l'appareil photo, qui y écrit à travers le
     * FileProvider. Le résultat arrive dans onActivityResult avec le code 1.
     */
    protected void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            mCurrentPhoto = File.createTempFile("PROXphoto", ".jpg", getCacheDir());
            Uri photoUri = FileProvider.getUriForFile(this, AUTORITE_FILEPROVIDER, mCurrentPhoto);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        } catch (Exception e) {
            // Pas de fichier, pas de FileProvider ou pas d'appareil photo.
            Log.d(TAG, "appareil photo : " + e.getMessage());
            mCurrentPhoto = null;
            Toast.makeText(getApplicationContext(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * La caméra enregistre elle-même la vidéo et rend son Uri (data.getData()) avec le code 35.
     */
    protected void dispatchTakeVideoIntent() {
        mCurrentVideo = null;
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, DUREE_MAX_VIDEO_SECONDES);
        takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, TAILLE_MAX_VIDEO_OCTETS);
        try {
            startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Chemin lisible d'un Uri de vidéo : le fichier lui-même pour file:, la colonne DATA du
     * MediaStore quand elle désigne un fichier lisible, sinon une copie dans le cache. null si
     * rien ne peut être lu.
     */
    protected String generatePath(Uri uri, Activity act) {
        if (uri == null)
            return null;
        if ("file".equals(uri.getScheme()))
            return uri.getPath();

        try (Cursor cursor = act.getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String chemin = cursor.getString(0);
                if (chemin != null && new File(chemin).canRead())
                    return chemin;
            }
        } catch (Exception e) {
            Log.d(TAG, "generatePath, pas de colonne DATA : " + e.getMessage());
        }

        String extension = null;
        String type = Misc.getMimeType(act, uri);
        if (type != null)
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        if (extension == null)
            extension = "mp4";
        try (InputStream in = act.getContentResolver().openInputStream(uri)) {
            if (in == null)
                return null;
            File copie = File.createTempFile("PROXvideo", "." + extension, act.getCacheDir());
            try (OutputStream out = new FileOutputStream(copie)) {
                byte[] tampon = new byte[64 * 1024];
                int lus;
                while ((lus = in.read(tampon)) != -1)
                    out.write(tampon, 0, lus);
            }
            return copie.getAbsolutePath();
        } catch (Exception e) {
            Log.d(TAG, "generatePath impossible : " + e.getMessage());
            return null;
        }
    }

    protected void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Le drawable nommé, dessiné en largeur x hauteur (icône de marqueur de carte). null si le nom
     * ne désigne aucun drawable.
     */
    protected Bitmap resizeMapIcons(String iconName, int width, int height) {
        int idRessource = getResources().getIdentifier(iconName, "drawable", getPackageName());
        if (idRessource == 0)
            return null;
        Drawable drawable = ContextCompat.getDrawable(this, idRessource);
        if (drawable == null)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    // ------------------------------------ localisation ----------------------------------------

    private boolean permissionLocalisationAccordee() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lit la position de l'appareil et l'enregistre (ConfigFactory.setLocation), puis nomme la
     * ville et l'adresse. Sans position connue, attend la prochaine du GPS ou du réseau. Avec
     * recharger, l'écran est recréé quand la position est nouvelle ou a bougé de plus de 5 km
     * (sauf position forcée, qui prime). Sans permission, la demande (réponse dans
     * onRequestPermissionsResult) sauf si allowPopup est false.
     */
    protected void getLastLocation(boolean recharger) {
        rechargerApresLocalisation = rechargerApresLocalisation || recharger;

        if (!permissionLocalisationAccordee()) {
            if (allowPopup) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return;
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return;

        String[] fournisseurs = new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        Location meilleure = null;
        for (String fournisseur : fournisseurs) {
            try {
                Location l = locationManager.getLastKnownLocation(fournisseur);
                if (l != null && (meilleure == null || l.getTime() > meilleure.getTime()))
                    meilleure = l;
            } catch (SecurityException | IllegalArgumentException e) {
                Log.d(TAG, "pas de position de " + fournisseur);
            }
        }
        if (meilleure != null) {
            enregistreLocalisation(meilleure);
            return;
        }

        // Aucune position connue : la première qui arrive est gardée.
        if (ecouteurLocalisation != null)
            return;
        ecouteurLocalisation = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                arreteEcouteLocalisation();
                enregistreLocalisation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        for (String fournisseur : fournisseurs) {
            try {
                locationManager.requestLocationUpdates(fournisseur, 0, 0, ecouteurLocalisation, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Log.d(TAG, "pas de mise à jour de " + fournisseur);
            }
        }
    }

    private void arreteEcouteLocalisation() {
        if (ecouteurLocalisation == null)
            return;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null)
            locationManager.removeUpdates(ecouteurLocalisation);
        ecouteurLocalisation = null;
    }

    /**
     * Le géocodage inverse (réseau) tourne sur le thread io ; ses échecs laissent les noms
     * précédents. Le rechargement éventuel suit, pour que l'écran recréé montre la nouvelle ville.
     */
    private void enregistreLocalisation(final Location location) {
        final boolean nouvelle = ConfigFactory.getInstance().setLocation(location);
        final boolean recharger = rechargerApresLocalisation;
        rechargerApresLocalisation = false;

        Observable.fromCallable(() -> {
            Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
            List<Address> adresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return adresses != null ? adresses : new ArrayList<Address>();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adresses -> {
                            if (adresses.size() > 0 && adresses.get(0).getLocality() != null) {
                                String nomVille = adresses.get(0).getLocality();
                                String rue = adresses.get(0).getThoroughfare();
                                String adresse = rue != null ? rue + ", " + nomVille : nomVille;
                                ConfigFactory.getInstance().setNomVilleGps(nomVille);
                                ConfigFactory.getInstance().setAdresseGps(adresse);
                                if (!ConfigFactory.getInstance().isCurrentLocationFake()) {
                                    ConfigFactory.getInstance().setNomVilleAffiche(nomVille);
                                    ConfigFactory.getInstance().setAdresseAffiche(adresse);
                                }
                            }
                            rechargeSiBesoin(recharger && nouvelle);
                        },
                        e -> {
                            Log.d(TAG, "géocodage impossible : " + e.getMessage());
                            rechargeSiBesoin(recharger && nouvelle);
                        });
    }

    private void rechargeSiBesoin(boolean recharger) {
        if (recharger && !ConfigFactory.getInstance().isCurrentLocationFake() && !isFinishing() && !isDestroyed())
            recreate();
    }

    // ------------------------------------ permissions -----------------------------------------

    /**
     * Réponses que la base sert : photo (1 et 3, pour les écrans qui gardent launchTakePhoto),
     * lecture du stockage (2 : l'écran attend un nouvel appui) et localisation. Les écrans qui
     * redéfinissent cette méthode traitent eux-mêmes leurs codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean accordee = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case ProxApplication.MY_PERMISSIONS_REQUEST_CAMERA:
                if (accordee)
                    launchTakePhoto();
                else
                    Toast.makeText(getApplicationContext(), R.string.permission_camera, Toast.LENGTH_LONG).show();
                break;
            case ProxApplication.MY_PERMISSIONS_REQUEST_WRITE_STORAGE:
                if (accordee)
                    launchTakePhoto();
                else
                    Toast.makeText(getApplicationContext(), R.string.permission_write_storage, Toast.LENGTH_LONG).show();
                break;
            case ProxApplication.MY_PERMISSIONS_REQUEST_READ_STORAGE:
                if (!accordee)
                    Toast.makeText(getApplicationContext(), R.string.permission_read_storage, Toast.LENGTH_LONG).show();
                break;
            case MY_PERMISSIONS_REQUEST_LOCATION:
                // Fine ou approximative : l'une suffit.
                if (permissionLocalisationAccordee())
                    getLastLocation(rechargerApresLocalisation);
                else
                    Toast.makeText(getApplicationContext(), R.string.permission_localisation, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    // ------------------------------------ divers ----------------------------------------------

    /**
     * Aucune configuration distante n'est servie : la propriété système proxima.ab en tient lieu
     * (0 par défaut), puis le chargement continue vers l'étape nommée.
     */
    protected void loadRemoteConfig(String etapeSuivante) {
        ConfigFactory.getInstance().setForcerMessagePresentationABTest(Long.getLong("proxima.ab", DEFAUT_FORCER_MESSAGE_PRESENTATION_AB_TEST));

        if ("signup2".equals(etapeSuivante)) {
            startActivity(new Intent(this, Signup2Activity.class));
            finish();
        } else {
            Log.d(TAG, "loadRemoteConfig : étape inconnue " + etapeSuivante);
        }
    }

    /**
     * Vrai une fois par session quand la demande de notation est due (à partir de la 3e
     * ouverture, tant que la notation n'est pas faite).
     */
    protected boolean incitationNotationCheck() {
        if (ConfigFactory.getInstance().isDemandeNotationTodo() && !LastNotifications.getInstance().incitationNotationDonePendantSession) {
            LastNotifications.getInstance().incitationNotationDonePendantSession = true;
            return true;
        }
        return false;
    }

    /**
     * Ouvre la messagerie vers l'équipe, avec la version de l'appli et l'appareil.
     */
    public void emailToDev(View view) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + EMAIL_EQUIPE));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n--\n" + getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")"
                + ", Android " + Build.VERSION.RELEASE + ", " + Build.MANUFACTURER + " " + Build.MODEL);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
        }
    }
}
