/*
 * Lets the signed-in user pick a notification level, a preferred distance and tags of interest,
 * then sends them to the server. onCreate binds the views and sets the seek bar from the stored
 * distance. It also fills the tag area with popular tags through RechercheTagsFeeder and checks
 * the radio button that matches the user's current notification level. The tag field's Done key
 * adds typed terms to that same feeder. The feeder's hashTagsPubs set is the tag list that
 * btnAppliquerCriteres sends. The update call runs on an io thread and its result is handled on
 * the main thread.
 */
package com.zenvilin.proxima.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.utilities.RechercheTagsFeeder;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.users.UpdatePrefsWS;
import com.google.android.flexbox.FlexboxLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashSet;

public class PreferencesActivity extends ProxActivity {

    /**
     * These three radio buttons stand for notification levels 0 (Toutes), 1 (Favorites) and 3
     * (Aucune), as mapped in btnAppliquerCriteres.
     */
    private RadioButton cbPushAucune;
    private RadioButton cbPushFavorites;
    private RadioButton cbPushToutes;

    FlexboxLayout layoutTags;
    SeekBar mDistance;
    TextView mTextDistance;

    /**
     * Holds the displayed tags and the selected set hashTagsPubs. It is created in onCreate and
     * read again when the preferences are applied.
     */
    RechercheTagsFeeder rechercheTagsFeeder;

    EditText mTermesRechercheTag;

    Typeface myTypeface = null;
    TextView messageTagsSelectionnes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preferences);

        cbPushAucune = (RadioButton) findViewById(R.id.check_aucune);
        cbPushFavorites = (RadioButton) findViewById(R.id.check_favorites);
        cbPushToutes = (RadioButton) findViewById(R.id.check_toutes);

        layoutTags = (FlexboxLayout) findViewById(R.id.tags);
        mDistance = (SeekBar) findViewById(R.id.seekbar_filtres);
        mTextDistance = (TextView) findViewById(R.id.DistanceFiltreMetres);

        mTermesRechercheTag = (EditText) findViewById(R.id.termes_recherche_hashtags);
        // The Done action is caught by the listener below and routed to searchTag, so a tag can be
        // added straight from the keyboard.
        mTermesRechercheTag.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mTermesRechercheTag.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mTermesRechercheTag.setSingleLine(true);
        mTermesRechercheTag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchTag(null);
                    // Returning true marks the action as handled, so the default Done handling is
                    // skipped; any other action falls through with false.
                    return true;
                }
                return false;
            }
        });
        messageTagsSelectionnes =  (TextView) findViewById (R.id.retirerfavoris);

        mDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Integer division by 1000 gives whole kilometres, truncated. For example,
                // progress 2500 shows 2, and any value under 1000 uses the "less than 1 km" string
                // instead.
                int kmDistance = progress / 1000;
                if (kmDistance < 1)
                    mTextDistance.setText(getString(R.string.je_souhaite_voir_en_priorite_les_publications) + " " + getString(R.string.a_moins_de_1_km));
                else
                    mTextDistance.setText(getString(R.string.je_souhaite_voir_en_priorite_les_publications) + " " + getString(R.string.a_environ_distance_short_km).replace("_DISTANCE_", String.valueOf(kmDistance)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        myTypeface = Typeface.create("amily_smiles", Typeface.NORMAL);


        // The stored distance is truncated to int for the seek bar. setProgress fires the listener
        // above only when the value differs from the current progress, and that call fills the
        // label.
        Integer dP = ConfigFactory.getInstance().getDistancePreferee().intValue();
        mDistance.setProgress(dP);

        rechercheTagsFeeder = new RechercheTagsFeeder(this, layoutTags, myTypeface, null, null);
        // This runs before the login check, so popular tags are requested even when the user is
        // then sent to login.
        rechercheTagsFeeder.peupleAvecTagsPopulaires(true, true);

        User loggedUser = UserProfile.getInstance().getLoggedUserProfile();
        // Without a logged-in profile the notification radio buttons cannot be preset, so the
        // screen hands off to login and stops here.
        if (loggedUser == null) {
            redirectLogin();
            return;
        }
        // Level 0 checks Toutes and 1 checks Favorites. Any other value, including the 3 written
        // by btnAppliquerCriteres, checks Aucune.
        if (loggedUser.niveauNotifs.equals(0))
            cbPushToutes.setChecked(true);
        else if (loggedUser.niveauNotifs.equals(1))
            cbPushFavorites.setChecked(true);
        else
            cbPushAucune.setChecked(true);
    }

    public void btnAppliquerCriteres(View v) {

        // The next notifications sync is forced before the call below, so it happens whether or
        // not the update succeeds.
        LastNotifications.getInstance().forceProchaineSynchro();

        final HashSet<String> hashTagsPubs;
        hashTagsPubs = rechercheTagsFeeder.hashTagsPubs;

        final int minNiveauNotif;
        // Toutes maps to 0, Favorites to 1 and Aucune to 3. With none checked, the level falls
        // back to 0.
        if(cbPushToutes.isChecked())
            minNiveauNotif = 0;
        else if (cbPushFavorites.isChecked())
            minNiveauNotif = 1;
        else if (cbPushAucune.isChecked())
            minNiveauNotif = 3;
        else
            minNiveauNotif = 0;
        // The distance is kept locally only when automatic radius adjustment is off. The server
        // call below still always sends the seek bar value.
        if (!ConfigFactory.getInstance().isAjustementAutoRayonActionAutorise())
            ConfigFactory.getInstance().setDistancePreferee((double)mDistance.getProgress());

        Observable.fromCallable(() -> {
            // The tag set is read again from the feeder when the call runs on the io thread.
            UpdatePrefsWS wsUpdate = new UpdatePrefsWS(null, rechercheTagsFeeder.hashTagsPubs, mDistance.getProgress(), minNiveauNotif);
            wsUpdate.call();
            return wsUpdate;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((wsUpdate) -> {
                    if (wsUpdate.wsHasSucceeded()) {
                        // On success, a full reload is flagged and the cached profile is reset
                        // before onBackPressed leaves this screen. A NOT_LOGGED_IN failure goes to
                        // login, and other failures leave the screen as it is.
                        ConfigFactory.getInstance().needFullReload = true;
                        UserProfile.reinit();
                        onBackPressed();
                    } else if (!wsUpdate.wsHasSucceeded() && wsUpdate.getReasonForFailure() == BaseWS.NOT_LOGGED_IN)
                        redirectLogin();
                },err->{ });

    }

    public void searchTag(View v) {
        // Accepts 3 to 50 characters, counted before trimming. For example, "ab" is rejected, and
        // " abc " passes and is added as "abc". The field is cleared after a successful add. v is
        // not read, which lets the Done listener pass null.
        if (mTermesRechercheTag.getText().length() > 2 && mTermesRechercheTag.getText().length() <= 50) {
            rechercheTagsFeeder.addTagFromSearch(mTermesRechercheTag.getText().toString().trim());
            mTermesRechercheTag.setText("");
        } else {
            Toast.makeText(getApplicationContext(), R.string.saisissez_entre_2_et_10_lettres, Toast.LENGTH_LONG).show();
        }
    }

    public void goback (View view) {
        onBackPressed();
    }
}
