/*
 * Shows the detail screen of one group and lets the user read its publications, search them, and
 * join, leave or report the group. chargerGroupe makes one web call, on an io thread, that returns
 * both the group's info and its first page of publications; the main thread then adapts the screen
 * to one of three kinds of group: an event, an activity or a plain group. populateData either
 * rebuilds the paging state from rows already held, or fetches one more page keyed by a date
 * cursor, with a separate cursor while a search is active. filtrer and clearSearch keep a copy of
 * the unfiltered rows and id set, and put them back when the search ends. onCreate needs a
 * "groupeid" extra, onResume loads the group only once, and onStop clears the cursor, which
 * onResume then takes again from the rows.
 */
package com.zenvilin.proxima.activities.groupes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.BarreActions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.ProxListePublicationsActivity;
import com.zenvilin.proxima.adapters.ListeMessagesSoutiensAdapter;
import com.zenvilin.proxima.adapters.ListePublicationsAdapter;
import com.zenvilin.proxima.adapters.PublicationWithVideosRecyclerView;
import com.zenvilin.proxima.buffers.GroupesBuffer;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.entities.Groupe;
import com.zenvilin.proxima.entities.MessageSoutienActivite;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.groupes.DemanderARejoindreGroupeWS;
import com.zenvilin.proxima.webservices.groupes.ListePublicationsGroupeWS;
import com.zenvilin.proxima.webservices.groupes.QuitterGroupeWS;
import com.zenvilin.proxima.webservices.groupes.SignalerGroupeWS;
import com.zenvilin.proxima.webservices.groupes.SoutenirActiviteWS;
import com.zenvilin.proxima.webservices.tools.WrapContentLinearLayoutManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and reassigns the superclass's list state (rowsArrayList, loadedPubIds, lastLoadedDate,
 * isFiltreActif, rowsArrayListBeforeFiltre). Whenever rowsArrayList is replaced by a new list,
 * recyclerView.setMediaObjects is called again so that the view and the adapter work on the same
 * list.
 */
public class GroupeDetailActivity extends ProxListePublicationsActivity  {

    BarreActions fragmentBarreActions;

    FrameLayout barreActions;
    LinearLayout infosMenu,barreRecherche,linearMenuActivite;

    TextView txtvoirplus,btnQuitter,btnRejoindre,txtTitreGroupe,noResult,txtTermesRecherche,txtDistance,txtDescGroupe,groupeprive,txtDescGroupeLongue,txtDateEvent,txtNbParticipants;

    ImageView adminGroupe,imageFond,imageIcone,btnAgenda,clearSearch;

    TextView boutonAjoutSoutien;


    ImageView btnSignalerGroupe=null;

    LinearLayout layoutActivite;

    /**
     * When true at the end of a successful chargerGroupe, the support-messages tab is opened. It
     * is set for admins of an activity and after a support message is posted, and
     * voir_coups_de_coeur_activites clears it.
     */
    boolean focusCoupDeCoeursEnsuite =false;

    LinearLayout layoutItineraire;

    LinearLayout partieHaute;

    RelativeLayout root;

    PublicationWithVideosRecyclerView recyclerView;
    RecyclerView layoutCoupsDeCoeur;
    ListeMessagesSoutiensAdapter recyclerViewSoutiensAdapter;

    FrameLayout frAjoutCoupDeCoeur;
    EditText editMessageSoutien;

    View lisereActualitesActif,lisereCoupsDeCoeurActif;

    /**
     * Stays null until the first successful chargerGroupe. onResume uses the null to decide
     * whether to load, and most button handlers read its fields.
     */
    Groupe leGroupe=null;
    /**
     * Set only from the "groupeid" intent extra, and passed to every web call made here.
     */
    String groupeId=null;

    /**
     * Set by onResume and onStop. forceScrollVersPremierElement checks it to choose between
     * playVideo and setDoitJouer.
     */
    public boolean isForeground=true;
    boolean isMembre=false;
    /**
     * Copied from leGroupe.isAdmin. When true, chargerGroupe hides both the join and the leave
     * button after the membership logic has run.
     */
    boolean isAdmin=false;

    /**
     * Cursor for search pages: the oldest publication date among the filtered results loaded so
     * far. Null means the next search query is sent with no date, just as chargerGroupe does for
     * the first page.
     */
    Date lastLoadedDateRecherche=null;
    /**
     * Non-null only after filtrer has accepted more than two characters of search text;
     * clearSearch sets it back to null.
     */
    String termesRecherche=null;
    /**
     * Written inside populateData's callable on the io thread and read by the subscriber on the
     * main thread. It chooses between appending the fetched page and replacing the list.
     */
    boolean isIncremental=false;

    /**
     * Support messages of an activity, filled by chargerGroupe in the reverse of the order the
     * server sends.
     */
    ArrayList<MessageSoutienActivite> rowsArrayListSoutiens=new ArrayList<>();

    ProgressBar pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_groupe_detail);

        root = findViewById(R.id.root); pb=findViewById(R.id.pb);
        partieHaute=findViewById(R.id.titre);
        barreActions=findViewById(R.id.barre_actions);

        btnRejoindre=findViewById(R.id.btnparticiper); btnQuitter=findViewById(R.id.btnparticipe);

        infosMenu = findViewById(R.id.contextmenu);

        imageFond=findViewById(R.id.image_profile_banner);
        btnAgenda=findViewById(R.id.btnagenda);
        btnSignalerGroupe=findViewById(R.id.signalergroupe);


        imageIcone=findViewById(R.id.image_profile_picture);
        txtTitreGroupe=findViewById(R.id.txttitregroupe);

        boutonAjoutSoutien=findViewById(R.id.boutonpublish);

        adminGroupe=findViewById(R.id.admin);
        txtDistance=findViewById(R.id.text_origin);  layoutItineraire=findViewById(R.id.linearitineraire);

        txtTermesRecherche=findViewById(R.id.termes_recherche);
        noResult=findViewById(R.id.noresult);
        txtvoirplus=findViewById(R.id.txtvoirplus);
        recyclerView=findViewById(R.id.recyclerView);

        txtDescGroupe=findViewById(R.id.txtdescgroupe);
        txtDescGroupeLongue=findViewById(R.id.txtdescgroupelongue);

        txtDateEvent=findViewById(R.id.txtdatevent);
        txtNbParticipants=findViewById(R.id.txtparticipants);

        groupeprive=findViewById(R.id.txtgroupeprive);
        barreRecherche=findViewById(R.id.barre_recherche);

        mShareLayout =findViewById(R.id.shareFragment);
        mSignalerLayout =findViewById(R.id.signaleFragment);
        clearSearch=findViewById(R.id.clearSearch);

        lisereActualitesActif=findViewById(R.id.actualites_actif);
        lisereCoupsDeCoeurActif=findViewById(R.id.coups_de_coeur_actif);

        frAjoutCoupDeCoeur =findViewById(R.id.ajout_coup_de_coeur);
        editMessageSoutien=findViewById(R.id.edit_message_soutien);

        linearMenuActivite=findViewById(R.id.menu_activite);
        layoutCoupsDeCoeur=findViewById(R.id.recyclerCoupsDeCoeurs);

        // The Done key on the support message field sends the message, as the publish button does
        // through publieSoutien.
        editMessageSoutien.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editMessageSoutien.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editMessageSoutien.setSingleLine(true);
        editMessageSoutien.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ajoutCoupDeCoeur(null);
                    return true;
                }
                return false;

            }
        });

        // The clear button stays hidden until filtrer applies a search.
        clearSearch.setVisibility(View.INVISIBLE);

        // The fragment is looked up by its id and cast. It shares this screen's progress bar and
        // gets the icon set used on group details.
        fragmentBarreActions = (BarreActions) getSupportFragmentManager().findFragmentById(R.id.barre_actions_fragment);
        fragmentBarreActions.setProgressBar(pb);

        fragmentBarreActions.prepareIconesDetailGroupes();

        layoutActivite=findViewById(R.id.linearactivite);
        // The admin icon stays hidden until chargerGroupe knows whether the user is an admin.
        adminGroupe.setVisibility(View.INVISIBLE);

        txtTermesRecherche.setImeOptions(EditorInfo.IME_ACTION_DONE);
        txtTermesRecherche.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        txtTermesRecherche.setSingleLine(true);
        // The Done key on the search field runs filtrer, like the search button.
        txtTermesRecherche.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    filtrer(null);
                    return true;
                }
                return false;

            }
        });

        // Without the extra, onBackPressed is called but onCreate still goes on setting up the
        // lists. Since groupeId stays null, onResume never calls chargerGroupe.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {

            if(extras.getString("groupeid")!=null) {
                groupeId = extras.getString("groupeid");
            }else{
                //probleme: on n'a pas reçu d'id de groupe. on quitte
                this.onBackPressed();
            }
        }else{
            //probleme: intent null. On quitte
            this.onBackPressed();
        }

        WrapContentLinearLayoutManager wrapContentLayoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(wrapContentLayoutManager);
        // The publications adapter and the recycler view are both given rowsArrayList. Any later
        // reassignment of that field must be passed to both again, as populateData, chargerGroupe
        // and clearSearch do.
        recyclerViewAdapter = new ListePublicationsAdapter(this, new ProxListePublicationsActivity.ClickListenerPublication(), null,false,R.id.main_page,true,initGlide());
        recyclerView.setMediaObjects(rowsArrayList);
        recyclerView.setAdapter(recyclerViewAdapter);

        WrapContentLinearLayoutManager wrapContentLayoutManagerMessSoutien = new WrapContentLinearLayoutManager(this);
        layoutCoupsDeCoeur.setLayoutManager(wrapContentLayoutManagerMessSoutien);

        recyclerViewSoutiensAdapter = new ListeMessagesSoutiensAdapter(this);

        layoutCoupsDeCoeur.setAdapter(recyclerViewSoutiensAdapter);

        initScrollListener();

    }

    /**
     * Asks for the next page when the list can no longer scroll down during a downward scroll.
     * Each scroll gesture triggers at most one loadMore, because hasScrollChangedState is set on
     * every state change and used up here. isLoading is set before loadMore is called, which
     * blocks further calls until it is reset.
     */
    private void initScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            boolean isScrolledDown = false;

            boolean isScrolledUp= false;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);


                hasScrollChangedState=true;

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                isScrolledDown=(dy>0);
                isScrolledUp=(dy<-10);

                // fin de la liste atteinte : on charge la suite
                if (!recyclerView.canScrollVertically(1) && !isLoading && dy > 0) {

                    if (hasScrollChangedState)
                    {
                        hasScrollChangedState=false;

                        isLoading = true;

                        loadMore();

                    }


                }

            }
        });
    }



    @Override
    protected void onResume() {
        super.onResume();

        isForeground=true;

        // The first resume with an id loads everything. Later resumes make no network call and
        // only rebuild the cursor that onStop cleared.
        if (groupeId != null && leGroupe==null) {
            chargerGroupe();
        }
        else if (leGroupe != null) {
            // onStop resets the unfiltered cursor; it is taken again from the unfiltered rows kept.
            for (Publication pub : (isFiltreActif ? rowsArrayListBeforeFiltre : rowsArrayList)) {
                // Keeps the oldest date. For rows dated 10:00, 09:00 and 11:00, the cursor ends at
                // 09:00, so the next page starts below what is already shown.
                if (pub != null && (lastLoadedDate == null || lastLoadedDate.after(pub.date)))
                    lastLoadedDate = pub.date;
            }
        }


    }

    /**
     * Puts the paging state back to its start: the rows and both the current and the pre-filter
     * lists are emptied, the id set is cleared, the cursor is null and the page number is 1. The
     * emptied list is passed to the recycler view again.
     */
    private void reinit(){
        hasMoreResults=true;
        rowsArrayList.clear();
        recyclerView.setMediaObjects(rowsArrayList);
        loadedPubIds.clear();
        hasMoreResults = true;

        lastLoadedDate = null;
        pageCourante=1;

        rowsArrayListBeforeFiltre.clear();
        loadedPubIds.clear();
    }

    /**
     * With rechargerTout, it works on the rows already in rowsArrayList (chargerGroupe fills them)
     * and updates the screen at once. Without it, it fetches one page on an io thread and returns
     * before that page arrives. The unfiltered path uses lastLoadedDate, the first search call
     * switches the filter on with a null search cursor, and later search calls use
     * lastLoadedDateRecherche. The synchronized keyword only covers the work done before the call
     * returns.
     */
    protected synchronized void populateData(boolean rechargerTout) {

        // Reset at each call; the callable below may set it to true.
        isIncremental=false;

        if (rechargerTout) {
            // The cursor and the id set are rebuilt from scratch, so that repeated reloads neither
            // carry old ids nor keep a date that is no longer in the list.
            lastLoadedDate=null;
            loadedPubIds.clear();

            for (Publication pub : rowsArrayList) {
                if (lastLoadedDate == null || lastLoadedDate.after(pub.date))
                    lastLoadedDate=pub.date;
                loadedPubIds.add(pub.pubId);
            }

            recyclerViewAdapter.setData(rowsArrayList);
            recyclerView.setMediaObjects(rowsArrayList);

            // An empty list shows the no-result text. The search bar is hidden only when no search
            // is in play, since a group with no publications at all has nothing to search.
            if (rowsArrayList.size()==0) {

                noResult.setVisibility(View.VISIBLE);

                if (termesRecherche==null && !isFiltreActif)
                    barreRecherche.setVisibility(View.GONE);

            }
            else {
                noResult.setVisibility(View.GONE);
                forceScrollVersPremierElement();
            }

        }
        else
        {

            //ici on ajoute des résultats à la suite des existants

            Date queryDate;
            String termes=null;

            // Next unfiltered page: the query starts from the oldest date already shown and has no
            // search terms.
            if ((!isFiltreActif && termesRecherche==null) )
            {

                queryDate=lastLoadedDate;
                //reste termes=null
            }
            else if (!isFiltreActif && termesRecherche!=null) {
                isFiltreActif=true;
                termes=termesRecherche;
                lastLoadedDateRecherche=null;
                queryDate=lastLoadedDateRecherche;

            }

            else {

                // Later search pages continue from the oldest filtered date loaded so far.
                queryDate=lastLoadedDateRecherche;
                termes=termesRecherche;
            }
            pb.setVisibility(View.VISIBLE);

            // Effectively final copies, because the lambda below cannot capture the reassigned
            // locals.
            final Date finalQueryDate = queryDate;
            final String finalTermes = termes;
            Observable.fromCallable(() -> {
                ListePublicationsGroupeWS wsPub = new ListePublicationsGroupeWS(null, finalQueryDate,groupeId, finalTermes);
                wsPub.call();
                if (wsPub.wsHasSucceeded()) {
                    ArrayList<Publication> pubs = wsPub.getPubs();
                    // Null search cursor with the filter active means this is the first search
                    // page. The results replace the rows outright, here on the io thread, and the
                    // cursor is set just below, so the next search page is not seen as a first
                    // one.
                    if (lastLoadedDateRecherche==null && isFiltreActif) {
                        isIncremental=false;

                        rowsArrayList=pubs;
                        recyclerView.setMediaObjects(rowsArrayList);

                    }
                    else isIncremental=true;

                    // Moves the cursor that belongs to the current mode, the search one or the
                    // unfiltered one, to the oldest date in this page.
                    if (isFiltreActif)
                        for (Publication pub : pubs) {
                            if (lastLoadedDateRecherche == null || lastLoadedDateRecherche.after(pub.date))
                                lastLoadedDateRecherche = pub.date;
                        }
                    else
                        for (Publication pub : pubs) {
                            if (lastLoadedDate == null || lastLoadedDate.after(pub.date))
                                lastLoadedDate = pub.date;
                        }

                }

                return wsPub;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(wsPub -> {
                        pb.setVisibility(View.GONE);

                        if (wsPub.wsHasSucceeded()) {

                            // Appends only publications whose id is not yet in loadedPubIds and
                            // skips null entries, so a page that overlaps the previous one adds no
                            // duplicates.
                            if (isIncremental)
                            {
                                for (Publication pub: wsPub.getPubs())
                                {
                                    if (pub!=null)
                                        if (!loadedPubIds.contains(pub.pubId))
                                        {
                                            rowsArrayList.add(pub);
                                            loadedPubIds.add(pub.pubId);
                                        }
                                }

                                recyclerView.setMediaObjects(rowsArrayList);
                                recyclerViewAdapter.updateList(rowsArrayList);

                            }
                            else
                            {
                                // Non-incremental case: rowsArrayList was already replaced in the
                                // callable and is now shown in full, with the same empty-list
                                // handling as the reload branch.
                                recyclerViewAdapter.setData(rowsArrayList);
                                recyclerView.setMediaObjects(rowsArrayList);

                                if (rowsArrayList.size()==0) {
                                    noResult.setVisibility(View.VISIBLE);

                                    if (termesRecherche==null && !isFiltreActif)
                                        barreRecherche.setVisibility(View.GONE);
                                }
                                else {
                                    noResult.setVisibility(View.GONE);
                                    forceScrollVersPremierElement();
                                }

                            }

                        }else if (wsPub.getReasonForFailure() == BaseWS.NOT_LOGGED_IN){
                            redirectLogin();
                        }
                        else {
                            Toast.makeText(getApplicationContext(),R.string.erreur_verifiez_date,Toast.LENGTH_LONG).show();
                        }
                    }, throwable -> {

                        // On an exception, the next sync is forced before the error is shown.
                        LastNotifications.getInstance().forceProchaineSynchro();
                        pb.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(),R.string.erreur_serveur,Toast.LENGTH_LONG).show();
                    });

            // Runs on the main thread right after subscribing, not after the page arrives. It
            // removes the first null entry from the current list, if there is one.
            rowsArrayList.remove(null);

        }
    }

    /**
     * Loads the group: a call with no date and no terms returns the first page, the group info and
     * the membership flag. The callable stores them on the io thread, and the subscriber then lays
     * out the screen and calls populateData(true) to build the paging state. The publications tab
     * is made active before the call starts.
     */
    final void chargerGroupe(){

        // Short date and time style for the current locale, used for the event date.
        DateFormat sdf_visu = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        layoutCoupsDeCoeur.setVisibility(View.GONE);

        lisereActualitesActif.setVisibility(View.VISIBLE);
        lisereCoupsDeCoeurActif.setVisibility(View.INVISIBLE);

        pb.setVisibility(View.VISIBLE);
        Observable.fromCallable(() -> {
            ListePublicationsGroupeWS wsPub = new ListePublicationsGroupeWS( null, null,groupeId,null);
            wsPub.call();
            if (wsPub.wsHasSucceeded()) {
                rowsArrayList = wsPub.getPubs();

                recyclerView.setMediaObjects(rowsArrayList);

                // leGroupe is assigned here, off the main thread. onResume then treats the group
                // as loaded, even before the subscriber has run.
                leGroupe=wsPub.infosGroupe;
                isMembre=wsPub.isMembre;

                isAdmin=leGroupe.isAdmin;

                // Publishes the group to the shared buffer. onBackPressed clears it again, and
                // modifierGroupe sets it before opening the editor.
                GroupesBuffer.getInstance().setCurrentGroupe(leGroupe);


            }
            return wsPub;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(wsPub -> {
                    pb.setVisibility(View.GONE);

                    if (wsPub.wsHasSucceeded()) {


                        // Admins see the edit icon; everyone else sees the report button instead.
                        if (leGroupe!=null && leGroupe.isAdmin)
                        {
                            adminGroupe.setVisibility(View.VISIBLE);
                            btnSignalerGroupe.setVisibility(View.GONE);
                        }
                        else {
                            adminGroupe.setVisibility(View.GONE);
                            btnSignalerGroupe.setVisibility(View.VISIBLE);
                        }

                        // The kind is chosen in this order: isEvent first, then isActivite, and
                        // otherwise a plain group. Each branch sets the button labels, the agenda
                        // button, the itinerary row and the support panels for that kind.
                        if (leGroupe.isEvent) {

                            barreActions.setVisibility(View.VISIBLE);
                            btnQuitter.setText(getString(R.string.neplusparticiper));
                            btnRejoindre.setText(getString(R.string.participer));
                            btnAgenda.setVisibility(View.VISIBLE);
                            layoutActivite.setVisibility(View.GONE);

                            txtDateEvent.setVisibility(View.VISIBLE);
                            // The "_DATE_" placeholder in the string resource is replaced by the
                            // expiry date, formatted with sdf_visu.
                            txtDateEvent.setText(getString(R.string.date_evenement).replace("_DATE_", sdf_visu.format(leGroupe.expires)));

                            layoutActivite.setVisibility(View.GONE);
                            linearMenuActivite.setVisibility(View.GONE);
                            frAjoutCoupDeCoeur.setVisibility(View.GONE);
                            layoutItineraire.setVisibility(View.VISIBLE);
                        }
                        else if (leGroupe.isActivite) {

                            // An admin of an activity gets the action bar and opens on the
                            // support-messages tab. Other users get the activity layout instead of
                            // the action bar.
                            if (leGroupe.isAdmin) {
                                focusCoupDeCoeursEnsuite =true;
                                adminGroupe.setVisibility(View.VISIBLE);
                                layoutActivite.setVisibility(View.GONE);
                                barreActions.setVisibility(View.VISIBLE);
                            }
                            else {
                                barreActions.setVisibility(View.GONE);
                                adminGroupe.setVisibility(View.GONE);
                                layoutActivite.setVisibility(View.VISIBLE);
                            }

                            btnQuitter.setText(getString(R.string.neplussuivre));
                            btnRejoindre.setText(getString(R.string.suivre));

                            txtDateEvent.setVisibility(View.GONE);

                            linearMenuActivite.setVisibility(View.VISIBLE);

                            lisereActualitesActif.setVisibility(View.VISIBLE);
                            lisereCoupsDeCoeurActif.setVisibility(View.INVISIBLE);
                            frAjoutCoupDeCoeur.setVisibility(View.GONE);
                            layoutItineraire.setVisibility(View.VISIBLE);
                            btnAgenda.setVisibility(View.GONE);

                            // Adding each message at index 0 reverses the server's order. For
                            // example, a, b, c is shown as c, b, a.
                            rowsArrayListSoutiens.clear();
                            for (MessageSoutienActivite msa:leGroupe.messagesSoutiensActivite)
                            {
                                rowsArrayListSoutiens.add(0,msa);
                            }
                            recyclerViewSoutiensAdapter.updateList(rowsArrayListSoutiens);

                        }
                        else
                        {

                            // Plain group: only the join and leave labels differ; the event and
                            // activity parts are all hidden.
                            barreActions.setVisibility(View.VISIBLE);
                            btnQuitter.setText(getString(R.string.quittergroupe));
                            btnRejoindre.setText(getString(R.string.rejoindre));
                            txtDateEvent.setVisibility(View.GONE);
                            layoutActivite.setVisibility(View.GONE);
                            linearMenuActivite.setVisibility(View.GONE);
                            frAjoutCoupDeCoeur.setVisibility(View.GONE);
                            layoutItineraire.setVisibility(View.GONE);

                        }

                        // Exactly one of join or leave is shown, depending on membership. For
                        // admins, both are hidden further down.
                        if (isMembre)
                        {
                            btnRejoindre.setVisibility(View.GONE);
                            btnQuitter.setVisibility(View.VISIBLE);
                        }
                        else{
                            btnRejoindre.setVisibility(View.VISIBLE);
                            btnQuitter.setVisibility(View.GONE);
                        }

                        // The "_NB_" placeholder is replaced by the member count.
                        txtNbParticipants.setText(getString(R.string.participants_nb).replace("_NB_", String.valueOf(leGroupe.nbMembres)));
                        txtNbParticipants.setVisibility(View.VISIBLE);

                        int distKMFlo;
                        // Integer division drops the remainder. 2700 gives 2, and any value below
                        // 1000 gives 0 and takes the first branch.
                        distKMFlo = leGroupe.distance.intValue() / 1000;

                        if (distKMFlo < 1) {
                            txtDistance.setText(getString(R.string.a_moins_de_1_km));
                        } else {
                            txtDistance.setText(getString(R.string.a_environ_distance_short_km).replace("_DISTANCE_", String.valueOf(distKMFlo)));
                        }

                        groupeprive.setVisibility(View.VISIBLE);
                        txtTitreGroupe.setText(leGroupe.titre);

                        // With a short description, the full text goes into the expandable view
                        // and the "see more" link is shown. Otherwise the full description is
                        // shown directly and the link is hidden.
                        if (leGroupe.descriptionCourte!=null) {
                            txtDescGroupe.setText(leGroupe.descriptionCourte);
                            txtDescGroupeLongue.setText(leGroupe.description);
                            txtvoirplus.setVisibility(View.VISIBLE);
                        }
                        else {
                            txtDescGroupe.setText(leGroupe.description);
                            txtvoirplus.setVisibility(View.GONE);

                        }


                        // After each load the description starts collapsed, whatever voirplus had
                        // left.
                        txtDescGroupeLongue.setVisibility(View.GONE);
                        txtDescGroupe.setVisibility(View.VISIBLE);


                        // la signature change chaque jour pour rafraîchir l'image en cache
                        if (leGroupe.urlImageContenu == null) {
                            // 86400000 ms is one day, so the signature is the whole number of days
                            // since the epoch. The default icon has no circle crop; the remote
                            // image below gets one, with the default icon as placeholder.
                            Glide.with(this).load(R.drawable.icon_edit_profile_1).signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / 86400000).intValue())).apply(ProxApplication.optionsGlide).into(imageIcone);
                        } else {
                            Glide.with(this).load(leGroupe.urlImageContenu).signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / 86400000).intValue())).apply(ProxApplication.optionsGlide).placeholder(R.drawable.icon_edit_profile_1).apply(RequestOptions.circleCropTransform()).into(imageIcone);

                        }

                        // A non-member of a closed group sees neither the publications nor the
                        // search. populateData is skipped, so the rows fetched above are never
                        // shown.
                        if (!isMembre && !leGroupe.isOpen){
                            fragmentBarreActions.hideAllButtonsPub();
                            groupeprive.setVisibility(View.VISIBLE);

                            barreRecherche.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.GONE);
                        }
                        else {

                            groupeprive.setVisibility(View.GONE);
                            fragmentBarreActions.showIconeCreerPub();
                            recyclerView.setVisibility(View.VISIBLE);

                            // Builds the cursor and the id set from the first page that the
                            // callable loaded, then shows it.
                            populateData(true);
                        }
                        // Called after the publication setup, so the support tab's visibility
                        // settings win over the ones populateData just made.
                        if (focusCoupDeCoeursEnsuite)
                        {
                            voir_coups_de_coeur_activites(null);
                        }

                        if (isAdmin){
                            btnRejoindre.setVisibility(View.GONE);
                            btnQuitter.setVisibility(View.GONE);
                        }

                    }else if (wsPub.getReasonForFailure() == BaseWS.NOT_LOGGED_IN){
                        redirectLogin();
                    }
                    else {
                        Toast.makeText(getApplicationContext(),R.string.erreur_verifiez_date,Toast.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    LastNotifications.getInstance().forceProchaineSynchro();
                    pb.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(),R.string.erreur_serveur,Toast.LENGTH_LONG).show();
                });

    }

    /**
     * Waits 500 ms so the list can lay out its items. If the screen is still in front, playVideo
     * is called; otherwise setDoitJouer(false) is. An empty list does neither.
     */
    private void forceScrollVersPremierElement(){

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (rowsArrayList!=null && rowsArrayList.size()>0) {

                    if (isForeground)
                        recyclerView.playVideo(false);
                    else
                        recyclerView.setDoitJouer(false);
                }
            }
        }, 500);

    }

    /**
     * Stops playback and resets the paging cursor. leGroupe and its rows are kept, so onResume
     * does not reload; it takes the cursor again from the rows.
     */
    @Override
    protected void onStop() {
        super.onStop();

        isForeground=false;

        if (recyclerView!=null)
            recyclerView.stopPlayingVideo();

        try {
            hasMoreResults = true;
            lastLoadedDate = null;
            pageCourante = 1;
        } catch (Exception e) {
            Log.d("exception", e.getMessage());
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A first back press only closes the open support message panel. Other methods here leave the
     * screen through this method too, so the same panel check applies to them. Leaving clears the
     * current group in GroupesBuffer.
     */
    @Override
    public void onBackPressed() {

        if (frAjoutCoupDeCoeur.getVisibility()==View.VISIBLE)
            frAjoutCoupDeCoeur.setVisibility(View.GONE);
        else {
            GroupesBuffer.getInstance().setCurrentGroupe(null);
            super.onBackPressed();
        }

    }

    /**
     * Forwards to onBackPressed, panel check included.
     */
    public void goback(View v) {
        this.onBackPressed();
    }

    /**
     * More than two characters counts as a search: "ab" does not, "abc" does.
     */
    private boolean hasUneRechercheSaisie() {
        return (txtTermesRecherche.getText().toString().length() > 2);
    }

    /**
     * Ends the search. The unfiltered rows and their id set are put back only when the snapshot
     * holds rows; with an empty snapshot, the current rows and ids stay. The text is emptied and
     * the clear button is hidden.
     */
    public void clearSearch(View v) {
        isFiltreActif=false;
        termesRecherche=null;

        lastLoadedDateRecherche = null;

        if (rowsArrayListBeforeFiltre!=null && rowsArrayListBeforeFiltre.size()>0)
        {

            // A copy is used, so later pages appended to rowsArrayList do not change the snapshot.
            rowsArrayList=new ArrayList<>(rowsArrayListBeforeFiltre);

            recyclerView.setMediaObjects(rowsArrayList);
            loadedPubIds=previousLoadedPubIds;
            recyclerViewAdapter.setData(rowsArrayList);

            if (rowsArrayList.size()>0) {
                noResult.setVisibility(View.GONE);
            }
            else noResult.setVisibility(View.VISIBLE);

        }
        clearSearch.setVisibility(View.GONE);
        txtTermesRecherche.setText("");

    }

    /**
     * New text typed while a search is active first ends the old search, which restores the
     * unfiltered rows, and then puts the text back. The second test then finds the filter off and
     * starts a fresh search: for example, going from "velo" to "course" starts again from the
     * unfiltered list. Text of two characters or fewer only sets termesRecherche to null.
     */
    public void filtrer(View v) {
        if (hasUneRechercheSaisie() && isFiltreActif) {
            String nouveauxTermes = txtTermesRecherche.getText().toString();
            clearSearch(v);
            txtTermesRecherche.setText(nouveauxTermes);
        }

        if (hasUneRechercheSaisie() && !isFiltreActif) {
            clearSearch.setVisibility(View.VISIBLE);

            // Snapshot copy of the rows, and the loaded ids set aside, both restored by
            // clearSearch; the search's pages keep their own ids.
            rowsArrayListBeforeFiltre = new ArrayList<Publication>(rowsArrayList);
            previousLoadedPubIds=loadedPubIds;
            loadedPubIds=new HashSet<>();

            termesRecherche = txtTermesRecherche.getText().toString();
            // With isFiltreActif false and termesRecherche set, this takes populateData's
            // first-search branch.
            populateData(false);
        } else {
            termesRecherche = null;
        }

    }

    /**
     * On success, the dialog shown depends only on leGroupe.isOpen: "now a member" for open groups, "request
     * sent" otherwise. In both cases OK leaves the screen.
     */
    public void rejoindre(View v) {
        pb.setVisibility(View.VISIBLE);

        Observable.fromCallable(() -> {
            DemanderARejoindreGroupeWS wsDemande = new DemanderARejoindreGroupeWS( null, groupeId);
            wsDemande.call();

            return wsDemande;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(wsDemande -> {

                    pb.setVisibility(View.GONE);

                    // Any failure ends here with a login redirect or an error toast; no dialog is
                    // shown.
                    if (!wsDemande.wsHasSucceeded()) {
                        if (wsDemande.getReasonForFailure() == BaseWS.NOT_LOGGED_IN)
                            redirectLogin();
                        else
                            Toast.makeText(getApplicationContext(),R.string.erreur_verifiez_date,Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Reads leGroupe, so it needs a group that has been loaded.
                    if (leGroupe.isOpen) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        builder.setMessage(R.string.vous_voila_membre);

                        builder.setCancelable(true);

                        builder.setNeutralButton(
                                R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        GroupeDetailActivity.this.onBackPressed();
                                    }
                                });

                        AlertDialog alertNoInternet = builder.create();
                        alertNoInternet.show();
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        builder.setMessage(R.string.demande_envoyee);

                        builder.setCancelable(true);

                        builder.setNeutralButton(
                                R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        GroupeDetailActivity.this.onBackPressed();
                                    }
                                });

                        AlertDialog alertNoInternet = builder.create();
                        alertNoInternet.show();

                    }

                }, throwable -> {

                    pb.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(),R.string.erreur_serveur,Toast.LENGTH_LONG).show();
                });

    }

    /**
     * Once the call returns, the subscriber leaves the screen whatever result it carries. Only an
     * exception shows the server error toast.
     */
    public void quitterGroupe(View v) {
        pb.setVisibility(View.VISIBLE);

        Observable.fromCallable(() -> {
            QuitterGroupeWS wsQuitter = new QuitterGroupeWS( null, groupeId);
            wsQuitter.call();

            return wsQuitter;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(wsQuitter -> {

                    pb.setVisibility(View.GONE);

                    this.onBackPressed();

                }, throwable -> {

                    pb.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(),R.string.erreur_serveur,Toast.LENGTH_LONG).show();
                });

    }

    /**
     * Asks the Google Maps app to navigate to the group's latitude and longitude. If that app is
     * missing, startActivity throws, and so does a missing location or group; each case ends in
     * the catch, which shows the "no itinerary app" toast.
     */
    public void itineraire(View v) {

        try {
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + String.valueOf(leGroupe.loc.getLatitude()) + "," + String.valueOf(leGroupe.loc.getLongitude()));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),R.string.aucune_appli_itineraire,Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Switches between the short and the long description and flips the link text to match.
     */
    public void voirplus(View v) {

        if (txtDescGroupeLongue.getVisibility()==View.VISIBLE)
        {
            txtvoirplus.setText(getString(R.string.en_voir_plus));
            txtDescGroupeLongue.setVisibility(View.GONE);
            txtDescGroupe.setVisibility(View.VISIBLE);


        }else{
            txtvoirplus.setText(getString(R.string.en_voir_moins));
            txtDescGroupeLongue.setVisibility(View.VISIBLE);
            txtDescGroupe.setVisibility(View.GONE);
        }

    }

    /**
     * Adds a calendar event that starts at leGroupe.expires and lasts two hours: for example,
     * 18:00 gives 18:00 to 20:00. The location is the first address line of the first
     * reverse-geocoded result. It stays an empty string when there is no result or geocoding
     * throws.
     */
    public void agenda(View v){

        Calendar cal = Calendar.getInstance();
        cal.setTime(leGroupe.expires);

        String strAddress="";

        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(leGroupe.loc.getLatitude(), leGroupe.loc.getLongitude(), 1);

            if (addresses.size() > 0) {
                strAddress = addresses.get(0).getAddressLine(0);
            }

        }
        catch (Exception e)
        {}

        // The start time is read before the two hours are added, because the add changes cal
        // itself.
        long timeStart=cal.getTimeInMillis();

        cal.add(Calendar.HOUR_OF_DAY,2);
        long timeEnd= cal.getTimeInMillis();

        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, leGroupe.titre)
                .putExtra(CalendarContract.Events.ALL_DAY, false)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, timeStart)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, timeEnd)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, strAddress)
                .putExtra(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID())
                .putExtra(CalendarContract.Events.DESCRIPTION, leGroupe.description)
                .putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE)
                    .putExtra(CalendarContract.Events.AVAILABILITY,CalendarContract.Events.AVAILABILITY_FREE);


        startActivity(intent);
    }

    /**
     * Only an admin of a loaded group gets through. The group is put in the buffer and the editor
     * gets its id. finish() removes this screen, so going back from the editor does not return
     * here.
     */
    public void modifierGroupe(View v) {

        if (leGroupe!=null && leGroupe.isAdmin) {
            adminGroupe.setVisibility(View.VISIBLE);
            GroupesBuffer.getInstance().setCurrentGroupe(leGroupe);

            Intent intent = new Intent(GroupeDetailActivity.this,CreerGroupeActivity.class);
            intent.putExtra("groupeid", leGroupe.groupeId);
            startActivity(intent);
            this.finish();
        }

    }

    /**
     * Shows the support panel with its send button, which ajoutCoupDeCoeur hides while a message
     * is being sent.
     */
    public void gosoutenir(View v)
    {
        boutonAjoutSoutien.setVisibility(View.VISIBLE);

        frAjoutCoupDeCoeur.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to the publications tab. With no rows, the list is hidden and only the no-result
     * text shows.
     */
    public void voir_publis_activite(View v)
    {
        recyclerView.setVisibility(View.VISIBLE);
        layoutCoupsDeCoeur.setVisibility(View.GONE);
        lisereCoupsDeCoeurActif.setVisibility(View.INVISIBLE);
        lisereActualitesActif.setVisibility(View.VISIBLE);

        if (rowsArrayList!=null && rowsArrayList.size()!=0)
            noResult.setVisibility(View.GONE);
        else {
            noResult.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

    }

    /**
     * Switches to the support-messages tab and clears the focus flag, so that a later
     * chargerGroupe does not switch back here by itself. With no messages, both lists are hidden
     * and the no-result text shows.
     */
    public void voir_coups_de_coeur_activites(View v)
    {
        focusCoupDeCoeursEnsuite =false;
        recyclerView.setVisibility(View.GONE);
        layoutCoupsDeCoeur.setVisibility(View.VISIBLE);
        lisereCoupsDeCoeurActif.setVisibility(View.VISIBLE);
        lisereActualitesActif.setVisibility(View.INVISIBLE);


        if (rowsArrayListSoutiens!=null && rowsArrayListSoutiens.size()!=0)
            noResult.setVisibility(View.GONE);
        else {
            noResult.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            layoutCoupsDeCoeur.setVisibility(View.GONE);
        }

    }

    public void publieSoutien(View v)
    {
        ajoutCoupDeCoeur(null);
    }

    /**
     * A trimmed message shorter than 3 characters only opens a warning dialog. Otherwise the
     * message is sent with the send button hidden. On success the panel closes and a thanks dialog
     * that cannot be dismissed appears. Its OK reloads the group with the support tab in front, so
     * the new message appears. A ban, an expired session and other failures each get their own
     * response.
     */
    private void ajoutCoupDeCoeur(Object o) {
        if (editMessageSoutien.getText().toString().trim().length() < 3) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.saisissez_un_message_dabord);
            builder.setCancelable(true);

            builder.setNeutralButton(
                    R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

        } else {
            boutonAjoutSoutien.setVisibility(View.GONE);

            pb.setVisibility(View.VISIBLE);

            Observable.fromCallable(() -> {
                SoutenirActiviteWS wsSoutenir = new SoutenirActiviteWS(null, groupeId, editMessageSoutien.getText().toString().trim());
                wsSoutenir.call();
                return wsSoutenir;

            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(wsSoutenir -> {

                        pb.setVisibility(View.GONE);

                        if (wsSoutenir.wsHasSucceeded()) {

                            hideAjoutCoupDeCoeur(null);

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                            builder.setMessage(R.string.merci);
                            builder.setCancelable(false);

                            builder.setNeutralButton(
                                    R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();

                                            focusCoupDeCoeursEnsuite =true;
                                            chargerGroupe();
                                        }
                                    });

                            AlertDialog alertNoInternet = builder.create();
                            alertNoInternet.show();

                        } else if (wsSoutenir.getReasonForFailure() == BaseWS.ACCOUNT_BANNED) {
                            Toast.makeText(getApplicationContext(), R.string.utilisateur_banni_du_groupe, Toast.LENGTH_LONG).show();
                        } else if (wsSoutenir.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                            redirectLogin();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.erreur_verifiez_date, Toast.LENGTH_LONG).show();
                        }
                    }, throwable -> {
                        LastNotifications.getInstance().forceProchaineSynchro();
                        pb.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), R.string.erreur_serveur, Toast.LENGTH_LONG).show();
                    });

        }
    }

    public void hideAjoutCoupDeCoeur(View v) {
        frAjoutCoupDeCoeur.setVisibility(View.GONE);
    }

    /**
     * Sends the report with its reason. Success shows a confirmation and leaves the screen, an
     * expired session goes to login, and other failure reasons show nothing. Without a group id,
     * nothing is sent.
     */
    public void moderationSignalerGroupe(String raison) {

        if (groupeId==null)
            return;

        Observable.fromCallable(() -> {
            SignalerGroupeWS wsSignaler = new SignalerGroupeWS(null, groupeId, raison);
            wsSignaler.call();

            return wsSignaler;

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(wsSignaler -> {

                    if (wsSignaler.wsHasSucceeded()) {
                        Toast.makeText(this,R.string.signalement_enregistre,Toast.LENGTH_LONG).show();

                        onBackPressed();
                    }
                    else if (!wsSignaler.wsHasSucceeded() && wsSignaler.getReasonForFailure()==BaseWS.NOT_LOGGED_IN)
                    {
                        redirectLogin();
                    }
                }

                , throwable -> {
                    Toast.makeText(getApplicationContext(),R.string.erreur_serveur,Toast.LENGTH_LONG).show();
                });


    }

    /**
     * Asks for a report reason of at least 5 characters after trimming: "spam" is refused, "spams"
     * is accepted. Both the Done key and OK run the same check. A one-element array holds the
     * dialog so the listeners can reach it, because the dialog only exists once builder.show() has
     * returned.
     */
    public void displayModerationGroupe(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.text_input_alert, (ViewGroup) GroupeDetailActivity.this.findViewById(R.id.root), false);

        final EditText input = promptsView.findViewById(R.id.input);

        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(true);

        final AlertDialog[] dialogModeration = new AlertDialog[1];

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // A short reason shows a toast and returns false, so the keyboard action is
                    // not consumed and the dialog stays open.
                    if (input.getText().toString().trim().length() < 5) {
                        Toast.makeText(GroupeDetailActivity.this,R.string.vous_devez_saisir_raison_moderation, Toast.LENGTH_LONG).show();
                    } else {
                        dialogModeration[0].dismiss();
                        moderationSignalerGroupe(input.getText().toString().trim());
                        return true;
                    }
                }
                return false;
            }
        });

        builder.setView(promptsView);

        final DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (input.getText().toString().trim().length() < 5) {
                    Toast.makeText(GroupeDetailActivity.this,R.string.vous_devez_saisir_raison_moderation, Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();

                    moderationSignalerGroupe(input.getText().toString().trim());
                }
            }
        };
        builder.setPositiveButton(android.R.string.ok, ok);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialogModeration[0] = builder.show();
        // Rebound so that a too-short reason keeps the dialog open.
        dialogModeration[0].getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(b -> ok.onClick(dialogModeration[0], DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Asks for confirmation first; only "yes" opens the dialog for the reason.
     */
    public void signalerGroupe(View v)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.signaler_ce_groupe);

        builder.setPositiveButton(
                R.string.oui,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        displayModerationGroupe(v);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(
                R.string.annuler,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertSignaler=  builder.create();
        alertSignaler.show();


    }

    /**
     * Forwards to onBackPressed, so an open support panel is closed before the screen is left.
     */
    public void retourArriere(View view){
        this.onBackPressed();
    }
}
