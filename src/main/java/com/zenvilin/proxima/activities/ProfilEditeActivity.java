/*
 * Shows the logged-in user's editable profile: pseudo, bio, email, certification status, avatar
 * and banner. It also offers account actions. onCreate binds the views, remembers the current
 * login as lastEmail, wires the new-email field and fills everything through loadUI and updateUI.
 * The email change, logout, account deletion and unblock-everyone actions each build their web
 * service inside Observable.fromCallable, run it on the io scheduler and handle the result on the
 * main thread. On a NOT_LOGGED_IN failure each one sends the user to login. Back and the retour
 * button pass the edited pseudo and bio to sauvegardeModifications from BaseProfileActivity,
 * without calling super.onBackPressed.
 */
package com.zenvilin.proxima.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.buffers.CurrentConversationPrivee;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
import com.zenvilin.proxima.utilities.Misc;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.relations.UnblockAllUsersWS;
import com.zenvilin.proxima.webservices.users.AskForEmailChangeWS;
import com.zenvilin.proxima.webservices.users.DelCompteUtilisateurWS;
import com.zenvilin.proxima.webservices.users.LogoutWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ProfilEditeActivity extends BaseProfileActivity {

    /**
     * Parent view that infocertif passes to Misc.openInfoMessage.
     */
    RelativeLayout root;

    EditText mEditTextDesc;

    EditText mEdittextPseudo;

    TextView emailTv = null;

    TextView infoCertif = null;
    EditText mChangeEmail = null;

    /**
     * Progress overlay: updateUI hides it once the fields are filled, and onBackPressed hands it
     * to sauvegardeModifications.
     */
    FrameLayout mProgressBarLayout;

    /**
     * Login captured in onCreate. supprimerCompte substitutes it for _EMAIL_ in the deletion
     * confirmation message.
     */
    String lastEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profil_edite);

        lastEmail = ConfigFactory.getInstance().getLogin();

        mEdittextPseudo = (EditText) findViewById(R.id.edit_text_pseudo);
        mEditTextDesc = (EditText) findViewById(R.id.edit_text_description);
        mProfilePic = (ImageView) findViewById(R.id.image_profile_picture);
        root = (RelativeLayout) findViewById(R.id.mainLayout);
        mProgressBarLayout = (FrameLayout) findViewById(R.id.progressBarHolder);

        emailTv = (TextView) findViewById(R.id.email);
        mProfileBanner = (ImageView) findViewById(R.id.banner);
        mChangeEmail = (EditText) findViewById(R.id.edit_text_newmail);
        infoCertif = (TextView) findViewById(R.id.info_compte_certifie);
        // proposeEmailChange makes this field visible, and its Done action below submits it.
        mChangeEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mChangeEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mChangeEmail.setSingleLine(true);
        mChangeEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The field hides on any Done, whether or not the address passes the check
                    // below.
                    mChangeEmail.setVisibility(View.GONE);
                    if ((mChangeEmail.getText().toString().trim().length() > 4) && mChangeEmail.getText().toString().trim().contains("@")) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ProfilEditeActivity.this);
                        builder.setMessage(R.string.confirm_modif_address_mail);
                        builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // updateEmailCompte reads the address again from the field, which
                                // still holds its text while hidden.
                                updateEmailCompte(null);
                            }
                        });
                        builder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    // Done is consumed here even when the check fails and no dialog opens.
                    return true;
                }
                return false;
            }
        });


        loadUI();
    }

    /**
     * Asks the server to move the account to the trimmed address from mChangeEmail. On success, a
     * dialog tells the user to check the new mailbox. An address already in use gets a specific
     * toast, a lost session goes to login, and any other failure shows a generic error. v is not
     * read.
     */
    private void updateEmailCompte (View v) {
         Observable.fromCallable(() -> {
             AskForEmailChangeWS askForChange = new AskForEmailChangeWS(null, mChangeEmail.getText().toString().trim());
             askForChange.call();
             return askForChange;
         }).subscribeOn(Schedulers.io())
                 .observeOn(AndroidSchedulers.mainThread())
                 .subscribe((askForChange) -> {
                     if(askForChange.wsHasSucceeded()) {
                         final androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(ProfilEditeActivity.this).create();
                         alertDialog.setMessage(getString(R.string.email_confirmation_envoye_a_nouvel_email));
                         alertDialog.setTitle(getString(R.string.verifiez_votre_boite_mail));
                         alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok),
                                 (dialog, which) -> {
                                     dialog.dismiss();
                                     // Logout happens only after the user taps OK on this dialog,
                                     // so the session ends right after a successful change
                                     // request.
                                     deconnecterCompte();
                                 });
                         alertDialog.show();
                     }
                     else if (askForChange.getReasonForFailure() == BaseWS.USER_ALREADY_EXISTS)
                         Toast.makeText(ProfilEditeActivity.this, R.string.user_already_exists, Toast.LENGTH_LONG).show();
                     else if (!askForChange.wsHasSucceeded() && askForChange.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                         redirectLogin();
                     }
                     else
                         Toast.makeText(ProfilEditeActivity.this, R.string.une_erreur_est_survenue_reessayez, Toast.LENGTH_LONG).show();

                 }, err-> {});


    }

    /**
     * Opens the account menu. Items 0, 1 and 2 are logout, account deletion and unblocking
     * everyone, and each opens its own yes/no confirmation before the matching private method
     * runs.
     */
    public void showContextualMenu(View v) {

        CurrentConversationPrivee.getInstance().getConversation();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(new CharSequence[]{getString(R.string.logout), getString(R.string.supprimer_mon_compte),
                        getString(R.string.ne_plus_bloquer_personne)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == 1) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ProfilEditeActivity.this);
                            builder.setMessage(R.string.confirm_suppression_compte);
                            builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    supprimerCompte();
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else if (which == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ProfilEditeActivity.this);
                            builder.setMessage(R.string.confirm_logout);
                            builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    deconnecterCompte();
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else if (which == 2) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ProfilEditeActivity.this);
                            builder.setMessage(R.string.disclaimer_debloquer);
                            builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    nePlusBloquerPersonne();
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                });

        builder.show();
    }

    /**
     * Preferences, subscriptions and saved publications open only with a logged-in profile.
     * goMesPublications below starts its screen without that check.
     */
    public void goPreferences(View v) {
        if (UserProfile.getInstance().getLoggedUserProfile() != null)
            startActivity(new Intent(ProfilEditeActivity.this, PreferencesActivity.class));
    }

    public void goMesAbonnements(View v) {
        if (UserProfile.getInstance().getLoggedUserProfile() != null)
            startActivity(new Intent(ProfilEditeActivity.this, ListeAbonnementsActivity.class));
    }

    public void goPublicationsEnregistrees(View v) {
        if (UserProfile.getInstance().getLoggedUserProfile() != null)
            startActivity(new Intent(ProfilEditeActivity.this, PublicationsEnregistreesActivity.class));
    }

    public void goMesPublications(View v) {
        startActivity(new Intent(ProfilEditeActivity.this, PublicationsUserActivity.class));
    }


    /**
     * Deletes the account on the server. The local token and buffers are then cleared as described
     * below.
     */
    private void supprimerCompte() {
        if (UserProfile.getInstance().getLoggedUserProfile() == null)
            return;

        // Built before the call, so the message names lastEmail as read in onCreate.
        final String message =  getString(R.string.message_confirmation_suppression_mail).replace("_EMAIL_", lastEmail);

        Observable.fromCallable(() -> {
             DelCompteUtilisateurWS wsDelAccount = new DelCompteUtilisateurWS(null);
             wsDelAccount.call();
             return wsDelAccount;
         }).subscribeOn(Schedulers.io())
                 .observeOn(AndroidSchedulers.mainThread())
                 .subscribe((wsDelAccount) -> {
                     // The auth token is emptied before the result is checked, so even a failed
                     // deletion leaves the app without it.
                     ConfigFactory.getInstance().setAuthToken("");
                     if (wsDelAccount.wsHasSucceeded()) {
                         AlertDialog.Builder builder = new AlertDialog.Builder(this);
                         builder.setMessage(message);
                         builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int id) {
                                 dialog.dismiss();
                                 // Buffers are cleared with true here, against false on plain
                                 // logout. Then LoginActivity is started with CLEAR_TOP, and
                                 // finish drops this screen.
                                 ProxApplication.getApplication().nettoyerBuffers(true);
                                 Intent intent = new Intent(ProfilEditeActivity.this, LoginActivity.class);
                                 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                 startActivity(intent);
                                 finish();
                             }
                         });
                         AlertDialog alert = builder.create();
                         alert.show();
                     } else if (!wsDelAccount.wsHasSucceeded() && wsDelAccount.getReasonForFailure() == BaseWS.NOT_LOGGED_IN)
                         redirectLogin();
                     else
                         Toast.makeText(ProfilEditeActivity.this, R.string.une_erreur_est_survenue_reessayez, Toast.LENGTH_LONG).show();

                 }, err-> {});

    }

    /**
     * Asks the server to unblock every user this account has blocked. The outcome is reported only
     * by a toast or a redirect to login.
     */
    private void nePlusBloquerPersonne() {
        if (UserProfile.getInstance().getLoggedUserProfile() == null)
            return;

        Observable.fromCallable(() -> {
            final UnblockAllUsersWS nukeRelation = new UnblockAllUsersWS(null);
            nukeRelation.call();
            return nukeRelation;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((nukeRelation) -> {
                    if (nukeRelation.wsHasSucceeded())
                        Toast.makeText(ProfilEditeActivity.this, R.string.tout_le_monde_est_a_nouveau_visible, Toast.LENGTH_LONG).show();
                    else if (!nukeRelation.wsHasSucceeded() && nukeRelation.getReasonForFailure() == BaseWS.NOT_LOGGED_IN)
                        redirectLogin();
                    else
                        Toast.makeText(ProfilEditeActivity.this, R.string.une_erreur_est_survenue_reessayez, Toast.LENGTH_LONG).show();

                }, err-> {});

    }

    /**
     * Logs out this device by sending its device id. Whatever the result, the stored auth token is
     * then cleared.
     */
    private void deconnecterCompte() {
        if (UserProfile.getInstance().getLoggedUserProfile() == null)
            return;

        Observable.fromCallable(() -> {
             LogoutWS logoutWsResult = new LogoutWS(null, ConfigFactory.getInstance().getDeviceId());
             logoutWsResult.call();
             return logoutWsResult;
         }).subscribeOn(Schedulers.io())
                 .observeOn(AndroidSchedulers.mainThread())
                 .subscribe((logoutWsResult) -> {
                     ConfigFactory.getInstance().setAuthToken("");
                     if (logoutWsResult.wsHasSucceeded()) {
                         Toast.makeText(ProfilEditeActivity.this, R.string.cest_fait, Toast.LENGTH_LONG).show();
                         // On success, buffers are cleared with false, unlike the account deletion
                         // path, before returning to login.
                         ProxApplication.getApplication().nettoyerBuffers(false);
                         Intent intent = new Intent(ProfilEditeActivity.this, LoginActivity.class);
                         // CLEAR_TOP removes activities above an existing LoginActivity in the
                         // task, and finish drops this screen as well.
                         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                         startActivity(intent);
                         finish();
                     } else if (!logoutWsResult.wsHasSucceeded() && logoutWsResult.getReasonForFailure() == BaseWS.NOT_LOGGED_IN)
                         redirectLogin();
                     else
                         Toast.makeText(ProfilEditeActivity.this, R.string.une_erreur_est_survenue_reessayez, Toast.LENGTH_LONG).show();

                 }, err-> {});
    }


    /**
     * Back does not close the screen here, because super.onBackPressed is never called. Instead,
     * the current pseudo and bio are passed to sauvegardeModifications with the progress overlay.
     * A toast comes first when a profile or banner photo is pending.
     */
    @Override
    public void onBackPressed() {

        String pseudo = mEdittextPseudo.getText().toString();
        String description = mEditTextDesc.getText().toString();

        if (mCurrentPhotoProfile != null || mCurrentPhotoBanner!= null) {
            Toast.makeText(getApplicationContext(), R.string.envoi_des_photos_pts_susp, Toast.LENGTH_LONG).show();
        }

        sauvegardeModifications(mProgressBarLayout, pseudo, description);
    }

    /**
     * With no logged-in profile, this starts FilPublicationsActivity and finishes but does not
     * return. updateUI then receives null and exits at its first check.
     */
    void loadUI() {
        if (UserProfile.getInstance().getLoggedUserProfile() == null) {
            startActivity(new Intent(this, FilPublicationsActivity.class));
            finish();
        }
        User p = UserProfile.getInstance().getLoggedUserProfile();
        updateUI(p);
    }

    /**
     * Fills the views from u. Pseudo, bio and email, though, are read again from UserProfile's
     * logged-in profile.
     */
    void updateUI(User u) {
        if (u == null)
            return;

        if (!u.estCertifie)
            infoCertif.setText(getString(R.string.je_veux_un_compte_officiel));
        else
            infoCertif.setText(getString(R.string.votre_compte_est_certifie));

        // getPseudo receives this activity as its Context.
        mEdittextPseudo.setText(UserProfile.getInstance().getLoggedUserProfile().getPseudo(this));

        mEditTextDesc.setText(UserProfile.getInstance().getLoggedUserProfile().bio);

        mProgressBarLayout.setVisibility(View.GONE);

        // The email label is set only when an email is present; otherwise it keeps its layout
        // text.
        if (UserProfile.getInstance().getLoggedUserProfile().email != null)
            emailTv.setText(UserProfile.getInstance().getLoggedUserProfile().email);

        // The signature is the current time in milliseconds truncated to int. It still changes
        // from one call to the next, so each load gets a fresh cache key and, with
        // optionsGlideNoCache, the avatar is fetched again. The third URL argument is whether u.id
        // equals the stored uid.
        Glide.with(this)
                .load(User.getFullUrlImageWithExtension(u.id, false, u.id.equals(ConfigFactory.getInstance().getUid()))).signature(new IntegerVersionSignature(new Long(System.currentTimeMillis()).intValue()))
                .apply(ProxApplication.optionsGlideNoCache)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.icon_edit_profile_1)
                .into(mProfilePic);

        // The banner loads only when the user has a custom cover; otherwise mProfileBanner keeps
        // its current image.
        if (u.hasCustomCovPic)
            Glide.with(this)
                    .load(User.getFullCovUrlImageWithExtension(u.id, false, u.id.equals(ConfigFactory.getInstance().getUid()))).signature(new IntegerVersionSignature(new Long(System.currentTimeMillis()).intValue()))
                    .apply(ProxApplication.optionsGlideNoCache)
                    .placeholder(R.color.BleuProxLight)
                    .into(mProfileBanner);


    }

    /**
     * Only reveals the email field. Submission goes through its Done action set up in onCreate.
     */
    public void proposeEmailChange(View view) {
        mChangeEmail.setVisibility(View.VISIBLE);
    }

    public void infocertif(View view) {
        Misc.openInfoMessage(this, getString(R.string.compte_officiel), getString(R.string.info_comptes_certifies), root);
    }

    /**
     * Takes the same path as back, so the edits go to sauvegardeModifications.
     */
    public void retour (View view) {
        onBackPressed();
    }
}
