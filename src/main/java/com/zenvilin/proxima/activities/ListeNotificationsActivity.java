/*
 * Lists the notifications kept by the LastNotifications buffer, filters them by content and can
 * mark them all as read. onCreate shows the buffer's list through ListeNotificationsAdapter, which
 * also receives the progress bar. filtrer and clearSearch call filtreContenant and defiltreTout,
 * which share rowsArrayList and its backup rowsArrayListBefore. marquerallnotifslues empties the
 * buffer, asks the server to delete all notifications and closes the screen once the server
 * answers.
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
import com.zenvilin.proxima.adapters.ListeNotificationsAdapter;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.entities.Notification;
import com.zenvilin.proxima.webservices.notifications.DeleteAllNotificationsWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

public class ListeNotificationsActivity extends ProxActivity {

    RecyclerView recyclerView;
    TextView tvNoResult;
    ListeNotificationsAdapter recyclerViewAdapter;
    /**
     * Taken from the buffer without copying, so this is the list object the buffer returns.
     */
    ArrayList<Notification> rowsArrayList = new ArrayList<>();
    /**
     * Backup that defiltreTout puts back. It is a copy, so it is a separate list from the
     * buffer's.
     */
    ArrayList<Notification> rowsArrayListBefore = new ArrayList<>();

    EditText etChampRecherche;
    /**
     * Handed to the adapter in onCreate, so it must be looked up before the adapter is built.
     */
    ProgressBar pb = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liste_notifications);
        recyclerView = findViewById(R.id.recyclerView);
        pb =  findViewById(R.id.pb);
        rowsArrayList = LastNotifications.getInstance().getListeNotifications();
        rowsArrayListBefore = new ArrayList<>(rowsArrayList);
        recyclerViewAdapter = new ListeNotificationsAdapter(this, pb);
        recyclerView.setAdapter(recyclerViewAdapter);

        tvNoResult = findViewById(R.id.noresult);

        etChampRecherche = findViewById(R.id.termes_recherche);
        etChampRecherche.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etChampRecherche.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        etChampRecherche.setSingleLine(true);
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



        // The full list is shown at start with no empty-state check, and tvNoResult is never
        // changed anywhere in this class.
        recyclerViewAdapter.updateList(rowsArrayList);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Clearing the field restores whatever list defiltreTout currently holds as backup.
     */
    public void clearSearch(View v){
        etChampRecherche.setText("");
        defiltreTout(recyclerViewAdapter);
    }
    public void filtrer(View v){
        filtreContenant(recyclerViewAdapter, etChampRecherche.getText().toString());
    }

    public void goback(View view){
        onBackPressed();
    }

    /**
     * Notifications are cleared locally and the next sync is forced before the server call is even
     * started. The screen closes only after the server answers. If the call throws, the progress
     * bar is hidden and the error message is shown.
     */
    public void marquerallnotifslues(View view) {
        //vider les notifications locales
        LastNotifications.getInstance().clearAll();
        LastNotifications.getInstance().forceProchaineSynchro();
        //et vider coté serveur !
        pb.setVisibility(View.VISIBLE);
        // The delete request runs on an I/O thread. The subscriber never checks the service's
        // success flag, so any answer that does not throw is treated as success and closes the
        // screen.
        Observable.fromCallable(() -> {
            DeleteAllNotificationsWS deleteAllNotificationsWS = new DeleteAllNotificationsWS(null);
            deleteAllNotificationsWS.call();
            return deleteAllNotificationsWS;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleteAllNotificationsWS -> {
                    pb.setVisibility(View.GONE);
                    Toast.makeText(ListeNotificationsActivity.this, getString(R.string.ok), Toast.LENGTH_SHORT).show();
                    this.onBackPressed();
                        },
                        throwable -> {
                            pb.setVisibility(View.GONE);
                            Toast.makeText(ListeNotificationsActivity.this, R.string.erreur_serveur, Toast.LENGTH_LONG).show();
                        }
                );
    }

    /**
     * Puts back the list saved by the last call to filtreContenant, or the initial list if none.
     */
    public void defiltreTout(ListeNotificationsAdapter l) {
        // After this assignment both fields point at the same list until filtreContenant makes a
        // new copy.
        rowsArrayList = rowsArrayListBefore;
        l.updateList(rowsArrayList);
    }

    /**
     * Saves a copy of rowsArrayList as the backup before the terms are checked. It then shows only
     * the notifications whose contenu contains the terms as a case-sensitive substring.
     * rowsArrayList itself is never narrowed, so two searches in a row each scan the full list.
     */
    public void filtreContenant(ListeNotificationsAdapter l, String termes) {

        rowsArrayListBefore = new ArrayList<>(rowsArrayList);

        // Terms shorter than two characters after trimming filter nothing; for example "x " trims
        // to "x" and returns after the backup has already been taken.
        if (termes == null || termes.isEmpty() || termes.trim().length() < 2) { return; }
        termes.split(" ");
        ArrayList<Notification> searchResult = new ArrayList<>();
        for (Notification item : rowsArrayList) {
            // The whole input is matched as one substring, so "new post" only matches content that
            // contains exactly that phrase, space included.
            if (item.contenu.contains(termes)) {
                searchResult.add(item);
            }
        }
        l.updateList(searchResult);
    }


}
