/*
 * Shows a list of users in a RecyclerView, where a null entry stands for a loading row and every
 * other entry is a User row. updateList swaps in a new list and lets DiffUtil animate the
 * differences. Tapping a row's picture or pseudo opens that user's profile. The row's delete
 * button calls DelAbonnementWS on an IO thread and handles the outcome on the main thread. A
 * success is recorded in the shared ListeAbonnements singleton, and this adapter's own list is
 * left unchanged by it.
 */
package com.zenvilin.proxima.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.ProfileActivity;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.buffers.ListeAbonnements;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
import com.zenvilin.proxima.webservices.relations.DelAbonnementWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ListeAbonnementsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    private final int VIEW_TYPE_ITEM = 0, VIEW_TYPE_LOADING = 1;
    public List<User> mItemList = new ArrayList<>();
    protected ProxActivity activiteAppelante = null;

    public void updateList(ArrayList<User> newList) {
        // The diff must be computed before mItemList is cleared, because the callback reads
        // mItemList as the old list. Computed afterwards, it would compare the new contents with
        // themselves and dispatch no updates.
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new UsersDiffCallback(newList, mItemList));
        this.mItemList.clear();
        // Copies the elements, so later changes the caller makes to newList do not reach the
        // adapter.
        this.mItemList.addAll(newList);
        result.dispatchUpdatesTo(this);
    }

    public ListeAbonnementsAdapter(ProxActivity parente) {
        activiteAppelante = parente;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any view type other than VIEW_TYPE_ITEM gets the loading layout.
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_abonnement, parent, false);
            return new ItemViewHolder(view, activiteAppelante,this);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof ItemViewHolder) {

            populateItemRows((ItemViewHolder) viewHolder, position);
        } else if (viewHolder instanceof LoadingViewHolder) {
            showLoadingView((LoadingViewHolder) viewHolder, position);
        }

    }

    @Override
    public int getItemCount() {

        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {

        // A null entry marks the loading row.
        return mItemList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }


    private class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tvPseudo;
        ImageView ivProfile;
        ImageView btnSupprimer;
        ListeAbonnementsAdapter adapter = null;
        ProxActivity activiteAppelante = null;
        public ItemViewHolder(View itemView, ProxActivity act,ListeAbonnementsAdapter adapter) {

            super(itemView);
            ivProfile = ((ImageView) itemView.findViewById(R.id.picture_sender));
            tvPseudo = ((TextView) itemView.findViewById(R.id.pseudo));
            btnSupprimer = ((ImageView) itemView.findViewById(R.id.supprimer));
            this.adapter = adapter;
            activiteAppelante = act;
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View itemView) {

            super(itemView);
        }
    }

    private void populateItemRows(final ListeAbonnementsAdapter.ItemViewHolder viewHolder, int position) {
        final User comm = mItemList.get(position);
        viewHolder.tvPseudo.setText(comm.getPseudo(activiteAppelante));
        // Both views are made visible on every bind, because a recycled holder may carry a delete
        // button hidden by an earlier tap.
        viewHolder.ivProfile.setVisibility(View.VISIBLE);
        viewHolder.btnSupprimer.setVisibility(View.VISIBLE);
        String path = User.getFullUrlImageWithExtension(comm.id, false, comm.id.equals(ConfigFactory.getInstance().getUid()));


        View.OnClickListener o = new View.OnClickListener() {
            @Override      public void onClick(View v) {
                Intent intent = new Intent(activiteAppelante, ProfileActivity.class);
                intent.putExtra("userid", comm.id);
                activiteAppelante.startActivity(intent);
                // The calling activity finishes after starting the profile, so it leaves the back
                // stack.
                activiteAppelante.finish();
            }
        };

        viewHolder.ivProfile.setOnClickListener(o);
        viewHolder.tvPseudo.setOnClickListener(o);

        viewHolder.btnSupprimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // INVISIBLE keeps the button's space in the row and blocks further taps while the
                // request runs.
                view.setVisibility(View.INVISIBLE);
                // fromCallable defers creating and calling the web service until subscription, so
                // the network work runs on the io scheduler chosen below.
                Observable<DelAbonnementWS> delAbonnementObservable = Observable.fromCallable(() -> {
                    DelAbonnementWS delF = new DelAbonnementWS(null,comm.id);
                    delF.call();
                    return delF;
                });
                delAbonnementObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(delF -> {
                    // On success the user is removed from the shared ListeAbonnements; on failure
                    // the delete button is shown again so the unfollow can be retried.
                    if (delF.wsHasSucceeded()) {
                        ListeAbonnements.getInstance().removeAbonnement(comm.id);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                }, throwable ->{
                    // A thrown error is handled like a failed call, and the button comes back.
                    view.setVisibility(View.VISIBLE);
                });
            }
        });


        // Uses the same daily signature as whole days since the epoch, so the picture is refetched
        // at most once per day.
        Glide.with(viewHolder.ivProfile.getContext()).load(path).signature(new IntegerVersionSignature(new Long( System.currentTimeMillis() / 86400000).intValue())).apply(ProxApplication.optionsGlide).apply(RequestOptions.circleCropTransform()).into(viewHolder.ivProfile);
    }

    /**
     * The loading row needs no binding; its layout is shown as inflated.
     */
    private void showLoadingView(LoadingViewHolder viewHolder, int position) {
    }


}
