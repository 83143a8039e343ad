/*
 * Moderation screen: onCreate sets up the recycler, fetches the publications to moderate with
 * PublicationsAModererWS on an I/O thread, appends the "res" entries to the inherited
 * rowsArrayList and starts the first video 500 ms later. onStop and onDestroy cancel that pending
 * start and stop or release the player. lecturePendante records a start that was cancelled, so
 * onRestart can resume playback.
 */
package com.zenvilin.proxima.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.adapters.ListePublicationsAdapter;
import com.zenvilin.proxima.adapters.PublicationWithVideosRecyclerView;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.moderation.PublicationsAModererWS;
import com.zenvilin.proxima.webservices.tools.WrapContentLinearLayoutManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONArray;

public class PublicationsAModererActivity extends ProxListePublicationsActivity {

    /**
     * These two fields hide the inherited ones with the same names; code in the parent that reads
     * its own recyclerView or recyclerViewAdapter does not see these instances.
     */
    PublicationWithVideosRecyclerView recyclerView;
    ListePublicationsAdapter recyclerViewAdapter;
    ProgressBar pb;
    TextView tvNoResult;
    String recherche = null;
    /**
     * Carries the delayed first playback; every pending post is removed in onStop and onDestroy.
     */
    Handler handler = new Handler();
    /**
     * True from scheduling the delayed playback until it runs. If onStop cancels the post, it
     * stays true and onRestart starts the video.
     */
    boolean lecturePendante = false;



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending posts are removed before the player is released, so the delayed playVideo cannot
        // run afterwards.
        handler.removeCallbacksAndMessages(null);
        if (recyclerView != null) {
            recyclerView.releasePlayer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacksAndMessages(null);
        if (recyclerView != null) {
            recyclerView.stopPlayingVideo();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resumes only a start that was cancelled, then clears the flag so a later restart does
        // not replay it.
        if (lecturePendante && recyclerView != null && rowsArrayList.size() > 0)
            recyclerView.playVideo(false);
        lecturePendante = false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publications_a_moderer);

        recyclerView = findViewById(R.id.recyclerView);
        pb = findViewById(R.id.pb);
        tvNoResult = findViewById(R.id.noresult);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        recyclerViewAdapter = new ListePublicationsAdapter( this, null, R.drawable.fermer ,true,R.id.rootLayout,false, initGlide() );

        recyclerView.setMediaObjects(rowsArrayList);
        recyclerView.setAdapter(recyclerViewAdapter);


        // The spinner stays visible until the service answers or fails.
        pb.setVisibility(View.VISIBLE);

        // Lancer la recherche serveur des publications a moderer

        Observable.fromCallable(() -> {

            final PublicationsAModererWS ws = new PublicationsAModererWS(null);

            ws.call();

            return ws;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((PublicationsAModererWS ws) -> {

                    pb.setVisibility(View.GONE);

                    if(ws.wsHasSucceeded() )
                    {
                        // A successful answer without "res" changes nothing, so the no-result text
                        // set at the end of onCreate stays visible.
                        if(ws.getRetourJson().has("res"))
                        {
                            JSONArray array = ws.getRetourJson().getJSONArray("res");
                            // Each JSON object becomes a Publication appended to the inherited
                            // list; the list is not cleared first.
                            for(int i = 0; i < array.length(); i++){
                                Publication p = new Publication(array.getJSONObject(i));
                                rowsArrayList.add(p);
                            }
                            recyclerView.setMediaObjects(rowsArrayList);
                            recyclerViewAdapter.updateList(rowsArrayList); //refresh
                            if(rowsArrayList.size()>0)
                            {
                                tvNoResult.setVisibility(View.GONE);

                                lecturePendante = true;
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        lecturePendante = false;
                                        if(rowsArrayList != null && rowsArrayList.size() >0)
                                            recyclerView.playVideo(false);
                                    }
                                }, 500);
                            }
                            else{
                                tvNoResult.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else {
                        // On other failures the spinner is hidden and the no-result text stays as
                        // onCreate left it.
                        if(! ws.wsHasSucceeded() && ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN)
                            redirectLogin();
                    }


                },(Throwable e)->{
                    // On an error both the spinner and the no-result text are hidden, and only the
                    // toast remains.
                    pb.setVisibility(View.GONE);
                    tvNoResult.setVisibility(View.GONE);
                    Toast.makeText(PublicationsAModererActivity.this, R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
                });

        // This runs before the asynchronous answer arrives, so the no-result text shows together
        // with the spinner while loading.
        if(rowsArrayList.size()==0){
            tvNoResult.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void goback( View view)
    {
        onBackPressed();
    }

    /**
     * Opens PromoInapp and finishes this screen, so pressing back does not return here.
     */
    public void testInapp( View view)
    {
        Intent intent = new Intent(this, PromoInapp.class);
        startActivity(intent);
        finish();
    }

}
