/*
 * Lists the top publications within the user's preferred distance and lets the user filter them by
 * text. onCreate sets up a video-capable recycler and its adapter over the inherited
 * rowsArrayList, then fetches the list on an io thread and fills that list on the main thread. The
 * search field and clearSearch call filter helpers that work on the adapter. onStop and onDestroy
 * stop and release the video player.
 */
package com.zenvilin.proxima.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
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
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.publications.GetTopPubsWS;
import com.zenvilin.proxima.webservices.publications.SupprimerPublicationWS;
import com.zenvilin.proxima.webservices.tools.WrapContentLinearLayoutManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONArray;

public class TopPubsActivity extends ProxListePublicationsActivity {
    LinearLayout barreRecherche = null;
    EditText etChampRecherche = null;
    String recherche = null;
    PublicationWithVideosRecyclerView recyclerView = null;
    ListePublicationsAdapter recyclerViewAdapter = null;
    ProgressBar pb = null;
    TextView tvNoResult = null;

    public TopPubsActivity() {

    }

    /**
     * Stops any playing video when the screen is hidden; the null check covers a stop before the
     * view was bound.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ( recyclerView != null ) {
            recyclerView.stopPlayingVideo ();
        }
    }

    /**
     * Releases the player for good when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ( recyclerView != null ) {
            recyclerView.releasePlayer ();
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );


        setContentView ( R.layout.activity_top_pubs);
        recyclerView = (PublicationWithVideosRecyclerView) findViewById ( R.id.recyclerView );
        pb = (ProgressBar) findViewById ( R.id.pb );
        barreRecherche = (LinearLayout) findViewById ( R.id.barre_recherche );
        tvNoResult = (TextView) findViewById ( R.id.noresult );

        etChampRecherche = (EditText) findViewById ( R.id.termes_recherche );
        // With single-line input and the Done action, pressing Done runs the filter instead of
        // inserting a line break.
        etChampRecherche.setImeOptions ( EditorInfo.IME_ACTION_DONE );
        etChampRecherche.setInputType ( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
        etChampRecherche.setSingleLine ( true );
        etChampRecherche.setOnEditorActionListener ( new TextView.OnEditorActionListener () {
            @Override
            public boolean onEditorAction ( TextView v, int actionId, KeyEvent event ) {
                if ( actionId == EditorInfo.IME_ACTION_DONE ) {
                    filtrer ( null );
                    return true;
                }
                return false;
            }
        } );

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager ( this );

        recyclerView.setLayoutManager ( layoutManager );

        // The adapter starts with a null list. Rows are supplied later through updateList once the
        // server answers.
        recyclerViewAdapter = new ListePublicationsAdapter ( TopPubsActivity.this, null, R.drawable.fermer, false, R.id.rootLayout, false,initGlide () );


        // The recycler and the adapter both work on rowsArrayList, and after loading both are
        // handed the filled list again.
        recyclerView.setMediaObjects ( rowsArrayList );
        recyclerView.setAdapter ( recyclerViewAdapter );

        pb.setVisibility ( View.VISIBLE );

        Observable<GetTopPubsWS> gotTopPubsWS = Observable.fromCallable ( () -> {
            // The preferred distance from ConfigFactory is passed as a float.
            GetTopPubsWS ws = new GetTopPubsWS ( null , (float) ConfigFactory.getInstance().getDistancePreferee().doubleValue());
            ws.call();
            return ws ;

        });

        gotTopPubsWS.subscribeOn ( Schedulers.io() ).observeOn ( AndroidSchedulers.mainThread()).subscribe ( (ws) -> {
            pb.setVisibility ( View.GONE );
            // A success without a "pubs" array leaves the list untouched; only the loader is
            // hidden.
            if(ws.wsHasSucceeded ()&&ws.getRetourJson ().has ( "pubs" )){
                JSONArray pubsJson = ws.getRetourJson ().getJSONArray ( "pubs" );
                Publication publication;
                // Each JSON object is parsed into a Publication and appended to the list in server
                // order.
                for (int i = 0; i < pubsJson.length(); i++) {
                    publication = new Publication(pubsJson.getJSONObject(i));
                    rowsArrayList.add(publication);
                }
                recyclerView.setMediaObjects(rowsArrayList);
                recyclerViewAdapter.updateList(rowsArrayList);

                // The search bar appears only when there is at least one publication to filter.
                if(rowsArrayList.size()>0){
                    tvNoResult.setVisibility(View.GONE);
                    barreRecherche.setVisibility(View.VISIBLE);
                }else{
                    tvNoResult.setVisibility(View.VISIBLE);
                }

            }else if(!ws.wsHasSucceeded ()&&ws.getReasonForFailure ()==BaseWS.NOT_LOGGED_IN){
                redirectLogin();
            }


        },(error)-> {
            // RxJava also routes an exception thrown in the success handler, such as a JSON parse
            // error, to this handler.
            pb.setVisibility ( View.GONE );

        });

        // This runs before the result arrives, because the result is delivered later on the main
        // thread. With an empty list, "no result" shows and the search bar is hidden while
        // loading; the result handler shows the bar again once rows are there.
        if(rowsArrayList.size()==0){
            tvNoResult.setVisibility(View.VISIBLE);
            barreRecherche.setVisibility(View.GONE);
        }




    }

    @Override
    public void onBackPressed() {
        super.onBackPressed ();

    }

    /**
     * Empties the field and removes the filter, showing every row again.
     */
    public void clearSearch(View view) {
        etChampRecherche.setText("");
        defiltreTout(recyclerViewAdapter);
    }

    /**
     * Takes the field's text at the moment of the call; an empty string is passed on as is.
     */
    public void filtrer(View v){
        recherche = etChampRecherche.getText().toString();

        lanceRecherche();
    }

    /**
     * The matching itself is done by the inherited filtrePublisContenant on the adapter.
     */
    private void lanceRecherche() {

        filtrePublisContenant(recyclerViewAdapter, recherche);

    }

    public void goback(View view) {onBackPressed ();}


    /**
     * Deletes a publication on the server in the background. The clicked view is hidden at once
     * and shown again only if the call ends in an error. A session that is no longer valid leads
     * to login.
     */
    public class ClickListenerSuppressionPublication implements com.zenvilin.proxima.adapters.ClickListenerPublication {
        public ClickListenerSuppressionPublication() {

        }
        @Override
        public void share(Publication c, View v) {
        }

        @Override
        public void executer ( Publication c, View v ) {
            v.setVisibility ( View.GONE );
            Observable<SupprimerPublicationWS> supprimerPublicationWS = Observable.fromCallable ( () -> {
                SupprimerPublicationWS ws = new SupprimerPublicationWS ( null , c.pubId );
                ws.call ();
                return ws;
            });
            supprimerPublicationWS.subscribeOn ( Schedulers.io ()).observeOn ( AndroidSchedulers.mainThread ()).subscribe ( (ws) -> {
                if ( ws.wsHasSucceeded () || ws.wsHasSucceeded () ) {
                } else if ( !ws.wsHasSucceeded () && ws.getReasonForFailure () == BaseWS.NOT_LOGGED_IN ) {
                    redirectLogin ();
                }
            }, (error) -> {
                v.setVisibility ( View.VISIBLE );
            });
        }

    }

}
