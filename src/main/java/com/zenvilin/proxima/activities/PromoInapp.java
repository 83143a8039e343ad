/*
 * Shows a promotion screen whose button opens InappActivity.
 */
package com.zenvilin.proxima.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvilin.proxima.R;

public class PromoInapp extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_promo_inapp);
    }

    /**
     * Finishing right after the start removes this promotion from the back stack, so back from
     * InappActivity skips it.
     */
    public void goinapp (View view) {
        startActivity(new Intent(this, InappActivity.class));
        finish();
    }
}
