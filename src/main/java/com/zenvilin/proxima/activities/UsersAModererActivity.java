/*
 * Shows the list of users awaiting moderation. onCreate sets up the RecyclerView and its adapter,
 * then fetches the list from the moderation service on an I/O thread. On the main thread it fills
 * rowsArrayList and the adapter and toggles the progress bar and the empty-list text. The
 * subscription is kept in disposable and disposed in onDestroy, so a late response does not touch
 * a destroyed screen. An unauthenticated failure sends the user to login.
 */
package com.zenvilin.proxima.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.adapters.ListeUsersAdapter;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.moderation.UsersAModererWS;
import com.zenvilin.proxima.webservices.tools.WrapContentLinearLayoutManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;

public class UsersAModererActivity extends ProxActivity {

    LinearLayout allSignalements;

    RecyclerView recyclerView;
    ListeUsersAdapter recyclerViewAdapter;
    ProgressBar pb;
    TextView tvNoResult;
    /**
     * Accumulates every User built from the response; the whole list is handed to the adapter
     * after parsing.
     */
    ArrayList<User> rowsArrayList = new ArrayList<User>();
    String recherche = null;
    Disposable disposable;

    ImageView btnAccepterPub;
    ImageView btnRejeterPub;

    LinearLayout layoutActionsCourantes;
    LinearLayout layoutActionsAdmins;


    @Override
    protected void onDestroy() {
        // Null when onCreate has not yet subscribed; disposing stops the callbacks below from
        // running after destruction.
        if (disposable != null)
            disposable.dispose();
        super.onDestroy();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_a_moderer);


        recyclerView = findViewById(R.id.recyclerView);
        pb = (ProgressBar) findViewById(R.id.pb);
        tvNoResult = (TextView) findViewById(R.id.noresult);


        // use a linear layout manager
        WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        // specify an adapter
        recyclerViewAdapter = new ListeUsersAdapter(this,true, R.id.rootLayout);
        recyclerView.setAdapter(recyclerViewAdapter);


        pb.setVisibility(View.VISIBLE);


        disposable = Observable.fromCallable(() -> {

                    UsersAModererWS wsListe = new UsersAModererWS(null);

                    wsListe.call();

                    return wsListe;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(wsListe -> {



                    pb.setVisibility( View.GONE );


                    // The reply must both succeed and contain a "res" array; a successful reply
                    // without it changes nothing beyond hiding the progress bar.
                    if ( wsListe.wsHasSucceeded() && wsListe.getRetourJson().has("res")) {



                        JSONArray trombiList = wsListe.getRetourJson().getJSONArray("res");


                        for (int i = 0; i < trombiList.length(); i++) {


                            // Each element of "res" becomes one User; an exception thrown while
                            // parsing ends up in the error handler below, because RxJava routes
                            // errors thrown in the success callback there.
                            User unUser = new User(  trombiList.getJSONObject(i) );

                            rowsArrayList.add(unUser);

                        }

                        recyclerViewAdapter.updateList(rowsArrayList);


                        // An empty "res" array keeps the no-result text visible.
                        if (rowsArrayList.size() > 0)
                            tvNoResult.setVisibility(View.GONE);
                        else
                            tvNoResult.setVisibility(View.VISIBLE);

                    }
                    else {

                        // 1 : echec car utilisateur non authentifie
                        if ( !wsListe.wsHasSucceeded() && wsListe.getReasonForFailure() == BaseWS.NOT_LOGGED_IN ) {

                            // Failures for any other reason are not reported, and the no-result
                            // text shown at the end of onCreate stays visible.
                            redirectLogin();

                        }
                    }



                }, throwable -> {

                    pb.setVisibility( View.GONE );
                    tvNoResult.setVisibility(View.VISIBLE);

                });



        // Runs right after subscribing, before the main-thread callback can deliver, so on a fresh
        // screen the list is still empty here and the no-result text shows until results hide it.
        if (rowsArrayList.size() == 0)
            tvNoResult.setVisibility(View.VISIBLE);



    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    public void goback(View view) {
        this.onBackPressed();
    }
}
