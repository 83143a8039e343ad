/*
 * Builds the rows of a private-message list that mixes existing two-person conversations with
 * followed users who have no conversation yet. setData merges both sources into pairs, either
 * (conversation, null) or (null, user), keeps that merge as the unfiltered base, and shows it
 * through updateList, which diffs against the displayed list and dispatches the changes.
 * filtreContenant and defiltreTout switch the displayed list between a substring-filtered subset
 * of the base and the whole base. Binding a row makes a tap open the conversation screen, either
 * directly or after fetching the user's profile on a background thread, and offers deletion of
 * existing conversations behind a confirmation dialog. setData has to run before rows bind,
 * because binding reads the calling activity and notification set that it stores.
 */
package com.zenvilin.proxima.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.DetailConversationPriveeActivity;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.activities.RechercheUserActivity;
import com.zenvilin.proxima.buffers.CurrentConversationPrivee;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.ConversationPrivee;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.messages_prives.DelConversationWS;
import com.zenvilin.proxima.webservices.users.GetProfileWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ListeConversationsPriveesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * List currently shown. updateList changes it in place with clear and addAll, so the object
     * itself is kept. A null entry is drawn as a loading row.
     */
    public List<Pair<ConversationPrivee, User>> mItemList;
    /**
     * Unfiltered merge built by setData. Each filter starts from this list, so two filters in a
     * row do not narrow each other's results.
     */
    public  List<Pair<ConversationPrivee, User>> mItemListBase;

    /**
     * Ids of conversations whose row shows the notification icon instead of the delete icon. The
     * set passed to setData is stored as is and read on every bind.
     */
    public HashSet<String> convsAvecNotif;

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * Stays null until setData. Binding uses it for strings, dialogs and navigation.
     */
    protected ProxActivity activiteAppelante = null;

    public ListeConversationsPriveesAdapter() {

        mItemList = new ArrayList<>();
        mItemListBase = new ArrayList<>();
    }


    /**
     * Conversations come first in their given order, then each followed user who is not already
     * the participant of a listed conversation. Example: conversations A with u1 and B with u2,
     * follows u1 and u3, gives (A,null), (B,null), (null,u3). A conversation with no participant
     * is still listed but excludes no user.
     */
    public void setData(List<ConversationPrivee> conversationsPriveesToDraw, List<User> abonnements, ProxActivity activiteAppelante, HashSet<String> convsAvecNotif) {

        HashSet<String> idUsersDejaEnConversation = new HashSet<>();

        List<Pair<ConversationPrivee, User>> pairsConvUsersToDraws = new ArrayList<>();
        for(ConversationPrivee convEnCours : conversationsPriveesToDraw){
            pairsConvUsersToDraws.add(Pair.create(convEnCours,(User) null));
            if (convEnCours.participantConv2Personnes != null) {
                idUsersDejaEnConversation.add(convEnCours.participantConv2Personnes.id);
            }
        }
        for(User abonnementEnCours : abonnements){
            if(idUsersDejaEnConversation.contains(abonnementEnCours.id)) continue;
            pairsConvUsersToDraws.add(Pair.create(null, abonnementEnCours));
        }

        // The base is a separate copy, because updateList copies the same pairs into mItemList,
        // and later clears of mItemList must not empty the base.
        mItemListBase = new ArrayList<>(pairsConvUsersToDraws);

        // Stored before updateList dispatches changes, since the rows it triggers read these
        // fields when they bind.
        this.activiteAppelante = activiteAppelante;
        this.convsAvecNotif = convsAvecNotif;

        updateList(pairsConvUsersToDraws);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Item holders receive the activity and notification set held by the adapter at the time
        // the view is inflated.
        View v = null;
        if (viewType == VIEW_TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversation_privee, parent, false);
            return new ItemViewHolder(v, this.activiteAppelante, this.convsAvecNotif, this);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            populateItemRows((ItemViewHolder) holder, position);
        } else if (holder instanceof LoadingViewHolder) {
            showLoadingView((LoadingViewHolder) holder, position);
        }
    }

    @Override
    public int getItemCount() {

        // A null list counts as empty instead of throwing.
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {

        // setData never inserts null, so a loading row appears only if a caller passes a list
        // containing null to updateList.
        return mItemList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    private void populateItemRows(ItemViewHolder viewHolder, int position) {
        final Pair<ConversationPrivee, User> comm = mItemList.get(position);

        StringBuilder infoBuilder = new StringBuilder();
        final String ffParticipantId;
        String fullUrlImage = null;

        // A pair with a conversation shows its participant. A pair without one shows the followed
        // user.
        if(comm.first != null){
            ConversationPrivee.UserMP mini = comm.first.participantConv2Personnes;
            // With no participant, the method returns before any view, image or listener is set
            // for this position.
            if(mini == null) return;
            if (mini.pseudo != null) {
                infoBuilder.append(mini.pseudo);
            } else {
                infoBuilder.append(activiteAppelante.getString(R.string.anonyme));
            }

            // The third argument is true when the participant is the account whose uid
            // ConfigFactory holds.
            fullUrlImage = User.getFullUrlImageWithExtension(mini.id, false, ConfigFactory.getInstance().getUid().equals(mini.id));
            ffParticipantId = mini.id;
        }
        else{
            infoBuilder.append(comm.second.getPseudo(activiteAppelante));
            fullUrlImage = User.getFullUrlImageWithExtension(comm.second.id, false, ConfigFactory.getInstance().getUid().equals(comm.second.id));
            ffParticipantId = comm.second.id;
        }

        viewHolder.tvPseudo.setText(infoBuilder.toString());
        viewHolder.ivProfile.setVisibility(View.VISIBLE);
        String finalUrl = ((fullUrlImage != null) ? fullUrlImage : null);

        // One listener serves the avatar, the pseudo and the notification icon. A conversation row
        // puts the conversation into the CurrentConversationPrivee singleton, opens the detail
        // screen and finishes the current one. A user row clears that conversation and loads the
        // profile first.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (comm.first != null) {
                    CurrentConversationPrivee.getInstance().setConversation(comm.first);
                    Intent intent = new Intent(activiteAppelante, DetailConversationPriveeActivity.class);
                    activiteAppelante.startActivity(intent);
                    activiteAppelante.finish();
                } else {

                    CurrentConversationPrivee.getInstance().setConversation(null);

                    // The profile request runs on the io scheduler and its result is handled on
                    // the main thread. ffParticipantId is final so that this lambda can capture
                    // it.
                    Observable.fromCallable(() -> {

                        GetProfileWS requeteWS = new GetProfileWS(null, ffParticipantId);

                        requeteWS.call();

                        return requeteWS;
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(requeteWS -> {

                                if(requeteWS.wsHasSucceeded()) {

                                    // The detail screen receives the fetched user through the
                                    // UserProfile singleton, since the intent carries no extras.
                                    UserProfile.getInstance().setLastUserProfileViewed(requeteWS.getUser());
                                    Intent intent = new Intent(activiteAppelante, DetailConversationPriveeActivity.class);

                                    activiteAppelante.startActivity(intent);
                                    activiteAppelante.finish();

                                }
                                else if (!requeteWS.wsHasSucceeded() && requeteWS.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                                    // When the service reports the session as not logged in, the
                                    // user is sent to login instead of seeing an error.
                                    activiteAppelante.redirectLogin();
                                }
                                else{
                                    // Any other failure shows a toast and then leaves the screen
                                    // through onBackPressed. A thrown exception below only shows
                                    // the toast.
                                    Toast.makeText(activiteAppelante, R.string.profil_introuvable, Toast.LENGTH_LONG).show();
                                    activiteAppelante.onBackPressed();
                                }
                            }, (exception) -> {

                                Toast.makeText(activiteAppelante, R.string.profil_introuvable, Toast.LENGTH_LONG).show();
                            });
                }
            }
        };

        viewHolder.ivProfile.setOnClickListener(onClickListener);
        viewHolder.tvPseudo.setOnClickListener(onClickListener);

        if (fullUrlImage != null) {

            // The signature is the number of whole days since the epoch, so Glide reuses a cached
            // avatar for the rest of that day and asks again the next day. Example:
            // 1,700,000,000,000 ms divided by 86,400,000 gives 19675 after integer division.
            Glide.with(viewHolder.ivProfile.getContext())
                    .load(finalUrl)
                    .signature(new IntegerVersionSignature((new Long(System.currentTimeMillis() / (1000 * 60 * 60 * 24)).intValue())))
                    .apply(ProxApplication.optionsGlide)
                    .placeholder(R.drawable.icon_edit_profile_1)
                    .apply(RequestOptions.circleCropTransform())
                    .into(viewHolder.ivProfile);

        } else {

            // Without a URL, the default drawable is loaded through the same options and crop, so
            // the avatar keeps the same look.
            Glide.with(viewHolder.ivProfile.getContext())
                    .load(R.drawable.icon_edit_profile_1)
                    .signature(new IntegerVersionSignature((new Long(System.currentTimeMillis() / (1000 * 60 * 60 * 24)).intValue())))
                    .apply(ProxApplication.optionsGlide)
                    .apply(RequestOptions.circleCropTransform())
                    .into(viewHolder.ivProfile);

        }

        // A conversation with a pending notification shows the notif icon, which opens the
        // conversation like the avatar does, and hides the delete icon.
        if(comm.first != null && this.convsAvecNotif.contains(comm.first.id)) {
            viewHolder.ivNotif.setVisibility(View.VISIBLE);
            viewHolder.ivNotif.setOnClickListener(onClickListener);

            viewHolder.ivSupprimer.setVisibility(View.GONE);
        }
        else{

            viewHolder.ivNotif.setVisibility(View.GONE);

            // Only conversation rows can be deleted. Followed-user rows have no conversation id to
            // send.
            if(comm.first != null) {

                viewHolder.ivSupprimer.setVisibility(View.VISIBLE);
                viewHolder.ivSupprimer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activiteAppelante);

                        builder.setTitle(R.string.supprimer_cette_conversation);
                        builder.setMessage(R.string.supprimer_conv_disclaimer);

                        builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The delete request runs on the io scheduler. The success flag of
                                // the result is not read, and errors are dropped silently.
                                Observable.fromCallable(() -> {

                                    DelConversationWS requeteWS = new DelConversationWS(null, comm.first.id);

                                    requeteWS.call();

                                    return requeteWS;
                                }).subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe((delWS) -> {
                                            // The holder may have been recycled while the request
                                            // was running. The icon is hidden only if this holder
                                            // still shows the same pair object at a valid
                                            // position. Only the icon changes, and neither list is
                                            // modified.
                                            int positionCourante = viewHolder.getAdapterPosition();
                                            if (positionCourante != RecyclerView.NO_POSITION && positionCourante < mItemList.size() && mItemList.get(positionCourante) == comm) {
                                                viewHolder.ivSupprimer.setVisibility(View.INVISIBLE);
                                            }

                                        }, (throwable) -> {

                                        });

                                // The dialog closes as soon as the request is subscribed, without
                                // waiting for its result.
                                dialog.dismiss();

                            }
                        });
                        builder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
            else{
                viewHolder.ivSupprimer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the four row views once per inflation, so binding does not search the layout again.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView ivProfile;
        TextView tvPseudo;
        ImageView ivNotif;
        ImageView ivSupprimer;

        HashSet<String> convsAvecNotifs;
        ProxActivity activiteAppelante;

        ListeConversationsPriveesAdapter adapter;

        public ItemViewHolder(View itemView, ProxActivity activiteAppelante, HashSet<String> convsAvecNotif, ListeConversationsPriveesAdapter adapterToNotifyChanges) {
            super(itemView);

            ivProfile = (ImageView) itemView.findViewById(R.id.picture_sender);
            tvPseudo = (TextView) itemView.findViewById(R.id.pseudo);
            ivNotif = (ImageView) itemView.findViewById(R.id.notif);
            ivSupprimer = (ImageView) itemView.findViewById(R.id.supprimer);
            this.convsAvecNotifs = convsAvecNotif;
            this.activiteAppelante = activiteAppelante;

            this.adapter = adapterToNotifyChanges;

        }

    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Loading rows just display the inflated layout, so this method sets nothing.
     */
    private void showLoadingView(LoadingViewHolder viewHolder, int position) {

    }

    /**
     * Needs at least two characters after trimming. For example, " a " trims to length 1, and the
     * call leaves the displayed list unchanged rather than resetting it. Matching is a
     * case-sensitive substring test of the whole input against each pseudo in the base. Any
     * exception is swallowed, so a failure also leaves the list as it was.
     */
    public void filtreContenant(String termesApproximatifsTest){
        try {


            if (termesApproximatifsTest != null && !termesApproximatifsTest.isEmpty()  && (termesApproximatifsTest.trim().length()) >= 2) {
                String[] aTerme = termesApproximatifsTest.split(" ");

                ArrayList<Pair<ConversationPrivee, User>> filtre = new ArrayList<>();
                for(Pair<ConversationPrivee, User> conversationEnCours : mItemListBase){
                    if(conversationEnCours.first != null){
                        if(conversationEnCours.first.participantConv2Personnes != null && conversationEnCours.first.participantConv2Personnes.pseudo != null && conversationEnCours.first.participantConv2Personnes.pseudo.contains(termesApproximatifsTest)){
                            filtre.add(conversationEnCours);
                        }
                    }
                    else{
                        // For followed-user rows the match uses getPseudo with the activity, the
                        // same text that binding displays.
                        if(conversationEnCours.second.getPseudo(activiteAppelante).contains(termesApproximatifsTest)){
                            filtre.add(conversationEnCours);
                        }
                    }
                }

                updateList(filtre);
                // An empty result offers a user search. The search activity receives the typed
                // text under the "recherche" extra, and this screen finishes.
                if (filtre.size() == 0 && this.activiteAppelante !=null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.activiteAppelante);
                    builder.setTitle(this.activiteAppelante.getString(R.string.aucun_resultat));
                    builder.setMessage(termesApproximatifsTest + activiteAppelante.getString(R.string.non_trouve_parmi_conv_existantes));
                    builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ListeConversationsPriveesAdapter.this.activiteAppelante, RechercheUserActivity.class);
                            intent.putExtra("recherche", termesApproximatifsTest);
                            ListeConversationsPriveesAdapter.this.activiteAppelante.startActivity(intent);
                            ListeConversationsPriveesAdapter.this.activiteAppelante.finish();

                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();


                }
            }
        } catch (Exception e) {}
    }

    /**
     * The diff is computed before mItemList is cleared, since the callback needs the current
     * contents. Because mItemList is cleared before the copy, newList must not be mItemList
     * itself.
     */
    public void updateList(List<Pair<ConversationPrivee, User>> newList) {

        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ConversationsPriveesDiffCallback(newList, mItemList));
        mItemList.clear();
        mItemList.addAll(newList);
        diffResult.dispatchUpdatesTo(this);
    }


    /**
     * Shows the whole base again. mItemListBase is a separate list, so clearing mItemList inside
     * updateList does not empty it.
     */
    public void defiltreTout(){
        updateList(mItemListBase);
    }

}
