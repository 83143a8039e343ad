/*
 * Validates the typed e-mail and password on the main thread, then runs each web service call on
 * an io thread and reads its outcome back on the main thread. A successful login resets device
 * registration, clears the in-memory profile and loads the new one, and however that load ends the
 * feed opens in a fresh task. A refused login brings the button back and hands the reason to
 * afficheEchec, which for an account not yet enabled can start a second background call.
 */
package com.zenvilin.proxima.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.users.GetProfileWS;
import com.zenvilin.proxima.webservices.users.LoginWS;
import com.zenvilin.proxima.webservices.users.ResendActivationMailWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Login screen: e-mail and password go to LoginWS, which stores token, uid and login. Then the
 * profile is loaded and the feed opens. The refusals BaseWS maps are told to the user; an account
 * not yet enabled may get its activation mail again.
 */
public class LoginActivity extends ProxActivity {

    EditText mEditLogin;
    EditText mEditPwd;
    /**
     * pb and btnConnexion swap visibility: the bar shows and the button hides while a request
     * runs, every failure path restores both, and on success the button stays hidden until the
     * screen finishes.
     */
    ProgressBar pb;
    Button btnConnexion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEditLogin = findViewById(R.id.edit_login);
        mEditPwd = findViewById(R.id.edit_passwd);
        pb = findViewById(R.id.pb);
        btnConnexion = findViewById(R.id.btn_connexion);

        // The last login used on this device is proposed again.
        String login = ConfigFactory.getInstance().getLogin();
        if (login != null)
            mEditLogin.setText(login);

        // The keyboard's done action on the password field submits like the button; the null view
        // is fine because onLoginPressed never reads it. Returning true consumes that action, and
        // any other action is left to the default handling.
        mEditPwd.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onLoginPressed(null);
                return true;
            }
            return false;
        });
    }

    public void onLoginPressed(View view) {
        final String login = mEditLogin.getText().toString().trim().toLowerCase();
        final String pwd = mEditPwd.getText().toString().trim();

        if (TextUtils.isEmpty(login) || !Patterns.EMAIL_ADDRESS.matcher(login).matches()) {
            Toast.makeText(this, R.string.error_signup_email, Toast.LENGTH_LONG).show();
            return;
        }
        if (pwd.isEmpty()) {
            Toast.makeText(this, R.string.saisissez_votre_mot_de_passe, Toast.LENGTH_LONG).show();
            return;
        }

        // Language and location are read here on the main thread and captured for the background
        // call, with the location turned into the parameter form BaseWS expects.
        final String lang = ConfigFactory.getInstance().getLang();
        final String loc = BaseWS.getWsParamFromLocation(ConfigFactory.getInstance().getCurrentLocation());
        pb.setVisibility(View.VISIBLE);
        // Hidden while the request runs, so a second tap cannot start another login.
        btnConnexion.setVisibility(View.INVISIBLE);

        // The service object itself is emitted so its outcome can be read on the main thread; an
        // exception thrown by call() goes to the error handler instead.
        Observable.fromCallable(() -> {
            LoginWS ws = new LoginWS(null, login, pwd, loc, lang, true);
            ws.call();
            return ws;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ws -> {
                    if (ws.wsHasSucceeded()) {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("method", "la_seule");
                            // Analytics is optional: if the instance from ProxActivity is null or
                            // logging throws, the exception is only logged and the login goes on.
                            mFirebaseAnalytics.logEvent("login", bundle);
                        } catch (Exception e) {
                            Log.d("anytics", "exception lors enregistrement login");
                        }
                        // This device is registered for the pushes of the user now logged in.
                        ConfigFactory.getInstance().setDeviceRegistered(false);
                        // Progress stays visible and the button hidden until vaAuFil, so nothing
                        // can be tapped while the profile loads.
                        chargeProfilEtVaAuFil();
                    } else {
                        pb.setVisibility(View.GONE);
                        btnConnexion.setVisibility(View.VISIBLE);
                        // The typed login goes along so that an account not yet enabled can have
                        // its activation mail resent to that address.
                        afficheEchec(ws.getReasonForFailure(), login);
                    }
                }, e -> {
                    // Reached when the call throws rather than returning a refusal; the controls
                    // come back with a generic server error.
                    pb.setVisibility(View.GONE);
                    btnConnexion.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), R.string.erreur_serveur, Toast.LENGTH_LONG).show();
                });
    }

    /**
     * The profile of the user just logged in replaces any profile in memory, then the feed opens.
     * If it cannot be had, the feed loads it itself.
     */
    void chargeProfilEtVaAuFil() {
        // Cleared before the request, so a failed load leaves no profile of an earlier user for
        // the feed to show.
        UserProfile.reinit();
        Observable.fromCallable(() -> {
            GetProfileWS ws = new GetProfileWS(null);
            ws.call();
            // Only a successful answer replaces the profile; a null distance from the server keeps
            // the local preference.
            if (ws.wsHasSucceeded()) {
                UserProfile.getInstance().setLoggedUserProfile(ws.getUser());
                // As on the splash screen: the server's distance unless the radius adjusts itself.
                if (!ConfigFactory.getInstance().isAjustementAutoRayonActionAutorise() && ws.getUser().prefs_distance != null)
                    ConfigFactory.getInstance().setDistancePreferee(ws.getUser().prefs_distance);
            }
            // Returned whatever the outcome; the subscriber ignores it, and both success and error
            // continue to the feed.
            return ws;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ws -> vaAuFil(), e -> vaAuFil());
    }

    void vaAuFil() {
        pb.setVisibility(View.GONE);
        Intent intent = new Intent(this, FilPublicationsActivity.class);
        // Clearing the task drops this screen and anything under it, so back from the feed leaves
        // the app instead of returning to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * BAD_CREDENTIALS gets a brief toast, locked and banned accounts a dialog the user must
     * dismiss, and any code not listed here the generic server error.
     */
    void afficheEchec(int raison, String login) {
        switch (raison) {
            case BaseWS.BAD_CREDENTIALS:
                Toast.makeText(this, R.string.identifiants_incorrects, Toast.LENGTH_LONG).show();
                break;
            case BaseWS.ACCOUNT_LOCKED:
                afficheMessage(R.string.compte_verrouille);
                break;
            case BaseWS.ACCOUNT_BANNED:
                afficheMessage(R.string.compte_banni);
                break;
            case BaseWS.ACCOUNT_NOT_ENABLED:
                proposeRenvoiMailActivation(login);
                break;
            default:
                Toast.makeText(this, R.string.erreur_serveur, Toast.LENGTH_LONG).show();
        }
    }

    void afficheMessage(int idMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(idMessage);
        builder.setCancelable(true);
        builder.setNeutralButton(R.string.ok, (dialog, id) -> dialog.cancel());
        builder.show();
    }

    /**
     * Used only for ACCOUNT_NOT_ENABLED. Yes sends the resend request on an io thread for the
     * login as typed: success shows a check-your-mail dialog, a refusal the retry toast, and a
     * thrown exception the server error. No just closes the dialog.
     */
    void proposeRenvoiMailActivation(String login) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.compte_non_active_renvoyer_mail);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.oui, (dialog, id) -> {
            dialog.cancel();
            Observable.fromCallable(() -> {
                ResendActivationMailWS ws = new ResendActivationMailWS(null, login);
                ws.call();
                return ws;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ws -> {
                        if (ws.wsHasSucceeded()) {
                            AlertDialog.Builder envoye = new AlertDialog.Builder(LoginActivity.this);
                            envoye.setTitle(R.string.verifiez_votre_boite_mail);
                            envoye.setMessage(R.string.mail_activation_renvoye);
                            envoye.setNeutralButton(R.string.ok, (d, w) -> d.cancel());
                            envoye.show();
                        } else {
                            Toast.makeText(LoginActivity.this, R.string.une_erreur_est_survenue_reessayez, Toast.LENGTH_LONG).show();
                        }
                    }, e -> Toast.makeText(getApplicationContext(), R.string.erreur_serveur, Toast.LENGTH_LONG).show());
        });
        builder.setNegativeButton(R.string.non, (dialog, id) -> dialog.cancel());
        builder.show();
    }

    public void onInscriptionPressed(View view) {
        Intent intent = new Intent(this, TermsOfUseActivity.class);
        // As from the intro: the terms screen goes on to sign-up once accepted.
        intent.putExtra("redirect", "inscription");
        startActivity(intent);
        // Sign-up's back opens a new login screen.
        finish();
    }

    /**
     * Started without finishing, unlike sign-up, so back from the reset screen returns here.
     */
    public void onForgotPasswordPressed(View view) {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
    }
}
