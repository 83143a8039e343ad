/*
 * Shows the support messages of an activity, one row each. updateList diffs the new messages
 * against the current mItemList with MessagesSoutiensDiffCallback, copies them in and sends the
 * changes to the view. Each bind runs populateItemRows, which fills in the pseudo and the text,
 * makes the picture and the pseudo open the sender's profile, and loads the sender's picture
 * through Glide as a circle with a placeholder. The ProxActivity given to the constructor is used
 * to resolve pseudos and to start the profile screen.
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
import com.zenvilin.proxima.entities.MessageSoutienActivite;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;

import java.util.ArrayList;
import java.util.List;

/**
 * Support messages ("coups de coeur") of an activity: the sender's picture and pseudo, then the
 * message.
 */
public class ListeMessagesSoutiensAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The rows the adapter shows. updateList clears and refills this same list object, so it is
     * reused rather than replaced.
     */
    public List<MessageSoutienActivite> mItemList = new ArrayList<>();
    /**
     * Used to resolve each sender's pseudo and as the context for the profile Intent.
     */
    protected ProxActivity activiteAppelante = null;

    public ListeMessagesSoutiensAdapter(ProxActivity parente) {
        activiteAppelante = parente;
    }

    /**
     * The caller reuses and clears its own list, so the rows are copied into mItemList. The diff
     * is computed before mItemList is replaced, new list first.
     */
    public void updateList(List<MessageSoutienActivite> newList) {
        // The callback is given mItemList itself as the old list. If the list were cleared first,
        // the diff would compare against an empty list and report every row as an insertion.
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new MessagesSoutiensDiffCallback(newList, mItemList));
        mItemList.clear();
        mItemList.addAll(newList);
        // This runs only after mItemList holds the new rows, so the binds it triggers read the
        // updated positions.
        result.dispatchUpdatesTo(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_soutien, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        populateItemRows((ItemViewHolder) viewHolder, position);
    }

    @Override
    public int getItemCount() {
        // mItemList is public and could be set to null from outside; the count is then 0 and
        // nothing is bound.
        return mItemList == null ? 0 : mItemList.size();
    }

    /**
     * Looks up the three views once per inflated row; every bind then reuses them.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView ivProfile;
        TextView tvPseudo, tvMessage;

        public ItemViewHolder(View itemView) {
            super(itemView);
            ivProfile = (ImageView) itemView.findViewById(R.id.picture_sender);
            tvPseudo = (TextView) itemView.findViewById(R.id.pseudo);
            tvMessage = (TextView) itemView.findViewById(R.id.message_soutien);
        }
    }

    /**
     * msa.user and msa.user.id are read without null checks, so each message must carry its
     * sender.
     */
    private void populateItemRows(final ItemViewHolder viewHolder, int position) {
        final MessageSoutienActivite msa = mItemList.get(position);
        viewHolder.tvPseudo.setText(msa.user.getPseudo(activiteAppelante));
        viewHolder.tvMessage.setText(msa.message);

        // The picture and the pseudo open the sender's profile.
        View.OnClickListener o = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activiteAppelante, ProfileActivity.class);
                intent.putExtra("userid", msa.user.id);
                activiteAppelante.startActivity(intent);
            }
        };
        // The picture and the pseudo share one listener created on each bind. A recycled row
        // therefore opens the profile of the message it now shows.
        viewHolder.ivProfile.setOnClickListener(o);
        viewHolder.tvPseudo.setOnClickListener(o);

        // The signature changes once a day, so the cached picture is refreshed daily
        Glide.with(viewHolder.ivProfile.getContext())
                .load(User.getFullUrlImageWithExtension(msa.user.id, false,
                        msa.user.id.equals(ConfigFactory.getInstance().getUid())))
                .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / 86_400_000).intValue()))
                .apply(ProxApplication.optionsGlide)
                .placeholder(R.drawable.icon_edit_profile_1)
                .apply(RequestOptions.circleCropTransform())
                .into(viewHolder.ivProfile);
    }
}
