/*
 * Shows one circular avatar per User in a RecyclerView, where a null element becomes a loading
 * row. Tapping an avatar asks LastPubList for that user's story and, if one is found, stores it in
 * CurrentPublication and opens StoryViewActivity. setUsersAvecStories turns a map of users into a
 * list and passes it to updateList, which replaces mItemList and applies a UsersDiffCallback diff.
 */
package com.zenvilin.proxima.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.activities.StoryViewActivity;
import com.zenvilin.proxima.buffers.CurrentPublication;
import com.zenvilin.proxima.buffers.LastPubList;
import com.zenvilin.proxima.entities.Story;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ListeStoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the avatar image view and the calling activity; the view id must exist in
     * item_user_story.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView ivProfile;
        ProxActivity activiteAppelante;

        public ItemViewHolder(View itemView, ProxActivity act) {
            super(itemView);
            ivProfile= itemView.findViewById(R.id.picture_sender);
            this.activiteAppelante = act;
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * Public and mutated in place by updateList; a null element stands for a loading row.
     */
    public List<User> mItemList = new ArrayList<>();
    protected ProxActivity activiteAppelante = null;

    public ListeStoriesAdapter(ProxActivity parente) {
        this.activiteAppelante = parente;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_story, parent, false);
            return new ItemViewHolder(view, activiteAppelante);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            populateItemRows((ItemViewHolder) holder, position);
        }
        else if (holder instanceof LoadingViewHolder) {
            showLoadingView((LoadingViewHolder) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null element yields the loading row; mItemList must be non-null here.
        return mItemList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    private void populateItemRows(ItemViewHolder viewHolder, int position) {
        // Each row is a User, whose id is used both to find a story and to build the avatar URL.
        final User comm=mItemList.get(position);
        viewHolder.ivProfile.setVisibility(View.VISIBLE);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When no story is returned for the user, the tap does nothing.
                Story story = LastPubList.getInstance().advanceToStoryByUserId(comm.id);
                if (story != null) {
                    // Depuis le buffer
                    CurrentPublication.getInstance().setCurrentStory(story);
                    Intent intent =
                            new Intent(activiteAppelante, StoryViewActivity.class);
                    intent.putExtra("id", story.pubId);
                    activiteAppelante.startActivity(intent);
                }
            }
        };
        // After the listener is attached, the avatar loads with a Glide signature equal to the
        // whole number of days since the epoch. For example, 1,700,000,000,000 ms divided by
        // 86,400,000 gives 19675, so the cache key changes once a day at UTC midnight. The third
        // URL argument is true only when the row's id equals the current uid from ConfigFactory.
        viewHolder.ivProfile.setOnClickListener(listener);

        // Charger vignette
        Glide.with(viewHolder.ivProfile.getContext()).load(User.getFullUrlImageWithExtension(comm.id,
                false, ConfigFactory.getInstance().getUid().equals(comm.id))).
                signature(new IntegerVersionSignature( new Long( System.currentTimeMillis() / (24*3600*1000) ).intValue() )).
                apply(ProxApplication.optionsGlide).
                placeholder(R.drawable.icon_edit_profile_1).
                apply(RequestOptions.circleCropTransform()).into(viewHolder.ivProfile);
    }

    /**
     * Intentionally left empty; the loading layout needs no binding.
     */
    private void showLoadingView(LoadingViewHolder viewHolder, int position) {

    }

    /**
     * As in the notifications adapter, the diff is computed before mItemList is cleared, and
     * passing mItemList itself would empty it.
     */
    public void updateList(List<User> newList) {
        UsersDiffCallback diffCallback = new UsersDiffCallback(newList, mItemList);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

        mItemList.clear();
        mItemList.addAll(newList);
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * A null or empty map gives an empty list and so clears the adapter. Row order follows HashMap
     * iteration, which is unspecified and may differ between calls.
     */
    public void setUsersAvecStories(HashMap<String, User> itemList) {
        ArrayList<User> users= new ArrayList<>();
        if (itemList != null && itemList.size() > 0) {
            Iterator<User> usersValues=itemList.values().iterator();
            while(usersValues.hasNext()) {
                User user= usersValues.next();
                users.add(user);
            }
        }

        updateList(users);
    }
}
