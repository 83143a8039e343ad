package com.zenvilin.proxima.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.buffers.CurrentPublication;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.publications.SignalerPublicationWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Publication twin of SignaleStoryFragment, inside the signaleFragment container: reports the
 * current publication with an optional free-text reason, then hides the container.
 */
public class SignalePublicationFragment extends Fragment {
    LinearLayout btnFermer;
    private EditText message;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signale_publication_frament, container, false);
        TextView boutonSignaler = (TextView) view.findViewById(R.id.boutonsignaler);
        message = (EditText) view.findViewById(R.id.edit_message);
        message.setImeOptions(EditorInfo.IME_ACTION_DONE);
        message.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        message.setSingleLine(true);
        // Pressing Done on the keyboard sends the report just like the button.
        message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    goSignal(null);
                    return true;
                }
                return false;
            }
        });
        boutonSignaler.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goSignal(v);
            }
        });
        btnFermer=(LinearLayout) view.findViewById(R.id.fermerbtn);
        // Closes by hiding the FrameLayout container that holds this fragment's view.
        btnFermer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FrameLayout) getView().getParent()).setVisibility(View.GONE);
            }
        });

        return view;
    }

    /**
     * v may be null when called from the keyboard action, and it is never read.
     */
    public void goSignal(View v){
        progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
        // A blank message is sent as an empty reason; otherwise the trimmed text is sent.
        String raison = "";
        if (message.getText().toString().trim().length() > 0) {
            raison = message.getText().toString().trim();
        }
        progressBar.setVisibility(View.VISIBLE);
        String finalRaison = raison;
        Observable.fromCallable(() -> {
            BaseWS ws = signalement(finalRaison);
            ws.call();
            return ws;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(ws -> {
            progressBar.setVisibility(View.GONE);
            // The screen may have been left while the report was sent.
            if (!isAdded()) return;
            if (ws.wsHasSucceeded()) {
                message.setText("");
                Toast.makeText(getActivity(), R.string.signalement_enregistre, Toast.LENGTH_LONG).show();
                ((FrameLayout) getView().getParent()).setVisibility(View.GONE);
            } else if (ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                ((ProxActivity) getActivity()).redirectLogin();
            } else {
                Toast.makeText(getActivity(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
            }
        }, throwable -> progressBar.setVisibility(View.GONE));
    }

    /**
     * The report to send. The screens store the publication as current before showing this panel.
     */
    protected BaseWS signalement(String raison) {
        return new SignalerPublicationWS(null, CurrentPublication.getInstance().getPub().pubId, raison);
    }
}
