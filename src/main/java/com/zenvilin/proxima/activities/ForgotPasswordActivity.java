/*
 * Asks the server to send password-reset instructions for the login the user typed. Submitting, by
 * the button or the keyboard's Done action, shows a spinner and runs the request on an IO thread.
 * The result then comes back on the main thread as a dialog. The success dialog's OK button also
 * closes this screen.
 */
package com.zenvilin.proxima.activities;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.users.RequestReinitPasswordWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ForgotPasswordActivity extends ProxActivity {

    EditText                        mLoginText;
    ProgressBar                     pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        pb = (ProgressBar) findViewById(R.id.pb);
        mLoginText = (EditText) findViewById(R.id.edit_forgot_password);
        // Done is set here and handled by the listener below, so the keyboard action submits
        // exactly like the button.
        mLoginText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mLoginText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mLoginText.setSingleLine(true);
        mLoginText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    // Passes null because onValidate never reads its view argument.
                    onValidate(null);
                    // Returning true consumes the action, so the keyboard does not also run its
                    // default Done handling.
                    return true;
                }
                return false;
            }
        });



    }

    public void onValidate(View view) {
        // The text is read on the main thread before the background work starts, and the lambda
        // captures it as a final local.
        String login = mLoginText.getText().toString();

        // Nothing stops a second tap while a request is running, and each tap starts its own
        // request.
        pb.setVisibility(View.VISIBLE);

        // After a failure the progress bar is hidden and the error message is shown.
        Observable
                .fromCallable(() -> {
                    // The request gets a null first argument, the login as typed (even if empty)
                    // and the current app language.
                    RequestReinitPasswordWS ws = new RequestReinitPasswordWS(null,login, ConfigFactory.getInstance().getLang());
                    ws.call();
                    return ws;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        ws -> {
                            // The success path does not check the response status: any call that
                            // returns without throwing shows the "email sent" dialog.
                            pb.setVisibility(View.GONE);

                            final AlertDialog alert = new AlertDialog.Builder(ForgotPasswordActivity.this).create();
                            alert.setTitle(getString(R.string.email_envoye_exclam));
                            alert.setMessage(getString(R.string.mail_dinstructions_envoye));
                            // OK closes the dialog and then finishes the activity, which returns
                            // the user to the previous screen.
                            alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), (d, w) -> { d.dismiss(); finish(); });
                            alert.show();


                        },
                        e -> {
                            pb.setVisibility(View.GONE);

                            final AlertDialog errorAlert = new AlertDialog.Builder(ForgotPasswordActivity.this).create();
                            errorAlert.setTitle(getString(android.R.string.dialog_alert_title));
                            errorAlert.setMessage(getString(R.string.une_erreur_est_survenue_reessayez));
                            // Here OK only closes the dialog, so the user stays and can retry.
                            errorAlert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), (d, w) -> d.dismiss());
                            errorAlert.show();
                        }
                )
        ;

    }
}
