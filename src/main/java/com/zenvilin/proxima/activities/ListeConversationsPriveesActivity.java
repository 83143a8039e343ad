/*
 * Loads the user's recent private conversations from the server and lists them with a text filter.
 * onCreate wires the search field, then runs GetDernieresConversationsWS on an RxJava I/O thread
 * and handles the answer on the main thread. The parsed conversations go to the adapter along with
 * the subscriptions buffer and the ids of conversations that have notifications. After setData the
 * adapter holds the data, and filtering and clearing are both handed to it.
 */
package com.zenvilin.proxima.activities;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.adapters.ListeConversationsPriveesAdapter;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.buffers.ListeAbonnements;
import com.zenvilin.proxima.entities.ConversationPrivee;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.messages_prives.GetDernieresConversationsWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;

public class ListeConversationsPriveesActivity extends ProxActivity {

    RecyclerView recyclerView;
    ProgressBar pb;
    TextView tvNoResult;
    ListeConversationsPriveesAdapter recyclerViewAdapter;
    /**
     * Filled only by the web service answer; it starts empty and is only appended to.
     */
    ArrayList<ConversationPrivee> rowsArrayList = new ArrayList<>();

    EditText etChampRecherche;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liste_conversations_privees);
        recyclerView = findViewById(R.id.recyclerView);
        pb = findViewById(R.id.pb);
        recyclerViewAdapter = new ListeConversationsPriveesAdapter();
        recyclerView.setAdapter(recyclerViewAdapter);

        tvNoResult = findViewById(R.id.noresult);

        etChampRecherche = findViewById(R.id.termes_recherche);
        etChampRecherche.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etChampRecherche.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        etChampRecherche.setSingleLine(true);
        // The Done key triggers the same filter as the filtrer handler; other editor actions are
        // left to the system.
        etChampRecherche.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) { //recherche
                    filtrer(null);
                    handled = true;
                }
                return handled;
            }
        });


        // The progress bar stays visible until either the success handler or the error handler
        // hides it.
        pb.setVisibility(View.VISIBLE);
        // The blocking call runs inside the callable, so it executes on the I/O scheduler and not
        // on the main thread. The finished service object is then emitted as the result.
        Observable.fromCallable(() -> {
            GetDernieresConversationsWS getDernieresConversationsWS = new GetDernieresConversationsWS(null);
            getDernieresConversationsWS.call();
            return getDernieresConversationsWS;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getDernieresConversationsWS -> {
                    pb.setVisibility(View.GONE);
                    // A successful answer without a "res" key matches neither branch, so the only
                    // effect is that the progress bar is hidden.
                    if (getDernieresConversationsWS.wsHasSucceeded() && getDernieresConversationsWS.getRetourJson().has("res")) {
                        JSONArray conversationsEnJson = getDernieresConversationsWS.getRetourJson().getJSONArray("res");

                        for (int i = 0 ; i < conversationsEnJson.length() ; i++){
                            ConversationPrivee conv = new ConversationPrivee(conversationsEnJson.getJSONObject(i));
                            // A conversation whose participant list is null or has fewer than two
                            // entries is dropped; for example, one with a single participant never
                            // appears.
                            if (conv.intervenants != null && conv.intervenants.size() >= 2){ //on ne garde toujours que les conversations entre 2 personnes minimum et pas "tout seul" !
                                rowsArrayList.add(conv);
                            }
                        }
                        // The empty message is hidden on any successful answer, even when no
                        // conversation passed the check.
                        tvNoResult.setVisibility(View.GONE);

                        recyclerViewAdapter.setData(rowsArrayList, ListeAbonnements.getInstance().getAbonnements(), this, LastNotifications.getInstance().convIdsAvecNotif);

                    }else if (getDernieresConversationsWS.wsHasSucceeded() == false && getDernieresConversationsWS.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                        // Only the NOT_LOGGED_IN failure gets a reaction. Any other failure reason
                        // leaves the list empty and shows no message.
                        redirectLogin();
                    }
                },
                        throwable -> {
                            // RxJava also routes here any exception thrown in the success handler,
                            // such as a JSON parsing error, so the user then sees the server error
                            // toast.
                            Log.d("oups", "oups");
                            pb.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), R.string.erreur_serveur, Toast.LENGTH_LONG).show();
                        }
                );

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    /**
     * Empties the field and asks the adapter to show its unfiltered data again.
     */
    public void clearSearch(View v){
        etChampRecherche.setText("");
        recyclerViewAdapter.defiltreTout();
    }
    public void filtrer(View v){
        recyclerViewAdapter.filtreContenant(etChampRecherche.getText().toString());
    }

    public void goback(View view){
        onBackPressed();
    }

}
