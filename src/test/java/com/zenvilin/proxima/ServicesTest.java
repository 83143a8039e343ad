package com.zenvilin.proxima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvilin.proxima.activities.LoginActivity;
import com.zenvilin.proxima.activities.PublicationsEnregistreesActivity;
import com.zenvilin.proxima.entities.UploadedPicture;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.publications.AjouterPublicationWS;
import com.zenvilin.proxima.webservices.publications.GetFilActualiteUtilisateurWS;
import com.zenvilin.proxima.webservices.tools.UploadPictureWS;
import com.zenvilin.proxima.webservices.users.GetProfileWS;
import com.zenvilin.proxima.webservices.users.RegisterUserWS;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;

/** The rules the jobs rest on, through the app's own web-service classes against the back-end stand-in. */
public class ServicesTest extends AppTest {

    @Test
    public void reponsesErreurDeBaseWS() {
        // The address is signed up once here, so the second RegisterUserWS below, which uses the
        // same address, is refused as already taken.
        String email = nouvelEmail("erreurs");
        inscrire(email, "Erreurs", 2.35, 48.85);

        // an address already taken
        RegisterUserWS deja = new RegisterUserWS(null, email, "Autre", null, MOT_DE_PASSE, "fr", true, null, null, null);
        deja.call();
        assertFalse(deja.wsHasSucceeded());
        assertEquals(BaseWS.USER_ALREADY_EXISTS, deja.getReasonForFailure());

        // a token the server doesn't know: NOT_LOGGED_IN, and the stored token is cleared
        ConfigFactory.getInstance().setAuthToken("inconnu");
        GetFilActualiteUtilisateurWS fil = new GetFilActualiteUtilisateurWS(null, null, null, 20000f, null);
        fil.call();
        assertFalse(fil.wsHasSucceeded());
        assertEquals(BaseWS.NOT_LOGGED_IN, fil.getReasonForFailure());
        assertEquals("", ConfigFactory.getInstance().getAuthToken());
    }

    @Test
    public void envoiDUneImageParMultipart() throws Exception {
        inscrire(nouvelEmail("upload"), "Photographe", 2.35, 48.85);
        File photo = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0};
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(png);
        }
        UploadPictureWS ws = new UploadPictureWS(null, photo, "légende", "pub");
        ws.call();
        assertTrue(ws.getErrorMessageLowercase(), ws.wsHasSucceeded());
        UploadedPicture image = ws.getUploadedPicInfos();
        assertNotNull(image);
        // the stored file is served back under the pictures URL
        try (InputStream in = new URL(ProxApplication.baseUrlPics + image.getUrl()).openStream()) {
            byte[] lu = in.readAllBytes();
            // Only the length is compared: twelve bytes were written, and twelve must come back
            // from baseUrlPics joined with the relative URL that the upload returned.
            assertEquals(png.length, lu.length);
        }
    }

    @Test
    public void publicationTrouveeDansSonRayonSeulement() throws Exception {
        inscrire(nouvelEmail("auteur"), "Auteur", 2.35, 48.85); // Paris
        // The author posts from Paris with a 20000f radius. filContient then asks for the feed as
        // new readers at two other points and expects the text only at the near one.
        AjouterPublicationWS pub = new AjouterPublicationWS(null, "Marché ce matin place d'Italie", null, 20000f, null,
                new HashSet<>(Collections.singleton("marche")), false, null, null, true, null, false);
        pub.call();
        assertTrue(pub.getErrorMessageLowercase(), pub.wsHasSucceeded());

        assertTrue(filContient(2.36, 48.86, "place d'Italie"));    // a kilometre away
        assertFalse(filContient(4.83, 45.76, "place d'Italie"));   // Lyon
    }

    private boolean filContient(double lng, double lat, String texte) throws Exception {
        inscrire(nouvelEmail("lecteur"), "Lecteur", lng, lat);
        GetFilActualiteUtilisateurWS fil = new GetFilActualiteUtilisateurWS(null, null, null, 20000f, null);
        fil.call();
        assertTrue(fil.getErrorMessageLowercase(), fil.wsHasSucceeded());
        return fil.getRetourJson().toString().contains(texte);
    }

    @Test
    public void sessionExpireeRameneALaConnexion() {
        // The token is replaced after sign-up, so the screen opened below meets a rejected
        // session. It is expected to start LoginActivity, finish itself and show the disconnected
        // toast.
        inscrire(nouvelEmail("expire"), "Expire", 2.35, 48.85);
        ConfigFactory.getInstance().setAuthToken("perime");
        PublicationsEnregistreesActivity ecran = Robolectric.buildActivity(PublicationsEnregistreesActivity.class).setup().get();
        suivant(LoginActivity.class);
        assertTrue(ecran.isFinishing());
        assertEquals(ecran.getString(R.string.vous_etes_deconnecte), ShadowToast.getTextOfLatestToast());
    }
}
