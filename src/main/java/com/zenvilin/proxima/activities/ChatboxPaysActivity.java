package com.zenvilin.proxima.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.adapters.ListeMessagesChatboxAdapter;
import com.zenvilin.proxima.entities.MessageChatbox;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.GifEditText;
import com.zenvilin.proxima.utilities.Misc;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;
import com.zenvilin.proxima.webservices.chatbox.GetMessagesWS;
import com.zenvilin.proxima.webservices.messages_prives.PostMessageWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  activité donnant accès à la ChatBox du pays
 *  C'est une chatbox réelle (on peut recevoir les messages en temps réel en laissant l'application active)
 */
public class ChatboxPaysActivity extends ProxActivity implements WSCallback {
    // pour les emojis
    Bitmap photo;
    // pour l'affichage des messages dans une lsite défilante
    RecyclerView recyclerView;
    ListeMessagesChatboxAdapter recyclerViewAdapter;

    // titre en haut de l'acitvité
    TextView titreChatBox;

    // pour recharger les messages les plus récents
    private final int PLUS_RECENTS = 1;
    private final int PLUS_ANCIENS = -1;

    // gére l'arrêt du polling du Webservice pour récupérer de nouveaux messages
    boolean timerWork = false;

    // code du pays
    String country = null;

    // liste des rows dans la chatbox
    ArrayList<MessageChatbox> rowsArrayList = new ArrayList<>();

    // doit on attendre que le scroll soit fini pour charger les messages suivants ?
    boolean isLoading = false;

    // une récupération des messages récents / anciens est-elle en cours ?
    boolean fetchingRecents = false;
    boolean fetchingAnciens = false;

    // message le plus récent
    Date dateFrom = null;
    // message le plus ancien
    Date dateTo = null;

    // message tapé par l'utilisateur pas encore envoyé
    GifEditText textMessage = null;

    // barre de progression affichant le chargement de la liste des messages en cours
    ProgressBar loader = null;

    // s'il n'y a plus de messages plus anciens ?
    boolean hasMoreResultAnciens = true;

    // compte de l'autre utilisateur
    String userIdDest = null;

    // bouton affichant l'image sélectionnée
    ImageView btnSendPic = null;

    // afficher ou non un loader sur la première affichage
    boolean onResume = false;

    // objet permettant de planifier le loading des messages
    Handler mHandler = new Handler();

    /**
     * Handler de scroll, cela permet d'éviter les déclenchements multiples de l'event onScrollStateChanged
     */
    private boolean hasScrollChangedState = true;

    @Override
    public void onBackPressed() {
        // Clearing timerWork first means a fetch already in flight will not schedule another poll
        // when it succeeds.
        timerWork = false;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chatbox_pays);

        // récupération du code du pays du device
        country = getResources().getConfiguration().locale.getCountry();

        // titre des textes en case
        titreChatBox = (TextView) findViewById(R.id.titre_chatbox);
        // The __COUNTRY__ placeholder in the title is replaced by the device locale's country
        // code, the same code used to build each message.
        titreChatBox.setText(getString(R.string.chatbox_titre).replace("__COUNTRY__", country));

        recyclerView = findViewById(R.id.recyclerView);
        recyclerViewAdapter = new ListeMessagesChatboxAdapter(ChatboxPaysActivity.this);
        recyclerView.setAdapter(recyclerViewAdapter);
        initScrollListener();

        // c'est ici qu'on va saisir le message du chat
        textMessage = findViewById(R.id.texte_commentaire);
        // loader pour chaque recharge partielle des messages
        loader = findViewById(R.id.progress_bar_loading_comms);
        // où afficher les images une fois sélectionnées
        btnSendPic = findViewById(R.id.select_picture_com);

        // on s'assure qu'il n'y pas de pop loader
        onResume = false;

        // on indique la vue d'affichage des images à l'EditText
        textMessage.setImageViewer(btnSendPic);

        // The field is single-line with a Done action, so the Done key sends the message through
        // goAjout instead of adding a new line.
        textMessage.setImeOptions(EditorInfo.IME_ACTION_DONE);
        textMessage.setSingleLine(true);
        textMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ChatboxPaysActivity.this.goAjout(null);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Chargement des données
     *
     * @param sensRecuperation 1 messages récents / -1 messages anciens
     */
    protected synchronized void populateData(int sensRecuperation) {
        // s'il n'y a plus de résultats
        if (sensRecuperation == PLUS_ANCIENS && !hasMoreResultAnciens)
            return;

        // on met la barre au premier loading
        if (!onResume) {
            // This is the onResume field, not the lifecycle method. The spinner appears only on
            // the first load of this activity instance, and onCreate resets the flag to false.
            loader.setVisibility(View.VISIBLE);
            onResume = true;
        }
        // récupération des messages en mode asynchrone (rxdroid)
        Observable.fromCallable(() -> {
                    // on récupère les messages dans la bonne temporalité
                    GetMessagesWS ws = null;
                    // sensRecuperation must be PLUS_RECENTS or PLUS_ANCIENS. Recent messages are
                    // requested from dateFrom, the newest date seen, and older ones up to dateTo,
                    // the oldest date seen.
                    if (sensRecuperation == PLUS_RECENTS)
                        ws = new GetMessagesWS(ChatboxPaysActivity.this, dateFrom, null);
                    else if (sensRecuperation == PLUS_ANCIENS)
                        ws = new GetMessagesWS(ChatboxPaysActivity.this, null, dateTo);
                    ws.call();
                    return ws;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ws -> {
                    // l'affichage de la progress bar est terminé à ce niveau
                    loader.setVisibility(View.GONE);
                    if (sensRecuperation == PLUS_RECENTS)
                        fetchingRecents = false;
                    else
                        fetchingAnciens = false;
                    // Polling continues only after a successful recent fetch while timerWork is
                    // set. A failed response ends the 2-second cycle until the next onResume.
                    if (ws.wsHasSucceeded()) {
                        // on planifie le passage de recupération des messages
                        if (sensRecuperation == PLUS_RECENTS && timerWork)
                            loadMoreRecents();
                        // il y avait combien de messages avant le rafraichissement ?
                        int _countSize = rowsArrayList.size();
                        int inserted = 0;
                        if (ws.wsHasSucceeded()) {
                            JSONArray mps = (JSONArray) ws.getRetourJson().get("mps");
                            for (int i=0; i<mps.length(); i++) {
                                if (mps.get(i) instanceof JSONObject) {
                                    MessageChatbox mp = new MessageChatbox((JSONObject)mps.get(i), country);
                                    // Only JSONObject entries are counted. Older messages are each
                                    // inserted at index 0, and recent ones each at the old list
                                    // size. Both ways reverse the batch order, so a batch received
                                    // newest-first ends up oldest-first in the list.
                                    inserted++;
                                    // Il faut veiller à ce que la date sélectionnée soit bonne
                                    if (dateFrom == null || mp.date.after(dateFrom))
                                        dateFrom = mp.date;
                                    if (dateTo == null || mp.date.before(dateTo))
                                        dateTo = mp.date;

                                    // on ajoute la ligne au début
                                    if (sensRecuperation == PLUS_ANCIENS)
                                        rowsArrayList.add(0, mp);
                                        // on ajoute en fin de liste
                                    else
                                        rowsArrayList.add(_countSize, mp);
                                }
                                recyclerViewAdapter.updateList(rowsArrayList); // on rafraichit !
                            }

                            // on reparcours les jours (comme les événements sont classés par date DESC)
                            // UNIQUEMENT SI AU MOINS UN ITEM EST INSERE
                            if (inserted > 0) {
                                try {
                                    // A row shows its full date only when its SHORT-formatted day
                                    // differs from the previous row's. Because lastDate starts as
                                    // "-", the first row always shows its date. For example, rows
                                    // on 3/5, 3/5 and 4/5 get true, false, true.
                                    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                                    String lastDate = "-";
                                    Log.d("chatbox", "---- REPARCOURS ---");
                                    for (int i=0; i<rowsArrayList.size(); i++){
                                        MessageChatbox _row = rowsArrayList.get(i);
                                        // Null rows are skipped and do not change lastDate.
                                        if (_row != null) {
                                            boolean displayFullDate = !df.format(_row.date).equals(lastDate);
                                            if (_row.shouldDisplayFullDate != displayFullDate)
                                                _row.shouldDisplayFullDate = displayFullDate;
                                            Log.d("mpdetail", _row.date.toString());
                                            lastDate = df.format(_row.date);
                                        }
                                    }
                                    recyclerViewAdapter.updateList(rowsArrayList); // on rafraichit !
                                } catch (Exception e) {
                                    Log.d("mpdate", "exception:" + e.getMessage());
                                }
                            }

                            // on détecte qu'il n'y a plus de messages plus anciens à charger
                            if (sensRecuperation == PLUS_ANCIENS && inserted == 0)
                                hasMoreResultAnciens = false;
                            // on positionne le curseur en bas si on vient d'ajouter un nouveau message
                            if (sensRecuperation == PLUS_RECENTS && inserted > 0) {
                                ((LinearLayoutManager)recyclerView.getLayoutManager()).setStackFromEnd(true);
                                // The scroll runs 500 ms after this callback on a separate
                                // Handler, so onPause and onStop do not cancel it. It is posted
                                // only when at least one row was inserted, so the target position
                                // is never negative.
                                new Handler().postDelayed(new ScrollToEndRunnable(ChatboxPaysActivity.this), 500);
                            }
                        } else {
                            // A failure reason of 1 sends the user to login. Any other reason only
                            // shows a toast.
                            if (ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN)
                                redirectLogin();
                            else
                                Toast.makeText(this, getString(R.string.une_erreur_est_survenue), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN)
                            redirectLogin();
                        else {
                            // This calls super directly and bypasses this class's onBackPressed,
                            // so timerWork is cleared by onPause rather than here.
                            Toast.makeText(ChatboxPaysActivity.this, getString(R.string.une_erreur_est_survenue), Toast.LENGTH_LONG).show();
                            // on quitte la page
                            super.onBackPressed();
                        }
                    }
                }, e -> {
                    loader.setVisibility(View.GONE);
                    if (sensRecuperation == PLUS_RECENTS) {
                        fetchingRecents = false;
                        loadMoreRecents();
                    } else
                        fetchingAnciens = false;
                });
    }

    /**
     * Gestion du scroll dans la liste
     */
    private void initScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // réinitialise la gestion du on scroll state changed
                hasScrollChangedState = true;
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // on recharge les anciens que si on scroll vers le haut
                if (!recyclerView.canScrollVertically(-1) && !isLoading && dy < 0 && hasScrollChangedState) {
                    // on change l'état du scroll state changed (pour pas tout faire charger d'un coup
                    hasScrollChangedState = false;
                    isLoading = true;
                    loadMoreAnciens();
                }
            }
        });
    }


    public void goAjout(View view) {
        try {
            // on va enlever le clavier d'abord
            Misc.hideKeyboard(ChatboxPaysActivity.this);

            Uri uriSelected = null;
            // control du texte
            if (textMessage.getText().length() < 2 && textMessage.getUriSelectedGif() == null && textMessage.getUriSelectedSticker() == null) {
                Toast.makeText(ChatboxPaysActivity.this, getString(R.string.saisissez_un_message_dabord), Toast.LENGTH_LONG).show();
                return;
            }
            // on peut envoyer l'un des trois : GIF, Sticker, Texte
            String message = textMessage.getText().toString().trim();
            // uri choisie pour le GIF ou le sticker
            if (textMessage.getUriSelectedGif() != null)
                uriSelected = textMessage.getUriSelectedGif();
            else if (textMessage.getUriSelectedSticker() != null)
                uriSelected = textMessage.getUriSelectedSticker();

            // on efface les valeurs dans le champ de texte
            textMessage.setText("");

            // barre de progression
            loader.setVisibility(View.VISIBLE);
            // The lambda needs an effectively final variable, and uriSelected is reassigned above.
            Uri finalUriSelected = uriSelected;

            // on envoie avec un asynchrone
            Observable.fromCallable(() -> {
                        PostMessageWS ws = new PostMessageWS(null, message, finalUriSelected);
                        ws.call();
                        return ws;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ws -> {
                        loader.setVisibility(View.INVISIBLE);
                        // The sent message is not added to the list here. It appears when the
                        // recent-messages poll fetches it.
                        if (ws.wsHasSucceeded()) {
                            // on efface les infos relatives à l'image transmise
                            textMessage.setText("");
                            mCurrentPhoto = null;
                            textMessage.eraseSelectedPicture(false);

                            // réinitialise l'image suggérée
                            Glide.with(ChatboxPaysActivity.this)
                                    .load(R.drawable.select_picture)
                                    .apply(ProxApplication.optionsGlide)
                                    .apply(RequestOptions.circleCropTransform()).into(btnSendPic);
                            btnSendPic.setVisibility(View.GONE);

                            textMessage.setText("");
                        } else {
                            if (ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN)
                                redirectLogin();
                            else {
                                Toast.makeText(ChatboxPaysActivity.this, getString(R.string.une_erreur_est_survenue), Toast.LENGTH_LONG).show();
                                textMessage.setText(message);
                            }
                        }
                    }, error -> {
                        loader.setVisibility(View.INVISIBLE);
                        Toast.makeText(ChatboxPaysActivity.this, getString(R.string.une_erreur_est_survenue), Toast.LENGTH_LONG).show();
                        textMessage.setText(message);
                    });
        } catch (Exception exc) {}
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // STOP DES TRAITEMENTS DE RAFRAICHOSSEMENT
            timerWork = false;
            // Cancels pending delayed fetches. Clearing timerWork also stops a fetch in progress
            // from rescheduling itself.
            mHandler.removeCallbacks(m_refreshRecents);
            mHandler.removeCallbacks(m_refreshOld);
        }
        catch (Exception e) {
// nothing to do
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // STOP DES TRAITEMENTS DE RAFRAICHOSSEMENT
            timerWork = false;
            mHandler.removeCallbacks(m_refreshRecents);
            mHandler.removeCallbacks(m_refreshOld);
        }
        catch (Exception e) {
// nothing to do
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts polling. The first recent fetch runs 2 seconds later, and dateFrom is kept
        // across pauses.
        loader.setVisibility(View.GONE);
        timerWork = true;
        loadMoreRecents();
    }

    private void loadMoreAnciens() {
        if (!hasMoreResultAnciens)
            return;
        // une tempo c'est pour tous les events... message va directement dans la queue des messages
        mHandler.postDelayed(m_refreshOld, 1000);
    }


    /**
     * handler pour les messages anciens
     */
    private final Runnable m_refreshOld = new Runnable() {
        @Override
        public void run() {
            // maintenant on s'occupe de charger les anciens
            // on veut récupérer au moins une ligne (si on fait le on scroll)
            int existingRows = rowsArrayList.size();
            if (!fetchingAnciens) {
                fetchingAnciens = true;
                populateData(PLUS_ANCIENS);
            }
            // isLoading is cleared as soon as the request is launched, not when it completes. It
            // therefore only blocks new triggers during the 1-second delay.
            isLoading = false;
        }
    };

    /**
     * handler pour les messages recents
     */
    private final Runnable m_refreshRecents = new Runnable() {
        @Override
        public void run() {
            // A run already taken from the queue checks timerWork again before fetching.
            if (timerWork && !fetchingRecents) {
                fetchingRecents = true;
                populateData(PLUS_RECENTS);
            }
            isLoading = false;
        }
    };
    private void loadMoreRecents() {
        if (!timerWork)
            return;
        // une tempo c'est pour tous les events... message va directement dans la queue des messages
        mHandler.removeCallbacks(m_refreshRecents);
        mHandler.postDelayed(m_refreshRecents, 2000);
    }

    /**
     * Retour à l'écran précédent
     *
     * @param view
     */
    public void goback(View view) {
        this.onBackPressed();
    }
}
