package com.zenvilin.proxima.webservices;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * POST multipart/form-data : les champs texte puis un fichier, envoyés par le client OkHttp
 * partagé de BaseWS. finish2 rend le corps de la réponse.
 */
public class MultipartUtility {

    private static final String TAG = "MultipartUtility";

    private final String requestURL;
    private final Charset charset;
    private final MultipartBody.Builder builder;

    public MultipartUtility(String requestURL, String charset) {
        this.requestURL = requestURL;
        this.charset = Charset.forName(charset);
        this.builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
    }

    public void addFormField(String name, String value) {
        builder.addFormDataPart(name, null, RequestBody.create(MediaType.parse("text/plain; charset=" + charset.name()), value.getBytes(charset)));
    }

    /**
     * Le nom du fichier part avec lui : le serveur en tire l'extension.
     */
    public void addFilePart(String fieldName, File uploadFile) {
        String type = URLConnection.guessContentTypeFromName(uploadFile.getName());
        if (type == null)
            type = "application/octet-stream";
        builder.addFormDataPart(fieldName, uploadFile.getName(), RequestBody.create(MediaType.parse(type), uploadFile));
    }

    /**
     * Envoie la requête et rend le corps de la réponse, null si le serveur ne répond pas 200.
     */
    public String finish2() throws IOException {
        Request request = new Request.Builder()
                .url(requestURL)
                .post(builder.build())
                .build();
        // Lu à chaque appel : BaseWS.incCompteurAppelsErreurs remplace le client.
        try (Response response = BaseWS.client.newCall(request).execute()) {
            if (response.code() != 200) {
                Log.e(TAG, requestURL + " : Le serveur a renvoye un code HTTP " + response.code());
                return null;
            }
            return response.body() != null ? response.body().string() : null;
        }
    }
}
