/*
 * Base screen for publication lists: subclasses fill rowsArrayList through the empty populateData
 * hook, and this class narrows it by search terms, shows a share panel and opens a per-publication
 * menu. filtrePublisContenant snapshots rowsArrayList into rowsArrayListBeforeBasicContentFilter
 * and sends only the matching rows to the adapter; defiltreTout puts that snapshot back, so a
 * filter call must come first. The save, delete and ban actions each run a web service on an
 * RxJava I/O thread and handle its result on the main thread in the same way.
 * ClickListenerPublication passes adapter taps on to showContextualMenu and showShare.
 */
package com.zenvilin.proxima.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.adapters.ListePublicationsAdapter;
import com.zenvilin.proxima.adapters.PublicationWithVideosRecyclerView;
import com.zenvilin.proxima.buffers.CurrentPublication;
import com.zenvilin.proxima.buffers.GroupesBuffer;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.Groupe;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.utilities.Misc;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.groupes.BannirFromGroupeWS;
import com.zenvilin.proxima.webservices.publications.SupprimerPublicationWS;
import com.zenvilin.proxima.webservices.users.MemoriserPublicationWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class ProxListePublicationsActivity extends ProxActivity {

    protected boolean hasScrollChangedState=false;

    /**
     * Cleared by the delayed run in loadMore once populateData(false) has returned.
     */
    protected boolean isLoading = false;
    protected boolean hasMoreResults = true;
    protected HashSet<String> loadedPubIds = new HashSet<>();
    protected HashSet<String> previousLoadedPubIds = new HashSet<>();
    protected ArrayList<Publication> rowsArrayListBeforeFiltre = new ArrayList<>();
    protected Date lastLoadedDate = null;
    protected int pageCourante = 1;

    protected Handler mHandler = new Handler();

    protected PublicationWithVideosRecyclerView recyclerView;
    protected ListePublicationsAdapter recyclerViewAdapter;


    /**
     * Made visible by showShare, which reads its tvzonepartage, contenupub and texte_pub children;
     * nothing in this class assigns it, so it must be set before a share is requested.
     */
    protected FrameLayout mShareLayout;
    /**
     * Made visible by menu item 2 (report); like mShareLayout it has to be assigned before that
     * item is chosen.
     */
    protected FrameLayout mSignalerLayout;
    protected boolean isFiltreActif = false;

    /**
     * The full list of loaded rows; filtering never removes anything from it and only changes what
     * the adapter shows.
     */
    public ArrayList<Publication> rowsArrayList = new ArrayList<>();
    /**
     * Copy of rowsArrayList taken at the start of each filter call; defiltreTout restores it. It
     * starts empty, so unfiltering before any filter empties the list.
     */
    public ArrayList<Publication> rowsArrayListBeforeBasicContentFilter = new ArrayList<>();

    public synchronized void filtrePublisContenant(ListePublicationsAdapter recyclerViewAdapter,String termes) {

        try{
            // The snapshot is taken before the early return, so defiltreTout always restores the
            // list as it stood at the last call, even when the terms were too short.
            rowsArrayListBeforeBasicContentFilter = new ArrayList<>(rowsArrayList);

            // When fewer than two non-blank characters are given, the method leaves the adapter's
            // current list in place.
            if( termes == null || termes.isEmpty() || termes.trim().length()<2 ) {
                return;
            }

            // Splitting on single spaces gives empty strings for repeated spaces; the length check
            // below skips them.
            String[] infoNecessairesPourLaPublication = termes.split(" ");

            // Holds the first @ term without its prefix; it is used to offer a user search when
            // nothing matches.
            String pseudoRecherche = null;

            ArrayList<Publication> rowsArrayListTmp = new ArrayList<>();

            for (Publication e : rowsArrayList) {

                if (e != null) {
                    // The continue leaves special publications out of the result list as well as
                    // out of the matching.
                    if (e.specialType != null)
                    {
                        // les publications speciales ne sont pas prises en compte par la recherche
                        continue;
                    }
                    boolean indiquePositif = true;
                    for(String a : infoNecessairesPourLaPublication)
                    {
                        // Terms of two characters or fewer are ignored, prefix included. So "de"
                        // or "#a" filters nothing, while "@ab" searches for "ab".
                        if(a.length()>2){
                            // Computed for every term, but only the @ and # branches use it.
                            String aSansPrefixe = a.substring(1);
                            if( ! a.startsWith("#"))
                            {
                                if( ! a.startsWith("@"))
                                {
                                    // A plain word is checked against the publication content; one
                                    // failed term rejects the row.
                                    if(a.length()>2 && ! Misc.containsIgnoreCase(e.contenu,a)){
                                        indiquePositif = false;
                                        break;
                                    }

                                }
                                else {
                                    // Only the first @ term is kept for the search proposal, even
                                    // when several are typed.
                                    if(a.length()>2 && pseudoRecherche == null)
                                        pseudoRecherche = aSansPrefixe;
                                    // The pseudo is formatted with this activity as context before
                                    // the case-insensitive comparison.
                                    String nomEnvoyeurFormate = e.sender.getPseudo(this);
                                    if(a.length()>2 && ! Misc.containsIgnoreCase(nomEnvoyeurFormate,aSansPrefixe)){ // ne pas considerer le @
                                        indiquePositif = false;
                                        break;
                                    }
                                }
                            }
                            else {

                                // The tag is checked without the leading #, and the check keeps
                                // the case as typed.
                                if(a.length()>2 && ! e.tags.contains(aSansPrefixe)){ // ne pas considerer le #
                                    indiquePositif = false;
                                    break;
                                }
                            }
                        }
                    }
                    if(indiquePositif)
                        rowsArrayListTmp.add(e);
                }
            }

            // The adapter gets a new list; rowsArrayList still holds every row.
            recyclerViewAdapter.updateList(rowsArrayListTmp);

            // proposer une recherche

            if(rowsArrayListTmp.size() == 0)
            {
                // The dialog appears only when no row matched and an @ term was typed. Choosing
                // yes opens RechercheUserActivity with the pseudo in the "recherche" extra.
                if(pseudoRecherche != null)
                {
                    final String pseudoRechercheF = pseudoRecherche;

                    AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
                    alertBox.setTitle(R.string.aucun_resultat);
                    alertBox.setMessage(pseudoRecherche+getString(R.string.non_trouve_fil_actu_propose_recherche));
                    alertBox.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent i = new Intent(ProxListePublicationsActivity.this,RechercheUserActivity.class);
                            i.putExtra("recherche",pseudoRechercheF);
                            startActivity(i);
                            dialog.dismiss();

                        }
                    });
                    alertBox.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertDialog = alertBox.create();
                    alertDialog.show();
                }
            }

        }catch(Exception e){
            // Any exception ends filtering here. If it is thrown before the adapter update, the
            // adapter keeps the list it had before.
            Log.d("souci filtrage",e.getMessage());
        }

    }

    /**
     * rowsArrayList now points to the snapshot list itself, so rows added to the old list after
     * the snapshot are not in the restored list.
     */
    public synchronized void defiltreTout(ListePublicationsAdapter recyclerViewAdapter) {

        rowsArrayList = rowsArrayListBeforeBasicContentFilter;

        recyclerViewAdapter.updateList(rowsArrayList);
    }

    /**
     * Waits 500 ms on a Handler bound to the calling thread's looper, then asks for the next page
     * with populateData(false) and clears isLoading.
     */
    protected void loadMore(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                rowsArrayList.size();

                populateData(false);
                isLoading = false;
            }
        }, 500);
    }


    /**
     * Empty hook; subclasses load rows here. loadMore passes false for refreshLatestPosts.
     */
    protected synchronized void populateData( boolean refreshLatestPosts ) {}


    // action bouton supprimer dans la liste des publications
    private void supprimerPublication(Publication publication)
    {
        // Deletes on the server only; the row stays in the list. A success shows a toast, a
        // NOT_LOGGED_IN failure redirects to login and any other failure is silent.
        Observable.fromCallable(() -> {

            final SupprimerPublicationWS ws = new SupprimerPublicationWS(null,publication.pubId);

            ws.call();

            return ws;

        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((SupprimerPublicationWS ws) -> {
                    if(ws.wsHasSucceeded())
                    {
                        Toast.makeText(this,R.string.publication_supprimee,Toast.LENGTH_LONG).show();
                    }
                    else{
                        if(ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN)
                            redirectLogin();
                   }

                },(Throwable e)->{

                    // When the call throws, the next notification sync is forced and the cached
                    // logged-in profile is cleared before the server-error toast.
                    LastNotifications.getInstance().forceProchaineSynchro();
                    UserProfile.getInstance().setLoggedUserProfile(null);

                    Toast.makeText(getApplicationContext(), R.string.erreur_serveur, Toast.LENGTH_LONG).show();
                });
    }


    /**
     * Demander a partager la publication
     */
    protected void showShare(Publication publication)
    {
        // The publication is stored as current even when sharing is refused just below.
        CurrentPublication.getInstance().updateMemory(publication);

        // The sender id is compared with the configured uid, so the user cannot share their own
        // publications.
        if(publication.sender.id.equals(ConfigFactory.getInstance().getUid()))
        {
            Toast.makeText(ProxListePublicationsActivity.this, R.string.vous_ne_pouvez_pas_partager_votre_publi, Toast.LENGTH_LONG).show();
        }
        else{

            mShareLayout.setVisibility(View.VISIBLE);
            TextView zonePartage = (TextView)mShareLayout.findViewById(R.id.tvzonepartage);


            ScrollView cpub = (ScrollView)mShareLayout.findViewById(R.id.contenupub);
            TextView ptexte_pub = (TextView)mShareLayout.findViewById(R.id.texte_pub) ;

            // The content area is hidden when the text is null or blank.
            if(publication != null && publication.contenu != null && publication.contenu.trim().length()>0)
            {
                ptexte_pub.setText(publication.contenu);
                cpub.setVisibility(View.VISIBLE);
            }
            else{
                cpub.setVisibility(View.GONE);
            }

            StringBuilder builder = new StringBuilder();

            // Counts that are null are treated as zero. With no shares and no likes, the "first to
            // share" text gets the distance in thousands, truncated by integer division (2500
            // gives "2").
            if((publication.nbShares == null || publication.nbShares ==0) && (publication.nbLikes == null || publication.nbLikes ==0) )
            {
                builder.append(getString(R.string.vous_etes_premier_a_partager).replace("_DISTANCE_","<span style=\"color:#00AA00;\">"+String.valueOf(publication.maxDistanceParcourue.intValue()/1000)+"</span>"));
            }
            else {

                // Both counts positive gives the combined message, otherwise the share-only or
                // like-only one; the placeholders are replaced with bold numbers.
                if (publication.nbShares != null && publication.nbShares > 0 && publication.nbLikes != null && publication.nbLikes > 0) {
                    builder.append(getString(R.string.la_pub_a_ete_partagee_et_likee_n_fois)
                            .replace("_NSHARES_", "<b>" + String.valueOf(publication.nbShares)+ "</b>")
                            .replace("_NLIKES_", "<b>"+ String.valueOf(publication.nbLikes) + "</b>"));
                } else if (publication.nbShares != null && publication.nbShares > 0) {
                    builder.append(getString(R.string.la_pub_a_ete_partagee_n_fois).replace("_NSHARES_", "<b>"+ String.valueOf(publication.nbShares)+ "</b>"));
                } else if (publication.nbLikes != null && publication.nbLikes > 0) {
                    builder.append(getString(R.string.la_pub_a_ete_likee_n_fois).replace("_NLIKES_", "<b>"+String.valueOf(publication.nbLikes)+ "</b>"));
                }
                // Same truncating division as above; 999 gives 0.
                Integer km =  publication.maxDistanceParcourue.intValue()/1000;

                builder.append(" ");
                // The radius sentence is appended after a space, with the distance in a green
                // span.
                builder.append(getString(R.string.elle_sera_partagee_dans_un_rayon_de).replace("_DISTANCE_","<span style=\"color:#00AA00;\">"+km.toString()+"</span>"));
            }

            // Html.fromHtml treats raw newlines as whitespace, so they are turned into <br/> to
            // keep the line breaks.
            String contenuHtmlBon = builder.toString().replace("\n", "<br/>");
            zonePartage.setText(Html.fromHtml(contenuHtmlBon), TextView.BufferType.SPANNABLE);
        }
    }


    /**
     * "tapper" une publication: affiche le menu contextuel ou le menu publi admin
     * @param publication la publication concernee
     */
    protected void showContextualMenu(Publication publication)
    {
        // Builds 3 to 5 entries. Save, share and report are always at positions 0, 1 and 2. Delete
        // is added only for the user's own publication, and ban only when the current group has
        // isAdmin. Positions 0 to 2 are handled by index, but position 3 can be delete or ban, so
        // later choices are matched by their label text. For example, an admin tapping another
        // user's post gets ban at 3.
        CurrentPublication.getInstance().updateMemory(publication);

        final AlertDialog.Builder dlgAlertSelect = new AlertDialog.Builder(this);

        CharSequence[] items;

        Groupe groupeCourant = GroupesBuffer.getInstance().getCurrentGroupe();
        // groupeCourant is captured for the ban action. Ban is only offered when it is non-null,
        // so groupeCourant.groupeId is safe to read there.
        boolean isCurrentGroupeAdminBanPossible = groupeCourant != null && groupeCourant.isAdmin;

        if(! isCurrentGroupeAdminBanPossible)
        {
            CharSequence[] itemsA = {getString(R.string.enregistrer_cette_publication),getString(R.string.partager_cette_publication),getString(R.string.signaler_cette_publication),getString(R.string.supprimer_ma_publication)};
            CharSequence[] itemsB= {getString(R.string.enregistrer_cette_publication),getString(R.string.partager_cette_publication),getString(R.string.signaler_cette_publication)};

            items =  itemsA ;
            if( ! publication.isMyPublication() )
            {
              items = itemsB;
            }
        }
        else {
            CharSequence[] itemsC = {getString(R.string.enregistrer_cette_publication),getString(R.string.partager_cette_publication),getString(R.string.signaler_cette_publication),getString(R.string.supprimer_ma_publication),getString(R.string.bannir_l_utilisateur)};
            CharSequence[] itemsD= {getString(R.string.enregistrer_cette_publication),getString(R.string.partager_cette_publication),getString(R.string.signaler_cette_publication),getString(R.string.bannir_l_utilisateur)};

            items =  itemsC ;
            if( ! publication.isMyPublication() )
            {
                items = itemsD;
            }
        }


        final CharSequence[] itemsF = items;
        dlgAlertSelect.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int item) {

                // The menu is dismissed first, so a follow-up dialog or panel is not shown over
                // it.
                dialog.dismiss();

                if(item == 0)
                {

                    // Saves the publication for the user, with the same success, login-redirect
                    // and error handling as supprimerPublication.
                    Observable.fromCallable(() -> {

                                final MemoriserPublicationWS ws = new MemoriserPublicationWS(null,publication.pubId);

                                ws.call();

                                return ws;

                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe((MemoriserPublicationWS ws) -> {
                                if(ws.wsHasSucceeded())
                                {
                                    Toast.makeText(ProxListePublicationsActivity.this,R.string.pub_enregistree,Toast.LENGTH_LONG).show();
                                }
                                else{
                                    if(ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN)
                                        redirectLogin();
                                }

                            },(Throwable e)->{

                                LastNotifications.getInstance().forceProchaineSynchro();
                                UserProfile.getInstance().setLoggedUserProfile(null);

                                Toast.makeText(getApplicationContext(), R.string.erreur_serveur, Toast.LENGTH_LONG).show();
                            });


                }
                else if(item == 1){

                    showShare(publication);
                }
                else if(item == 2){

                    mSignalerLayout.setVisibility(View.VISIBLE);
                }
                else{

                    // The length guard and the label comparison decide between delete and ban,
                    // since both can occupy position 3.
                    if( itemsF.length>item && itemsF[item].equals(getString(R.string.supprimer_ma_publication)))
                    {
                        AlertDialog.Builder alertBox = new AlertDialog.Builder(ProxListePublicationsActivity.this);
                        alertBox.setTitle(R.string.supprimer_votre_publication_interro);
                        alertBox.setMessage(R.string.confirm_suppression_pub);
                        alertBox.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                supprimerPublication(publication);
                                dialog.dismiss();
                            }
                        });
                        alertBox.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        AlertDialog alertDialog = alertBox.create();
                        alertDialog.show();

                    }
                    else if( itemsF.length>item && itemsF[item].equals(getString(R.string.bannir_l_utilisateur)))
                    {
                        AlertDialog.Builder alertBox = new AlertDialog.Builder(ProxListePublicationsActivity.this);
                        alertBox.setTitle(R.string.bannir_l_utilisateur);
                        alertBox.setMessage(R.string.confirm_ban);
                        alertBox.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Bans the publication's sender from the group that was current
                                // when the menu opened.
                                bannirUtilisateur(publication.sender.id,groupeCourant.groupeId);
                                dialog.dismiss();
                            }
                        });
                        alertBox.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        AlertDialog alertDialog = alertBox.create();
                        alertDialog.show();

                    }

                }


            }
        });

        dlgAlertSelect.show();



    }




    /**
     * Same call pattern as supprimerPublication: the service runs on an I/O thread; success shows
     * an "ok" toast, a NOT_LOGGED_IN failure redirects to login, and a thrown error clears the
     * profile and forces the next sync.
     */
    private void bannirUtilisateur(String uid,String groupeId) {
        Observable.fromCallable(() -> {

            final BannirFromGroupeWS ws = new BannirFromGroupeWS(null,uid, groupeId);

            ws.call();

            return ws;

        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((BannirFromGroupeWS ws) -> {
                    if(ws.wsHasSucceeded())
                    {
                        Toast.makeText(this,R.string.ok,Toast.LENGTH_LONG).show();
                    }
                    else{
                        if(ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN)
                            redirectLogin();
                    }

                },(Throwable e)->{

                    LastNotifications.getInstance().forceProchaineSynchro();
                    UserProfile.getInstance().setLoggedUserProfile(null);

                    Toast.makeText(getApplicationContext(), R.string.erreur_serveur, Toast.LENGTH_LONG).show();
                });
    }



    /**
     * Adapter callback: a tap on a publication opens the menu, and the share control opens the
     * share panel; the view arguments are not used.
     */
    public class ClickListenerPublication implements com.zenvilin.proxima.adapters.ClickListenerPublication{

        @Override
        public void executer(Publication publication,View optionView) {
            showContextualMenu(publication);
        }

        @Override
        public void share(Publication pub, View v) {
            showShare(pub);
        }
    }

}
