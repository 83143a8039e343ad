package com.zenvilin.proxima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.webservices.users.RegisterUserWS;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.ProxServer;

/**
 * Base of the tests: the app runs under Robolectric against the back-end stand-in (ProxRunner). Screens call the
 * web services on Rx io threads, so tests run the main looper until what they wait for has happened.
 */
@RunWith(ProxRunner.class)
public abstract class AppTest {
    protected static final ProxServer server = ProxRunner.SERVER;
    protected static final String MOT_DE_PASSE = "secret1";
    private static int compteur = 0;

    /**
     * Each test starts logged out. FileProvider caches the data directory of the test that first used it, which
     * Robolectric replaces for each test.
     */
    @Before
    public void nouvelleSession() throws Exception {
        ProxApplication.getApplication().nettoyerBuffers(false);
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until cond holds, for at most 20 s. */
    protected static void until(BooleanSupplier cond) {
        long fin = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            assertTrue("condition not reached in time", System.currentTimeMillis() < fin);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next activity the app started: checks its class and creates it as Android would. */
    protected static <T extends Activity> T suivant(Class<T> cls) {
        Intent[] i = new Intent[1];
        until(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), i[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, i[0]).setup().get();
    }

    /** A new e-mail address, so each test has its own accounts on the shared stand-in. */
    protected static String nouvelEmail(String nom) {
        return nom + (++compteur) + "-" + System.nanoTime() % 100000 + "@test.example";
    }

    /** Signs a user up through the app's own web-service class (which stores token and uid) at lng#lat. */
    protected static String inscrire(String email, String pseudo, double lng, double lat) {
        Location loc = position(lng, lat);
        ConfigFactory.getInstance().setLocation(loc);
        RegisterUserWS ws = new RegisterUserWS(null, email, pseudo, lng + "#" + lat, MOT_DE_PASSE, "fr", true,
                null, null, null);
        ws.call();
        assertTrue(ws.getErrorMessageLowercase(), ws.wsHasSucceeded());
        assertNotNull(ConfigFactory.getInstance().getUid());
        return ConfigFactory.getInstance().getUid();
    }

    /** The device is at lng#lat and the app may read it. */
    protected static void appareilA(double lng, double lat) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(position(lng, lat));
    }

    protected static Location position(double lng, double lat) {
        Location loc = new Location("gps");
        loc.setLongitude(lng);
        loc.setLatitude(lat);
        return loc;
    }
}
