/*
 * Lets the user share the app. onCreate opens the system share sheet at once through sharegeneral.
 * The layout's buttons open web share pages for three networks, or a messaging app deep link, each
 * built by URL-encoding the link or message into a query string. Below Android P the chooser is
 * built from one targeted intent per other app; from P on, a single chooser receives a list of
 * components to hide.
 */
package com.zenvilin.proxima.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.zenvilin.proxima.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SpreadActivity extends ProxActivity {

    /**
     * Link shared by the LinkedIn, Twitter and Facebook buttons. It is set in onCreate, before any
     * click can arrive.
     */
    String urlAPartager = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_spread);

        urlAPartager = "https://share-app.example";

        sharegeneral(null);

    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void linkedinClic(View V){

        try{
            // URLEncoder escapes characters such as &, ? and spaces, so the link stays one query
            // parameter. The catch also covers ActivityNotFoundException when nothing can open the
            // URL, which is only logged.
            String finalUrl = URLEncoder.encode(this.urlAPartager, "UTF-8");
            String url = "https://www.linkedin.com/sharing/share-offsite/?url=" + finalUrl;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
        catch(Exception e){
            Log.d("share", "pb linkedin "+e.getMessage());
        }

    }

    public void twitterClic(View V){

        try{
            String finalUrl = URLEncoder.encode(this.urlAPartager, "UTF-8");
            String tweetTextUrl = URLEncoder.encode(this.getResources().getString(R.string.texte_partage_twitter), "UTF-8");
            String url = "https://twitter.com/intent/tweet?url=" + finalUrl + "&text=" + tweetTextUrl;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
        catch(Exception e){
            Log.d("share", "pb linkedin "+e.getMessage());
        }

    }

    public void whatsappClic(View V){

        try{
            String message = this.getResources().getString(R.string.texte_partage_twitter) + " : https://play.google.com/store/apps/details?id=com.zenvilin.proxima";
            String finalUrl = URLEncoder.encode(message, "UTF-8");
            String url = "whatsapp://send?text=" + finalUrl;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
        catch(Exception e){
            Log.d("share", "pb linkedin "+e.getMessage());
        }

    }

    public void facebookClic(View V){

        try{
            String finalUrl = URLEncoder.encode(this.urlAPartager, "UTF-8");
            String url = "https://www.facebook.com/sharer.php?u=" + finalUrl;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
        catch(Exception e){
            Log.d("share", "pb linkedin "+e.getMessage());
        }

    }


    public void goback(View V){

        this.onBackPressed();
    }

    public void sharegeneral(View v)
    {
        String text = this.getResources().getString(R.string.texte_partage_twitter) + " : https://play.google.com/store/apps/details?id=com.zenvilin.proxima";

        // Below API 28, exclusion is done by listing targeted intents, and nothing opens if none
        // is left. From API 28, the chooser's EXTRA_EXCLUDE_COMPONENTS is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            //code for deprecated api
            Intent chooser = shareExludingAppUnderApi28(this, text);
            if (chooser != null) {
                startActivity(chooser);
            }
        }
        else {
            Intent i = createShareIntent(text);
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(i, 0);
            List<ComponentName> componentNames = new ArrayList<>();
            for (ResolveInfo info : resolveInfos) {
                ActivityInfo activityInfo = info.activityInfo;
                ComponentName componentName = new ComponentName(
                        activityInfo.packageName,
                        activityInfo.name);
                //on exclut les activités de l'appli elle-même
                if (activityInfo.name.contains("roxima")) {
                    componentNames.add(componentName);
                }
            }

            Intent shareIntent = Intent.createChooser(
                    i, getString(R.string.choose_app_to_share));
            shareIntent.putExtra(
                    Intent.EXTRA_EXCLUDE_COMPONENTS,
                    componentNames.toArray(new ComponentName[componentNames.size()]));

            startActivity(shareIntent);
        }
    }

    /**
     * Returns null when no activity outside this app handles ACTION_SEND text/plain. The first targeted intent
     * becomes the chooser base, and the rest are added as initial intents.
     */
    public static Intent shareExludingAppUnderApi28(Context ctx, String text) {
        final String appPackageName = ctx.getPackageName();

        final List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        List<ResolveInfo> resInfos = ctx.getPackageManager().queryIntentActivities(createShareIntent(text), 0);
        if (!resInfos.isEmpty()) {
            for (ResolveInfo resInfo : resInfos) {
                Intent targetedShare = createShareIntent(text);

                // Matching by package name, ignoring case, drops every activity belonging to this
                // app.
                if (!resInfo.activityInfo.packageName.equalsIgnoreCase(appPackageName)) {
                    targetedShare.setPackage(resInfo.activityInfo.packageName);
                    targetedShareIntents.add(targetedShare);
                }
            }

            if (targetedShareIntents.isEmpty()) {
                return null;
            }

            // remove(0) picks the base intent and leaves only the others for
            // EXTRA_INITIAL_INTENTS, so no app is listed twice.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), ctx.getString(R.string.choose_app_to_share));

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

            return chooserIntent;
        }

        return null;
    }

    private static Intent createShareIntent(String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // A null text yields a share intent with no EXTRA_TEXT.
        if (text != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        }

        return shareIntent;
    }
}
