/*
 * Shows a form for reporting a story: the user types an optional reason and sends it with the
 * report button or the keyboard's Done action, and a close button hides the container. goSignal
 * runs the report request off the main thread. On success it clears the field, shows a
 * confirmation and hides the container that holds this fragment's view. The story reported is the
 * one CurrentPublication holds when the report is sent.
 */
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
import com.zenvilin.proxima.buffers.CurrentPublication;
import com.zenvilin.proxima.webservices.stories.SignalerStoryWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SignaleStoryFragment extends Fragment {
    LinearLayout btnFermer;
    /**
     * Copied from the arguments in onCreate; the request in goSignal takes its id from
     * CurrentPublication instead.
     */
    private String mPubId;
    /**
     * Key under which newInstance stores the id and onCreate reads it back; both sides use this
     * same constant.
     */
    private static final String PUB_ID = null;
    private EditText message;
    private ProgressBar progressBar;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SignaleStoryFragment.
     */
    public static SignaleStoryFragment newInstance(String pubId) {
        SignaleStoryFragment fragment = new SignaleStoryFragment();
        Bundle args = new Bundle();
        args.putString(PUB_ID, pubId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPubId= getArguments().getString(PUB_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signale_publication_frament, container, false);
        TextView boutonSignaler = (TextView) view.findViewById(R.id.boutonsignaler);
        message = (EditText) view.findViewById(R.id.edit_message);
        // Done as the IME action, together with the single-line setting below, makes the
        // keyboard's action key finish the input instead of inserting a newline, so the listener
        // receives IME_ACTION_DONE.
        message.setImeOptions(EditorInfo.IME_ACTION_DONE);
        message.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        message.setSingleLine(true);
        message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done sends the report; returning false for any other action leaves it to
                // the default handling.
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
        // Hides the parent container, cast to FrameLayout, instead of removing the fragment, so
        // the fragment stays attached and the field keeps any text typed so far.
        btnFermer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FrameLayout) getView().getParent()).setVisibility(View.GONE);
            }
        });

        return view;
    }

    /**
     * Called with the clicked view from the button and with null from the Done action; v is not
     * read. Views are looked up again through getView(), so this must run only after onCreateView
     * has returned.
     */
    public void goSignal(View v){
        message = (EditText) getView().findViewById(R.id.edit_message);
        progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
        String raison = "";
        // A blank or whitespace-only message leaves raison as the empty string; otherwise it is
        // the trimmed text, so "  spam " is sent as "spam".
        if (message.getText().toString().trim().length() > 0) {
            raison = message.getText().toString().trim();
        }
        //Lancement du WS
        progressBar.setVisibility(View.VISIBLE);
        // A lambda can capture only an effectively final local, and raison is reassigned above, so
        // its value is copied here.
        String finalRaison = raison;
        // The request runs on the IO scheduler and the result is handled on the main thread, where
        // views may be touched. The error consumer hides the progress bar, tells the user, and keeps
        // RxJava from raising OnErrorNotImplementedException.
        Observable.fromCallable(() -> {
            SignalerStoryWS ws = new SignalerStoryWS(null, CurrentPublication.getInstance().getStory().pubId, finalRaison);
            ws.call();
            return ws;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(ws -> {
            // The screen may have been left while the report was sent.
            if (!isAdded()) return;
            // The field is cleared before the container is hidden, so the form is empty the next
            // time it is shown.
            message.setText("");
            Toast.makeText(getActivity(), R.string.story_signalee_exclam, Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            ((FrameLayout) getView().getParent()).setVisibility(View.GONE);
        }, throwable -> {
            progressBar.setVisibility(View.GONE);
            if (isAdded())
                Toast.makeText(getActivity(), R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
        });
    }
}
