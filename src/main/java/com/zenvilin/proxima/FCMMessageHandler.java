/*
 * Handles Firebase Cloud Messaging callbacks: token refreshes and incoming messages. onNewToken
 * saves the new push token in ConfigFactory and marks the device unregistered. When a uid is
 * stored, it re-registers the device with the server on an IO thread and sets the registered flag
 * from the result on the main thread. onMessageReceived reads the v, t and message fields of the
 * data payload and passes them to createNotification only when the message also has a notification
 * block. createNotification maps t to a notification id and tag, forces the next LastNotifications
 * sync, and posts a notification whose tap opens SplashscreenActivity with t, v and message.
 */
package com.zenvilin.proxima;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.android.volley.VolleyLog;
import com.zenvilin.proxima.activities.SplashscreenActivity;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.webservices.users.LogInfosUserDeviceWS;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class FCMMessageHandler extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String string) {
        super.onNewToken(string);

        Log.d(VolleyLog.TAG, "New token: " +  string);

        try {
            ConfigFactory.getInstance().isDeviceRegistered();
            FirebaseInstanceId.getInstance();
            ConfigFactory.getInstance().setPushToken(string);
            // The flag is reset before the server call, so a skipped or failed call leaves the
            // device marked unregistered; only a successful call sets it back to true.
            ConfigFactory.getInstance().setDeviceRegistered(false);
            // Server registration is attempted only when a uid is stored; otherwise the new token
            // is only saved.
            if (!ConfigFactory.getInstance().getUid().equals("")) {
                Observable
                        .fromCallable(() -> {
                            // This runs on an IO thread because of subscribeOn, and it reads the
                            // device id and token from ConfigFactory at that moment, so the token
                            // stored just above is the one sent.
                            LogInfosUserDeviceWS logDeviceService = new LogInfosUserDeviceWS(null, ConfigFactory.getInstance().getDeviceId(), ConfigFactory.getInstance().getPushToken(), "android");
                            logDeviceService.call();
                            return logDeviceService;
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                logDeviceService -> {
                                    // Back on the main thread, the stored flag follows the outcome
                                    // of the web service call.
                                    if (logDeviceService.wsHasSucceeded()) {
                                        ConfigFactory.getInstance().setDeviceRegistered(true);
                                    } else  {
                                        ConfigFactory.getInstance().setDeviceRegistered(false);
                                    }
                                    Log.d("fth", "device registered");
                                }, error -> {

                                }
                        );
            }
            Log.d(VolleyLog.TAG, "FCM Registration Token: " + string);
        } catch (Exception e) {e.printStackTrace();}
    }


    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        try {
            String v = "";
            String t = "";
            String message = "";

            // Fields missing from the data payload come back as null from the map and replace the
            // empty-string defaults.
            if (remoteMessage.getData().size() > 0) {
                Log.d("push", "Message data payload: " + remoteMessage.getData());
                v = remoteMessage.getData().get("v");
                t = remoteMessage.getData().get("t");
                message = remoteMessage.getData().get("message");

            }

            RemoteMessage.Notification notification = remoteMessage.getNotification();
            // A data-only message, with no notification block, produces no notification here, even
            // when v and t are set.
            if (notification != null) {
                createNotification(notification, v, t, message);
            }
        } catch (Exception e) {}
    }

    private void createNotification(@NonNull RemoteMessage.Notification notification, String v, String t, String message) {
        long now = System.currentTimeMillis();
        int notifId = 6;
        String tag;

        // A null t throws here, outside the try below, and the catch in onMessageReceived drops
        // the message. Example: t = "mp" gives id 1, while a type not listed keeps the default 6.
        switch (t) {
            case "mp":
                notifId = 1;
                break;
            case "com":
                notifId = 2;
                break;
            case "pub":
                notifId = 3;
                break;
            case "pubaround":
                notifId = 4;
                break;
            case "user":
                notifId = 5;
                break;
            case "groupe":
                notifId = 8;
                break;
            case "info":
                notifId = 7;
                break;
            case "activite":
                notifId = 9;
                break;
            case "story":
                notifId = 10;
                break;
            case "storyaround":
                notifId = 11;
                break;
            default:
                break;
        }

        // The tag and notifId together identify a shown notification, so a later one with the same
        // pair replaces it. Example: t "pubaround" gives the tag "pubaround" whatever v is, so all
        // such messages share one notification, while t "mp" with v "42" gives "mp42", one per v.
        if (t.equals("pubaround") || t.equals("storyaround")) {
            tag = t;
        } else {
            tag = t + v;
        }

        try {

            LastNotifications lastNotifications = LastNotifications.getInstance();
            lastNotifications.forceProchaineSynchro();

            // Extras are attached only when both v and t are non-empty; a null v throws here and
            // ends in the catch at the bottom of the method.
            boolean needNotify = !v.isEmpty() && !t.isEmpty();
            // The data payload's message takes priority, with the notification body as the
            // fallback; whichever is chosen is also the text carried in the extras.
            if (message == null || message.isEmpty()) {
                message = notification.getBody();
            }
            Intent intent = new Intent("SplashscreenActivity");

            if (needNotify) {
                intent.putExtra("t", t);
                intent.putExtra("v", v);
                intent.putExtra("message", message);
            }

            Context context = ProxApplication.getApplication();
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

            // redirect on click
            Intent resultIntent = new Intent(context, SplashscreenActivity.class);
            if (needNotify) {
                resultIntent.putExtra("t", t);
                resultIntent.putExtra("v", v);
                resultIntent.putExtra("message", message);
            }
            // CLEAR_TOP together with SINGLE_TOP reuses a SplashscreenActivity already at the top
            // of the task instead of stacking a new one.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code follows the tag, so each shown notification has its own
            // PendingIntent. FLAG_UPDATE_CURRENT overwrites its extras with the latest message's
            // for that tag, and FLAG_ONE_SHOT lets it fire once.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                    tag.hashCode() /* Request code */, resultIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = null;
            // From Android 8 the channel id is the type t, or the notification's own channel when t
            // is empty, and the system shows the notification only if a channel with that id exists.
            String channelId = t.isEmpty() && notification.getChannelId() != null ? notification.getChannelId() : t;
            // Channels don't exist before Android 8, so the builder without a channel id is used
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(icon)
                        .setContentTitle(notification.getTitle())
                        .setContentText(message)
                        .setTicker(message)
                        .setWhen(now)
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true);
            } else {
                builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(icon)
                        .setContentTitle(notification.getTitle())
                        .setContentText(message)
                        .setTicker(message)
                        .setWhen(now)
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true);
            }

            if (builder != null) {
                Notification notif = builder.build();
                notif.flags |= Notification.FLAG_AUTO_CANCEL;

                if (notificationManager != null) {

                    // If the system service is unavailable, the notification is built but not
                    // shown, and nothing is reported.
                    notificationManager.notify(tag, notifId, notif);
                }
            }

        } catch (Exception e) {Log.d("notifypush", e.getMessage());}
    }
}
