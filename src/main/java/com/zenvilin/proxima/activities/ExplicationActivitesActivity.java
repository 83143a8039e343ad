/*
 * Explains group activities with an image, records that this explanation has been seen, and moves
 * on to group creation. The Next button's handler opens CreerGroupeActivity flagged as the
 * activity type.
 */
package com.zenvilin.proxima.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.groupes.CreerGroupeActivity;
import com.zenvilin.proxima.factories.ConfigFactory;

public class ExplicationActivitesActivity extends ProxActivity {


    private ImageView imageActivite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explication_activites);
        imageActivite = (ImageView) findViewById(R.id.image_activite);
        // The drawable is looked up by the name held in a string resource, so each locale can
        // point to its own image; getIdentifier gives 0 when no drawable has that name.
        int resId = getResources().getIdentifier(getString(R.string.res_explication_activite), "drawable", getPackageName());
        Glide.with(this).load(resId).into(imageActivite);
        // Marked as seen as soon as the screen is created, before the user taps Next.
        ConfigFactory.getInstance().setExplicationActiviteVue();

    }

    public void gotoSuivant(View view) {
        Intent intent = new Intent(this, CreerGroupeActivity.class);
        // CreerGroupeActivity receives "type" = "activite" to tell this flow apart.
        intent.putExtra("type", "activite");
        startActivity(intent);
    }

}
