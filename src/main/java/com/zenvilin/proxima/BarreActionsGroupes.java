/*
 * Fragment for the group-screen action bar: onCreateView inflates fragment_barre_actions_groupes
 * and wires the create, home and map buttons, and the host then switches icons through the public
 * methods. Create opens a chooser between a group and an event. Both choices open
 * CreerGroupeActivity with a different type extra and then finish the host. btnMp and btnTopPubs
 * are public fields and get no click listener in this class.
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

import androidx.fragment.app.Fragment;

import com.zenvilin.proxima.activities.FilPublicationsActivity;
import com.zenvilin.proxima.activities.groupes.CreerGroupeActivity;
import com.zenvilin.proxima.activities.groupes.DemandesARejoindreGroupeActivity;
import com.zenvilin.proxima.activities.groupes.MapGroupesActivity;
import com.zenvilin.proxima.activities.groupes.MesGroupesActivity;

public class BarreActionsGroupes extends Fragment {

    LinearLayout btnCreer, btnHome,iconeMap,layoutBarre,btnDemandesJoin;
    public LinearLayout btnMp, btnTopPubs;

    private ProgressBar pb = null;

    /**
     * Shows create and btnMp and hides the rest. Unlike BarreActions it sets no mode flag, so
     * create still opens the chooser.
     */
    public void prepareIconesDetailGroupes(){
        btnCreer.setVisibility(View.VISIBLE);
        btnHome.setVisibility(View.GONE);
        btnMp.setVisibility(View.VISIBLE);
        iconeMap.setVisibility(View.GONE);
        btnDemandesJoin.setVisibility(View.GONE);
        btnTopPubs.setVisibility(View.GONE);
    }

    public static BarreActionsGroupes newInstance() {
        BarreActionsGroupes fragment = new BarreActionsGroupes();
        return fragment;
    }

    public BarreActionsGroupes() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Opens MesGroupesActivity without the tutorial check that BarreActions applies.
     */
    public void goGroupes(View view){
        Intent i = new Intent(getActivity(), MesGroupesActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
    }



    /**
     * Opens MapGroupesActivity, not the publications map used by the other bars.
     */
    public void goToMap(View view){
        Intent i = new Intent(getActivity(), MapGroupesActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
    }

    public void goEcranCreer(View view){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());

        builder1.setItems(new CharSequence[]
                        {getString(R.string.groupe), getString(R.string.evenement)},

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Index 0 opens a group; any other index, which here can only be 1, opens
                        // an event.
                        if(which==0) {
                            goEcranCreerGroupe(null);
                        }else{
                            goEcranCreerEvenement(null);
                        }
                    }
                });

        builder1.show();
    }

    private void goEcranCreerGroupe(View view){
        Intent i = new Intent(getActivity(), CreerGroupeActivity.class);
        i.putExtra("type", "groupe");
        startActivity(i);
        // The transition must be set right after startActivity, and finishing the host keeps it
        // off the back stack.
        getActivity().overridePendingTransition(R.transition.push_up_in, R.transition.push_up_out);
        getActivity().finish();

    }

    private void goEcranCreerEvenement(View view){
        Intent i = new Intent(getActivity(), CreerGroupeActivity.class);
        i.putExtra("type", "evenement");
        startActivity(i);
        getActivity().overridePendingTransition(R.transition.push_up_in, R.transition.push_up_out);
        getActivity().finish();

    }

    /**
     * Swaps btnMp for btnDemandesJoin and sets its listener, which replaces any listener from an
     * earlier call, so repeated calls leave a single listener.
     */
    public void afficheListeDemandesARejoindre(){
        btnMp.setVisibility(View.GONE);
        btnDemandesJoin.setVisibility(View.VISIBLE);
        btnDemandesJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), DemandesARejoindreGroupeActivity.class));
            }
        });

    }

    /**
     * Reverses afficheListeDemandesARejoindre by showing btnMp again; btnHome itself is not
     * touched.
     */
    public void afficheBtnHome(){
        btnMp.setVisibility(View.VISIBLE);
        btnDemandesJoin.setVisibility(View.GONE);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_barre_actions_groupes, container, false);

        iconeMap= (LinearLayout) rootView.findViewById(R.id.btnSearchAutour);
        btnMp= (LinearLayout) rootView.findViewById(R.id.ajoutpubsub);
        btnCreer= (LinearLayout) rootView.findViewById(R.id.creer_pub);
        btnHome= (LinearLayout) rootView.findViewById(R.id.gohome);
        btnTopPubs = (LinearLayout) rootView.findViewById(R.id.gototops);

        layoutBarre = (LinearLayout) rootView.findViewById(R.id.layoutbarre);
        // demandes_join is looked up here but has no listener until afficheListeDemandesARejoindre
        // attaches one.
        btnDemandesJoin = (LinearLayout) rootView.findViewById(R.id.demandes_join);


        // swallows clicks so they don't reach the views below the bar
        layoutBarre.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
            }
        });

        btnCreer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                goEcranCreer(null);
            }
        });



        btnHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                // Same as in BarreActionsActivites: off the feed, it opens the feed with CLEAR_TOP
                // and finishes the host; on the feed, the tap is ignored.
                if (!getActivity().getLocalClassName().equals("activities.FilPublicationsActivity")) {

                    Intent i = new Intent(getActivity(), FilPublicationsActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    getActivity().finish();
                }
            }
        });

        iconeMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                // Skips the launch when the host is already MapGroupesActivity, whose local class
                // name includes its subpackage, so the map is not stacked on itself.
                if (!getActivity().getLocalClassName().equals("activities.groupes.MapGroupesActivity")) {
                    goToMap(null);
                }
            }
        });



        return rootView;
    }

    public void doNothing(View view){

    }
}
