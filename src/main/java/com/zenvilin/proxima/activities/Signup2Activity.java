/*
 * Asks a newly signed-up user for a pseudo and saves it before moving on to tag selection.
 * onCreate pre-fills the field from the cached logged-in profile unless it holds the default
 * pseudo or anonymous. onValidePressed checks the trimmed length and sends the update on an IO
 * thread. Whatever the outcome, it then marks signup as pending in ConfigFactory and opens
 * SignupTagsActivity.
 */
package com.zenvilin.proxima.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.users.UpdateProfileWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class Signup2Activity extends ProxActivity {

    EditText mEditPseudo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup2);

        mEditPseudo = findViewById(R.id.edit_pseudo);

        String pseudoUser = getString(R.string.pseudo_defaut);
        if (UserProfile.getInstance().getLoggedUserProfile() != null) {
            pseudoUser = UserProfile.getInstance().getLoggedUserProfile().getPseudo(this);
        }
        // The anonymous check ignores case, so Anonymous or ANONYMOUS also leave the field empty.
        if (!pseudoUser.equals(getString(R.string.pseudo_defaut)) && !pseudoUser.equalsIgnoreCase("anonymous")) {
            mEditPseudo.setText(pseudoUser);
        }
    }


    public void onValidePressed(View view) {

        final String pseudo = mEditPseudo.getText().toString().trim();

        // Length is checked after trimming: " a " becomes one character and gets the too-short
        // dialog, while 31 or more characters get the too-long one; 2 to 30 are sent.
        if (pseudo.length() < 2) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(getString(R.string.saisissez_pseudo_meme_non_unique));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        } else if (pseudo.length() > 30) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(getString(R.string.pseudo_trop_long));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        } else {
            final Observable<UpdateProfileWS> updateProfileObservable = Observable.fromCallable(() -> {
                // Only the pseudo is set in this update; the other arguments are passed as null or
                // false.
                UpdateProfileWS uw = new UpdateProfileWS(null, pseudo.trim(), null, false, null, null, null);
                uw.call();
                return uw;
            });
            updateProfileObservable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ws -> {
                        // On affiche quand même bien le pseudo
                        User user = UserProfile.getInstance().getLoggedUserProfile();
                        // wsHasSucceeded is not checked, so the cached profile takes the new
                        // pseudo and an empty bio even when the server rejected the update.
                        if (user != null) {
                            user.setPseudo(pseudo.trim());
                            user.bio = "";
                            UserProfile.getInstance().setLoggedUserProfile(user);
                        }
                        Intent apresSignup = new Intent(this, SignupTagsActivity.class);
                        // The signup-pending flag is set before the next screen starts, on both
                        // paths.
                        ConfigFactory.getInstance().setInscriptionTodo();
                        startActivity(apresSignup);
                    }, throwable -> {
                        // L'updateProfile a planté
                        // Le pseudo n'est pas changé, mais on laisse passer l'utilisateur
                        Intent apresSignup = new Intent(this, SignupTagsActivity.class);
                        ConfigFactory.getInstance().setInscriptionTodo();
                        startActivity(apresSignup);
                    });
        }
    }


    /**
     * There is no call to super, so the system back action does nothing here; leaving goes through
     * onValidePressed.
     */
    @Override
    public void onBackPressed() {
        // Retour désactivé sur cet écran
    }
}
