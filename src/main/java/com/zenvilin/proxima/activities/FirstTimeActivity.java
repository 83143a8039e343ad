/*
 * Walks the user through three intro steps, each an image, a text and an HTML title taken from
 * parallel resource arrays. A step counter advances once in onCreate and then once per Next tap.
 * When no step is left, the charter is recorded as accepted and the charter screen replaces this
 * one.
 */
package com.zenvilin.proxima.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;

public class FirstTimeActivity extends ProxActivity {

    private ImageView imageTuto;
    private TextView  texteTuto;
    private TextView  titreTuto;

    /**
     * Starts at -1 because stepSuivant increments before it reads, so the call in onCreate shows
     * index 0.
     */
    private int step = -1;

    final int[] images = {R.drawable.tuto1,R.drawable.tuto2,R.drawable.tuto3};
    final int[] textes = {R.string.tuto1,R.string.tuto2,R.string.tuto3};
    final int[] titres = {R.string.tuto1titre,R.string.tuto2titre,R.string.tuto3titre};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_time);
        imageTuto = (ImageView) findViewById(R.id.image);
        titreTuto = (TextView) findViewById(R.id.titre);
        texteTuto = (TextView) findViewById(R.id.texte);
        stepSuivant();
    }

    public boolean stepSuivant() {
        step++;
        try {
            // All three arrays are bounds-checked, so the step count is the shortest array's
            // length (three here).
            if (step < images.length && step < textes.length && step < titres.length) {
                Glide.with(this)
                        .load(images[step])
                        .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / 86400000).intValue()))
                        .apply(ProxApplication.optionsGlideNoLoading)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageTuto);
                texteTuto.setText(textes[step]);
                // The title string is parsed as HTML, so markup in it renders as styled spans; the
                // text is set as plain resource text.
                titreTuto.setText(Html.fromHtml(getString(titres[step])), TextView.BufferType.SPANNABLE);
                return true;
            }
        } catch(Exception e) {

        }
        // False both past the last step and when showing a step throws, so either case makes
        // gotoSuivant move on to the charter.
        return false;
    }

    public void gotoSuivant(View view) {
        // After the last step the charter is recorded as accepted, the charter screen opens and
        // this screen is finished, so Back cannot return to it.
        if(!stepSuivant()) {
            ConfigFactory.getInstance().setCharteAcceptee();
            Intent intent = new Intent(this, CharteActivity.class);
            startActivity(intent);
            finish();
        }
    }

}
