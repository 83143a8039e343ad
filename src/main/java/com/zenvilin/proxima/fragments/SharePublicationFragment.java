package com.zenvilin.proxima.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.buffers.CurrentPublication;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.publications.SharePublicationWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The panel inside the shareFragment container: shares the current publication again around the
 * user, with an optional message, then tells how many people it reached and hides the container.
 * The screens refuse one's own publication before showing it.
 */
public class SharePublicationFragment extends Fragment {
    LinearLayout btnFermer;
    private EditText message;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_publication, container, false);
        Button boutonEnvoyer = (Button) view.findViewById(R.id.btnEnvoyerShare);
        message = (EditText) view.findViewById(R.id.etMessageShare);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        boutonEnvoyer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goShare(v);
            }
        });
        btnFermer = (LinearLayout) view.findViewById(R.id.btnFermerShare);
        // Closes by hiding the FrameLayout container that holds this fragment's view.
        btnFermer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FrameLayout) getView().getParent()).setVisibility(View.GONE);
            }
        });

        return view;
    }

    public void goShare(View v) {
        // A blank message is not sent at all; otherwise the trimmed text is sent.
        String texte = message.getText().toString().trim();
        String messagePartage = texte.length() > 0 ? texte : null;
        // Shared within the user's preferred radius, the one the feed uses.
        Float rayon = ConfigFactory.getInstance().getDistancePreferee().floatValue();
        progressBar.setVisibility(View.VISIBLE);
        Observable.fromCallable(() -> {
            SharePublicationWS ws = new SharePublicationWS(null, CurrentPublication.getInstance().getPub().pubId, messagePartage, rayon);
            ws.call();
            return ws;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(ws -> {
            progressBar.setVisibility(View.GONE);
            if (ws.wsHasSucceeded()) {
                message.setText("");
                Toast.makeText(getActivity(), getString(R.string.publication_partagee__nb__).replace("_NB_", ws.getNbPeopleReached()), Toast.LENGTH_LONG).show();
                ((FrameLayout) getView().getParent()).setVisibility(View.GONE);
            } else if (ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                ((ProxActivity) getActivity()).redirectLogin();
            } else {
                Toast.makeText(getActivity(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
            }
        }, throwable -> progressBar.setVisibility(View.GONE));
    }
}
