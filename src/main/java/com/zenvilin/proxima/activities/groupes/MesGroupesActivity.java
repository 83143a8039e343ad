/*
 * Shows one of three lists of Groupe items: the user's own groups or events, a list fetched by
 * DerniersGroupesCreesWS, or search results. In activities mode it shows the user's activities
 * instead. Each list is cached in a map keyed by the current mode constant. A load reuses a
 * non-empty cached list and only calls a web service when that list is empty. Web service calls
 * run on the io scheduler, and their results are applied on the main thread. onCreate picks the
 * mode from the launching intent, and onResume then chooses which list to load; any NOT_LOGGED_IN
 * failure sends the user to login.
 */
package com.zenvilin.proxima.activities.groupes;

import static com.zenvilin.proxima.factories.ConfigFactory.ACTIVITES;
import static com.zenvilin.proxima.factories.ConfigFactory.EVENTS;
import static com.zenvilin.proxima.factories.ConfigFactory.EVENTS_OU_GROUPES;
import static com.zenvilin.proxima.factories.ConfigFactory.GROUPES;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.proxima.BarreActionsActivites;
import com.zenvilin.proxima.BarreActionsGroupes;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.adapters.ListeGroupesAdapter;
import com.zenvilin.proxima.buffers.GroupesBuffer;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.entities.Groupe;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.groupes.DerniersGroupesCreesWS;
import com.zenvilin.proxima.webservices.groupes.GetGroupesUserWS;
import com.zenvilin.proxima.webservices.groupes.ListeDemandesARejoindreGroupeWS;
import com.zenvilin.proxima.webservices.groupes.RechercheGroupesWS;
import com.zenvilin.proxima.webservices.tools.WrapContentLinearLayoutManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hosts both the groups/events screen and the activities screen; which one is decided once in
 * onCreate from the "type" extra.
 */
public class MesGroupesActivity extends ProxActivity {
    RecyclerView recyclerView;
    /**
     * Search results, one list per mode key; clearSearch replaces the GROUPES, EVENTS_OU_GROUPES
     * and EVENTS entries with empty lists.
     */
    HashMap<Integer, ArrayList<Groupe>> rowsArrayListResultatsRecherche = new HashMap();
    /**
     * Cache for chargeMesGroupes; an entry stays non-empty once filled, so later loads in that
     * mode skip the web service.
     */
    HashMap<Integer, ArrayList<Groupe>> rowsArrayListMesGroupes = new HashMap();
    /**
     * Cache for chargeGroupesProches, filled from DerniersGroupesCreesWS responses.
     */
    HashMap<Integer, ArrayList<Groupe>> rowsArrayListGroupesProches = new HashMap();

    /**
     * Key into all three maps, so every mode value used here must be present in them;
     * initListesGroupesParModes puts all four.
     */
    Integer currentMode = EVENTS_OU_GROUPES;
    String recherche = null;
    /**
     * Set to "mesgroupes", "groupesproches" or "recherche" by the load methods; it stays null
     * until one of them has run.
     */
    String currentEcran = null;

    ListeGroupesAdapter recyclerViewAdapter;

    ProgressBar pb;
    LinearLayout barreRecherche;
    LinearLayout layoutSelector;
    TextView txtTitreMesGroupes;
    FrameLayout frBarreActions;
    FrameLayout frBarreActionsActivites;
    LinearLayout titreGroupesAutour;

    CheckBox checkEvents;
    CheckBox checkGroupes;

    TextView tvNoResult;

    View curseurRechercheActif;
    EditText etChampRecherche;

    BarreActionsGroupes fragmentBarreActions;
    BarreActionsActivites fragmentbarreActionsActivites;

    /**
     * Collects every web service subscription so they can be disposed together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override protected void onDestroy() {
        // Disposing pending subscriptions here stops their callbacks from touching views or
        // starting activities after the activity is destroyed.
        disposables.clear();
        super.onDestroy();
    }

    @Override protected void onResume() {
        super.onResume();
        // currentMode is ACTIVITES only when onCreate saw type "activite", or after
        // chargeMesActivites has set it, so this branch skips the group notifications and join
        // requests.
        if ( currentMode.equals(ACTIVITES) ) {
            chargeMesActivites(null);
        } else {
            LastNotifications.getInstance().removeNotifGroupes();
            Intent i = getIntent();
            // An "ecran" extra equal to "mesgroupes" wins over the remembered screen. With no
            // extra and currentEcran still null on first resume, the else branch loads
            // chargeGroupesProches.
            if (i.hasExtra("ecran") && i.getExtras().getString("ecran").equals("mesgroupes")) {
                chargeMesGroupes(null);
            } else if (currentEcran != null && currentEcran.equals("mesgroupes")) {
                chargeMesGroupes(null);
            } else {
                chargeGroupesProches(null);
            }

            // Runs on every resume in groups mode, so the join-request state in the action bar is
            // refreshed each time the screen comes back.
            loadDemandesARejoindreGroupes();
        }

    }

    /**
     * The argument is ignored; it sets the mode first so that chargeMesGroupes caches and requests
     * under the ACTIVITES key.
     */
    private void chargeMesActivites(Object o) {
        currentMode = ConfigFactory.ACTIVITES;
        chargeMesGroupes(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mes_groupes);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        pb = (ProgressBar) findViewById(R.id.pb);
        barreRecherche = findViewById(R.id.barre_recherche);
        tvNoResult = (TextView) findViewById(R.id.noresult);
        layoutSelector = findViewById(R.id.layoutselector);
        checkEvents = (CheckBox) findViewById(R.id.checkevents);
        checkGroupes = (CheckBox) findViewById(R.id.checkgroupes);
        txtTitreMesGroupes = findViewById(R.id.titre_mes_groupes);
        frBarreActions = findViewById(R.id.barre_actions);
        frBarreActionsActivites = findViewById(R.id.barre_actions_activites);
        titreGroupesAutour = findViewById(R.id.titre_around);

        fragmentBarreActions = (BarreActionsGroupes) getSupportFragmentManager().findFragmentById(R.id.barre_actions_fragment);
        fragmentbarreActionsActivites = (BarreActionsActivites) getSupportFragmentManager().findFragmentById(R.id.barre_actions_activites);

        // SAUF POUR LE MODE ACTIVITES
        if ( currentMode != ACTIVITES ) {
            // Both listeners are attached only when the test above passes; at that point
            // currentMode still holds its field initial value, because the intent extras are read
            // further down.
            fragmentBarreActions.btnMp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chargeMesGroupes(null);
                }
            });

            fragmentBarreActions.btnTopPubs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chargeGroupesProches(null);
                }
            });
        }

        curseurRechercheActif = findViewById(R.id.recherche_actif);
        etChampRecherche = (EditText) findViewById(R.id.termes_recherche);
        etChampRecherche.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etChampRecherche.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        etChampRecherche.setSingleLine(true);
        // Only the Done action starts a search; returning false for other actions lets the default
        // handling proceed.
        etChampRecherche.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    filtrer(null);
                    return true;
                } else {
                    return false;
                }
            }
        });

        WrapContentLinearLayoutManager l = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(l);

        // Must run before any load, because the load methods call size() on map.get(currentMode),
        // and that would be null for a missing key.
        initListesGroupesParModes();

        recyclerViewAdapter = new ListeGroupesAdapter(this, false, -1);

        recyclerView.setAdapter(recyclerViewAdapter);

        // on regarde si on doit ouvrir une activité ou un groupe
        Intent i = getIntent();
        // For type "activite", the search bar, the mode selector and the groups action bar are
        // hidden, and the activities action bar is shown instead.
        if ( i.hasExtra("type") && i.getExtras().getString("type").equals("activite") ) {
            currentMode = ACTIVITES;
            txtTitreMesGroupes.setText(R.string.mes_activites);
            layoutSelector.setVisibility(View.GONE);
            curseurRechercheActif.setVisibility(View.GONE);
            barreRecherche.setVisibility(View.GONE);
            frBarreActions.setVisibility(View.GONE);
            frBarreActionsActivites.setVisibility(View.VISIBLE);
        } else {
            currentMode = EVENTS_OU_GROUPES;
            txtTitreMesGroupes.setText(R.string.groupes_et_evenements_une_ligne);
            layoutSelector.setVisibility(View.VISIBLE);
            curseurRechercheActif.setVisibility(View.GONE);
            barreRecherche.setVisibility(View.VISIBLE);
            frBarreActions.setVisibility(View.VISIBLE);
            frBarreActionsActivites.setVisibility(View.GONE);
            titreGroupesAutour.setVisibility(View.VISIBLE);
        }

    }

    private void initListesGroupesParModes() {
        rowsArrayListGroupesProches.put(EVENTS, new ArrayList());
        rowsArrayListGroupesProches.put(EVENTS_OU_GROUPES, new ArrayList());
        rowsArrayListGroupesProches.put(GROUPES, new ArrayList());
        rowsArrayListMesGroupes.put(EVENTS, new ArrayList());
        rowsArrayListMesGroupes.put(EVENTS_OU_GROUPES, new ArrayList());
        rowsArrayListMesGroupes.put(GROUPES, new ArrayList());
        rowsArrayListResultatsRecherche.put(EVENTS, new ArrayList());
        rowsArrayListResultatsRecherche.put(EVENTS_OU_GROUPES, new ArrayList());
        rowsArrayListResultatsRecherche.put(GROUPES, new ArrayList());
        rowsArrayListGroupesProches.put(ACTIVITES, new ArrayList());
        rowsArrayListMesGroupes.put(ACTIVITES, new ArrayList());
        rowsArrayListResultatsRecherche.put(ACTIVITES, new ArrayList());
    }

    /**
     * Charge les demandes à rejoindre des groupes gérés par le membre
     */
    private void loadDemandesARejoindreGroupes() {
        // Asks ListeDemandesARejoindreGroupeWS for the join requests on the groups the member
        // manages, passing 1 as its second argument. Errors thrown by the call are ignored by the
        // empty error handler, and the action bar is left as it was.
        disposables.add(Observable.fromCallable(() -> {
            ListeDemandesARejoindreGroupeWS ws = new ListeDemandesARejoindreGroupeWS(null, 1);
            ws.call();
            return ws;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ws -> {
                    if (!ws.wsHasSucceeded()) {
                        if (ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                            redirectLogin();
                        } else {
                            Toast.makeText(this, R.string.une_erreur_est_survenue, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The buffer keeps the requests for other screens; getNbDemandesJoin is
                        // read straight back from it to choose which button the action bar shows.
                        GroupesBuffer.getInstance().setDemandesARejoindreGroupe(ws.getDemandes());
                        if ( GroupesBuffer.getInstance().getNbDemandesJoin() > 0 ) {
                            fragmentBarreActions.afficheListeDemandesARejoindre();
                        } else {
                            fragmentBarreActions.afficheBtnHome();
                        }

                        // When the buffer flag is set, the request list screen opens automatically
                        // once the data has arrived.
                        if ( GroupesBuffer.getInstance().isProchaineFoisGoEcranDemandesARejoindreGroupes() ) {
                            Intent l = new Intent(this, DemandesARejoindreGroupeActivity.class);
                            startActivity(l);
                        }
                    }
                }, e -> {}));
    }


    /**
     * Recomputes the mode from the two checkboxes. Both checked or neither checked gives
     * EVENTS_OU_GROUPES, only events gives EVENTS, only groups gives GROUPES. The default
     * assignment covers the neither-checked case.
     */
    public void reload(View v) {
        currentMode = EVENTS_OU_GROUPES;
        if ( checkGroupes.isChecked() && checkEvents.isChecked() ) {
            currentMode = EVENTS_OU_GROUPES;
        } else if ( checkEvents.isChecked() ) {
            currentMode = EVENTS;
        } else if ( checkGroupes.isChecked() ) {
            currentMode = GROUPES;
        }

        // Only "mesgroupes" reloads the user's list; "groupesproches" and "recherche" both lead to
        // chargeGroupesProches, so reloading from search results leaves the search.
        if ( currentEcran.equals("mesgroupes") ) {
            chargeMesGroupes(v);
        } else {
            chargeGroupesProches(v);
        }
    }

    /**
     * Clears the search first, so the adapter is empty until either the cached list or the web
     * service result replaces it.
     */
    public void chargeMesGroupes(View v) {
        this.clearSearch(null);
        currentEcran = "mesgroupes";
        curseurRechercheActif.setVisibility(View.INVISIBLE);

        // A cached non-empty list is shown without a network call; an empty cached list always
        // triggers a new request, even if the server had answered empty before.
        if ( rowsArrayListMesGroupes.get(currentMode).size() > 0 ) {
            recyclerViewAdapter.updateList(rowsArrayListMesGroupes.get(currentMode));
            tvNoResult.setVisibility(View.GONE);
        } else {
            pb.setVisibility(View.VISIBLE);

            // The local copy fixes the mode sent to the web service at the moment of the call. The
            // callback files the response under this mode and shows it only if it is still current.
            Integer currentMode = this.currentMode;
            disposables.add(Observable.fromCallable(() -> {
                GetGroupesUserWS ws = new GetGroupesUserWS(null, currentMode);
                ws.call();
                return ws;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ws -> {
                        pb.setVisibility(View.GONE);

                        if (ws.wsHasSucceeded()) {
                            // The result is stored even if the user has switched mode meanwhile,
                            // so returning to that mode shows it from the cache. Example: request
                            // for EVENTS, user switches to GROUPES, the response fills the EVENTS
                            // entry but the adapter is not touched.
                            rowsArrayListMesGroupes.put(currentMode, ws.getListeGroupes());
                            if (currentMode.equals(this.currentMode)) {
                                recyclerViewAdapter.updateList(rowsArrayListMesGroupes.get(currentMode));
                                if (rowsArrayListMesGroupes.get(currentMode).size() > 0) {
                                    tvNoResult.setVisibility(View.GONE);
                                } else {
                                    tvNoResult.setVisibility(View.VISIBLE);
                                }
                            }
                        } else if ( !ws.wsHasSucceeded() ) {
                            // Other failure reasons only hide the progress bar, which is done
                            // above; the list keeps whatever clearSearch left.
                            if (ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                                redirectLogin();
                            }
                        }

                    }, e -> pb.setVisibility(View.GONE)));
        }
    }

    /**
     * Same flow as chargeMesGroupes, but with its own cache and screen name "groupesproches".
     */
    public void chargeGroupesProches(View v) {
        this.clearSearch(null);
        currentEcran = "groupesproches";
        curseurRechercheActif.setVisibility(View.INVISIBLE);

        if ( rowsArrayListGroupesProches.get(currentMode).size() > 0 ) {
            recyclerViewAdapter.updateList(rowsArrayListGroupesProches.get(currentMode));
            tvNoResult.setVisibility(View.GONE);
        } else {
            pb.setVisibility(View.VISIBLE);

            // As in chargeMesGroupes, the request uses the mode captured here, and the result is
            // stored under that same mode.
            Integer currentMode = this.currentMode;
            disposables.add(Observable.fromCallable(() -> {
                DerniersGroupesCreesWS ws = new DerniersGroupesCreesWS(null, null, currentMode);
                ws.call();
                return ws;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ws -> {
                        pb.setVisibility(View.GONE);

                        if (ws.wsHasSucceeded()) {
                            rowsArrayListGroupesProches.put(currentMode, ws.getListeGroupes());
                            if (currentMode.equals(this.currentMode)) {
                                // The shared buffer is updated only when the response still
                                // matches the displayed mode, unlike the cache entry above, which
                                // is always written.
                                GroupesBuffer.getInstance().setDerniersGroupes(rowsArrayListGroupesProches.get(currentMode));
                                recyclerViewAdapter.updateList(rowsArrayListGroupesProches.get(currentMode));
                                if (rowsArrayListGroupesProches.get(currentMode).size() > 0) {
                                    tvNoResult.setVisibility(View.GONE);
                                } else {
                                    tvNoResult.setVisibility(View.VISIBLE);
                                }
                            }
                        } else if ( !ws.wsHasSucceeded() ) {
                            if (ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                                redirectLogin();
                            }
                        }

                    }, e -> pb.setVisibility(View.GONE)));
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The ACTIVITES entry of the search map is not reset here; only the three group/event mode
     * entries are.
     */
    public void clearSearch(View v) {
        etChampRecherche.setText("");
        rowsArrayListResultatsRecherche.put(GROUPES, new ArrayList());
        rowsArrayListResultatsRecherche.put(EVENTS_OU_GROUPES, new ArrayList());
        rowsArrayListResultatsRecherche.put(EVENTS, new ArrayList());
        // Empties the displayed list; the callers then fill it from a cache or a web service
        // callback.
        recyclerViewAdapter.updateList(new ArrayList());
        tvNoResult.setVisibility(View.GONE);
    }

    /**
     * Stores the typed text in the field that the web service lambda reads later on the io thread.
     */
    public void filtrer(View v) {
        recherche = etChampRecherche.getText().toString();

        lanceRecherche();
    }
    /**
     * Unlike the other loads, a search always calls the web service; it writes into the search
     * cache but never reads from it.
     */
    private void lanceRecherche() {
        curseurRechercheActif.setVisibility(View.VISIBLE);
        currentEcran = "recherche";
        pb.setVisibility(View.VISIBLE);

        // The local copy pins the mode for both the request and the map key. The result is
        // displayed only if the field still has that value when the response arrives.
        Integer currentMode = this.currentMode;
        disposables.add(Observable.fromCallable(() -> {
            // The query is read from the field when the callable runs, so a filtrer call in
            // between could change which text is sent.
            RechercheGroupesWS ws = new RechercheGroupesWS(null, recherche, currentMode, 1);
            ws.call();
            return ws;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ws -> {
                    pb.setVisibility(View.GONE);

                    if (ws.wsHasSucceeded()) {
                        // Results for a mode the user has already left are kept under that old
                        // mode but not shown.
                        rowsArrayListResultatsRecherche.put(currentMode, ws.getListeGroupes());
                        if (currentMode.equals(this.currentMode)) {
                            recyclerViewAdapter.updateList(rowsArrayListResultatsRecherche.get(currentMode));
                            if (rowsArrayListResultatsRecherche.get(currentMode).size() > 0) {
                                tvNoResult.setVisibility(View.GONE);
                            } else {
                                tvNoResult.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if ( !ws.wsHasSucceeded() ) {
                        if (ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                            redirectLogin();
                        }
                    }

                }, e -> pb.setVisibility(View.GONE)));




    }

    public void goback(View view) {
        onBackPressed();
    }

    /**
     * Finishing this activity takes it off the back stack, so leaving the creation screen does not
     * return here.
     */
    public void creerGroupe(View view) {
        Intent l = new Intent(this, CreerGroupeActivity.class);
        startActivity(l);
        this.finish();
    }
}
