/*
 * Serves as the process-wide Application: on start it stores itself in a static field, reachable
 * through getApplication, and registers the app's notification channels. It also holds shared
 * Glide request options, a connectivity check, and a reset that clears saved preferences and the
 * in-memory buffers. Static helpers check or request a runtime permission, showing a rationale
 * dialog first when Android asks for one. getApplication must not be relied on before onCreate has
 * run, since the field is set there.
 */
package com.zenvilin.proxima.factories;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.buffers.CurrentConversationPrivee;
import com.zenvilin.proxima.buffers.CurrentPublication;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.buffers.LastPubList;
import com.zenvilin.proxima.buffers.ListeAbonnements;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;

public class ProxApplication extends Application {

    /**
     * Read from a JVM system property so the image host can be overridden; the second argument is
     * the default used when the property is absent.
     */
    public static  String baseUrlPics =
            System.getProperty("proxima.pics", "https://pics.media-host.example");

    private static ProxApplication _instance;

    /**
     * Shared options for cached image loads: high priority, a placeholder drawable while loading,
     * and both original and transformed results kept in Glide's disk cache.
     */
    public static RequestOptions optionsGlide = new RequestOptions()
            .centerCrop()
            .placeholder(R.drawable.loafing)
            .priority(Priority.HIGH)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .fitCenter();

    /**
     * Skipping both the memory cache and the disk cache makes each load using these options go
     * back to the source rather than reuse an earlier image.
     */
    public static RequestOptions optionsGlideNoCache = new RequestOptions()
            .centerCrop()
            .placeholder(R.drawable.loafing)
            .priority(Priority.HIGH)
            .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis()).intValue())) //FOR EVERY TIME SIGN UNIQUE ID
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .fitCenter();

    /**
     * Same caching as optionsGlide but with no placeholder, so the target shows nothing until the
     * image arrives.
     */
    public static RequestOptions optionsGlideNoLoading = new RequestOptions()
            .centerCrop()
            .priority(Priority.HIGH)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .fitCenter();

    public static RequestOptions optionsGlideNoAnim = new RequestOptions()
            .centerCrop()
            .placeholder(R.drawable.loafing)
            .priority(Priority.HIGH)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .fitCenter();

    /**
     * Returns the instance stored by onCreate; null if called before the application has been
     * created.
     */
    public static ProxApplication getApplication(){

        return _instance;
    }

    public void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        int couleurOrange = context.getResources().getColor(R.color.OrangeProx);
        // The pattern is off-time then on-time in milliseconds: start at once and vibrate for 500
        // ms. It only takes effect on channels where vibration is enabled, which here are mp and
        // info.
        long [] schemaVibrations= new long[] { 0, 500 };
        try {
            // Channels exist only from API 26; on older versions nothing is registered.
            // Registering an ID that already exists does not reset settings the user changed, so
            // running this at every start is harmless.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                // Each channel ID here is what notification builders must pass; renaming an ID
                // creates a new channel and leaves the old one in the system settings.
                NotificationChannel channelPub = new NotificationChannel("pub", "publications", NotificationManager.IMPORTANCE_HIGH);
                channelPub.setLightColor(couleurOrange);
                channelPub.setVibrationPattern(schemaVibrations);
                channelPub.enableVibration(false);
                channelPub.enableLights(true);
                notificationManager.createNotificationChannel(channelPub);

                NotificationChannel channelPubAround = new NotificationChannel("pubaround", this.getString(R.string.publications), NotificationManager.IMPORTANCE_HIGH);
                channelPubAround.setLightColor(couleurOrange);
                channelPubAround.setVibrationPattern(schemaVibrations);
                channelPubAround.enableVibration(false);
                channelPubAround.enableLights(false);
                notificationManager.createNotificationChannel(channelPubAround);

                NotificationChannel channelCom = new NotificationChannel("com", this.getString(R.string.commentaires), NotificationManager.IMPORTANCE_HIGH);
                channelCom.setLightColor(couleurOrange);
                channelCom.setVibrationPattern(schemaVibrations);
                channelCom.enableVibration(false);
                channelCom.enableLights(false);
                notificationManager.createNotificationChannel(channelCom);

                // Private messages are the high-importance channel that both vibrates and lights
                // up.
                NotificationChannel channelMP = new NotificationChannel("mp", context.getString(R.string.messages_priv_s), NotificationManager.IMPORTANCE_HIGH);
                channelMP.setLightColor(couleurOrange);
                channelMP.setVibrationPattern(schemaVibrations);
                channelMP.enableLights(true);
                channelMP.enableVibration(true);
                notificationManager.createNotificationChannel(channelMP);

                // Profile and info channels use default importance, so their notifications do not
                // pop up as heads-up banners the way the high-importance ones can.
                NotificationChannel channelUser = new NotificationChannel("user", context.getString(R.string.profil), NotificationManager.IMPORTANCE_DEFAULT);
                channelUser.setLightColor(couleurOrange);
                channelUser.setVibrationPattern(schemaVibrations);
                channelUser.enableLights(false);
                channelUser.enableVibration(false);
                notificationManager.createNotificationChannel(channelUser);

                NotificationChannel channelInfo = new NotificationChannel("info", "info", NotificationManager.IMPORTANCE_DEFAULT);
                channelInfo.setLightColor(couleurOrange);
                channelInfo.setVibrationPattern(schemaVibrations);
                channelInfo.enableVibration(true);
                channelInfo.enableLights(true);
                notificationManager.createNotificationChannel(channelInfo);

                NotificationChannel channelGroupe = new NotificationChannel("groupe", this.getString(R.string.mes_groupes), NotificationManager.IMPORTANCE_HIGH);
                channelGroupe.setLightColor(couleurOrange);
                channelGroupe.setVibrationPattern(schemaVibrations);
                channelGroupe.enableVibration(false);
                channelGroupe.enableLights(false);
                notificationManager.createNotificationChannel(channelGroupe);

                NotificationChannel channelActivite = new NotificationChannel("activite", this.getString(R.string.activites), NotificationManager.IMPORTANCE_HIGH);
                channelActivite.setLightColor(couleurOrange);
                channelActivite.setVibrationPattern(schemaVibrations);
                channelActivite.enableVibration(false);
                channelActivite.enableLights(false);
                notificationManager.createNotificationChannel(channelActivite);

                NotificationChannel channelStory = new NotificationChannel("story", "stories", NotificationManager.IMPORTANCE_HIGH);
                channelStory.setLightColor(couleurOrange);
                channelStory.setVibrationPattern(schemaVibrations);
                channelStory.enableVibration(false);
                channelStory.enableLights(true);
                notificationManager.createNotificationChannel(channelStory);

                NotificationChannel channelStoryAround = new NotificationChannel("storyaround", this.getString(R.string.stories), NotificationManager.IMPORTANCE_HIGH);
                channelStoryAround.setLightColor(couleurOrange);
                channelStoryAround.setVibrationPattern(schemaVibrations);
                channelStoryAround.enableVibration(false);
                channelStoryAround.enableLights(false);
                notificationManager.createNotificationChannel(channelStoryAround);
            }
        }
        catch (Exception ee){
            // Any failure while registering channels is only logged, so application startup
            // continues even if some channels were not created.
            Log.d("appcreate","exception sur notif channels");
        }




    }

    /**
     * Forwards the flag unchanged to ConfigFactory's preference reset first, then calls reinit on
     * each of the six buffer classes.
     */
    public void nettoyerBuffers(boolean leLoginEnregistreAussi){
        ConfigFactory.getInstance().resetSharedPrefs( leLoginEnregistreAussi );

        UserProfile.reinit();
        CurrentPublication.reinit();
        LastNotifications.reinit();
        LastPubList.reinit();
        ListeAbonnements.reinit();
        CurrentConversationPrivee.reinit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the channels are created so anything reached from there can already use
        // getApplication.
        _instance =this;
        createNotificationChannel(this);
    }

    public final boolean isOnline() {
        //checks for internet availability
        ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline; otherwise the
        // result is whether the active network reports a connection.
        NetworkInfo netInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        return netInfo != null && netInfo.isConnected();
    }

//---------------------------- gestion des permissions -----------------------------------------------

    //for camera
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    //read external storage
    public static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 2;
    //for writing on SD
    public static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 3;

    /**
     * Request codes 1 to 4 are passed to requestPermissions and come back in the activity's
     * onRequestPermissionsResult, letting it tell which permission the answer is for.
     */
    public static final int MY_PERMISSIONS_REQUEST_AUDIO_READ = 4;

    /**
     * Returns true only when permName is already granted. Otherwise it starts an asynchronous flow
     * and returns false at once: if Android says a rationale should be shown, a dialog titled with
     * permission_manquante and the idMessHelp text appears and the request is made when OK is
     * tapped; else the request is made directly. The caller must retry its action after the result
     * arrives with constPerm as the request code.
     */
    public static boolean checkPermissions( String permName, final int constPerm, int idMessHelp, Activity act){

        if (ContextCompat.checkSelfPermission(act,permName) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(act, permName))
            {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showExplanation(act, act.getResources().getString(R.string.permission_manquante), act.getResources().getString(idMessHelp), permName, constPerm);
            }
            else
            {
                // No explanation needed, we can request the permission.
                requestPermission(permName, constPerm,act);
            }

            return false;
        }
        else return true;
    }

    public static void  showExplanation(Activity activity, String title, String message, final String permission, final int permissionRequestCode){
        // The message is shown twice, as a short toast and in the dialog body. The dialog has only
        // an OK button; dismissing it another way makes no request, so the permission stays denied
        // until the next check.
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermission(permission, permissionRequestCode,activity);
                    }
                });
        builder.show();
    }

    /**
     * Requests a single permission; the outcome of the system dialog is delivered to act with
     * permissionRequestCode.
     */
    public static void requestPermission(String permissionName, int permissionRequestCode, Activity act){
        ActivityCompat.requestPermissions(act,
                new String[]{permissionName}, permissionRequestCode);
    }

    //factor to make search radius bigger if no result found
    public static final int FACTEUR_ELARGISSEMENT_RAYON_SI_PAS_DE_RESULTAT =3;
    //maximum number of radius widening iterations
    public static final int NB_MAX_ELARGISSEMENT_RAYON_SI_PAS_DE_RESULTAT =4;

}
