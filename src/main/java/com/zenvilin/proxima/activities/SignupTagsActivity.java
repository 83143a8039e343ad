/*
 * Runs the hashtag picker shown after sign-up. RechercheTagsFeeder fills the flexbox with popular
 * tags, takes search additions and keeps the chosen tags in hashTagsPubs. On validation, each
 * chosen tag is followed through one FollowTagWS call on an io thread, and then the publications
 * feed opens whether or not the calls succeeded.
 */
package com.zenvilin.proxima.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.utilities.RechercheTagsFeeder;
import com.zenvilin.proxima.webservices.tags.FollowTagWS;
import com.google.android.flexbox.FlexboxLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SignupTagsActivity extends ProxActivity {

    FlexboxLayout layoutTags = null;
    Typeface 	  myTypeface=null;
    ProgressBar   pb = null;
    RechercheTagsFeeder rechercheTagsFeeder = null;
    EditText editNewTag = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_tags);

        layoutTags = findViewById(R.id.tags);
        editNewTag = findViewById(R.id.edit_search_hashtag);
        myTypeface=Typeface.create("amily_smiles",Typeface.NORMAL);
        pb= findViewById(R.id.progress_bar_signuptags);
        // The feeder shares the tag layout, typeface and progress bar with this activity.
        rechercheTagsFeeder =new RechercheTagsFeeder(this, layoutTags, myTypeface, pb, null);

        // gestion du btn entrée du clavier
        editNewTag.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editNewTag.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editNewTag.setSingleLine(true);
        // Only the Done action is consumed, and it adds the typed tag; other editor actions return
        // false and keep their default handling.
        editNewTag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onHashtagAdd(null);
                    handled = true;
                }
                return handled;
            }
        });

        // The spinner is made visible before the feeder starts loading popular tags.
        pb.setVisibility(View.VISIBLE);
        rechercheTagsFeeder.peupleAvecTagsPopulaires(false, false);
     }

    public void onValidePressed(View view) {
        // A non-null empty list skips the server and opens the feed directly. A null list goes to
        // the else branch, where iterating it throws inside the callable; that error reaches the
        // error handler, which also opens the feed.
        if ((rechercheTagsFeeder.hashTagsPubs != null) && (rechercheTagsFeeder.hashTagsPubs.size()<1)) {
            Intent intent = new Intent(SignupTagsActivity.this, FilPublicationsActivity.class);
            startActivity(intent);
        } else {
            pb.setVisibility(View.VISIBLE);
            // envoyer la demande de follow au serveur pour chaque hashtag, puis ouvrir le fil des publications
            Observable.fromCallable(() -> {
                int   errorCount=0;
                for(String hashtag:rechercheTagsFeeder.hashTagsPubs) {
                    FollowTagWS ws=new FollowTagWS(null,hashtag);
                    ws.call();
                    if (!ws.wsHasSucceeded()) {
                        /// echec... on compte les mises à jour qui ont échoué
                        errorCount++;
                    }
                }
                return errorCount;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(errorCount -> {
                        pb.setVisibility(View.GONE);
                        Intent intent = new Intent(SignupTagsActivity.this, FilPublicationsActivity.class);
                        startActivity(intent);
                    }, e -> {
                        // Errors lead to the same feed as success, so the user always moves on.
                        pb.setVisibility(View.GONE);
                        Intent intent = new Intent(SignupTagsActivity.this, FilPublicationsActivity.class);
                        startActivity(intent);
                    });
        }
    }

    public void onHashtagAdd(View view) {
        // The raw text, without any trimming, goes to the feeder, and the field is cleared
        // afterwards for the next entry.
        String newhashtag=editNewTag.getText().toString();
        rechercheTagsFeeder.addTagFromSearch(newhashtag);
        editNewTag.setText("");
    }


}
