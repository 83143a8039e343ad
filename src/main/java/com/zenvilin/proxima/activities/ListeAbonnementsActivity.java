/*
 * Shows the subscriptions held in the shared ListeAbonnements buffer in a RecyclerView and lets
 * the user filter them by pseudo. onCreate copies the buffer into rowsArrayList and into a backup
 * list. The keyboard's Done key or the filtrer view handler runs filtreContenant through
 * lanceRecherche. clearSearch restores the backup through defiltreTout.
 */
package com.zenvilin.proxima.activities;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.adapters.ListeAbonnementsAdapter;
import com.zenvilin.proxima.buffers.ListeAbonnements;
import com.zenvilin.proxima.entities.User;

import java.util.ArrayList;

public class ListeAbonnementsActivity extends ProxActivity {

    RecyclerView recyclerView;
    ProgressBar pb;
    TextView tvNoResult;
    ListeAbonnementsAdapter recyclerViewAdapter;
    ArrayList<User> rowsArrayList = new ArrayList<>();
    /**
     * Backup restored by defiltreTout. Each accepted filter refreshes it, so clearing shows the
     * list as it was before that filter.
     */
    ArrayList<User> rowsArrayListBefore = new ArrayList<>();

    EditText etChampRecherche;
    /**
     * Last text read from the search field; filtrer sets it before lanceRecherche reads it.
     */
    String recherche = null;

    LinearLayout barreRecherche;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liste_abonnements);
        recyclerView = findViewById(R.id.recyclerView);
        pb = findViewById(R.id.pb);
        barreRecherche = findViewById(R.id.barre_recherche);

        recyclerViewAdapter = new ListeAbonnementsAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);

        tvNoResult = findViewById(R.id.noresult);

        etChampRecherche = findViewById(R.id.termes_recherche);
        etChampRecherche.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etChampRecherche.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        etChampRecherche.setSingleLine(true);
        // The Done key runs the same search as the filtrer handler. Other editor actions return
        // false, so the system applies its default handling.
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

        // The list is copied, so filtering never alters the list the buffer returned.
        rowsArrayList = new ArrayList<>(ListeAbonnements.getInstance().getAbonnements());
        rowsArrayListBefore = new ArrayList<>(rowsArrayList);
        // With no subscriptions the empty message is shown, the search bar is hidden and the
        // adapter gets no list at all.
        if (rowsArrayList.size() == 0){
            tvNoResult.setVisibility(View.VISIBLE);
            barreRecherche.setVisibility(View.GONE);
        }else{
            recyclerViewAdapter.updateList(rowsArrayList);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    public void clearSearch(View v){
        etChampRecherche.setText("");
        defiltreTout();
    }
    public void filtrer(View v){
        recherche = etChampRecherche.getText().toString();
        lanceRecherche();
    }

    private void lanceRecherche() {
        filtreContenant(recherche);
    }


    public void filtreContenant(String termes) {
        // Terms shorter than two characters after trimming leave the display unchanged; for
        // example " a " trims to "a" and is ignored.
        if (termes == null || termes.isEmpty() || termes.trim().length() < 2) { return; }
        ArrayList<User> searchResult = new ArrayList<>();
        rowsArrayListBefore = new ArrayList<>(rowsArrayList);
        for (User item : rowsArrayList) {
            // Case-sensitive substring test on the pseudo, so "ann" matches "Joanna" but not
            // "Anna".
            if (item.getPseudo(this).contains(termes)) {
                searchResult.add(item);
            }
        }
        // Only the adapter receives the result and rowsArrayList keeps the full list, so the next
        // search again scans every subscription.
        recyclerViewAdapter.updateList(searchResult);
    }
    public void defiltreTout() {
        // Assigns the backup list object itself rather than a copy.
        rowsArrayList = rowsArrayListBefore;
        recyclerViewAdapter.updateList(rowsArrayList);
    }
    public void goback(View view){
        onBackPressed();
    }

}
