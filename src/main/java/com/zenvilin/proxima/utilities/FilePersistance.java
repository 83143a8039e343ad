/*
 * Saves and loads strings and JSON objects by file name in the app's private internal storage. The
 * JSON methods only wrap the string ones: writeJsonToFile serialises and then delegates to
 * writeStringToFile, and readJsonFromFile parses what readStringFromFile returns. Every failure is
 * logged and swallowed. A failed write leaves nothing written, and a failed read yields an empty
 * string, or null for JSON.
 */
package com.zenvilin.proxima.utilities;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

public class FilePersistance {
    public static void writeJsonToFile(Context contexte, JSONObject jsobject, String nomFichier) {
        String mesDonneesAvalider = jsobject.toString();

        writeStringToFile(contexte, mesDonneesAvalider, nomFichier);
    }

    /**
     * A missing or unreadable file reaches the parser as "", which cannot be parsed, so the caller
     * gets null rather than an exception.
     */
    public static JSONObject readJsonFromFile(Context context, String nomFichier) {
        try {
            JSONObject jsobject = new JSONObject(readStringFromFile(context, nomFichier));
            return jsobject;
        } catch (Exception e) {
            Log.d("readjson", "exception pendant conversion de la chaine lue en json");
        }
        return null;
    }

    public static void writeStringToFile(Context contexte, String chaine, String nomFichier) {
        try {
            // MODE_PRIVATE replaces any previous content of the file, and try-with-resources
            // flushes and closes the writer even when write throws.
            try (OutputStreamWriter fileout = new OutputStreamWriter(contexte.openFileOutput(nomFichier, Context.MODE_PRIVATE))) {

                fileout.write(chaine);
            }

        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

    }

    public static String readStringFromFile(Context context, String nomFichier) {
        String ret = "";

        try {
            try (InputStream inputStream = context.openFileInput(nomFichier)) {

                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    // readLine strips line terminators, so a file holding "a" and "b" on two lines
                    // reads back as "ab".
                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString);
                    }

                    ret = stringBuilder.toString();
                }
            }
        } catch (Exception e) {
            Log.e("login activity", "File not found: " + e.toString());
        }

        // Stays "" when the file is absent or reading fails, the same result as for an empty file.
        return ret;
    }


}
