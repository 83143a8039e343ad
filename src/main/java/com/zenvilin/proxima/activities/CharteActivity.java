/*
 * Shows the charter screen, whose linked text comes from an HTML string resource, and opens the
 * terms of use on request. Accepting records the charter as accepted in ConfigFactory and opens
 * the publication feed. Pressing back or goback takes the same path, so both count as acceptance.
 */
package com.zenvilin.proxima.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.factories.ConfigFactory;

public class CharteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charte);

        TextView link = findViewById(R.id.linkcharte);
        String linkYou = getResources().getString(R.string.charte_msg3);
        link.setText(Html.fromHtml(linkYou), TextView.BufferType.SPANNABLE);

    }

    public void gocharte(View view) {
        startActivity(new Intent(this, TermsOfUseActivity.class));
    }

    public void gonext(View view) {
        ConfigFactory.getInstance().setCharteAcceptee();
        Intent intent = new Intent(CharteActivity.this, FilPublicationsActivity.class);
        // CLEAR_TOP removes the activities above an existing feed instance in the task instead of
        // adding a new one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        gonext(null);
    }

    public void goback(View view) {
        onBackPressed();
    }
}
