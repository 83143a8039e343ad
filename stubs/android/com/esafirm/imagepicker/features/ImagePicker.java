/*
 * Stand-in for the image picker library (com.esafirm.imagepicker), which no package registry
 * reachable here serves. It has only the members the app calls and does the real work through the
 * system: start() opens the system picker for images (several with multi()) for a result with its
 * own request code, and getImages turns the returned URIs into Images with a readable file path,
 * copying to the cache what is not a file.
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ImagePicker.create(activity) is the builder; start() launches the picker.
 */
public class ImagePicker {

    private static final String TAG = "ImagePicker";

    /** Request code of the picker's result, apart from the app's own codes. */
    static final int RC_IMAGE_PICKER = 0x1A6E;

    /**
     * Kept between start() and getImages(Intent), which gets only the result: where to copy the
     * content and how many images to keep at most (0: no limit).
     */
    private static Context contexteApplication;
    private static int limiteEnCours = 0;
    private static boolean logEnCours = false;

    private final Activity activity;
    private boolean multiple = false;
    private int limite = 0;
    private boolean folderMode = false;
    private boolean showCamera = true;
    private boolean enableLog = false;
    private ReturnMode returnMode = ReturnMode.ALL;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        contexteApplication = activity.getApplicationContext();
        return new ImagePicker(activity);
    }

    public ImagePicker returnMode(ReturnMode returnMode) {
        this.returnMode = returnMode;
        return this;
    }

    /** The system picker chooses its own presentation (folders or not). */
    public ImagePicker folderMode(boolean folderMode) {
        this.folderMode = folderMode;
        return this;
    }

    public ImagePicker single() {
        this.multiple = false;
        return this;
    }

    public ImagePicker multi() {
        this.multiple = true;
        return this;
    }

    public ImagePicker limit(int count) {
        this.limite = count;
        return this;
    }

    /** The system picker offers no camera tile; the app has its own camera entry. */
    public ImagePicker showCamera(boolean show) {
        this.showCamera = show;
        return this;
    }

    public ImagePicker enableLog(boolean enable) {
        this.enableLog = enable;
        return this;
    }

    public void start() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (multiple)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        limiteEnCours = multiple ? limite : 1;
        logEnCours = enableLog;
        if (enableLog)
            Log.d(TAG, "start multiple=" + multiple + " limit=" + limite + " folderMode=" + folderMode
                    + " showCamera=" + showCamera + " returnMode=" + returnMode);
        activity.startActivityForResult(intent, RC_IMAGE_PICKER);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    /**
     * The picked images, in order, at most the limit given to start(). An image that cannot be
     * read is left out.
     */
    public static List<Image> getImages(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++)
                    if (clip.getItemAt(i).getUri() != null)
                        uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        List<Image> images = new ArrayList<>();
        for (Uri uri : uris) {
            if (limiteEnCours > 0 && images.size() >= limiteEnCours)
                break;
            String chemin = cheminLisible(uri);
            if (chemin != null)
                images.add(new Image(chemin));
        }
        if (logEnCours)
            Log.d(TAG, images.size() + " image(s) of " + uris.size());
        return images;
    }

    private static String cheminLisible(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        if (contexteApplication == null)
            return null;
        ContentResolver resolver = contexteApplication.getContentResolver();
        String extension = null;
        String type = resolver.getType(uri);
        if (type != null)
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null)
                return null;
            File copie = File.createTempFile("picked", "." + (extension != null ? extension : "jpg"), contexteApplication.getCacheDir());
            try (OutputStream out = new FileOutputStream(copie)) {
                byte[] tampon = new byte[64 * 1024];
                int lus;
                while ((lus = in.read(tampon)) != -1)
                    out.write(tampon, 0, lus);
            }
            return copie.getAbsolutePath();
        } catch (Exception e) {
            Log.d(TAG, "unreadable " + uri + " : " + e.getMessage());
            return null;
        }
    }
}
