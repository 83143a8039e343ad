/*
 * Lists the publications of one user, either the account named in the launching intent or the
 * logged-in user, in a video-capable list with a text search. onCreate picks the user id and
 * screen title from the intent extras and attaches the adapter to the inherited rowsArrayList. It
 * then loads rows from a web service on an IO thread, filling the list back on the main thread.
 * Search and clear go through the inherited filtering helpers. Video playback is stopped in onStop
 * and released in onDestroy.
 */
package com.zenvilin.proxima.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.adapters.ClickListenerPublication;
import com.zenvilin.proxima.adapters.ListePublicationsAdapter;
import com.zenvilin.proxima.adapters.PublicationWithVideosRecyclerView;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.publications.SupprimerPublicationWS;
import com.zenvilin.proxima.webservices.tags.GetPubsByUserWS;
import com.zenvilin.proxima.webservices.tools.WrapContentLinearLayoutManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONArray;

public class PublicationsUserActivity extends ProxListePublicationsActivity {

    ListePublicationsAdapter recyclerViewAdapter;
    PublicationWithVideosRecyclerView recyclerView;
    ProgressBar pb;
    LinearLayout barreRecherche;
    EditText etChampRecherche;
    TextView tvNoResult;
    TextView titre;

    String recherche = null;
    /**
     * Whose publications are loaded; set once in onCreate before the web service call reads it.
     */
    String userId = null;
    String userPseudo = null;


    @Override
    protected void onStop() {
        super.onStop();

        if (recyclerView != null) {
            recyclerView.stopPlayingVideo();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (recyclerView != null) {
            recyclerView.releasePlayer();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publications_user);

        // UI refs
        recyclerView = findViewById(R.id.recyclerView);
        pb = findViewById(R.id.pb);
        barreRecherche = findViewById(R.id.barre_recherche);
        tvNoResult = findViewById(R.id.noresult);
        titre = findViewById(R.id.titre_ecran);
        etChampRecherche = findViewById(R.id.termes_recherche);
        etChampRecherche.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etChampRecherche.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        etChampRecherche.setSingleLine(true);
        // Done on the keyboard triggers the same search as the button; other actions are left to
        // the system by returning false.
        etChampRecherche.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    filtrer(null);
                    return true;
                }
                return false;
            }
        });

        // Si extra : id et pseudo d'un autre utilisateur et pas le logged
        Bundle extras = getIntent().getExtras();
        // A non-null user_id extra means another user's list: its pseudo replaces the _PSEUDO_
        // placeholder in the title string.
        if (extras != null && extras.getString("user_id") != null) {
            userId = extras.getString("user_id");
            userPseudo = extras.getString("user_pseudo");
            titre.setText(getString(R.string.publications_de).replace("_PSEUDO_", userPseudo));
        } else {
            // Without that extra the logged-in user's id from ConfigFactory is used, with the
            // own-publications title.
            userId = ConfigFactory.getInstance().getUid();
            titre.setText(getString(R.string.vos_publications));
        }

        // recycler view etc
        WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter is given no click listener here.
        recyclerViewAdapter = new ListePublicationsAdapter(this, null, R.drawable.fermer, false, R.id.rootLayout, false, initGlide());
        recyclerView.setMediaObjects(rowsArrayList);
        recyclerView.setAdapter(recyclerViewAdapter);


        // Chargement publications depuis serveur
        pb.setVisibility(View.VISIBLE);

        // The blocking web service call runs on the IO scheduler and uses userId, which was set
        // just above.
        final Observable<GetPubsByUserWS> getPubsObservable = Observable.fromCallable(() -> {
            GetPubsByUserWS ws = new GetPubsByUserWS(null, userId);
            ws.call();
            return ws;
        });
        getPubsObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ws -> {
                    pb.setVisibility(View.GONE);
                    if (ws.wsHasSucceeded()) {
                        // The rows come from the pubs array; a success reply without it only hides
                        // the progress bar.
                        if (ws.getRetourJson().has("pubs")) {
                            JSONArray pubs = ws.getRetourJson().getJSONArray("pubs");
                            // Each JSON object becomes a Publication appended to the inherited
                            // list, which both the adapter and the video view read.
                            for (int i = 0; i < pubs.length(); i++) {
                                Publication nextPub = new Publication(pubs.getJSONObject(i));
                                rowsArrayList.add(nextPub);
                            }

                            recyclerView.setMediaObjects(rowsArrayList);
                            recyclerViewAdapter.updateList(rowsArrayList);
                            // When rows exist only the no-result text is hidden; the search bar is
                            // hidden only on an empty result.
                            if (rowsArrayList.size() > 0) {
                                tvNoResult.setVisibility(View.GONE);
                                // Created on the main thread, so the delayed check runs there:
                                // after 500 ms, playback starts only if rows remain.
                                final Handler h = new Handler();
                                h.postDelayed( new Runnable() {
                                    public void run() {
                                        if (rowsArrayList != null && rowsArrayList.size() > 0) {
                                            recyclerView.playVideo(false);
                                        }
                                    }
                                }, 500);
                            } else {
                                tvNoResult.setVisibility(View.VISIBLE);
                                barreRecherche.setVisibility(View.GONE);
                            }
                        }
                    } else if (!ws.wsHasSucceeded() && ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                        // Only NOT_LOGGED_IN failures lead anywhere, to the login redirect; other
                        // failure reasons show nothing.
                        redirectLogin();
                    }
                }, throwable -> {
                    // Thrown errors, including JSON parsing errors raised in the success handler,
                    // arrive here and show a long server-error toast.
                    pb.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), R.string.erreur_serveur, Toast.LENGTH_LONG).show();
                });
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Clears the field and restores all rows through the inherited defiltreTout.
     */
    public void clearSearch(View view) {

        etChampRecherche.setText("");
        defiltreTout(recyclerViewAdapter);
    }


    /**
     * Stores the field's text and filters; the view argument is not read, so null is accepted.
     */
    public void filtrer(View view) {

        recherche = etChampRecherche.getText().toString();
        lanceRecherche();
    }


    private void lanceRecherche() {

        // Filtrage des publications contenant les termes
        filtrePublisContenant(recyclerViewAdapter, recherche);
    }


    public void goback(View view) {
        onBackPressed();
    }


    /**
     * Hides the tapped row's view immediately, then asks the server to delete the publication on
     * the IO thread.
     */
    public class ClickListenerSuppressionPublication implements com.zenvilin.proxima.adapters.ClickListenerPublication {

        @Override
        public void executer(Publication c, View v) {

            // Supprime de la page tout de suite
            v.setVisibility(View.GONE);

            // Maintenant supprime en appelant le service web
            final Observable<SupprimerPublicationWS> delPubObservable = Observable.fromCallable(() -> {
                SupprimerPublicationWS wsDelPub = new SupprimerPublicationWS(null, c.pubId);
                wsDelPub.call();
                return wsDelPub;
            });
            delPubObservable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ws -> {
                        // Only a NOT_LOGGED_IN failure redirects to login; other failures and
                        // errors leave the hidden view hidden.
                        if (!ws.wsHasSucceeded() && !ws.wsHasSucceeded() && ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                            redirectLogin();
                        }
                    }, throwable -> {
                    });
        }

        @Override
        public void share(Publication c, View v) {
            // Pas mis en service
        }
    }
}
