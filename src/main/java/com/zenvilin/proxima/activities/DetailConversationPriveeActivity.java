/*
 * Shows a private two-person conversation, opening either the thread held by the
 * CurrentConversationPrivee singleton or, when reached from a profile, a thread looked up by that
 * user's id. Newer batches are added at the end of rowsArrayList and older batches at its start,
 * while dateFrom and dateTo, the highest and lowest message index seen, bound the next fetch in
 * populateData. While timerWork is true, loadMoreRecents posts m_refreshRecents two seconds ahead
 * and each successful reply posts it again; scrolling to the top fetches older messages. goAjout
 * sends text, a GIF or sticker, or a photo; every web-service call runs on the io scheduler and
 * returns to the main thread.
 */
package com.zenvilin.proxima.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.zenvilin.proxima.adapters.ListeMessagesPrivesAdapter;
import com.zenvilin.proxima.buffers.CurrentConversationPrivee;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.ConversationPrivee;
import com.zenvilin.proxima.entities.MessagePrive;
import com.zenvilin.proxima.entities.UploadedPicture;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.GifEditText;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
import com.zenvilin.proxima.utilities.Misc;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;
import com.zenvilin.proxima.webservices.messages_prives.AddMessageToConversationWS;
import com.zenvilin.proxima.webservices.messages_prives.DelConversationWS;
import com.zenvilin.proxima.webservices.messages_prives.GetDerniersMessagesConversationWS;
import com.zenvilin.proxima.webservices.relations.BlockUserWS;
import com.zenvilin.proxima.webservices.tools.UploadPictureWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailConversationPriveeActivity extends ProxActivity implements WSCallback {

    RecyclerView recyclerView;
    ListeMessagesPrivesAdapter recyclerViewAdapter;

    /**
     * Direction flags for populateData: PLUS_RECENTS passes dateFrom as the third argument of
     * GetDerniersMessagesConversationWS, PLUS_ANCIENS passes dateTo as the fourth.
     */
    private final int PLUS_RECENTS = 1;
    private final int PLUS_ANCIENS = -1;

    /**
     * Gates the recents polling loop: loadMoreRecents and m_refreshRecents do nothing while it is
     * false. It is set by onResume (only with a conversation in the singleton), by a lookup that
     * returns messages and by the first successful send; back, pause, stop and conversation
     * deletion clear it.
     */
    boolean timerWork = false;

    /**
     * Messages handed to the adapter; newer batches go at the end, older batches at index 0, and
     * the same list object is passed to updateList after each change.
     */
    ArrayList<MessagePrive> rowsArrayList = new ArrayList<>();
    /**
     * Set by the scroll listener when it triggers an older fetch and cleared when either runnable
     * runs, so a second top-of-list trigger waits until then. If loadMoreAnciens returns early, it
     * stays set until the next m_refreshRecents run.
     */
    boolean isLoading = false;
    // une récupération des messages anciens est-elle en cours ?
    boolean fetchingAnciens = false;
    //
    Long dateFrom = null, dateTo = null;
    /**
     * Text field that also carries a selected GIF or sticker URI; goAjout reads all three.
     */
    GifEditText textMessage = null;
    /**
     * True when the screen was opened from a profile rather than from an existing conversation;
     * goAjout then may post by recipient id, and a successful send sets it to false.
     */
    boolean newConversation = true;
    ProgressBar loader = null;
    //

    boolean hasMoreResultAnciens = true;

    /**
     * Filled on the io thread by a photo upload in goAjout and sent with the message; a null
     * upload result aborts the send. Cleared after a successful send.
     */
    UploadedPicture uploadedPicInfos = null;

    /**
     * Id of the other participant; used to create a thread, to block and to open the profile.
     */
    String userIdDest = null;

    /**
     * btnSendPic also shows the preview of the chosen photo and is reset to the select_picture
     * icon after a send.
     */
    ImageView btnSendPic = null, ivPictureDest = null;
    TextView tvPseudoDest = null;

    /**
     * Server id of the conversation, null until known; older fetches, deletion and notification
     * removal all use it.
     */
    String threadId = null;

    /**
     * Only marks that populateData has already shown the loader once, so later polls run without
     * it. onCreate resets it to false.
     */
    boolean onResume = false;
    /**
     * Created with the activity on the main thread; both runnables are posted here so onPause and
     * onStop can cancel them.
     */
    Handler mHandler = new Handler();

    /**
     * Clears timerWork before leaving, so a pending m_refreshRecents does nothing and an in-flight
     * recents reply does not schedule another poll. goback, the permission denials and the delete
     * flows leave through here.
     */
    @Override
    public void onBackPressed() {
        timerWork = false;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_conversation_privee);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerViewAdapter = new ListeMessagesPrivesAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);

        initScrollListener();
        textMessage = findViewById(R.id.texte_commentaire);
        loader = findViewById(R.id.progress_bar_loading_comms);
        btnSendPic = findViewById(R.id.select_picture_com);
        ivPictureDest = findViewById(R.id.picture_dest);
        tvPseudoDest = findViewById(R.id.pseudo_dest);

        onResume = false;

        textMessage.setImageViewer(btnSendPic);

        // With no conversation in the singleton, the screen was reached from a profile: the
        // recipient comes from UserProfile's last viewed profile, and if that is null the screen
        // closes at once.
        if (CurrentConversationPrivee.getInstance().getConversation() == null) {
            newConversation = true;
            if (UserProfile.getInstance().getLastUserProfileViewed() == null) {
                Toast.makeText(this, R.string.cet_utilisateur_nest_plus_dispo, Toast.LENGTH_LONG).show();
                // Calls the superclass directly, so timerWork, still false, is not touched;
                // nothing else in onCreate runs after this branch.
                super.onBackPressed();
            } else {
                userIdDest = UserProfile.getInstance().getLastUserProfileViewed().id;
                tvPseudoDest.setText(UserProfile.getInstance().getLastUserProfileViewed().getPseudo(this));

                // The signature is the number of whole days since the epoch (milliseconds divided
                // by 86400000), so the cached avatar is kept for the rest of the day and reloaded
                // once the day changes; for example 172800000 ms gives 2.
                Glide.with(this)
                        .load(User.getFullUrlImageWithExtension(UserProfile.getInstance().getLastUserProfileViewed().id, false, false))
                        .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / 86400000).intValue())).apply(ProxApplication.optionsGlide)
                        .placeholder(R.drawable.icon_edit_profile_1)
                        .apply(RequestOptions.circleCropTransform())
                        .into(ivPictureDest);


                // threadId stays null until tryFetchConversationWithUserId sets it from the thread
                // found for this user, if any.
                threadId = null;
                tryFetchConversationWithUserId(userIdDest);
            }
        } else {

            //charger la conversation demandee
            newConversation = false;

            // An existing conversation gives the participant's pseudo and id and the thread id
            // directly, so no lookup runs; the first fetch comes from onResume.
            tvPseudoDest.setText(CurrentConversationPrivee.getInstance().getConversation().participantConv2Personnes.pseudo);
            userIdDest = CurrentConversationPrivee.getInstance().getConversation().participantConv2Personnes.id;
            threadId = CurrentConversationPrivee.getInstance().getConversation().id;

            Glide.with(this)
                    .load(User.getFullUrlImageWithExtension(CurrentConversationPrivee.getInstance().getConversation().participantConv2Personnes.id, false, ConfigFactory.getInstance().getUid().equals(CurrentConversationPrivee.getInstance().getConversation().participantConv2Personnes.id)))
                    .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / 86400000).intValue())).apply(ProxApplication.optionsGlide)
                    .placeholder(R.drawable.icon_edit_profile_1)
                    .apply(RequestOptions.circleCropTransform())
                    .into(ivPictureDest);

            // Only in this branch does the keyboard's Done action send the message; a screen
            // opened from a profile sends through the button only.
            textMessage.setImeOptions(EditorInfo.IME_ACTION_DONE);

            textMessage.setSingleLine(true);
            textMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    if (id == EditorInfo.IME_ACTION_DONE) {
                        goAjout(null);
                        return true;
                    }
                    return false;
                }
            });
        }

    }

    /**
     * Asks for confirmation, then deletes the thread on the io thread. The result is not
     * inspected: once the call returns, the done toast shows and the screen closes, while a thrown
     * error is ignored and leaves the screen open.
     */
    public void supprimer(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.supprimer_cette_conversation);
        alertDialogBuilder.setMessage(R.string.supprimer_conv_disclaimer);

        alertDialogBuilder.setPositiveButton(R.string.oui, (dialog, id) -> {
            Observable.fromCallable(() -> {
                        //supprimer la conv coter serveur
                        DelConversationWS delConv = new DelConversationWS(null, threadId);
                        delConv.call();
                        return delConv;
                    }
            ).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(delConv -> {
                        Toast.makeText(DetailConversationPriveeActivity.this, R.string.cest_fait, Toast.LENGTH_LONG).show();
                        DetailConversationPriveeActivity.this.onBackPressed();
                    }, t -> {
                    });

            dialog.dismiss();
        });

        alertDialogBuilder.setNegativeButton(R.string.annuler, (dialog, id) -> {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * finish removes this screen, so leaving the profile does not come back here; the "userid"
     * extra carries the other participant's id.
     */
    public void goProfil(View view) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("userid", userIdDest);
        startActivity(intent);
        finish();
    }

    public void showContextualMenu(View view) {
        // This is read when the menu opens. The block dialog title uses its participant, or the
        // shown pseudo when the singleton holds no conversation.
        final ConversationPrivee c = CurrentConversationPrivee.getInstance().getConversation();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Choice 0 blocks and choice 1 deletes; the branches below depend on this order.
        CharSequence[] zeChoices = new CharSequence[]{getString(R.string.bloquer_cette_personne), getString(R.string.supprimer_cette_conversation)};

        builder.setItems(zeChoices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int choice) {
                dialog.dismiss();
                if (choice == 0) {
                    //demander confirmation
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DetailConversationPriveeActivity.this);
                    alertDialogBuilder.setTitle(c != null ? c.participantConv2Personnes.pseudo : tvPseudoDest.getText());
                    alertDialogBuilder.setMessage(getString(R.string.confirm_bloc_mp_delete_all_convs));

                    alertDialogBuilder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Blocking runs only after this second confirmation.
                            bloquerUtilisateur();
                            dialog.dismiss();
                        }
                    });

                    alertDialogBuilder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    });

                    AlertDialog dialog2 = alertDialogBuilder.create();
                    dialog2.show();

                } else if (choice == 1) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DetailConversationPriveeActivity.this);
                    alertDialogBuilder.setTitle(R.string.supprimer_cette_conversation);
                    alertDialogBuilder.setMessage(R.string.confirm_supp_histo_mp);

                    alertDialogBuilder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // supprimerConversationPrivee closes the screen itself once the server
                            // replies.
                            supprimerConversationPrivee();
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    });

                    alertDialogBuilder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    });

                    AlertDialog dialog2 = alertDialogBuilder.create();
                    dialog2.show();
                }
            }
        });
        builder.show();
    }


    /**
     * Blocks the other participant on the io thread and returns at once without a recipient id.
     * Success shows a toast and keeps the screen open; NOT_LOGGED_IN goes to login; any other
     * failure, or a thrown error, is silent.
     */
    private void bloquerUtilisateur() {
        if (userIdDest == null) return;

        Observable.fromCallable(() -> {
                    BlockUserWS wsc = new BlockUserWS(null, userIdDest);
                    wsc.call();
                    return wsc;
                }
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(wsc -> {
                    if (wsc.wsHasSucceeded()) {
                        Toast.makeText(DetailConversationPriveeActivity.this, R.string.cest_fait, Toast.LENGTH_LONG).show();
                    } else {
                        if (wsc.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                            redirectLogin();
                        }
                    }
                }, t -> {
                });
    }


    /**
     * Needs a known thread. Polling is stopped first, so a pending m_refreshRecents does nothing
     * during deletion, and it stays stopped whatever the outcome. Success and ordinary failures
     * both close the screen, NOT_LOGGED_IN redirects to login, and a thrown error is ignored.
     */
    private void supprimerConversationPrivee() {
        if (threadId == null) return;
        timerWork = false;


        Observable.fromCallable(() -> {
                    //supprimer la conv coter serveur
                    DelConversationWS delConv = new DelConversationWS(null, threadId);
                    delConv.call();
                    return delConv;
                }
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(delConv -> {
                    if (delConv.wsHasSucceeded()) {
                        Toast.makeText(DetailConversationPriveeActivity.this, R.string.conversation_supprimeee, Toast.LENGTH_LONG).show();
                        DetailConversationPriveeActivity.this.onBackPressed();

                    } else {
                        if (delConv.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                            redirectLogin();
                        } else {
                            DetailConversationPriveeActivity.this.onBackPressed();
                        }
                    }
                }, t -> {
                });
    }

    /**
     * Cherche une conversation existante avec l'utilisateur donne
     *
     * @param userId
     */
    private void tryFetchConversationWithUserId(final String userId) {
        // The loader stays visible until the lookup answers, with success or error.
        loader.setVisibility(View.VISIBLE);

        Observable.fromCallable(() -> {
                    // The two-argument constructor looks the thread up by the other user's id
                    // rather than by thread id.
                    GetDerniersMessagesConversationWS ws = new GetDerniersMessagesConversationWS(this, userId);
                    ws.call();
                    return ws;
                }
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getDerniersMessagesConversationWS -> {
                    loader.setVisibility(View.GONE);

                    if (getDerniersMessagesConversationWS.wsHasSucceeded()) {
                        //juste   utilisable pour afficher ou pas la suite de la recherche conv avec userId
                        //sinon par contre utilisable pour choper la conv avec le userId
                        threadId = getDerniersMessagesConversationWS.getThreadId();

                        if (threadId != null) {

                            // Entries that are not JSON objects are skipped and not counted in
                            // nbrMsgs.
                            JSONArray descriptifsMps = (JSONArray) getDerniersMessagesConversationWS.getRetourJson().get("mps");
                            int nbrMsgs = 0;

                            for (int i = 0; i < descriptifsMps.length(); i++) {
                                if (descriptifsMps.get(i) instanceof JSONObject) {

                                    MessagePrive c = new MessagePrive((JSONObject) descriptifsMps.get(i), threadId);
                                    nbrMsgs++;

                                    Log.d("chat", "chargememt mp index " + c.messageIdx.toString());

                                    // dateFrom keeps the highest index and dateTo the lowest; both
                                    // start null and only widen. Example: indices 40, 45 and 41
                                    // leave dateFrom 45 and dateTo 40.
                                    if (dateFrom == null || c.messageIdx > dateFrom) dateFrom = c.messageIdx;
                                    if (dateTo == null || c.messageIdx < dateTo) dateTo = c.messageIdx;
                                    // Each message goes to index 0, so the list ends in the
                                    // reverse of the reply's order: entries m1, m2, m3 leave [m3,
                                    // m2, m1].
                                    rowsArrayList.add(0, c);
                                }
                            }

                            // Only a thread with at least one message starts polling and focuses
                            // the field; a thread with none leaves timerWork false until the first
                            // send.
                            if (nbrMsgs > 0) {
                                recyclerViewAdapter.updateList(rowsArrayList);
                                ((LinearLayoutManager) recyclerView.getLayoutManager()).setStackFromEnd(true);
                                recyclerView.smoothScrollToPosition(recyclerViewAdapter.getItemCount());

                                // Starting timerWork here begins the two-second recents loop from
                                // dateFrom.
                                timerWork = true;
                                loadMoreRecents();
                                textMessage.requestFocus();
                            }

                        } else {
                            //commencer une nouvelle conversation avec
                            String message = getResources().getString(R.string.commencer_mp);
                            // The _PSEUDO_ placeholder in the string resource is replaced by the
                            // recipient's pseudo.
                            message = message.replace("_PSEUDO_", UserProfile.getInstance().getLastUserProfileViewed().getPseudo(this));
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(message);
                            // Yes only dismisses, leaving the user on the empty screen to write
                            // the first message; Cancel closes the screen.
                            builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    try {
                                        DetailConversationPriveeActivity.this.onBackPressed();
                                        dialog.dismiss();
                                    } catch (Exception e) {

                                    }
                                }
                            });

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    } else {
                        if (getDerniersMessagesConversationWS.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                            redirectLogin();
                        } else {
                            Toast.makeText(this, R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
                        }
                    }
                }, t -> {
                    // A thrown error only hides the loader; no thread is set and polling does not
                    // start.
                    loader.setVisibility(View.GONE);
                });
    }

    /**
     * Fetches one batch in the given direction and merges it into rowsArrayList. It is called only
     * from the two runnables on mHandler's main thread; the reply handler reschedules recents
     * polling and clears fetchingAnciens for older fetches.
     */
    protected synchronized void populateData(final int sensRecuperation) {

        // Once an older fetch has returned nothing, hasMoreResultAnciens stays false for this
        // activity, so further older requests stop here.
        if(sensRecuperation == PLUS_ANCIENS && !hasMoreResultAnciens) return ;

        // The loader is shown only for the first fetch of this activity, not for each poll.
        if (!onResume) {
            loader.setVisibility(View.VISIBLE);
            onResume = true;
        }

        Observable.fromCallable(() -> {
                    GetDerniersMessagesConversationWS ws = null;

                    if (sensRecuperation == PLUS_RECENTS) {
                        // Newer messages are requested with dateFrom and older ones with dateTo,
                        // the highest and lowest index held.
                        ws = new GetDerniersMessagesConversationWS(this, threadId, dateFrom, null);
                    } else if (sensRecuperation == PLUS_ANCIENS) {
                        ws = new GetDerniersMessagesConversationWS(this, threadId, null, dateTo);
                    }

                    //puisqu'on visionne la conv alors on enleve la notif correspondante s'il y a lieu
                    ws.call();
                    // This runs on the io thread after every fetch, including each two-second
                    // poll.
                    LastNotifications.getInstance().removeNotif("mp", threadId);
                    return ws;
                }
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(messagesConversationWS -> {
                    loader.setVisibility(View.GONE);
                    // Cleared before anything else so a later scroll can request older messages
                    // again, whatever this reply holds.
                    if (sensRecuperation == PLUS_ANCIENS) fetchingAnciens = false;

                    if (messagesConversationWS.wsHasSucceeded()) {

                        // The next poll is scheduled before the batch is parsed, so each
                        // successful reply keeps the two-second loop going, while an unsuccessful
                        // reply ends it.
                        if (sensRecuperation == PLUS_RECENTS && timerWork)
                            loadMoreRecents();

                        // Size before this batch. Newer messages are each inserted at this fixed
                        // index, so a batch a, b on a list of 5 ends as b at index 5 and a at
                        // index 6, reversed like the older batches inserted at index 0.
                        int rowsNbReference = rowsArrayList.size();
                        if (messagesConversationWS.wsHasSucceeded()) {

                            JSONArray descriptifsMps = (JSONArray) messagesConversationWS.getRetourJson().get("mps");
                            int nbrMsgs = 0;

                            for (int i = 0; i < descriptifsMps.length(); i++) {
                                if (descriptifsMps.get(i) instanceof JSONObject) {

                                    MessagePrive c = new MessagePrive((JSONObject) descriptifsMps.get(i), threadId);
                                    nbrMsgs++;

                                    if (dateFrom == null || c.messageIdx > dateFrom)
                                        dateFrom = c.messageIdx;
                                    if (dateTo == null || c.messageIdx < dateTo)
                                        dateTo = c.messageIdx;

                                    if (sensRecuperation == PLUS_ANCIENS)
                                        rowsArrayList.add(0, c);
                                    else
                                        rowsArrayList.add(rowsNbReference, c);
                                }
                                // updateList runs once per array entry, skipped entries included,
                                // and again after the date pass when any message was parsed.
                                recyclerViewAdapter.updateList(rowsArrayList);
                            }

                            if (nbrMsgs > 0) {

                                //recharger tout pour retrancher les dates
                                try {
                                    // Recomputes shouldDisplayFullDate over the whole list, since
                                    // a batch at the start changes which message comes first on
                                    // its day. A message gets true when its SHORT date in the
                                    // default locale differs from the previous message's; lastDate
                                    // starts as "-" so the first message gets true. Example: dates
                                    // d1, d1, d2 give true, false, true.
                                    DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                                    Log.d("mpdetail", "---- REPARCOURS ---");
                                    String lastDate = "-"; //default
                                    for (int i = 0; i < rowsArrayList.size(); i++) {
                                        MessagePrive c = rowsArrayList.get(i);
                                        if (c != null) {
                                            String mpD = formatter.format(c.date);

                                            boolean displayFullDate = !mpD.equals(lastDate);

                                            if (!(c.shouldDisplayFullDate == displayFullDate)) {
                                                c.shouldDisplayFullDate = displayFullDate;
                                            }
                                            lastDate = mpD;
                                            Log.d("mpdetail", c.date.toString());
                                        }
                                    }
                                    recyclerViewAdapter.updateList(rowsArrayList);
                                } catch (Exception e) {
                                    Log.d("mpdate", "exception:" + e.getMessage());
                                }
                            }

                            // An empty older batch marks the start of the conversation as reached.
                            if (sensRecuperation == PLUS_ANCIENS && nbrMsgs == 0) {
                                hasMoreResultAnciens = false;
                            }

                            // A new recents batch pins the list to the bottom; the scroll runs 500
                            // ms later on a new Handler, not mHandler, so onPause and onStop do
                            // not cancel it.
                            if (sensRecuperation == PLUS_RECENTS && nbrMsgs > 0) {
                                ((LinearLayoutManager) recyclerView.getLayoutManager()).setStackFromEnd(true);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        recyclerView
                                                .getLayoutManager()
                                                .scrollToPosition(recyclerViewAdapter.getItemCount() - 1);
                                    }
                                }, 500);
                            }
                        } else {
                            if (messagesConversationWS.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                                redirectLogin();
                            } else {
                                Toast.makeText(this, R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (messagesConversationWS.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                            redirectLogin();
                        } else {
                            Toast.makeText(this, R.string.une_erreur_est_survenue, Toast.LENGTH_LONG).show();
                            // Any other failed reply, in either direction, shows an error and
                            // closes the screen through the superclass.
                            super.onBackPressed();
                        }
                    }
                }, t -> {
                    // A thrown error restarts the recents loop while timerWork is set, unlike an
                    // unsuccessful reply, which ends it.
                    loader.setVisibility(View.GONE);
                    if (sensRecuperation == PLUS_ANCIENS) fetchingAnciens = false;
                    if (sensRecuperation == PLUS_RECENTS && timerWork) {
                        mHandler.removeCallbacks(m_refreshRecents);
                        loadMoreRecents();
                    }
                });
    }

    /**
     * Triggers an older fetch when the list cannot scroll further up, the gesture moves upward (dy
     * < 0), isLoading is clear and the scroll state has changed since the last trigger, so there
     * is at most one trigger per scroll state change.
     */
    private void initScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);
                if (!recyclerView.canScrollVertically(-1) && !isLoading && dy < 0) {
                    if(hasScrollChangedState) {
                        hasScrollChangedState = false;
                        isLoading = true;
                        DetailConversationPriveeActivity.this.loadMoreAnciens();
                    }

                }

            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any state change, whether dragging, settling or idle, re-arms the trigger.
                hasScrollChangedState = true;
            }
        });
    }
    /**
     * Starts true so the first upward scroll at the top can trigger.
     */
    private boolean hasScrollChangedState = true;

                                            /*extraction de photo */

    public void showTakePicMenu(View view) {
        // Choice 0 goes through the camera and its permissions, choice 1 through the gallery
        // picker.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.inserer_image_depuis);

        CharSequence[] zeChoices = new CharSequence[]{getString(R.string.lappareil_photo), getString(R.string.votre_galerie)};

        builder.setItems(zeChoices, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int choice) {
                dialog.dismiss();

                if (choice == 0) {
                    DetailConversationPriveeActivity.this.launchTakePhoto();
                } else if (choice == 1) {
                    launchDialogPictureChooser();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Rescaled bitmap decoded from the last chosen photo; onActivityResult compresses it into the
     * file that goAjout uploads.
     */
    Bitmap photo;

    /**
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each code matches the check that asked for it. A grant retries the same launch; an empty
        // or denied result shows a toast and closes the whole conversation screen.
        switch (requestCode) {
            case ProxApplication.MY_PERMISSIONS_REQUEST_CAMERA: { //1 -> appareil photo
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchTakePhoto();

                } else {
                    Toast.makeText(getApplicationContext(), R.string.permission_camera, Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
                return;
            }
            case ProxApplication.MY_PERMISSIONS_REQUEST_READ_STORAGE: { //2 -> photo picker
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchDialogPictureChooser();

                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_read_storage), Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
                return;
            }
            case ProxApplication.MY_PERMISSIONS_REQUEST_WRITE_STORAGE: { //3 -> ecriture stockage pour la prise de photo
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // launchTakePhoto checks storage again and then the camera, so a camera
                    // request can follow this grant.
                    launchTakePhoto();

                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_write_storage), Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
                return;
            }
        }
    }

    /**
     * Prendre une photo avec l'appareil
     */
    @Override
    public void launchTakePhoto() {
        // Storage write permission is checked before the camera; when either check returns false,
        // a toast names it, and a later grant reaches onRequestPermissionsResult, which calls this
        // method again.
        if (ProxApplication.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, ProxApplication.MY_PERMISSIONS_REQUEST_WRITE_STORAGE, R.string.permission_write_storage, this)) {
            if (ProxApplication.checkPermissions(Manifest.permission.CAMERA, ProxApplication.MY_PERMISSIONS_REQUEST_CAMERA, R.string.permission_camera, this)) {
                dispatchTakePictureIntent();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_camera), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_write_storage), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param view
     */
    public void selectCommentPic(View view) {
        // Opens the same menu as showTakePicMenu and takes a View like the other click handlers.
        showTakePicMenu(view);
    }


    /**
     * Picture chooser (from gallery)
     */
    public void launchDialogPictureChooser() {

        // Request code 2 marks a gallery pick in onActivityResult.
        if (ProxApplication.checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, ProxApplication.MY_PERMISSIONS_REQUEST_READ_STORAGE, R.string.permission_read_storage, this)) {
            Intent intent = new Intent()
                    .setType("image/*")
                    .setAction(Intent.ACTION_GET_CONTENT);

            startActivityForResult(intent, 2);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_read_storage), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 2 is the gallery pick from launchDialogPictureChooser; for REQUEST_IMAGE_CAPTURE,
        // mCurrentPhoto is used as already set.
        if (requestCode == 2 || requestCode == REQUEST_IMAGE_CAPTURE) { //photo gallery - photo appareil
            try {
                if (resultCode == Activity.RESULT_OK) {

                    if (requestCode == 2) {
                        //deplacer le contenu vers un fichier temporaire
                        if (data == null) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.aucune_photo_prise), Toast.LENGTH_LONG).show();
                            mCurrentPhoto = null;
                            return;
                        }
                        // The picked content is copied in 1024-byte chunks into a temp file in the
                        // cache directory, so the steps below treat gallery and camera photos
                        // alike as a file path.
                        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                            mCurrentPhoto = File.createTempFile("PROXphoto", ".jpg", getCacheDir());
                            try (FileOutputStream out = new FileOutputStream(mCurrentPhoto)) {
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = in.read(buf)) != -1) {
                                    out.write(buf, 0, len);
                                }
                                out.flush();
                            }
                        } catch (Exception e) {

                            try {
                                mCurrentPhoto = null;
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                                Log.d("dcpa", "oups");
                            } catch (Exception e1) {

                            }
                        }
                    }

                    // A decoding or rescaling failure, including a null mCurrentPhoto, clears the
                    // photo and stops here.
                    try {
                        //charge la nouvelle photo et la redimensionne
                        photo = rescaleBitmap(BitmapFactory.decodeFile(mCurrentPhoto.getAbsolutePath()));
                    } catch (Exception e) {
                        mCurrentPhoto = null;
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        // The rescaled bitmap is written as JPEG at quality 80 into a second temp
                        // file, the source EXIF is copied onto it, and mCurrentPhoto then points
                        // to it; goAjout uploads this file.
                        File fresized = File.createTempFile("PROXphoto_compressed", ".jpg", getCacheDir());
                        try (FileOutputStream out = new FileOutputStream(fresized)) {
                            photo.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            out.flush();
                        }
                        //copie des exif
                        copyExif(mCurrentPhoto.getAbsolutePath(), fresized.getAbsolutePath());
                        mCurrentPhoto = fresized;
                    } catch (Exception e) {
                        try {
                            mCurrentPhoto = null;
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                        } catch (Exception e2) {

                        }
                    }
                    //mettre l'image dans le last step
                    try {
                        // btnSendPic becomes the preview of the photo to send.
                        btnSendPic.setVisibility(View.VISIBLE);
                        Glide.with(this).load(mCurrentPhoto.getAbsolutePath()).apply(ProxApplication.optionsGlide).into(btnSendPic);
                    } catch (Exception e) {
                        mCurrentPhoto = null;
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.une_erreur_est_survenue_pendant_lenvoi_de_photo), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A cancelled or failed result clears the photo.
                    mCurrentPhoto = null;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_manquante), Toast.LENGTH_LONG).show();
                }
            }catch (Exception e){

            }
        }
    }

    /**
     * Envoie d'un message a un destinataire
     *
     * @param view
     */
    public void goAjout(View view) {
        // Sends the current text, GIF or sticker, and photo. A new conversation posts by thread id
        // when the lookup found a thread, otherwise by recipient id, and on success records the
        // created thread in the singleton; an existing conversation posts to the singleton's
        // thread id. Exceptions thrown on the main thread are swallowed.
        try {
            Misc.hideKeyboard(this);
            // Rejects only when the raw text is shorter than 2 characters and no photo, GIF or
            // sticker is set: "a" alone is refused, while "ok", or "a" with a GIF, is sent.
            if (textMessage.getText().length() < 2 && mCurrentPhoto == null && this.textMessage.getUriSelectedGif() == null && this.textMessage.getUriSelectedSticker() == null) {
                Toast.makeText(this, getString(R.string.saisissez_un_message_dabord), Toast.LENGTH_LONG).show();
                return;
            }
            final String message = textMessage.getText().toString().trim();

            final Uri uriGif;
            // A GIF takes precedence over a sticker; only one URI is sent.
            if (this.textMessage.getUriSelectedGif() != null) uriGif = this.textMessage.getUriSelectedGif();
            else if (this.textMessage.getUriSelectedSticker() != null) uriGif = this.textMessage.getUriSelectedSticker();
            else uriGif = null;

            // The field is cleared at once and the trimmed message restored on failure, except for
            // BLOCKED and NOT_LOGGED_IN.
            textMessage.setText("");
            loader.setVisibility(View.VISIBLE);
            if (newConversation) {
                //telecharger le fichier
                Observable.fromCallable(() -> {
                    // In this branch a photo is uploaded even when a GIF or sticker is also set; a
                    // null upload result throws, which reaches the error handler and restores the
                    // text.
                    if (mCurrentPhoto != null) {

                        //upload la photo via le ws general
                        UploadPictureWS wsResult = new UploadPictureWS(null, mCurrentPhoto, null, "mp");
                        wsResult.call();
                        uploadedPicInfos = wsResult.getUploadedPicInfos();
                        if (uploadedPicInfos == null) throw new Exception("upload");
                    }

                    AddMessageToConversationWS mcc;

                    // threadId is set when the lookup found a thread; otherwise the message goes
                    // to userIdDest, and the reply's created thread id is read on success.
                    if (threadId == null)
                        mcc = new AddMessageToConversationWS(null, null, message, uploadedPicInfos, userIdDest, uriGif);
                    else
                        mcc = new AddMessageToConversationWS(null, threadId, message, uploadedPicInfos, null, uriGif);

                    //send a message
                    mcc.call();
                    return mcc;
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(mcc -> {
                            loader.setVisibility(View.INVISIBLE);
                            if (mcc.wsHasSucceeded()) {
                                textMessage.setText("");
                                mCurrentPhoto = null;
                                textMessage.eraseSelectedPicture(false);
                                uploadedPicInfos = null;
                                Glide.with(this).load(getResources().getDrawable(R.drawable.select_picture)).apply(ProxApplication.optionsGlide).apply(RequestOptions.circleCropTransform()).into(btnSendPic);

                                // From here the conversation counts as existing: later sends take
                                // the other branch, and onResume restarts polling because the
                                // singleton now holds it.
                                newConversation = false;
                                threadId = mcc.getCreatedThreadId();

                                //creer la conv dans le singleton
                                CurrentConversationPrivee.getInstance().setConversation(new ConversationPrivee(threadId, UserProfile.getInstance().getLastUserProfileViewed()));

                                // Polling starts only if not already running, for example when the
                                // lookup found a thread with no messages.
                                if (!timerWork) {
                                    timerWork = true;
                                    loadMoreRecents();
                                }
                                textMessage.setText("");
                            } else {
                                // A BLOCKED reply closes the screen.
                                if (mcc.getReasonForFailure() == BaseWS.BLOCKED) {
                                    Toast.makeText(DetailConversationPriveeActivity.this, R.string.le_destinataire_vous_a_bloque, Toast.LENGTH_LONG).show();
                                    DetailConversationPriveeActivity.this.onBackPressed();

                                } else if (mcc.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                                    redirectLogin();

                                } else {
                                    textMessage.setText(message);
                                    Toast.makeText(DetailConversationPriveeActivity.this, R.string.desole_ilyaeuunsouci_reessayez, Toast.LENGTH_LONG).show();
                                }
                            }
                        }, t -> {
                            loader.setVisibility(View.INVISIBLE);
                            textMessage.setText(message);
                            Toast.makeText(DetailConversationPriveeActivity.this, R.string.desole_ilyaeuunsouci_reessayez, Toast.LENGTH_LONG).show();
                        });
            } else {
                //action d'envoi du message
                //traiter la photo

                Observable.fromCallable(() -> {

                    // Here a GIF or sticker prevents the photo upload.
                    if (mCurrentPhoto != null && uriGif == null) {
                        //upload la photo via le ws general
                        UploadPictureWS wsResult = new UploadPictureWS(null, mCurrentPhoto, null, "mp");
                        wsResult.call();
                        uploadedPicInfos = wsResult.getUploadedPicInfos();
                        if (uploadedPicInfos == null) throw new Exception("upload");
                    }

                    // Posts to the singleton's conversation id, which onCreate also copied into
                    // threadId.
                    AddMessageToConversationWS mcc = new AddMessageToConversationWS(null, CurrentConversationPrivee.getInstance().getConversation().id, message, uploadedPicInfos, null, uriGif);

                    //send a message
                    mcc.call();
                    return mcc;
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(mcc -> {
                            loader.setVisibility(View.INVISIBLE);
                            if (mcc.wsHasSucceeded()) {
                                textMessage.setText("");
                                mCurrentPhoto = null;
                                uploadedPicInfos = null;
                                textMessage.eraseSelectedPicture(false);
                                Glide.with(this).load(getResources().getDrawable(R.drawable.select_picture)).apply(ProxApplication.optionsGlide).apply(RequestOptions.circleCropTransform()).into(btnSendPic);
                                textMessage.setText("");
                            } else {
                                if (mcc.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                                    redirectLogin();
                                } else {
                                    textMessage.setText(message);
                                    Toast.makeText(DetailConversationPriveeActivity.this, R.string.desole_ilyaeuunsouci_reessayez, Toast.LENGTH_LONG).show();
                                }
                            }
                        }, t -> {
                            loader.setVisibility(View.INVISIBLE);
                            textMessage.setText(message);
                            Toast.makeText(DetailConversationPriveeActivity.this, R.string.desole_ilyaeuunsouci_reessayez, Toast.LENGTH_LONG).show();
                        });
            }
        }catch (Exception e) {}
    }


    /**
     * Stops polling and cancels both pending runnables; an in-flight reply then finds timerWork
     * false and does not reschedule.
     */
    @Override
    protected void onStop() {
        super.onStop();

        try {
            timerWork = false;
            mHandler.removeCallbacks(m_refreshRecents);
            mHandler.removeCallbacks(m_refreshOld);
        } catch (Exception e) {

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

    /**
     * Same as onStop: polling stops and both pending runnables are cancelled.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            timerWork = false;
            mHandler.removeCallbacks(m_refreshRecents);
            mHandler.removeCallbacks(m_refreshOld);
        } catch (Exception e) {

        }
    }

    /**
     * Polling restarts only when the singleton holds a conversation, so a profile-opened screen
     * waits for the lookup or the first send. For an existing conversation this is also the first
     * load, two seconds after the screen appears.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loader.setVisibility(View.GONE);

        if (CurrentConversationPrivee.getInstance().getConversation() != null) {
            timerWork = true;
            loadMoreRecents();
        }
    }

    /**
     * Posts m_refreshOld one second later without removing an earlier post; fetchingAnciens keeps
     * overlapping posts from fetching twice.
     */
    private void loadMoreAnciens() {
        if (threadId == null) return;
        if (!hasMoreResultAnciens) return;

        mHandler.postDelayed(m_refreshOld, 1000);
    }

    /**
     * Removing first keeps at most one pending poll, whichever caller asks.
     */
    private void loadMoreRecents() {
        if (!timerWork) return;
        mHandler.removeCallbacks(m_refreshRecents);
        mHandler.postDelayed(m_refreshRecents, 2000);

    }

    /**
     * Skips the fetch while an older request is still in flight.
     */
    private final Runnable m_refreshOld = new Runnable() {
        public void run() {
            if (!fetchingAnciens) {
                fetchingAnciens = true;
                populateData(PLUS_ANCIENS);
            }
            // isLoading is cleared as soon as the request is started; fetchingAnciens stays set
            // until its response arrives.
            isLoading = false;
        }
    };

    /**
     * timerWork is checked again because back and deletion clear it without cancelling this post;
     * clearing isLoading also releases a scroll trigger whose older fetch never started.
     */
    private final Runnable m_refreshRecents = new Runnable() {
        public void run() {
            if (timerWork) populateData(PLUS_RECENTS);
            isLoading = false;
        }
    };



    /**
     * Routes the back button through onBackPressed so polling stops.
     */
    public void goback(View view) {
        onBackPressed();
    }
}
