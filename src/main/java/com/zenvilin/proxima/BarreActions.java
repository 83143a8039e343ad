/*
 * Fragment holding the bottom action bar: onCreateView inflates fragment_barre_actions, stores its
 * buttons in fields and wires each one to a navigation method that starts another activity from
 * the host. Several destinations are gated by one-time screens, where flags read from the
 * ConfigFactory singleton decide whether a tutorial or explanation activity opens first. The host
 * calls the public show/hide methods to swap paired icons, and prepareIconesDetailGroupes switches
 * the create button from creating a group to publishing. Those methods use fields assigned in
 * onCreateView, so they must run after it.
 */
package com.zenvilin.proxima;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvilin.proxima.activities.ChatboxPaysActivity;
import com.zenvilin.proxima.activities.CreerPublicationActivity;
import com.zenvilin.proxima.activities.DidacticielActivity;
import com.zenvilin.proxima.activities.ExplicationActivitesActivity;
import com.zenvilin.proxima.activities.ExplicationChatboxActivity;
import com.zenvilin.proxima.activities.FilPublicationsActivity;
import com.zenvilin.proxima.activities.ListeConversationsPriveesActivity;
import com.zenvilin.proxima.activities.MapsPublicationsActivity;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.activities.groupes.CreerGroupeActivity;
import com.zenvilin.proxima.activities.groupes.MesGroupesActivity;
import com.zenvilin.proxima.buffers.Didacticiel;
import com.zenvilin.proxima.buffers.GroupesBuffer;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.factories.ConfigFactory;

public class BarreActions extends Fragment {

    /**
     * Assigned in onCreateView and null before it. btnMp/btnMpNew and btnTopPubs/btnGroupesNew are
     * pairs that share a click handler, so swapping their visibility changes only which icon is
     * shown.
     */
    LinearLayout btnCreer, btnMp, btnMpNew, btnTopPubs, btnHome,iconeMap, layoutBarre,btnGroupesNew;

    TextView txtBoutonCreer;
    private ProgressBar pb = null;
    /**
     * Set only by prepareIconesDetailGroupes and never reset here, so once it is true,
     * goEcranCreer opens CreerPublicationActivity for the rest of this fragment's life.
     */
    boolean detailGroupe = false;

    /**
     * Shows the alternate icon for the same destination, since both buttons call
     * goConversationsPrivees. It throws NullPointerException if called before onCreateView.
     */
    public void showIconeNewMp(){
        btnMp.setVisibility(View.GONE);
        btnMpNew.setVisibility(View.VISIBLE);
    }

    public void hideIconeNewMp(){
        btnMp.setVisibility(View.VISIBLE);
        btnMpNew.setVisibility(View.GONE);
    }
    /**
     * Same swap as showIconeNewMp, for the pair that calls goGroupes.
     */
    public void showIconeNewGroupe(){
        btnTopPubs.setVisibility(View.GONE);
        btnGroupesNew.setVisibility(View.VISIBLE);
    }

    public void hideIconeNewGroupe(){
        btnTopPubs.setVisibility(View.VISIBLE);
        btnGroupesNew.setVisibility(View.GONE);
    }

    /**
     * Hides home, both message icons, the map icon and btnTopPubs, shows create, relabels it, and
     * sets detailGroupe, which reroutes goEcranCreer.
     */
    public void prepareIconesDetailGroupes(){
        btnCreer.setVisibility(View.VISIBLE);
        detailGroupe = true;
        btnHome.setVisibility(View.GONE);
        btnMp.setVisibility(View.GONE);
        btnMpNew.setVisibility(View.GONE);
        iconeMap.setVisibility(View.GONE);
        txtBoutonCreer.setText(getActivity().getString(R.string.publier_dans_le_groupe));
        btnTopPubs.setVisibility(View.GONE);
    }

    /**
     * Creates the fragment with no arguments bundle; all of its state comes from later method
     * calls and onCreateView.
     */
    public static BarreActions newInstance() {
        BarreActions fragment = new BarreActions();
        return fragment;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so it must stay.
     */
    public BarreActions() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Opens MesGroupesActivity, showing the tuto_tops tutorial first, and only the first time.
     */
    public void goGroupes(View view){
        Intent i = new Intent(getActivity(), MesGroupesActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if(!ConfigFactory.getInstance().isDidacticielVu("tuto_tops")){//didact
            // The flag is stored before the tutorial opens, so leaving the tutorial early still
            // counts as seen and the next tap goes straight to startActivity.
            ConfigFactory.getInstance().setDidacticielVu("tuto_tops");
            //creer le didacticiel
            loadGifDidacticielIfExists(R.string.tuto_tops_titre, R.string.tuto_tops_contenu, "tuto_tops", i, 3);


        }else {
            startActivity(i);
        }

    }

    /**
     * Always starts DidacticielActivity. The target intent toGo is not started here; it is passed
     * with the host, the seconds and the string ids to the Didacticiel singleton. The cast throws
     * ClassCastException unless the host is a ProxActivity.
     */
    private void loadGifDidacticielIfExists(Integer titre, Integer contenu, String resName, Intent toGo, int secondes){
        Didacticiel.getInstance().setContent((ProxActivity) getActivity(), toGo, secondes, titre, contenu, resName);
        Intent di = new Intent(getActivity(), DidacticielActivity.class);
        // setFlags replaces all flags; NO_HISTORY keeps the tutorial off the back stack once the
        // user leaves it.
        di.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(di);
    }

    public void setProgressBar(ProgressBar p){
        this.pb = p;
    }

    /**
     * Shows a two-item chooser instead of opening the map directly: index 0 is the map and index 1
     * is the chatbox.
     */
    public void gotoAutres(View view){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());

        builder1.setItems(new CharSequence[]
                        {getString(R.string.carte), getString(R.string.chatbox)},

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String className = getActivity().getLocalClassName();
                        // Picking the map while on MapsPublicationsActivity, whose local class
                        // name contains "MapsPublications", only closes the dialog, so the map is
                        // not stacked on itself. The chatbox opens from any screen.
                        if(which == 0 && !className.contains("MapsPublications")) {
                            goToMap(null);
                        }else if(which==1){
                            goToChatbox(null);
                        }
                    }
                });

        builder1.show();
    }

    /**
     * Goes to the explanation screen while ConfigFactory reports it unseen, and otherwise to
     * ChatboxPaysActivity; this method does not set that flag itself.
     */
    private void goToChatbox(Object o) {
        if(!ConfigFactory.getInstance().isExplicationChatboxVue()){
            Intent explicationsActivite = new Intent(getActivity(), ExplicationChatboxActivity.class);
            explicationsActivite.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(explicationsActivite);
        }else {
            startActivity(new Intent(getActivity(), ChatboxPaysActivity.class));
        }
    }


    public void goToMap(View view){
        Intent i = new Intent(getActivity(), MapsPublicationsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Same one-time tutorial pattern as goGroupes, keyed by tuto_search_feed.
        if(!ConfigFactory.getInstance().isDidacticielVu("tuto_search_feed")){//didact
            ConfigFactory.getInstance().setDidacticielVu("tuto_search_feed");
            //creer le didacticiel
            loadGifDidacticielIfExists(R.string.tuto_search_feed_titre, R.string.tuto_search_feed_contenu, "tuto_search_feed", i, 3);


        }else {
            startActivity(i);
        }
    }

    /**
     * In group-detail mode this opens CreerPublicationActivity. Otherwise it opens
     * CreerGroupeActivity, or ExplicationActivitesActivity instead while the explanation flag is
     * unseen.
     */
    public void goEcranCreer(View view){
        if(!detailGroupe) {
            //on check si  etat creer explications activites
            if (!ConfigFactory.getInstance().isExplicationActiviteVue()) {
                //go ecran documentation
                Intent explicationsActivite = new Intent(getActivity(), ExplicationActivitesActivity.class);
                explicationsActivite.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(explicationsActivite);
            } else {
                Intent i = new Intent(getActivity(), CreerGroupeActivity.class);

                // The type extra comes from GroupesBuffer's current group: null or isActivite
                // gives "activite", otherwise isEvent gives "evenement", otherwise "groupe". A
                // group with both isActivite and isEvent true still gets "activite", because the
                // first test wins.
                if (GroupesBuffer.getInstance().getCurrentGroupe() == null || GroupesBuffer.getInstance().getCurrentGroupe().isActivite) {
                    i.putExtra("type", "activite");
                } else if (GroupesBuffer.getInstance().getCurrentGroupe() != null && GroupesBuffer.getInstance().getCurrentGroupe().isEvent) {
                    i.putExtra("type", "evenement");
                } else {
                    i.putExtra("type", "groupe");
                }
                startActivity(i);
            }
        }else{
            startActivity(new Intent(getActivity(), CreerPublicationActivity.class));
        }

    }



    /**
     * Opens ListeConversationsPriveesActivity behind the one-time tuto_mp tutorial, like
     * goGroupes.
     */
    public void goConversationsPrivees(View view){
        Intent i = new Intent(getActivity(), ListeConversationsPriveesActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        //========tuto
        if(!ConfigFactory.getInstance().isDidacticielVu("tuto_mp")){//didact
            ConfigFactory.getInstance().setDidacticielVu("tuto_mp");
            //creer le didacticiel
            loadGifDidacticielIfExists(R.string.tuto_mp_titre, R.string.tuto_mp_contenu, "tuto_mp", i, 3);
        }else {
            startActivity(i);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_barre_actions, container, false);

        // Each cast assumes the layout declares the id as a LinearLayout; any other view type
        // throws ClassCastException here.
        iconeMap= (LinearLayout) rootView.findViewById(R.id.btnSearchAutour);
        btnMp= (LinearLayout) rootView.findViewById(R.id.ajoutpubsub);
        btnMpNew= (LinearLayout) rootView.findViewById(R.id.ajoutpubsubnew);
        btnCreer= (LinearLayout) rootView.findViewById(R.id.creer_pub);
        btnHome= (LinearLayout) rootView.findViewById(R.id.gohome);
        btnTopPubs = (LinearLayout) rootView.findViewById(R.id.gototops);
        btnGroupesNew = (LinearLayout) rootView.findViewById(R.id.gototopsnew);
        txtBoutonCreer = (TextView) rootView.findViewById(R.id.txtBoutonCreer);
        layoutBarre = (LinearLayout) rootView.findViewById(R.id.layoutbarre);

        // swallows clicks so they don't reach the views below the bar
        layoutBarre.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
            }
        });

        btnMp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                goConversationsPrivees(null);
            }
        });

        btnMpNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                goConversationsPrivees(null);
            }
        });

        btnCreer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                goEcranCreer(null);
            }
        });

        btnTopPubs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                goGroupes(null);
            }
        });

        btnGroupesNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                goGroupes(null);
            }
        });

        btnHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                // getLocalClassName gives the class name relative to the app package, so on the
                // feed it reads "activities.FilPublicationsActivity". There, home opens
                // CreerPublicationActivity; on any other screen it opens the feed.
                if (!getActivity().getLocalClassName().equals("activities.FilPublicationsActivity")) {

                    Intent i = new Intent(getActivity(), FilPublicationsActivity.class);
                    // A fresh intent has no flags, so this adds just NO_HISTORY, and the feed
                    // started this way is not kept on the back stack once the user leaves it.
                    i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(i);
                }else{
                    Intent creer = new Intent(getActivity(), CreerPublicationActivity.class);
                    startActivity(creer);
                }
            }
        });

        // This button opens the map/chatbox chooser, not the map.
        iconeMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                gotoAutres(null);
            }
        });

        //si y a des mp, on affiche  icone new

        if(LastNotifications.getInstance().getHasNotifMp()){
            // The initial state of the pair comes from LastNotifications and matches what
            // showIconeNewMp or hideIconeNewMp would set.
            btnMp.setVisibility(View.GONE);
            btnMpNew.setVisibility(View.VISIBLE);
        }else{
            btnMp.setVisibility(View.VISIBLE);
            btnMpNew.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * INVISIBLE keeps the button's space in the bar, unlike GONE, so the other buttons do not
     * shift when it hides.
     */
    public void hideIconeCreerPub(){
        btnCreer.setVisibility(View.INVISIBLE);
        btnHome.setVisibility(View.VISIBLE);
    }

    public void hideAllButtonsPub(){
        btnCreer.setVisibility(View.INVISIBLE);
        btnHome.setVisibility(View.INVISIBLE);
    }

    public void showIconeCreerPub(){
        btnCreer.setVisibility(View.VISIBLE);
        btnHome.setVisibility(View.INVISIBLE);
    }

    public void doNothing(View view){

    }
}
