/*
 * Fragment for a reduced action bar with three buttons: create, home and map. onCreateView
 * inflates fragment_barre_actions_activites and wires the buttons. Create and home replace the
 * host by finishing it after the new activity starts, while map opens on top of it.
 */
package com.zenvilin.proxima;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.zenvilin.proxima.activities.FilPublicationsActivity;
import com.zenvilin.proxima.activities.MapsPublicationsActivity;
import com.zenvilin.proxima.activities.groupes.CreerGroupeActivity;

public class BarreActionsActivites extends Fragment {

    LinearLayout btnCreer, btnHome,iconeMap,layoutBarre;

    private ProgressBar pb = null;

    /**
     * Shows create and map and removes home. It sets no flag, so the create button behaves as
     * before, and it needs onCreateView to have run.
     */
    public void prepareIconesDetailGroupes(){
        btnCreer.setVisibility(View.VISIBLE);
        btnHome.setVisibility(View.GONE);
        iconeMap.setVisibility(View.VISIBLE);

    }

    public static BarreActionsActivites newInstance() {
        BarreActionsActivites fragment = new BarreActionsActivites();
        return fragment;
    }

    public BarreActionsActivites() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    /**
     * Opens MapsPublicationsActivity directly, with no tutorial check.
     */
    public void goToMap(View view){
        Intent i = new Intent(getActivity(), MapsPublicationsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
    }

    /**
     * Always passes the type "activite" to CreerGroupeActivity.
     */
    public void goEcranCreer(View view){
        Intent i = new Intent(getActivity(), CreerGroupeActivity.class);
        i.putExtra("type", "activite");
        startActivity(i);
        // overridePendingTransition must follow startActivity for the push-up animation to apply
        // to this switch; finish then drops the host, so Back does not return to it.
        getActivity().overridePendingTransition(R.transition.push_up_in, R.transition.push_up_out);
        getActivity().finish();

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_barre_actions_activites, container, false);

        iconeMap= (LinearLayout) rootView.findViewById(R.id.btnSearchAutour);
        btnCreer= (LinearLayout) rootView.findViewById(R.id.creer_pub);
        btnHome= (LinearLayout) rootView.findViewById(R.id.gohome);
        layoutBarre = (LinearLayout) rootView.findViewById(R.id.layoutbarre);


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
                // Off the feed, this opens the feed with CLEAR_TOP, which clears activities above
                // an existing feed instance in the task, and finishes the host. On the feed, the
                // tap does nothing.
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
                goToMap(null);
            }
        });



        return rootView;
    }



    public void doNothing(View view){

    }
}
