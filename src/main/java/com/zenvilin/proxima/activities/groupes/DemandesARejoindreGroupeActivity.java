/*
 * Shows requests to join groups one at a time and lets the user approve or refuse each. Requests
 * are read from GroupesBuffer. If the buffer yields none and has not loaded them yet, loadDemandes
 * fetches the list with ListeDemandesARejoindreGroupeWS on an IO thread and stores it in the
 * buffer. afficheDemande fills the panel from currentDemande, or shows the empty view and leaves
 * the screen when it is null. approuver and refuser send the answer through repondreADemande,
 * which on success takes the next request from the buffer and displays it.
 */
package com.zenvilin.proxima.activities.groupes;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.buffers.GroupesBuffer;
import com.zenvilin.proxima.entities.DemandeARejoindreGroupe;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.groupes.ListeDemandesARejoindreGroupeWS;
import com.zenvilin.proxima.webservices.groupes.RepondreADemandeRejoindreGroupeWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.DateFormat;
import java.util.Locale;

public class DemandesARejoindreGroupeActivity extends ProxActivity {

	TextView txtDemande,dateDemande,pseudoDemander;
    ImageView imageGroupe;
    /**
     * Request on screen. approuver and refuser read their ids from it. When it is null,
     * afficheDemande shows the empty view and closes the screen.
     */
    DemandeARejoindreGroupe currentDemande=null;
    LinearLayout noDemande=null;
    ProgressBar pb;
    RelativeLayout demande;
    /**
     * Holds the list-loading subscription so that onDestroy can drop it before its callback
     * reaches the views.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demandes_a_rejoindre_groupe);

        txtDemande=(TextView) findViewById(R.id.txtDemande);
        imageGroupe=(ImageView)findViewById(R.id.imagegroupe);
        dateDemande=(TextView) findViewById(R.id.date);
        pseudoDemander=(TextView) findViewById(R.id.pseudo);
        demande=(RelativeLayout) findViewById(R.id.demande);
        noDemande=(LinearLayout) findViewById(R.id.nodemande);
        pb=(ProgressBar) findViewById(R.id.pb);
        loadDemandes();
	}

private void loadDemandes()
{
	// The spinner and the request panel both start hidden; each branch below shows the one it
	// needs.
	pb.setVisibility(View.GONE);
    demande.setVisibility(View.GONE);
    // The buffer is asked first, so a list already fetched is not fetched again.
    currentDemande=GroupesBuffer.getInstance().getNextDemandeARejoindreGroupe(false);
    if(currentDemande==null)
    {
        // The buffer reports a completed load, so no call is made. If this second lookup also
        // gives null, afficheDemande shows the empty view and closes the screen.
        if(GroupesBuffer.getInstance().hasLoadedDemandesARejoindreGroupes())
        {
            currentDemande=GroupesBuffer.getInstance().getNextDemandeARejoindreGroupe(false);
            afficheDemande();
        }
        else {
            //Charger les demandes
            pb.setVisibility(View.VISIBLE);
            disposables.add(Observable.fromCallable(() -> {
                ListeDemandesARejoindreGroupeWS ws = new ListeDemandesARejoindreGroupeWS(null, 1);
                ws.call();
                return ws;
            })
                    .subscribeOn(Schedulers.io()) //Execute l'appel dans un thread background
                    .observeOn(AndroidSchedulers.mainThread()) //puis redirige l'execution dans le thread principal pour mettre à jour l'interface graphique.
                    .subscribe(ws -> {
                        pb.setVisibility(View.GONE);
                        if (!ws.wsHasSucceeded()) {
                            // A NOT_LOGGED_IN failure sends the user to log in. Any other failure
                            // only shows a toast and leaves the request panel hidden.
                            if (ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                                redirectLogin();
                            } else {
                                Toast.makeText(this, R.string.une_erreur_est_survenue, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            //L'appel s'est bien deroule
                            GroupesBuffer.getInstance().setDemandesARejoindreGroupe(ws.getDemandes());
                            // The fetched list is stored in the buffer before the first request is
                            // read back from it, so repondreADemande later draws its next request
                            // from that same buffer.
                            currentDemande = GroupesBuffer.getInstance().getNextDemandeARejoindreGroupe(false);
                            afficheDemande();
                        }

                    }, error -> {
                        //Erreur...
                        pb.setVisibility(View.GONE);
                        // A thrown error, as opposed to a failed response, gets the same toast but
                        // no login check.
                        Toast.makeText(this, R.string.une_erreur_est_survenue, Toast.LENGTH_SHORT).show();
                    }));


        }
    }
    else afficheDemande();
}

public void goback(View view)
{
    super.onBackPressed();
}

@Override
protected void onDestroy()
{
    // clear() disposes the pending list load so that its callback does not run against a destroyed
    // activity.
    disposables.clear();
    super.onDestroy();
}

private void afficheDemande()
{
    // Short date style in the device's default locale.
    DateFormat dateFormatter=DateFormat.getDateInstance (DateFormat.SHORT, Locale.getDefault());
    pb.setVisibility(View.GONE);
    if(currentDemande!=null)
    {
       demande.setVisibility(View.VISIBLE);
        noDemande.setVisibility(View.GONE);
        pseudoDemander.setText(currentDemande.pseudoDemandeur);
        // The string resource holds a _DATE_ placeholder, which is replaced with the formatted
        // request date. _GROUPE_ on the next line works the same way with the group title.
        dateDemande.setText(getString(R.string.demande_du).replace("_DATE_",dateFormatter.format(currentDemande.dateDemande)));
        String chaineDemandeApprobation=getString(R.string.demande_approbation).replace("_GROUPE_",currentDemande.titreGroupe);
        txtDemande.setText(chaineDemandeApprobation);
        // The third argument is true only when the requester's id equals the signed-in uid from
        // ConfigFactory.
        String urlComplete= User.getFullUrlImageWithExtension(currentDemande.userId,false,ConfigFactory.getInstance().getUid().equals(currentDemande.userId));
        // The signature is the number of whole days since the epoch (milliseconds divided by
        // 86,400,000), so Glide keys its cached picture per UTC day. For example, 172,900,000 ms
        // gives 2, and the key changes at the next midnight.
        Glide.with(this)
                .load(urlComplete)
                .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / (24 * 60 * 60 * 1000)).intValue()))
                .apply(ProxApplication.optionsGlide)
                .placeholder(R.drawable.icon_edit_profile_1)
                .apply(RequestOptions.circleCropTransform())
                .into(imageGroupe);


    }
    else
    {
        noDemande.setVisibility(View.VISIBLE);
        demande.setVisibility(View.GONE);
        // With nothing left to answer, a long toast is shown and the screen is left through
        // onBackPressed.
        Toast.makeText(this, R.string.aucune_demande_rejoindre_l_un_des_groupes_que_vous_administrez,Toast.LENGTH_LONG).show();
        onBackPressed();
    }

}

/**
 * Sends the approve or refuse answer on an IO thread. On success it moves to the next request. The
 * spinner stays visible until a response or error comes back.
 */
private void repondreADemande(String groupeId,boolean accept, String demandeId,String demandeurId)
{
    pb.setVisibility(View.VISIBLE);
    Observable.fromCallable(() -> {
        RepondreADemandeRejoindreGroupeWS ws = new RepondreADemandeRejoindreGroupeWS(null, groupeId,demandeId,accept,demandeurId);
        ws.call();
        return ws;
    })
            .subscribeOn(Schedulers.io()) //Execute l'appel dans un thread background
            .observeOn(AndroidSchedulers.mainThread()) //puis redirige l'execution dans le thread principal pour mettre à jour l'interface graphique.
            .subscribe(ws -> {
                pb.setVisibility(View.GONE);
                if(!ws.wsHasSucceeded())
                {
                    if(ws.getReasonForFailure()==BaseWS.NOT_LOGGED_IN)
                    {
                        redirectLogin();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.une_erreur_est_survenue, Toast.LENGTH_SHORT).show();
                    }
                    // The answer was not taken: the request stays shown, to be answered again.
                    return;
                }
                // Only a successful answer advances. The next request is taken with true, whereas
                // every lookup in loadDemandes passes false.
                currentDemande=GroupesBuffer.getInstance().getNextDemandeARejoindreGroupe(true);
                afficheDemande();
            }, error -> {
                pb.setVisibility(View.GONE);
                Toast.makeText(this, R.string.une_erreur_est_survenue, Toast.LENGTH_SHORT).show();
            });
}

    /**
     * currentDemande must be non-null here. Its group, request and requester ids are copied out
     * and sent with accept set to true.
     */
    public void approuver(View view)
    {
        String groupeId=currentDemande.groupeId;
        String demandeId=currentDemande.demandeId;
        String demandeurId=currentDemande.userId;
        repondreADemande(groupeId,true,demandeId,demandeurId);
    }
    /**
     * Same as approuver, but it sends accept as false.
     */
    public void refuser(View view)
    {
        String groupeId=currentDemande.groupeId;
        String demandeId=currentDemande.demandeId;
        String demandeurId=currentDemande.userId;
        repondreADemande(groupeId,false,demandeId,demandeurId);
    }

}
