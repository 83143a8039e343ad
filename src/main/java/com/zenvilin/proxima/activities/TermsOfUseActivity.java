/*
 * Shows the terms of use in a WebView with a checkbox that records acceptance in ConfigFactory.
 * Checking the box saves acceptance and triggers back. Back leaves only once the terms are
 * accepted, returning to the previous screen or opening SignupActivity when the screen was started
 * with a "redirect" extra. Otherwise it shows an alert asking the user to accept.
 */
package com.zenvilin.proxima.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.factories.ConfigFactory;

public class TermsOfUseActivity extends AppCompatActivity {
    private CheckBox accepter = null;
    private WebView webView = null;
    boolean redirectToInscription = false;

    @Override
    protected void onCreate ( Bundle savedInstanceState) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_terms_of_use );
        accepter = (CheckBox) findViewById ( R.id.accepter );

        webView= (WebView) findViewById(R.id.webView1);
        // Caching is turned off so the current terms page is fetched each time.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);

        // Only the presence of the extra matters; its value is never read.
        if (getIntent().hasExtra("redirect")) {
            redirectToInscription = true;
        } else {
            redirectToInscription = false;
        }

        if (ConfigFactory.getInstance().isCguAcceptee()) {
            accepter.setChecked ( true );
        } else {
            accepter.setChecked ( false );
        }

        accepter.setOnClickListener ( new View.OnClickListener () {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick ( View view ) {
                // Unchecking does nothing: acceptance is only ever recorded, never withdrawn here.
                if ( accepter.isChecked () ) {
                    ConfigFactory.getInstance ().setCguAcceptee ();
                    onBackPressed ();
                }
            }
        } );
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getResources().getString ( R.string.url_terms_of_use_short ) );

    }


    @Override
    public void onBackPressed() {


        // Until the terms are accepted, back never leaves this screen; it only repeats the alert.
        if(ConfigFactory.getInstance().isCguAcceptee()) {
            if(!redirectToInscription) {
                super.onBackPressed();
            }else{
                Intent profileIntent = new Intent(this,SignupActivity.class);
                startActivity(profileIntent);
                finish();
            }
        }else {
            alerteValidation();
        }
    }


    public void alerteValidation() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.vous_devez_accepter_les_cgu));

        builder.setCancelable(true);

        builder.setNeutralButton(
                R.string.ok
                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }
}
