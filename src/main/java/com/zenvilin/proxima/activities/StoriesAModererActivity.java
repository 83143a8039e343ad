/*
 * Shows the stories waiting for moderation in a video-capable list. onCreate requests them with
 * StoriesAModererWS on a background thread and turns each entry of the response's res array into a
 * Story. The same list is given to the recycler view as media objects and to the adapter, and the
 * first video starts half a second later. The handler, the subscription and the player follow the
 * lifecycle: onStop cancels a pending start and stops the video, onRestart replays if a start was
 * still pending, and onDestroy disposes the request and releases the player.
 */
package com.zenvilin.proxima.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.adapters.ListeStoriesModerationAdapter;
import com.zenvilin.proxima.adapters.StoriesWithVideosRecyclerView;
import com.zenvilin.proxima.entities.Story;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.moderation.StoriesAModererWS;
import com.zenvilin.proxima.webservices.tools.WrapContentLinearLayoutManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;

public class StoriesAModererActivity extends ProxActivity {

    StoriesWithVideosRecyclerView recyclerView;
    ListeStoriesModerationAdapter recyclerViewAdapter;
    ProgressBar pb;
    TextView tvNoResult;
    /**
     * One list shared by the recycler view and the adapter. It is filled only in the success
     * callback.
     */
    ArrayList<Story> rowsArrayList = new ArrayList<>();

    String recherche = null;

    Disposable disposable;
    Handler handler = new Handler();
    /**
     * True from when the delayed first playback is scheduled until it runs. This lets onRestart
     * start a playback that onStop cancelled.
     */
    boolean lecturePendante = false;


    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Disposing drops the pending request so its callback no longer touches the destroyed
        // views.
        if (disposable != null)
            disposable.dispose();
        handler.removeCallbacksAndMessages(null);
        if (recyclerView != null)
            recyclerView.releasePlayer();
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Removing the callbacks cancels the delayed first play, so no video starts while the
        // screen is hidden.
        handler.removeCallbacksAndMessages(null);
        if (recyclerView != null)
        recyclerView.stopPlayingVideo();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        if (lecturePendante && recyclerView != null && rowsArrayList.size() > 0)
            recyclerView.playVideo(false);
        lecturePendante = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stories_a_moderer);

        recyclerView = findViewById(R.id.recyclerView);
        pb = findViewById(R.id.pb);
        tvNoResult = findViewById(R.id.noresult);

        // Configuration du Layout personnalisé
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(StoriesAModererActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new ListeStoriesModerationAdapter(this, null, R.drawable.fermer, true, R.id.rootLayout, initGlide());
        recyclerView.setMediaObjects(rowsArrayList);
        recyclerView.setAdapter(recyclerViewAdapter);

        pb.setVisibility(View.VISIBLE);


        //chargement des stories à modérer
        disposable = Observable.fromCallable(() -> {
            StoriesAModererWS ws = new StoriesAModererWS(null);
            ws.call();
            return ws;
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( ws -> {

                pb.setVisibility(View.GONE);

                // A failure other than not-logged-in only hides the progress bar. A success
                // without res keeps the no-result text that was shown at the end of onCreate.
                if (ws.wsHasSucceeded()){
                    if (ws.getRetourJson().has("res")) {
                        JSONArray jsonRes = ws.getRetourJson().getJSONArray("res");
                        for (int i = 0; i < jsonRes.length(); i++) {
                            Story story = new Story(jsonRes.getJSONObject(i));
                            rowsArrayList.add(story);
                        }

                        //Mise à jour du rendu de la recyclerView
                        recyclerView.setMediaObjects(rowsArrayList);
                        recyclerViewAdapter.updateList(rowsArrayList);

                        if (rowsArrayList.size() > 0) {
                            tvNoResult.setVisibility(View.GONE);

                            //on lance la lecture de la vidéo de manière différée
                            lecturePendante = true;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The flag is cleared when the runnable actually runs, so
                                    // onRestart replays only when onStop removed the runnable
                                    // first.
                                    lecturePendante = false;
                                    if (rowsArrayList != null && rowsArrayList.size() > 0)
                                        recyclerView.playVideo(false);
                                }
                            }, 500);
                        } else {
                            //il n'y a aucune story à modérer
                            tvNoResult.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else {
                    //on vérifie la typologie de l'erreur
                    if (!ws.wsHasSucceeded() && ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN){
                        //il faut se connecter
                        redirectLogin();
                    }
                }
            }, exc -> {
                pb.setVisibility(View.GONE);
                tvNoResult.setVisibility(View.VISIBLE);
            });


        // This runs right after subscribing, before the response arrives, so the list is still
        // empty. The no-result text therefore shows until a non-empty result hides it.
        if (rowsArrayList.size() == 0){
            tvNoResult.setVisibility(View.VISIBLE);
        }

    }



    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    public void goback(View view){
        onBackPressed();
    }
}
