package com.zenvilin.proxima.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.zenvilin.proxima.R;

import org.jsoup.parser.Parser;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Petits outils statiques : texte venu du serveur, liens, vidéos, types MIME, clavier et
 * fenêtre d'information.
 */
public final class Misc {

    private static final String TAG = "Misc";

    /** Liens http(s) d'un texte : jusqu'au premier blanc, sans la ponctuation finale. */
    private static final Pattern PATTERN_LIEN = Pattern.compile("https?://[^\\s<>\"']+", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_IMAGE = Pattern.compile("https?://[^\\s<>\"'()]+?\\.(?:jpe?g|png|gif|webp)(?:\\?[^\\s<>\"'()]*)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_EXTENSION_IMAGE = Pattern.compile(".*\\.(?:jpe?g|png|gif|webp)(?:\\?.*)?$", Pattern.CASE_INSENSITIVE);
    /** youtube.com/watch?v=ID, youtu.be/ID, youtube.com/embed/ID, /shorts/ID, /v/ID. */
    private static final Pattern PATTERN_YOUTUBE = Pattern.compile(
            "^https?://(?:www\\.|m\\.)?(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|shorts/|v/)|youtu\\.be/)([A-Za-z0-9_-]{11})(?:[?&#/].*)?$",
            Pattern.CASE_INSENSITIVE);

    private Misc() {
    }

    /**
     * Le serveur échappe les caractères spéciaux en entités HTML (&amp;, &#039;, &eacute;…) :
     * rend le texte lisible. null donne null.
     */
    public static String decodeSpecialChars(String texte) {
        if (texte == null)
            return null;
        return Parser.unescapeEntities(texte, false);
    }

    /**
     * Fenêtre d'information avec un bouton OK. root n'est que le parent de mise en page des
     * écrans appelants : la fenêtre a la sienne.
     */
    public static void openInfoMessage(Activity act, String titre, String texte, ViewGroup root) {
        try {
            new AlertDialog.Builder(act)
                    .setTitle(titre)
                    .setMessage(texte)
                    .setCancelable(true)
                    .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                    .show();
        } catch (Exception e) {
            // Écran déjà fermé.
            Log.d(TAG, "openInfoMessage : " + e.getMessage());
        }
    }

    public static void hideKeyboard(Activity act) {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        View vue = act.getCurrentFocus();
        if (vue == null)
            vue = act.getWindow().getDecorView();
        if (imm != null)
            imm.hideSoftInputFromWindow(vue.getWindowToken(), 0);
    }

    /**
     * Durée en secondes (arrondie au-dessus), 0 si elle ne peut être lue.
     */
    public static long getVideoDuration(Context context, File fichier) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.fromFile(fichier));
            String duree = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duree == null)
                return 0;
            return (Long.parseLong(duree) + 999) / 1000;
        } catch (Exception e) {
            Log.d(TAG, "durée vidéo illisible : " + e.getMessage());
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Taille en Mo (1 Mo = 1024 x 1024 octets) ; 0 pour un fichier absent.
     */
    public static double getVideoSize(Context context, File fichier) {
        if (fichier == null)
            return 0;
        return fichier.length() / (1024.0 * 1024.0);
    }

    /**
     * Type MIME d'un Uri : celui du fournisseur de contenu, sinon celui de son extension ; null si
     * inconnu.
     */
    public static String getMimeType(Context context, Uri uri) {
        if (uri == null)
            return null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try {
                return context.getContentResolver().getType(uri);
            } catch (Exception e) {
                return null;
            }
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension == null || extension.isEmpty())
            return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * Type MIME déduit de l'extension de l'url ("x.3gp" donne "video/3gpp"), sinon le type
     * générique application/octet-stream.
     */
    public static String getTypeFromExtension(String url) {
        String type = null;
        if (url != null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null && !extension.isEmpty())
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        }
        return type != null ? type : "application/octet-stream";
    }

    public static boolean containsIgnoreCase(String texte, String recherche) {
        if (texte == null || recherche == null)
            return false;
        return texte.toLowerCase(Locale.ROOT).contains(recherche.toLowerCase(Locale.ROOT));
    }

    /**
     * Liens http(s) du texte, dans l'ordre ; liste vide pour null.
     */
    public static ArrayList<String> pullLinks(String texte) {
        ArrayList<String> liens = new ArrayList<>();
        if (texte == null)
            return liens;
        Matcher m = PATTERN_LIEN.matcher(texte);
        while (m.find()) {
            String lien = m.group();
            // La ponctuation qui suit un lien dans une phrase n'en fait pas partie.
            while (lien.length() > 0 && ".,;:!?)]}".indexOf(lien.charAt(lien.length() - 1)) >= 0)
                lien = lien.substring(0, lien.length() - 1);
            liens.add(lien);
        }
        return liens;
    }

    /**
     * Urls d'images (jpg, png, gif, webp) présentes dans le html, dans l'ordre, sans doublon.
     */
    public static ArrayList<String> pullImageLinks(String html) {
        ArrayList<String> images = new ArrayList<>();
        if (html == null)
            return images;
        Matcher m = PATTERN_IMAGE.matcher(html);
        while (m.find()) {
            String url = m.group();
            if (!images.contains(url))
                images.add(url);
        }
        return images;
    }

    /**
     * Premier lien du texte qui ne désigne pas une image, null s'il n'y en a pas.
     */
    public static String pullFirstNonImageLink(String texte) {
        for (String lien : pullLinks(texte)) {
            if (!PATTERN_EXTENSION_IMAGE.matcher(lien).matches())
                return lien;
        }
        return null;
    }

    /**
     * Identifiant YouTube d'un lien (11 caractères), null si le lien n'est pas une vidéo YouTube.
     */
    public static String getIdVideoFromUrl(String url) {
        if (url == null)
            return null;
        Matcher m = PATTERN_YOUTUBE.matcher(url.trim());
        if (m.matches())
            return m.group(1);
        return null;
    }
}
