package com.zenvilin.proxima.adapters;

import android.content.Intent;
import android.util.Pair;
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
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.activities.groupes.GroupeDetailActivity;
import com.zenvilin.proxima.buffers.GroupesBuffer;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.entities.Groupe;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.Admin;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * List of groups, events or activities, two per row: the groups are paired by
 * Groupe.appairerGroupes, and a row whose second group is null shows only its left half. In admin
 * mode each group gets the moderation buttons and its reports, like ListeUsersAdapter's rows.
 */
public class ListeGroupesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<Pair<Groupe, Groupe>> mItemList = new ArrayList<>();
    public boolean admin;
    protected ProxActivity activiteAppelante = null;
    private int idRessourceLayoutRoot;

    public ListeGroupesAdapter(ProxActivity parente, boolean admin, int idRessourceLayoutRoot) {
        activiteAppelante = parente;
        this.admin = admin;
        this.idRessourceLayoutRoot = idRessourceLayoutRoot;
    }

    /**
     * A null list (a mode with nothing loaded yet) shows as empty. The diff runs on the paired
     * rows before mItemList is replaced, as in the other adapters.
     */
    public void updateList(List<Groupe> newList) {
        ArrayList<Pair<Groupe, Groupe>> nouvellesLignes = Groupe.appairerGroupes(newList);
        final DiffUtil.DiffResult diffResult =
                DiffUtil.calculateDiff(new GroupesDiffCallback(nouvellesLignes, mItemList));
        mItemList.clear();
        mItemList.addAll(nouvellesLignes);
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_groupe, parent, false);
        return new ItemViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        Pair<Groupe, Groupe> ligne = mItemList.get(pos);
        populateDemiLigne(holder.gauche, ligne.first);
        populateDemiLigne(holder.droite, ligne.second);
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    /**
     * The views of one half of a row. Both halves carry the same ids, so each is looked up inside
     * its own half.
     */
    private class DemiLigne {
        LinearLayout racine;
        ImageView ivPicture;
        TextView tvTitre, tvInfos, tvBadge, txtSignalements;
        ImageView btnAccepter, btnRejeter;
        LinearLayout layoutActionsAdmins, allSignalements;

        DemiLigne(LinearLayout racine) {
            this.racine = racine;
            ivPicture = (ImageView) racine.findViewById(R.id.picture_groupe);
            tvTitre = (TextView) racine.findViewById(R.id.titre_groupe);
            tvInfos = (TextView) racine.findViewById(R.id.infos_groupe);
            tvBadge = (TextView) racine.findViewById(R.id.badge_notif);
            btnAccepter = (ImageView) racine.findViewById(R.id.boutonAccepter);
            btnRejeter = (ImageView) racine.findViewById(R.id.boutonRejeter);
            txtSignalements = (TextView) racine.findViewById(R.id.txt_signalements);
            allSignalements = (LinearLayout) racine.findViewById(R.id.all_signalements);
            layoutActionsAdmins = (LinearLayout) racine.findViewById(R.id.layout_actions_admin);
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        DemiLigne gauche, droite;

        public ItemViewHolder(View itemView) {
            super(itemView);
            gauche = new DemiLigne((LinearLayout) itemView.findViewById(R.id.groupe_gauche));
            droite = new DemiLigne((LinearLayout) itemView.findViewById(R.id.groupe_droite));
        }
    }

    /**
     * Holders are recycled, so every view whose state depends on the group is set on each bind.
     * A null group (odd count, right half) leaves its half invisible but keeps its width.
     */
    private void populateDemiLigne(final DemiLigne demi, final Groupe groupe) {
        if (groupe == null) {
            demi.racine.setVisibility(View.INVISIBLE);
            demi.racine.setOnClickListener(null);
            return;
        }
        demi.racine.setVisibility(View.VISIBLE);

        demi.tvTitre.setText(groupe.titre);
        demi.tvInfos.setText(texteInfos(groupe));

        LastNotifications notifs = LastNotifications.getInstance();
        if (notifs.groupesIdsAvecNotif.contains(groupe.groupeId) || notifs.groupesIdsActivitesAvecNotif.contains(groupe.groupeId)) {
            demi.tvBadge.setVisibility(View.VISIBLE);
        } else {
            demi.tvBadge.setVisibility(View.GONE);
        }

        // The signature changes once a day, so the cached picture is refreshed daily
        if (groupe.urlImageContenu == null) {
            Glide.with(demi.ivPicture.getContext()).load(R.drawable.icon_edit_profile_1)
                    .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / 86_400_000).intValue()))
                    .apply(ProxApplication.optionsGlide)
                    .into(demi.ivPicture);
        } else {
            Glide.with(demi.ivPicture.getContext()).load(groupe.urlImageContenu)
                    .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / 86_400_000).intValue()))
                    .apply(ProxApplication.optionsGlide)
                    .placeholder(R.drawable.icon_edit_profile_1)
                    .apply(RequestOptions.circleCropTransform())
                    .into(demi.ivPicture);
        }

        demi.racine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activiteAppelante, GroupeDetailActivity.class);
                intent.putExtra("groupeid", groupe.groupeId);
                activiteAppelante.startActivity(intent);
            }
        });

        // The reports panel starts collapsed on every bind; tapping txtSignalements toggles it.
        demi.allSignalements.setVisibility(View.GONE);

        if (admin) {
            demi.txtSignalements.setVisibility(View.VISIBLE);
            demi.layoutActionsAdmins.setVisibility(View.VISIBLE);
            // The helpers hide the button they were started from; a recycled half shows both
            // again for its new group.
            demi.btnAccepter.setVisibility(View.VISIBLE);
            demi.btnRejeter.setVisibility(View.VISIBLE);

            demi.btnAccepter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Admin.moderationMarquerGroupeVue(groupe, activiteAppelante, demi.btnAccepter, false);
                }
            });

            demi.btnRejeter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The deactivation dialog is not passed the group: it reads the current one.
                    GroupesBuffer.getInstance().setCurrentGroupe(groupe);
                    Admin.displayBoxDesactivationGroupe(activiteAppelante, idRessourceLayoutRoot, demi.btnRejeter);
                }
            });

            demi.txtSignalements.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (demi.allSignalements.getVisibility() == View.VISIBLE) {
                        demi.allSignalements.setVisibility(View.GONE);
                    } else {
                        demi.allSignalements.setVisibility(View.VISIBLE);
                        // Cleared first, so the panel shows this group's messages only, and once.
                        demi.allSignalements.removeAllViews();

                        if (groupe.messagesSignalements != null && groupe.messagesSignalements.size() > 0) {
                            for (String message : groupe.messagesSignalements) {
                                TextView textView = new TextView(activiteAppelante);
                                textView.setText(message);

                                LinearLayout ll = new LinearLayout(activiteAppelante);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                ll.setLayoutParams(params);
                                ll.setBackgroundResource(R.drawable.rounded_corners);
                                params.setMargins(8, 8, 8, 8);
                                textView.setLayoutParams(params);
                                ll.addView(textView);
                                demi.allSignalements.addView(ll);
                            }
                        }
                    }
                }
            });
        } else {
            demi.layoutActionsAdmins.setVisibility(View.GONE);
            demi.txtSignalements.setVisibility(View.GONE);
        }
    }

    /**
     * Distance (as in ListeUsersAdapter), member count and, for an event, its date, joined on one
     * line.
     */
    private String texteInfos(Groupe groupe) {
        StringBuilder sb = new StringBuilder();

        if (groupe.distance != null) {
            int distanceEnKm = (int) (groupe.distance / 1000.0);
            if (distanceEnKm >= 1) {
                sb.append(activiteAppelante.getString(R.string.a_environ_distance_short_km)
                        .replace("_DISTANCE_", String.valueOf(distanceEnKm)));
            } else {
                sb.append(activiteAppelante.getString(R.string.a_moins_de_1_km));
            }
            sb.append(" · ");
        }

        sb.append(activiteAppelante.getString(R.string.participants_nb).replace("_NB_", String.valueOf(groupe.nbMembres)));

        if (groupe.isEvent && groupe.expires != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(activiteAppelante.getString(R.string.date_simple_pattern));
            sb.append(" · ");
            sb.append(activiteAppelante.getString(R.string.date_evenement).replace("_DATE_", sdf.format(groupe.expires)));
        }

        return sb.toString();
    }
}
