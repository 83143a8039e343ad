/*
 * Shows the user's saved publications, fetched once from a web service, in a video-capable list
 * that can be narrowed by a text search. onCreate wires the views, attaches the adapter to the
 * inherited rowsArrayList, then loads rows on an IO thread and fills that list on the main thread.
 * Video playback is stopped in onStop and released in onDestroy. The search field and clearSearch
 * hand the adapter to the inherited filtering helpers. Tapping a row's action removes the
 * publication from the list at once and then asks the server to forget it.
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

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.adapters.ClickListenerPublication;
import com.zenvilin.proxima.adapters.ListePublicationsAdapter;
import com.zenvilin.proxima.adapters.PublicationWithVideosRecyclerView;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.tools.WrapContentLinearLayoutManager;
import com.zenvilin.proxima.webservices.users.DelPublicationMemoriseeWS;
import com.zenvilin.proxima.webservices.users.GetPublicationsMemoriseesWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONArray;

public class PublicationsEnregistreesActivity extends ProxListePublicationsActivity {

    ListePublicationsAdapter recyclerViewAdapter;
    PublicationWithVideosRecyclerView recyclerView;
    ProgressBar pb;
    LinearLayout barreRecherche;
    EditText etChampRecherche;
    TextView tvNoResult;

    /**
     * Last search text, set by filtrer and read by lanceRecherche; null until the first search.
     */
    String recherche = null;


    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (recyclerView != null) {
            recyclerView.releasePlayer();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        if (recyclerView != null) {
            recyclerView.stopPlayingVideo();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publications_enregistrees);

        // UI refs
        recyclerView = findViewById(R.id.recyclerView);
        pb = findViewById(R.id.pb);
        barreRecherche = findViewById(R.id.barre_recherche);
        tvNoResult = findViewById(R.id.noresult);
        etChampRecherche = findViewById(R.id.termes_recherche);
        etChampRecherche.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etChampRecherche.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        etChampRecherche.setSingleLine(true);
        // Pressing the keyboard's Done action runs the same search as the search button; other
        // actions return false so the system handles them.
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

        // recycler view etc
        WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter gets the saved-publication click listener, so each row's action goes to
        // executer below.
        recyclerViewAdapter = new ListePublicationsAdapter(this, new ClickListenerPublicationEnregistree(), R.drawable.fermer, false, R.id.rootLayout, false, initGlide());
        // The media objects point at the same list the adapter will show; they are set again after
        // loading so the video view sees the filled list.
        recyclerView.setMediaObjects(rowsArrayList);
        recyclerView.setAdapter(recyclerViewAdapter);


        // Chargement publications depuis serveur
        pb.setVisibility(View.VISIBLE);

        // The web service call blocks, so it is wrapped in a callable run on the IO scheduler;
        // results and errors come back on the main thread.
        final Observable<GetPublicationsMemoriseesWS> getPubsObservable = Observable.fromCallable(() -> {
            GetPublicationsMemoriseesWS ws = new GetPublicationsMemoriseesWS(null);
            ws.call();
            return ws;
        });
        getPubsObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ws -> {
                    pb.setVisibility(View.GONE);
                    if (ws.wsHasSucceeded()) {
                        // A success reply without a res array leaves the list untouched; only the
                        // progress bar is hidden.
                        if (ws.getRetourJson().has("res")) {
                            JSONArray pubs = ws.getRetourJson().getJSONArray("res");
                            // Each JSON object becomes a Publication appended to the inherited
                            // list, e.g. a res array of three objects adds three rows.
                            for (int i = 0; i < pubs.length(); i++) {
                                Publication nextPub = new Publication(pubs.getJSONObject(i));
                                rowsArrayList.add(nextPub);
                            }
                            recyclerView.setMediaObjects(rowsArrayList);
                            recyclerViewAdapter.updateList(rowsArrayList);
                            if (rowsArrayList.size() > 0) {
                                tvNoResult.setVisibility(View.GONE);
                                barreRecherche.setVisibility(View.VISIBLE);
                                // The Handler is created on the main thread, so the delayed run
                                // happens there; after 500 ms playback starts only if the list
                                // still has rows.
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
                            }
                        }
                    } else if (!ws.wsHasSucceeded() && ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                        // Only a NOT_LOGGED_IN failure gets a response, the login redirect; other
                        // failure reasons change nothing further.
                        redirectLogin();
                    }
                }, throwable -> {
                    // Reached when the callable throws, or when JSON parsing inside the success
                    // handler throws, since RxJava routes such errors to this handler; no message
                    // is shown.
                    pb.setVisibility(View.GONE);
                    tvNoResult.setVisibility(View.GONE);
                });

        // This runs right after subscribing, before the load returns, so the list is still empty.
        // No-result is shown and the search bar hidden until the success handler has rows.
        if (rowsArrayList.size() == 0) {
            tvNoResult.setVisibility(View.VISIBLE);
            barreRecherche.setVisibility(View.GONE);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Empties the search field and lets the inherited defiltreTout restore the unfiltered rows in
     * the adapter.
     */
    public void clearSearch(View view) {

        etChampRecherche.setText("");
        defiltreTout(recyclerViewAdapter);
    }


    /**
     * The view argument is not read, so the editor action can call this with null.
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
     * Handles a row's action for a saved publication: removes the row first, then calls the delete
     * service without waiting on the UI.
     */
    public class ClickListenerPublicationEnregistree implements com.zenvilin.proxima.adapters.ClickListenerPublication {

        @Override
        public void executer(Publication c, View v) {
            // Supprime de la page tout de suite
            recyclerViewAdapter.removePub(c.pubId);

            // Maintenant supprime en appelant le service web
            final Observable<DelPublicationMemoriseeWS> delPubObservable = Observable.fromCallable(() -> {
                // The publication id is captured from the clicked row; the call runs on the IO
                // thread.
                DelPublicationMemoriseeWS wsDélUtilisateur = new DelPublicationMemoriseeWS(null, c.pubId);
                wsDélUtilisateur.call();
                return wsDélUtilisateur;
            });
            delPubObservable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ws -> {
                        // Only a NOT_LOGGED_IN failure is acted on; other failures and thrown
                        // errors are dropped, and the removed row is not put back.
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
