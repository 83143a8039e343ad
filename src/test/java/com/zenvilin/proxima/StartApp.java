package com.zenvilin.proxima;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zenvilin.proxima.activities.SplashscreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): Robolectric plays Android, the host. The application class is created, then the
 * manifest's launcher activity, with the back-end stand-in running on a free loopback port and the app's setting
 * pointed at it (ProxRunner). It follows the screens the app opens by itself, prints each one and saves a picture
 * of it under target/screens/. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(ProxRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("Back-end stand-in: " + System.getProperty("proxima.ws"));
        Activity ecran = Robolectric.buildActivity(SplashscreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        for (int n = 0; n < 3 && ecran != null; n++) {
            montre(ecran, n);
            Intent suivant = null;
            for (long fin = System.currentTimeMillis() + 5000; suivant == null && System.currentTimeMillis() < fin; ) {
                shadowOf(Looper.getMainLooper()).idle();
                suivant = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                Thread.sleep(20);
            }
            ecran = suivant == null ? null : Robolectric.buildActivity(
                    Class.forName(suivant.getComponent().getClassName()).asSubclass(Activity.class), suivant).setup().get();
        }
    }

    private static void montre(Activity ecran, int n) throws Exception {
        System.out.println("Screen: " + ecran.getClass().getSimpleName());
        View decor = ecran.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap image = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(image));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + ecran.getClass().getSimpleName() + ".png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
