/*
 * Runs the sign-up screen: it checks that the login looks like an email address and that the
 * password has at least 6 characters, then calls a registration web service on an io thread. The
 * result is handled back on the main thread. On success it logs analytics, stores the new user
 * locally and continues loading through loadRemoteConfig. When the email is already registered it
 * offers to send a password-reset mail before returning to LoginActivity. The view fields bound in
 * onCreate are shared by every click handler, so onCreate must run before any of them.
 */
package com.zenvilin.proxima.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.utilities.Misc;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;
import com.zenvilin.proxima.webservices.users.RegisterUserWS;
import com.zenvilin.proxima.webservices.users.RequestReinitPasswordWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SignupActivity extends ProxActivity implements WSCallback {

    EditText mEditLogin;
    EditText mEditPwd;
    EditText mEditPwd2;
    ProgressBar pb;
    TextView disclaimer;
    Button btnInscription;
    LinearLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // These lookups must happen before any click handler runs, since the handlers read these
        // fields without null checks.
        mEditLogin = findViewById(R.id.edit_login);
        mEditPwd = findViewById(R.id.edit_passwd);
        pb=findViewById(R.id.pb);

        disclaimer = findViewById(R.id.disclaimer);
        btnInscription = findViewById(R.id.btn_inscription);
        root = findViewById(R.id.rootlayout);

        // Each anchor wraps a URL string resource around its display text; the disclaimer resource
        // contains the literal tokens URL_PRIVACY_POLICY and URL_TERMS_OF_USE, which are swapped
        // for these anchors before Html.fromHtml turns the markup into spans.
        String mentionPP = "<a href=\""+getResources().getString(R.string.url_privacy_policy_short)+"\">"+getResources().getString(R.string.privacy_policy)+"</a>";
        String mentionCGU = "<a href=\""+getResources().getString(R.string.url_terms_of_use_short)+"\">"+getResources().getString(R.string.terms_of_use)+"</a>";

        disclaimer.setClickable(true);
        // Without LinkMovementMethod the anchor spans render but taps on them do not open the
        // links.
        disclaimer.setMovementMethod(LinkMovementMethod.getInstance());
        disclaimer.setText(Html.fromHtml( getResources().getString(R.string.disclaimer)
                .replace("URL_PRIVACY_POLICY", mentionPP)
                .replace("URL_TERMS_OF_USE", mentionCGU)
        ), TextView.BufferType.SPANNABLE);
    }

    public void helpZoneNotif(View v){
        Misc.openInfoMessage(this, getString(R.string.info_mail_titre), getString(R.string.info_mail), root);
    }

    @Override
    public void onBackPressed() {
        // Back always opens LoginActivity and finishes this screen, so sign-up does not stay on
        // the back stack.
        Intent i= new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    public void onSignupPressed(View view) {
        final String login = mEditLogin.getText().toString().trim().toLowerCase();
        final String pwd  =  mEditPwd.getText().toString().trim();

        // Checks run in order and the first failure shows its toast and returns, so a bad email
        // hides any password problem.
        if (!isValidLogin(login)) {
            Toast.makeText(this, R.string.error_signup_email, Toast.LENGTH_LONG).show();
            return;
        }

        if (!isValidPassword(pwd)) {
            Toast.makeText(this, R.string.error_signup_password_weak, Toast.LENGTH_LONG).show();
            return;
        }

        // The language is read on the main thread before the work moves to the io scheduler.
        final String lang = ConfigFactory.getInstance().getLang();
        Toast.makeText(SignupActivity.this, R.string.inscription_en_cours, Toast.LENGTH_LONG).show();
        // Hiding the button while the spinner shows prevents a second submission during the
        // request; each failure path makes the button visible again.
        pb.setVisibility(View.VISIBLE);
        btnInscription.setVisibility(Button.INVISIBLE);

        // fromCallable runs the blocking ws.call() on an io thread and emits the web-service
        // object itself, so its outcome is read on the main thread in subscribe.
        Observable.fromCallable(() -> {
            RegisterUserWS ws = new RegisterUserWS(SignupActivity.this,login,getString(R.string.pseudo_defaut),null, pwd,lang,
                    true,
                    ConfigFactory.getInstance().getDeviceId(), ConfigFactory.getInstance().getPushToken(),"android");
            ws.call();
            return ws;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ws -> {
                    pb.setVisibility(View.GONE);
                    // The spinner was hidden just above; on success it is shown again further
                    // down, before loading continues.
                    if (ws.wsHasSucceeded()) {
                        // register success in firebase analytics
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("method", "la_seule");
                            mFirebaseAnalytics.logEvent("sign_up", bundle);
                            mFirebaseAnalytics.setUserProperty("a_publie", "0");
                            mFirebaseAnalytics.setUserProperty("a_commente", "0");
                            mFirebaseAnalytics.setUserProperty("a_image_profil", "0");
                            mFirebaseAnalytics.setUserProperty("a_partage_pub", "0");
                            mFirebaseAnalytics.setUserProperty("a_partage_via_prox", "0");
                            mFirebaseAnalytics.setUserProperty("a_vu_detail_pub", "0");
                        } catch (Exception e) {
                            Log.d("anytics", "exception lors enregistrement user property");
                        }

                        // create a new User object with local values to update UserProfile
                        User userReg=new User(null);
                        // The local profile is built from the uid already held in ConfigFactory
                        // and the normalized login, not from data returned by the web service.
                        userReg.id= ConfigFactory.getInstance().getUid();
                        userReg.email= login;

                        UserProfile.getInstance().setLoggedUserProfile(userReg);
                        ConfigFactory.getInstance().setLogin(login);
                        ConfigFactory.getInstance().setDeviceRegistered(false);
                        // poursuivre le chargement avec cette méthode
                        pb.setVisibility(View.VISIBLE);
                        // The spinner stays visible while loadRemoteConfig continues the startup
                        // sequence under the "signup2" tag.
                        loadRemoteConfig("signup2");
                    } else {
                        // Only USER_ALREADY_EXISTS gets a follow-up dialog; any other failure
                        // reason just makes the button available again.
                        btnInscription.setVisibility(Button.VISIBLE);
                        // echec de l'inscription
                        if (ws.getReasonForFailure()==BaseWS.USER_ALREADY_EXISTS) {
                            // email deja inscrit => proposer de réinitialiser le mot de passe
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(SignupActivity.this);
                            builder1.setMessage(R.string.user_already_exists_propose_change_password);
                            builder1.setCancelable(true);
                            builder1.setPositiveButton(R.string.oui,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // ask for a new password by web service, and redirect to the login page again
                                            Observable.fromCallable(() -> {
                                                // The email is read again from the field at click
                                                // time rather than reusing login, with the same trim
                                                // and lowercase applied.
                                                RequestReinitPasswordWS ws = new RequestReinitPasswordWS(null,  mEditLogin.getText().toString().trim().toLowerCase(), ConfigFactory.getInstance().getLang());
                                                ws.call();
                                                return ws;
                                            })
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(ws2 -> {
                                                        // envoi classique sans probleme...
                                                        if (ws2.wsHasSucceeded()) {
                                                            // afficher un message à l'utilisateur puis revenir à l'écran de loginActivity
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);
                                                            // Only a successful reset request shows this
                                                            // message; a failed request or a thrown error leaves
                                                            // the user on this screen with no message.
                                                            builder.setMessage(R.string.mail_reinit_mdp_envoye);
                                                            builder.setCancelable(true);
                                                            builder.setNeutralButton(R.string.ok,
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                            // OK opens LoginActivity and finishes this screen
                                                                            // before the dialog is cancelled.
                                                                            Intent loginIntent = new Intent(SignupActivity.this, LoginActivity.class);
                                                                            startActivity(loginIntent);
                                                                            finish();
                                                                            dialog.cancel();
                                                                        }
                                                                    }
                                                            );
                                                            builder.show();
                                                        }
                                                    }, e -> {
                                                        /// erreur technique pendant l'envoi e mail....
                                                    });
                                        }
                                    });
                            builder1.setNegativeButton(
                                    R.string.non,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Declining the reset also leaves sign-up for
                                            // LoginActivity.
                                            Intent loginIntent = new Intent(SignupActivity.this, LoginActivity.class);
                                            startActivity(loginIntent);
                                            finish();
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alertReinit = builder1.create();
                            alertReinit.show();
                        }
                    }
                },e->{
                    // The error path runs when the callable throws; it undoes the loading state
                    // and shows a generic server error toast.
                    pb.setVisibility(View.GONE);
                    btnInscription.setVisibility(Button.VISIBLE);
                    Toast.makeText(getApplicationContext(), R.string.erreur_serveur, Toast.LENGTH_LONG).show();
                });


    }

    /// verifie que le login ressemble à une adresse mail
    boolean isValidLogin(String login) {
        // TextUtils.isEmpty is true for both null and "", so either case is rejected before
        // matching.
        if (TextUtils.isEmpty(login))
            return false;

        return Patterns.EMAIL_ADDRESS.matcher(login).matches();
    }

    /// verifie que le mot de passe fait au moins 6 caracteres
    boolean isValidPassword(String password) {
        // The length is counted after the caller's trim: "abcde" (5) fails and "abcdef" (6)
        // passes.
        return (password.length() >= 6);
    }

    public void popupCompteCertifie(View view) {
        Misc.openInfoMessage(this, getString(R.string.compte_officiel), getString(R.string.info_comptes_certifies), root);
    }

    // montre ou cache le mot de passe selon la préférence utilisateur
    public void showhidepassword(View view) {
        // The comparison works because both transformation methods are singletons from
        // getInstance(). A masked field becomes plain text, and any other state becomes masked.
        if(mEditPwd.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
            mEditPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else{
            mEditPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

}
