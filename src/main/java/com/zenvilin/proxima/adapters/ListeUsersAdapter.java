/*
 * Feeds a RecyclerView with user rows, where a null entry in mItemList stands for a loading row
 * with its own layout and no binding. updateList diffs the new list against the current one,
 * replaces the contents in place and lets DiffUtil dispatch the inserts, moves and removals. Each
 * user row shows pseudo, certification badge, a truncated distance and a circular profile picture,
 * and a tap on picture or pseudo opens ProfileActivity. When the adapter is built with admin set,
 * rows also show moderation buttons and a toggle that expands the user's messagesSignalements;
 * otherwise those controls are hidden.
 */
package com.zenvilin.proxima.adapters;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.ProfileActivity;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.Admin;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;

import java.util.ArrayList;
import java.util.List;

public class ListeUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; any value
     * other than VIEW_TYPE_ITEM inflates the loading layout.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * Public and mutated in place by updateList; null entries are allowed and render as loading
     * rows, and code that edits it directly must notify the adapter itself.
     */
    public List<User> mItemList = new ArrayList<>();
    /**
     * Read on every bind to decide whether moderation controls appear, so changing it only affects
     * rows bound afterwards.
     */
    public boolean admin;
    protected ProxActivity activiteAppelante = null;
    /**
     * Layout resource id handed to Admin.displayBoxDesactivationUser when the reject button is
     * pressed.
     */
    private int idRessourceLayoutRoot;

    public ListeUsersAdapter(ProxActivity parente,
                             boolean admin, int idRessourceLayoutRoot) {
        activiteAppelante = parente;
        this.admin = admin;
        this.idRessourceLayoutRoot = idRessourceLayoutRoot;
    }

    /**
     * The diff is computed before mItemList is touched because the callback receives that same
     * list object as its old list; clearing first would make it compare against an empty list.
     * Updates are dispatched last so RecyclerView rebinds against the new contents.
     */
    public void updateList(List<User> newList) {
        final DiffUtil.DiffResult diffResult =
                DiffUtil.calculateDiff(new UsersDiffCallback(newList,
                        mItemList));
        mItemList.clear();
        mItemList.addAll(newList);
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // Both layouts inflate with attachToRoot false because RecyclerView attaches item views
        // itself.
        if(viewType == VIEW_TYPE_ITEM) {
            View viewItem = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_user, parent, false);
            return new ItemViewHolder(viewItem, activiteAppelante, admin,
                    idRessourceLayoutRoot);
        } else {
            View viewLoading = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(viewLoading);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        if (viewHolder instanceof ItemViewHolder) {
            populateItemRows((ItemViewHolder) viewHolder, pos);
        } else if (viewHolder instanceof LoadingViewHolder) {
            showLoadingView((LoadingViewHolder) viewHolder, pos);
        }
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks a loading row, e.g. a list [u1, u2, null] yields item, item, loading.
        return mItemList.get(position) == null ? VIEW_TYPE_LOADING :
                VIEW_TYPE_ITEM;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView, ProxActivity act, boolean isadmin,
                              int idRessourceLayoutRoot) {
            super(itemView);
            ivProfile = (ImageView) itemView.findViewById(R.id.picture_sender);
            tvPseudo = (TextView) itemView.findViewById(R.id.pseudo);
            tvDistance = (TextView) itemView.findViewById(R.id.distanceuser);
            certifie = (ImageView) itemView.findViewById(R.id.certifie);
            btnAccepterPub = (ImageView)itemView.findViewById(R.id.boutonAccepter);
            btnRejeterPub = (ImageView)itemView.findViewById(R.id.boutonRejeter);
            txtSignalements = (TextView)itemView.findViewById(R.id.txt_signalements);
            allSignalements = (LinearLayout)itemView.findViewById(R.id.all_signalements);
            layoutActionsAdmins = (LinearLayout)itemView.findViewById(R.id.layout_actions_admin);
            activiteAppelante =act;

            this.idRessourceLayoutRoot = idRessourceLayoutRoot;
            admin = isadmin;
        }

        ImageView ivProfile, certifie;
        TextView tvPseudo, tvDistance, txtSignalements;

        ProxActivity activiteAppelante;
        boolean admin;
        int idRessourceLayoutRoot;
        ImageView btnAccepterPub, btnRejeterPub;
        LinearLayout allSignalements, layoutActionsAdmins;
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    private void populateItemRows(final ItemViewHolder viewHolder,
                                  int pos) {
        // The listeners below capture comm and viewHolder and are reassigned on every bind, so a
        // recycled holder always acts on the user it currently shows.
        final User comm = mItemList.get(pos);
        viewHolder.tvPseudo.setText(comm.getPseudo(activiteAppelante));

        // Optional views get their visibility set on both branches since a recycled holder keeps
        // whatever state the previous row left.
        viewHolder.ivProfile.setVisibility(View.VISIBLE);
        if (comm.estCertifie) {
            viewHolder.certifie.setVisibility(View.VISIBLE);
        } else {
            viewHolder.certifie.setVisibility(View.GONE);
        }

        if(comm.distance != null) {
            // Division by 1000.0 then the int cast truncates, e.g. 2750 gives 2 and _DISTANCE_
            // becomes "2", while 999 gives 0 and falls to the a_moins_de_1_km string.
            int distanceEnKm = (int) (comm.distance / 1000.0);

            if (distanceEnKm >= 1) {
                viewHolder.tvDistance.setText(activiteAppelante.getString(R.string.a_environ_distance_short_km).
                        replace("_DISTANCE_", String.valueOf(distanceEnKm)));
            } else {
                viewHolder.tvDistance.setText(activiteAppelante.getResources().
                        getString(R.string.a_moins_de_1_km));
            }
        } else {
            // Cleared explicitly so a recycled row does not keep the previous user's distance.
            viewHolder.tvDistance.setText("");
        }

        // One listener serves both picture and pseudo, passing comm.id in the "userid" extra.
        View.OnClickListener o = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activiteAppelante,
                        ProfileActivity.class);
                intent.putExtra("userid", comm.id);
                activiteAppelante.startActivity(intent);
            }
        };
        viewHolder.ivProfile.setOnClickListener(o);
        viewHolder.tvPseudo.setOnClickListener(o);

        // The signature changes once a day, so the cached picture is refreshed daily
        Glide.with(viewHolder.ivProfile.getContext())
                .load(User.getFullUrlImageWithExtension(comm.id, false,
                        ConfigFactory.getInstance().getUid().equals(comm.id)))
                .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis()/86_400_000).
                        intValue()))
                .apply(ProxApplication.optionsGlide)
                .placeholder(R.drawable.icon_edit_profile_1)
                .apply(RequestOptions.circleCropTransform())
                .into(viewHolder.ivProfile);

        // This reads the adapter's admin field, not the holder's copy. allSignalements starts
        // collapsed on each bind so a panel expanded on a previous row is not carried over.
        if(admin) {
            viewHolder.allSignalements.setVisibility(View.GONE);
            viewHolder.txtSignalements.setVisibility(View.VISIBLE);
            viewHolder.layoutActionsAdmins.setVisibility(View.VISIBLE);

            viewHolder.btnAccepterPub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user is recorded in UserProfile before the moderation call, the same
                    // step the reject button takes.
                    UserProfile.getInstance().setLastUserProfileViewed(comm);
                    Admin.moderationMarquerUserVue(comm, activiteAppelante,
                            viewHolder.btnAccepterPub, false);
                }
            });

            viewHolder.btnRejeterPub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserProfile.getInstance().setLastUserProfileViewed(comm);
                    Admin.displayBoxDesactivationUser(activiteAppelante, idRessourceLayoutRoot,
                            viewHolder.btnRejeterPub);
                }
            });

            // On each expand the panel is rebuilt from scratch, and removeAllViews keeps repeated
            // toggles from stacking duplicate entries; with a null or empty message list it opens
            // empty.
            viewHolder.txtSignalements.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(viewHolder.allSignalements.getVisibility() == View.VISIBLE) {
                        viewHolder.allSignalements.setVisibility(View.GONE);
                    } else {
                        viewHolder.allSignalements.setVisibility(View.VISIBLE);

                        viewHolder.allSignalements.removeAllViews();

                        if(comm.messagesSignalements != null &&
                                comm.messagesSignalements.size() > 0) {

                            // Each message gets its own TextView wrapped in a LinearLayout with
                            // the rounded_corners background. One params object is shared by
                            // wrapper and text, so the 8-pixel margins set after the wrapper took
                            // it still apply to both.
                            for(String message : comm.messagesSignalements) {
                                TextView textView = new TextView(activiteAppelante);
                                textView.setText(message);

                                LinearLayout ll = new LinearLayout(activiteAppelante);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);

                                ll.setLayoutParams(params);
                                ll.setBackgroundResource(R.drawable.rounded_corners);
                                GradientDrawable drawable =
                                        (GradientDrawable) ll.getBackground();
                                params.setMargins(8,8,8,8);
                                textView.setLayoutParams(params);
                                ll.addView(textView);
                                viewHolder.allSignalements.addView(ll);
                            }
                        }
                    }
                }
            });
        } else {
            // Non-admin rows hide the whole moderation block, including the buttons and toggle
            // text individually.
            viewHolder.allSignalements.setVisibility(View.GONE);
            viewHolder.layoutActionsAdmins.setVisibility(View.GONE);
            viewHolder.btnAccepterPub.setVisibility(View.GONE);
            viewHolder.btnRejeterPub.setVisibility(View.GONE);
            viewHolder.txtSignalements.setVisibility(View.GONE);
        }
    }

    private void showLoadingView(LoadingViewHolder viewHolder, int position) {
    }
}
