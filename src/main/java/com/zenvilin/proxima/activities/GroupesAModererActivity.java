/*
 * Lists the groups waiting for moderation. On creation the screen sets up a RecyclerView with
 * ListeGroupesAdapter, fetches the groups on an IO thread and, back on the main thread, builds
 * Groupe objects from the JSON "res" array. It then hands the accumulated list to the adapter. A
 * "no result" text and a spinner show the loading and empty states, and an expired session sends
 * the user to login.
 */
package com.zenvilin.proxima.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.adapters.ListeGroupesAdapter;
import com.zenvilin.proxima.entities.Groupe;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.moderation.GroupesAModererWS;
import com.zenvilin.proxima.webservices.tools.WrapContentLinearLayoutManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;

public class GroupesAModererActivity extends ProxActivity {


    RecyclerView recyclerView;
    ListeGroupesAdapter recyclerViewAdapter;
    /**
     * Filled only by the single load in onCreate and passed whole to the adapter.
     */
    ArrayList<Groupe> rowsArrayList   = new ArrayList<Groupe>();
    String recherche = null;
    ProgressBar pb;
    TextView tvNoResult;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupes_a_moderer);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        pb = findViewById(R.id.pb);
        tvNoResult = findViewById(R.id.noresult);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        // The adapter is attached empty so the list exists before the response comes back.
        recyclerViewAdapter = new ListeGroupesAdapter(this, true, R.id.rootLayout);
        recyclerView.setAdapter(recyclerViewAdapter);

        // Every outcome handler hides the spinner again.
        pb.setVisibility(View.VISIBLE);


        // Exceptions while parsing the response reach the error handler, which logs them and hides
        // the spinner; the adapter is then not updated.
        Observable
                .fromCallable(() -> {
                    GroupesAModererWS ws = new GroupesAModererWS(null);
                    ws.call();
                    return ws;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        ws -> {
                            pb.setVisibility(View.GONE);
                            // A successful response without "res" leaves the list and the
                            // no-result text as they were.
                            if (ws.wsHasSucceeded()) {
                                if(ws.getRetourJson().has("res")) {
                                    final JSONArray groupes = ws.getRetourJson().getJSONArray("res");

                                    for (int i = 0; i < groupes.length(); i++) {
                                        // Each array element becomes one Groupe, in server order;
                                        // a non-object element throws into the error handler.
                                        final Groupe groupe = new Groupe(groupes.getJSONObject(i));
                                        rowsArrayList.add(groupe);
                                    }
                                    // Sent once after the whole array is parsed, so the adapter
                                    // never sees a partial list.
                                    recyclerViewAdapter.updateList(rowsArrayList);
                                    // For example, 0 groups keeps the no-result text visible and 3
                                    // groups hides it.
                                    if (rowsArrayList.size() > 0) tvNoResult.setVisibility(View.GONE);
                                    else tvNoResult.setVisibility(View.VISIBLE);
                                }
                            } else if (!ws.wsHasSucceeded() && ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                                redirectLogin();
                            }
                        },
                        e -> {
                            pb.setVisibility(View.GONE);
                            // The no-result text is hidden on error, so the screen shows neither a
                            // list nor an empty state.
                            tvNoResult.setVisibility(View.GONE);
                            Log.e("GroupesAModererActivity", "Loading groups failed", e);
                        }
                );

        // Runs before the response arrives, since results are delivered through the main thread's
        // queue; the text stays until a non-empty response or an error hides it.
        if (rowsArrayList.size() == 0) tvNoResult.setVisibility(View.VISIBLE);


    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Layout click handler that reuses the system back behaviour.
     */
    public void goback(View view) {
        onBackPressed();
    }
}
