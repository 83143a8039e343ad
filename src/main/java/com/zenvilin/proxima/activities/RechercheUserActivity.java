/*
 * Searches users by pseudo on the server and lists the matches. Each search trims the text, writes
 * it back to the field and calls the web service on an IO thread, replacing rowsArrayList with the
 * reply on the main thread. A search can start from a recherche extra when the screen opens or
 * from the keyboard's Done action. filtreContenant filters the loaded users locally and keeps a
 * snapshot that defiltreTout puts back.
 */
package com.zenvilin.proxima.activities;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.adapters.ListeUsersAdapter;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.tags.GetUsersByPseudoWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;

public class RechercheUserActivity extends ProxActivity {

    ListeUsersAdapter recyclerViewAdapter;
    RecyclerView recyclerView;
    ProgressBar pb;
    EditText etChampRecherche;
    TextView tvNoResult;

    /**
     * Users from the latest server reply; cleared and refilled on each successful search.
     */
    ArrayList<User> rowsArrayList = new ArrayList<>();
    /**
     * Copy of rowsArrayList taken by filtreContenant before narrowing; defiltreTout restores from
     * it, and it stays empty until that filter runs.
     */
    ArrayList<User> rowsArrayListBefore = new ArrayList<>();
    String recherche = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recherche_user);

        // UI refs
        recyclerView = findViewById(R.id.recyclerView);
        pb = findViewById(R.id.pb);

        // recycler view etc
        recyclerViewAdapter = new ListeUsersAdapter(this, false, -1);
        recyclerView.setAdapter(recyclerViewAdapter);

        tvNoResult = findViewById(R.id.noresult);
        etChampRecherche = findViewById(R.id.termes_recherche);
        etChampRecherche.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etChampRecherche.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        etChampRecherche.setSingleLine(true);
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

        // Lance recherche avec termes passés via l'activité appelante
        Bundle extras = getIntent().getExtras();
        // With a non-null recherche extra the search runs at once; otherwise the screen waits for
        // input.
        if (extras != null && extras.getString("recherche") != null) {
            recherche = extras.getString("recherche");
            lanceRecherche();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    public void clearSearch(View view) {

        etChampRecherche.setText("");
        defiltreTout(recyclerViewAdapter);
    }


    public void filtrer(View view) {

        recherche = etChampRecherche.getText().toString();
        lanceRecherche();
    }


    private void lanceRecherche() {

        // recherche is not null here, since both callers set it first; trimming also makes the
        // field show the exact text sent.
        recherche = recherche.trim();
        etChampRecherche.setText(recherche);

        // Chargement utilisateurs depuis serveur
        pb.setVisibility(View.VISIBLE);

        // The lambda reads the recherche field when it runs on the IO thread, not a copy taken
        // here.
        final Observable<GetUsersByPseudoWS> getUsersObservable = Observable.fromCallable(() -> {
            GetUsersByPseudoWS ws = new GetUsersByPseudoWS(null, recherche);
            ws.call();
            return ws;
        });
        getUsersObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ws -> {
                    pb.setVisibility(View.GONE);
                    if (ws.wsHasSucceeded()) {
                        if (ws.getRetourJson().has("users")) {
                            // Clearing happens only when the reply has a users array, so a failed
                            // or malformed reply keeps the previous results.
                            rowsArrayList.clear();
                            JSONArray pubs = ws.getRetourJson().getJSONArray("users");
                            for (int i = 0; i < pubs.length(); i++) {
                                User nextUser = new User(pubs.getJSONObject(i));
                                rowsArrayList.add(nextUser);
                            }
                            recyclerViewAdapter.updateList(rowsArrayList);
                            if (rowsArrayList.size() > 0) {
                                tvNoResult.setVisibility(View.GONE);
                            } else {
                                tvNoResult.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (!ws.wsHasSucceeded() && ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                        // Only NOT_LOGGED_IN triggers anything; other failure reasons leave the
                        // list and messages unchanged.
                        redirectLogin();
                    }
                }, throwable -> {
                    // Errors thrown by the call or by JSON parsing in the handler land here and
                    // show a server-error toast.
                    pb.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), R.string.erreur_serveur, Toast.LENGTH_LONG).show();
                });
    }


    public void filtreContenant(ListeUsersAdapter adapter, String mot) {

        // Filters only when the trimmed word has at least two characters, e.g. " a " trims to one
        // and leaves the list as is; the match uses the untrimmed word and is case-sensitive, so
        // "ab" matches "xabz" but not "AB".
        if (mot != null && !mot.isEmpty() && mot.trim().length() >= 2) {
            ArrayList<User> nouvelleListe = new ArrayList<>();
            rowsArrayListBefore = new ArrayList<>(rowsArrayList);
            for (User user : rowsArrayList) {
                if (user.getPseudo(this).contains(mot)) {
                    nouvelleListe.add(user);
                }
            }
            adapter.updateList(nouvelleListe);
        }
    }


    public void defiltreTout(ListeUsersAdapter adapter) {

        // rowsArrayList then refers to the same list object as rowsArrayListBefore.
        rowsArrayList = rowsArrayListBefore;
        adapter.updateList(rowsArrayList);
    }


    public void goback(View view) {
        onBackPressed();
    }
}
