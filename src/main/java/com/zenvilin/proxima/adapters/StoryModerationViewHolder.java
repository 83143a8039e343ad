package com.zenvilin.proxima.adapters;

import android.view.View;

import com.bumptech.glide.RequestManager;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.entities.Story;

/**
 * Story twin of PublicationViewHolder, for the moderation list: same layout (item_publication),
 * so every view lookup is inherited. Only the bound item and its listener differ: the fields pub
 * and mClickListener here hide the publication ones, which stay null.
 */
public class StoryModerationViewHolder extends PublicationViewHolder {

    Story pub = null;
    ClickListenerStory mClickListener;

    public StoryModerationViewHolder(View itemView, ProxActivity act, ClickListenerStory clickListener, Integer iconeMenuPublication, boolean admin, int idRessourceLayoutRoot) {
        // No publication listener, no sharing and no user tags for stories.
        super(itemView, act, null, iconeMenuPublication, admin, idRessourceLayoutRoot, false, null);
        mClickListener = clickListener;
    }

    public void setPub(Story p) {

        this.pub = p;

    }

    /**
     * Runs on every bind, including recycled holders. The item view is tagged with this holder so
     * the video RecyclerView can get back to media_container, thumbnail, overlayvideo and
     * progressBar.
     */
    public void onBind(Story mediaObject, RequestManager requestManager) {
        this.requestManager = requestManager;

        parent.setTag(this);
        // A story has no thumbnail picture of its own: clear what a recycled holder still shows.
        this.requestManager.clear(thumbnail);
        this.requestManager.load(R.drawable.player).into(overlayvideo);
    }
}
