/*
 * Feeds a RecyclerView with a feed of publications and binds every visual and interactive part of
 * each row. A null entry in the list renders as a loading row, an entry with a specialType renders
 * as a promotional card, and any other entry renders as a full post. setData and updateList diff
 * the incoming list against the current one, replace its contents and dispatch the changes.
 * onBindViewHolder attaches the publication to its holder, and populateItemRows then sets
 * visibility, counters, tags, distance, media and click handlers. Click handlers fill shared
 * singletons such as CurrentPublication before starting another activity, while likes and tag
 * follows call web services on an IO thread and apply their results on the main thread.
 */
package com.zenvilin.proxima.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.ChatboxPaysActivity;
import com.zenvilin.proxima.activities.CommentairesPublicationActivity;
import com.zenvilin.proxima.activities.ExplicationChatboxActivity;
import com.zenvilin.proxima.activities.InfoActivity;
import com.zenvilin.proxima.activities.MapsPublicationsActivity;
import com.zenvilin.proxima.activities.ProfileActivity;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.buffers.CurrentPublication;
import com.zenvilin.proxima.buffers.GroupesBuffer;
import com.zenvilin.proxima.buffers.LastPubList;
import com.zenvilin.proxima.buffers.ListeAbonnements;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.Groupe;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.Admin;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
import com.zenvilin.proxima.utilities.Misc;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.publications.LikerPublicationWS;
import com.zenvilin.proxima.webservices.tags.FollowTagWS;
import com.jama.carouselview.CarouselViewListener;
import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Rows are either PublicationViewHolder or LoadingViewHolder. Because holders are recycled, every
 * bind must set each view's visibility and listener explicitly, or the state left by a previous
 * publication would show through.
 */
public class ListePublicationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getItemViewType returns this value for every non-null list entry.
     */
    private final int VIEW_TYPE_ITEM = 0;
    /**
     * getItemViewType returns this value for null list entries, which act as loading placeholders
     * at the position where they sit.
     */
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * Its contents are replaced in place by updateList, so it is only reassigned by the
     * constructor. Entries may be null, which marks a loading row.
     */
    public ArrayList<Publication> mItemList = new ArrayList<>();
    /**
     * When null, the row menu icon is made invisible and the share buttons get no click handlers.
     */
    private ClickListenerPublication mClickListener = null;
    /**
     * When true, rows show the moderation controls (accept, reject, reports, comments awaiting
     * moderation) in place of the regular sender and comment area.
     */
    public boolean admin;

    /**
     * Glide request manager supplied by the caller, used for profile, content and carousel images.
     * Promotional cards load through Glide.with on the activity instead.
     */
    RequestManager requestManager;
    protected ProxActivity activiteAppelante = null;
    private int idRessourceLayoutRoot;
    /**
     * Snapshot of the logged user's favourite tags, matched against normalised publication tags to
     * colour chips and decide which chips are clickable. setTagsUtilisateurs swaps in a new set,
     * so holders created earlier keep the set they received, while populateItemRows always reads
     * this field.
     */
    private HashSet<String> tagsUtilisateurs = new HashSet<>();
    /**
     * Copied into every PublicationViewHolder at creation; binding reads the holder's copy rather
     * than this field.
     */
    private boolean canShare = false;

    /**
     * Drawable resource for the row menu icon. When null, the icon from the item layout is kept.
     */
    private Integer iconeMenuPublication;
    /**
     * Whole days since the epoch, used as a Glide signature so the cache key for profile and
     * promotional images changes once a day and those images are fetched again daily.
     */
    int signatureDateDuJourPhotosProfils;

    @SuppressLint("CheckResult")
    public ListePublicationsAdapter(ProxActivity parente, ClickListenerPublication clickListener, Integer iconeMenuPublication, boolean admin,
                                    int idRessourceLayoutRoot, boolean canShare, RequestManager requestManager) {
        this.activiteAppelante = parente;
        this.mItemList = new ArrayList<>();
        this.mClickListener = clickListener;
        this.admin = admin;
        this.idRessourceLayoutRoot = idRessourceLayoutRoot;
        this.iconeMenuPublication = iconeMenuPublication;
        this.canShare = canShare;
        this.requestManager = requestManager;
        // Integer division by 86,400,000 ms per day: for example, 1,700,000,000,000 ms gives
        // 19675, and the value stays 19675 until the next UTC midnight.
        this.signatureDateDuJourPhotosProfils = (new Long(System.currentTimeMillis() / (1000 * 60 * 60 * 24))).intValue();
    }

    @SuppressLint("CheckResult")
    public synchronized void setTagsUtilisateurs() {
        if (UserProfile.getInstance().getLoggedUserProfile()!=null) {
            tagsUtilisateurs = new HashSet<>(UserProfile.getInstance().getLoggedUserProfile().tags);
        }
    }

    /**
     * Synchronized entry point that delegates to updateList.
     */
    public synchronized void setData(ArrayList<Publication> items) {
        updateList(items);
    }

    /**
     * The diff is computed before mItemList is cleared, because the callback reads both lists.
     * dispatchUpdatesTo then sends fine-grained insert, remove and change notifications instead of
     * a full refresh. The method notifies the RecyclerView, so it must run on the main thread,
     * which is why removePub posts its call there.
     */
    public void updateList(ArrayList<Publication> newList) {
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new PublicationsDiffCallback(newList, mItemList));
        mItemList.clear();
        mItemList.addAll(newList);
        result.dispatchUpdatesTo(this);
    }

    @NonNull
    @Override
    public synchronized RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.item_publication, parent, false);
            return new PublicationViewHolder(view, activiteAppelante, mClickListener, iconeMenuPublication, admin, idRessourceLayoutRoot, canShare, tagsUtilisateurs);
        } else {
            View view = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view, activiteAppelante);
        }
    }

    /**
     * Only calls the superclass; no adapter state is released here.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Only calls the superclass; row state is not reset on detach.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof  PublicationViewHolder) {
            Publication pub = mItemList.get(position);
            ((PublicationViewHolder) holder).setPub(pub);
            holder.itemView.setTag(Integer.valueOf(position));
            populateItemRows((PublicationViewHolder) holder, position);
            ((PublicationViewHolder) holder).onBind(pub, requestManager);
        }
        else if(holder instanceof LoadingViewHolder){
            showLoadingView((LoadingViewHolder) holder, position);
        }
    }

    /**
     * Works on a copy so that mItemList is untouched until updateList runs on the UI thread, where
     * the diff sees the old list. Only the first publication whose pubId matches is removed. If
     * nothing matches, nothing is posted. Any exception raised while scanning, for instance from a
     * null entry, is logged and leaves the list as it was.
     */
    public synchronized void removePub(String pubId) {
        try {
            ArrayList<Publication> pubsClone = new ArrayList(mItemList);
            for (int i = 0; i < pubsClone.size(); i++) {
                if (pubsClone.get(i).pubId.equals(pubId)) {
                    pubsClone.remove(i);
                    activiteAppelante.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateList(pubsClone);
                        }
                    });
                    break;
                }
            }
        }
        catch (Exception e){
            Log.d("lpa", "remove failed");
        }
    }

    @Override
    public synchronized int getItemCount() {
        // Returns 0 when the list reference is null.
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public synchronized int getItemViewType(int position) {
        // A null entry means a loading row. Any other entry, promotional cards included, uses the
        // publication layout.
        return mItemList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Strips spaces, tabs, '#' and '$' and lower-cases the result. For example, " #Big Cats "
     * becomes "#Big Cats" after trim, then "#BigCats", then "BigCats", and finally "bigcats". Null
     * input returns null.
     */
    private String normaliseTag(String t) {
        if (t==null) return null;
        return t.trim().replace(" ", "").replace("\t", "").replace("#", "").replace("$", "").toLowerCase();
    }

    //Further binding work on recyclerview item like images , indicators
    private synchronized void populateItemRows(PublicationViewHolder viewHolder, int positionItem) {
        // The entry is read again from the list at the bound position.
        Publication pub = mItemList.get(positionItem);
        // Regular publications are handled in this branch. Entries with a specialType are handled
        // by the promotional-card branch below.
        if (pub != null && pub.specialType==null) {

            // Restores counters and sections that the promotional-card branch may have hidden on a
            // recycled holder.
            viewHolder.nbComms.setVisibility(View.VISIBLE);
            viewHolder.nbShares.setVisibility(View.VISIBLE);
            viewHolder.nbLikes.setVisibility(View.VISIBLE);
            viewHolder.btnShare.setVisibility(View.VISIBLE);

            viewHolder.layoutYoutube.setVisibility(View.GONE);
            viewHolder.layoutSenderCom.setVisibility(View.VISIBLE);
            viewHolder.layoutRelativeActions.setVisibility(View.VISIBLE);
            viewHolder.linearlayoutshare.setVisibility(View.VISIBLE);
            viewHolder.tvContenu.setVisibility(View.VISIBLE);

            // Non-admins never see moderation layouts. Admins see them, but the report list starts
            // collapsed and its toggle text is shown further down.
            if (!admin) {
                viewHolder.layoutActionsAdmins.setVisibility(View.GONE);
                viewHolder.layoutModerationsActions.setVisibility(View.GONE);
                viewHolder.txtSignalements.setVisibility(View.GONE);
                viewHolder.allSignalements.setVisibility(View.GONE);
            } else {
                viewHolder.layoutActionsAdmins.setVisibility(View.VISIBLE);
                viewHolder.layoutModerationsActions.setVisibility(View.VISIBLE);

                viewHolder.txtSignalements.setVisibility(View.GONE);
                viewHolder.allSignalements.setVisibility(View.GONE);

            }

            viewHolder.layoutFakePub.setVisibility(View.VISIBLE);
            viewHolder.layoutFakePub.setVisibility(View.GONE);

            // The profile picture frame is tinted violet when the sender has a story, and white
            // otherwise.
            if (LastPubList.getInstance().hasUserIdAStory(pub.sender.id)) {
                viewHolder.cardViewProfilePic.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activiteAppelante, R.color.VioletStories)));
            } else {
                viewHolder.cardViewProfilePic.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activiteAppelante, R.color.white)));
            }

            // Example: 3 comments selects n_comms and replaces "__N__" with "3", while exactly 1
            // selects the singular string. Null or 0 shows the "comment" call to action. Likes and
            // shares below follow the same rule.
            if (pub.nbComments != null && pub.nbComments > 0) {
                int idTexteNbComms = pub.nbComments.intValue() == 1 ? R.string.n_comm : R.string.n_comms;
                viewHolder.nbComms.setText(activiteAppelante.getString(idTexteNbComms).replace("__N__", pub.nbComments.toString()));
            } else {
                viewHolder.nbComms.setText(activiteAppelante.getString(R.string.commenter));
            }

            if (pub.nbLikes != null && pub.nbLikes > 0) {
                int idTexteNbLikes = pub.nbLikes.intValue() == 1 ? R.string.n_like : R.string.n_likes;
                viewHolder.nbLikes.setText(activiteAppelante.getString(idTexteNbLikes).replace("__N__", pub.nbLikes.toString()));
            } else {
                viewHolder.nbLikes.setText(activiteAppelante.getString(R.string.soutenir));
            }

            // When the holder cannot share, the share count and button are hidden. Their final
            // visibility is decided again further down, together with the click listener.
            if (viewHolder.canShare) {
                if (pub.nbShares != null && pub.nbShares > 0) {
                    int idTexteNbShare = pub.nbShares.intValue() == 1 ? R.string.n_partage : R.string.n_partages;
                    viewHolder.btnShare.setVisibility(View.VISIBLE);
                    viewHolder.nbShares.setText(activiteAppelante.getString(idTexteNbShare).replace("__N__", pub.nbShares.toString()));
                } else {
                    viewHolder.nbShares.setText(activiteAppelante.getString(R.string.partager));
                }
            } else {
                viewHolder.nbShares.setVisibility(View.GONE);
                viewHolder.btnShare.setVisibility(View.GONE);
            }

            // Certified senders get a badge whose tap opens an info message inside the root layout
            // given to the constructor. Other senders have the badge hidden.
            if (pub.sender.estCertifie) {
                viewHolder.compteCertifie.setVisibility(View.VISIBLE);
                viewHolder.compteCertifie.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Misc.openInfoMessage(activiteAppelante, activiteAppelante.getString(R.string.compte_officiel),
                                activiteAppelante.getString(R.string.what_is_certified_account),
                                (ViewGroup) activiteAppelante.findViewById(idRessourceLayoutRoot));
                    }
                });
            } else {
                viewHolder.compteCertifie.setVisibility(View.GONE);
            }
            // The tag container is emptied on every bind, because chips are added anew each time
            // and would otherwise accumulate on recycled rows.
            viewHolder.allSignalements.setVisibility(View.GONE);
            viewHolder.tvInfosSupp.setVisibility(View.GONE);
            viewHolder.layoutTags.removeAllViews();
            // In admin mode, the regular actions, sender comment area, tags and comment previews
            // are hidden in favour of the moderation controls.
            if (admin) {
                viewHolder.txtSignalements.setVisibility(View.VISIBLE);
                if (pub.hasCommentsToModerate) {
                    viewHolder.infoComAModerer.setVisibility(View.VISIBLE);
                    viewHolder.infoComAModerer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The moderation flag and the publication are stored in
                            // CurrentPublication before the comments activity starts, since that
                            // activity reads them from there.
                            CurrentPublication.getInstance().modeModerationCommentaire = true;
                            // When a group is current, it is attached to the publication before
                            // storing, so the comments screen knows the group context. The same
                            // step is repeated in the other handlers that open comments.
                            if (GroupesBuffer.getInstance().getCurrentGroupe()!=null) {
                                viewHolder.pub.groupe = GroupesBuffer.getInstance().getCurrentGroupe();
                            }
                            CurrentPublication.getInstance().updateMemory(viewHolder.pub);
                            Intent i = new Intent(activiteAppelante, CommentairesPublicationActivity.class);
                            activiteAppelante.startActivity(i);
                        }
                    });
                } else {
                    viewHolder.infoComAModerer.setVisibility(View.GONE);
                }

                viewHolder.layoutActionsAdmins.setVisibility(View.VISIBLE);
                viewHolder.layoutActionsCourantes.setVisibility(View.GONE);
                viewHolder.layoutSenderCom.setVisibility(View.GONE);
                viewHolder.layoutTags.setVisibility(View.GONE);

                viewHolder.tvContenuCom.setVisibility(View.GONE);

                viewHolder.tvAutresComms.setVisibility(View.GONE);

                // Stores the publication, then marks it as reviewed through Admin, passing the
                // button so the helper can update it.
                viewHolder.btnAccepterPub.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CurrentPublication.getInstance().updateMemory(pub);
                        Admin.moderationMarquerPublicationVue(pub, activiteAppelante, viewHolder.btnAccepterPub, false);
                    }
                });

                // Stores the publication first, because the deactivation dialog receives no
                // publication argument and works on the one in CurrentPublication.
                viewHolder.btnRejeterPub.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CurrentPublication.getInstance().updateMemory(pub);
                        Admin.displayBoxDesactivationPublication(activiteAppelante, idRessourceLayoutRoot, viewHolder.btnRejeterPub);
                    }
                });

                // Toggles the report list. Each time it opens, the list is cleared and rebuilt
                // with one rounded box per report message, using 8 px margins. If there are no
                // messages, an empty list is shown.
                viewHolder.txtSignalements.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewHolder.allSignalements.getVisibility() == View.VISIBLE) {
                            viewHolder.allSignalements.setVisibility(View.GONE);
                        } else {
                            viewHolder.allSignalements.setVisibility(View.VISIBLE);
                            if (pub.messagesSignalements != null && pub.messagesSignalements.size() > 0) {
                                viewHolder.allSignalements.removeAllViews();
                                for (String messageSignale :
                                        pub.messagesSignalements) {
                                    TextView tagTextView = new TextView(activiteAppelante);
                                    tagTextView.setText(messageSignale);
                                    LinearLayout layoutTag = new LinearLayout(activiteAppelante);
                                    LinearLayout.LayoutParams paramsLayoutTag = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    layoutTag.setLayoutParams(paramsLayoutTag);
                                    layoutTag.setBackgroundResource(R.drawable.rounded_corners);
                                    GradientDrawable gradientDrawable = (GradientDrawable) layoutTag.getBackground();
                                    paramsLayoutTag.setMargins(8, 8, 8, 8);
                                    tagTextView.setLayoutParams(paramsLayoutTag);
                                    layoutTag.addView(tagTextView);
                                    viewHolder.allSignalements.addView(layoutTag);
                                }
                            }
                        }
                    }
                });
            } else {
                viewHolder.txtSignalements.setVisibility(View.GONE);
                viewHolder.layoutActionsAdmins.setVisibility(View.GONE);
                viewHolder.infoComAModerer.setVisibility(View.GONE);
                viewHolder.layoutActionsCourantes.setVisibility(View.VISIBLE);

                viewHolder.layoutSenderCom.setVisibility(View.VISIBLE);

                viewHolder.tvContenuCom.setVisibility(View.VISIBLE);
            }

            // Builds the share banner. Example: a sharer distance of 2500 m gives (int) 2.5 = 2,
            // inserted into the short-km string. Null or up to 1000 m keeps the "less than 1 km"
            // text. Tapping the banner opens the sharer's profile.
            if (pub.isShare()) {
                viewHolder.panelShare.setVisibility(View.VISIBLE);
                String texteAnnonceShare = activiteAppelante.getString(R.string.pub_partagee_par__pseudo__).replace("_PSEUDO_", pub.pseudoSharer);
                String textDistancePartageur = activiteAppelante.getString(R.string.a_moins_de_1_km);
                if (pub.distancePartageur != null && pub.distancePartageur > 1000) {
                    int distancePartageurPtsCardinaux = (int) (pub.distancePartageur / 1000);
                    textDistancePartageur = activiteAppelante.getString(R.string.a_environ_distance_short_km).replace("_DISTANCE_", String.valueOf(distancePartageurPtsCardinaux));
                }
                texteAnnonceShare = texteAnnonceShare.replace("_DISTANCE_", textDistancePartageur);
                viewHolder.tvAnnonceShare.setText(texteAnnonceShare);
                viewHolder.tvTexteShare.setText(pub.messageShare);
                viewHolder.tvAnnonceShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activiteAppelante, ProfileActivity.class);
                        i.putExtra("userid", pub.userIdSharer);
                        activiteAppelante.startActivity(i);
                    }
                });
            } else {
                viewHolder.panelShare.setVisibility(View.GONE);
            }

            // The "see more" handler captures this builder and renders it as HTML, with newlines
            // turned into line breaks. Its only content is what is appended below.
            StringBuilder sb = new StringBuilder();

            viewHolder.tvContenu.setText(pub.contenuCourt);
            // The shared and followed-sender icons use INVISIBLE rather than GONE, so the row
            // layout keeps their space.
            viewHolder.ivIsshared.setVisibility(pub.isShare() ? View.VISIBLE : View.INVISIBLE);
            viewHolder.ivIsabonne.setVisibility(ListeAbonnements.getInstance().isAbonne(pub.sender.id) ? View.VISIBLE : View.INVISIBLE);
            // Becomes true when at least one tag of this publication is already among the user's
            // favourites.
            boolean hasTagDejaFavori = false;
            if (pub.tags != null) {
                for (String t : pub.tags) {
                    // The normalised form is used for display, for the view tag and for the
                    // favourites lookup, so "#Big Cats" and "bigcats" match.
                    String tagtext = normaliseTag(t);
                    TextView tagTextView = new TextView(activiteAppelante);
                    tagTextView.setTypeface(viewHolder.myTypeface);
                    tagTextView.setText(tagtext);
                    tagTextView.setTextSize(10);
                    LinearLayout layoutTag = new LinearLayout(activiteAppelante);
                    LinearLayout.LayoutParams paramsLayoutTag = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutTag.setLayoutParams(paramsLayoutTag);
                    layoutTag.setBackgroundResource(R.drawable.rounded_corners);
                    GradientDrawable gradientDrawable = (GradientDrawable) layoutTag.getBackground();
                    paramsLayoutTag.setMargins(1, 1, 1, 1);
                    tagTextView.setLayoutParams(paramsLayoutTag);

                    layoutTag.addView(tagTextView);

                    // The tag text is stored on the chip under the R.string.tagname key, so the
                    // click handler reads it back from the clicked view.
                    layoutTag.setTag(R.string.tagname, tagtext);

                    // A tag not yet in the favourites becomes a clickable chip that asks for
                    // confirmation. Answering yes calls ajouterTagAuxFavoris, and either answer
                    // closes the dialog.
                    if (!tagsUtilisateurs.contains(tagtext)) {
                        gradientDrawable.setColor(activiteAppelante.getResources().getColor(R.color.FondTagNonSelectionnee));
                        layoutTag.setClickable(true);
                        layoutTag.setOnClickListener(view -> {
                            String tag = (String) (view.getTag(R.string.tagname));
                            final AlertDialog.Builder builder = new AlertDialog.Builder(activiteAppelante);
                            builder.setMessage(activiteAppelante.getString(R.string.ajouter_ce_tag_au_favoris));
                            builder.setCancelable(true);
                            builder.setPositiveButton(
                                    R.string.oui,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            gradientDrawable.setColor(activiteAppelante.getResources().getColor(R.color.FondTagNonSelectionnee));
                                            ajouterTagAuxFavoris(tag);

                                            dialog.cancel();
                                        }
                                    });
                            builder.setNegativeButton(
                                    R.string.non,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        });
                    } else {
                        // A tag that is already a favourite gets no click handler and makes the
                        // tag area visible.
                        gradientDrawable.setColor(activiteAppelante.getResources().getColor(R.color.FondTagNonSelectionnee));
                        hasTagDejaFavori = true;
                    }
                    // Each chip is inserted at index 0, so the chips appear in reverse order: tags
                    // [a, b, c] display as c, b, a.
                    viewHolder.layoutTags.addView(layoutTag, 0);
                }
            }

            // This runs after the admin branch and overrides its hiding of the tags. The area is
            // shown only when a favourite tag is present; otherwise it stays hidden until "see
            // more" is tapped.
            if (hasTagDejaFavori) {
                viewHolder.layoutTags.setVisibility(View.VISIBLE);
            } else {
                viewHolder.layoutTags.setVisibility(View.GONE);
            }
            sb.append("</br>");
            // The date pattern comes from a string resource, so its format follows the app's
            // locale resources. The formatted date replaces "_DATE_".
            String formatDatePublication = activiteAppelante.getString(R.string.date_simple_pattern);
            SimpleDateFormat sdf = new SimpleDateFormat(formatDatePublication);
            String textDate = activiteAppelante.getString(R.string.publie_le__date__).replace("_DATE_", sdf.format(pub.date));
            viewHolder.datePub.setText(textDate);
            viewHolder.datePub.setVisibility(View.VISIBLE);
            // The visibility of tvInfosSupp acts as the expanded flag. Collapsing restores the
            // short content and hides tags and extra info. Expanding shows the full content, the
            // extra info and the tags.
            viewHolder.tvVoirPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHolder.tvInfosSupp.getVisibility() == View.VISIBLE) {
                        viewHolder.tvVoirPlus.setText(activiteAppelante.getString(R.string.en_voir_plus));
                        viewHolder.tvContenu.setText(pub.contenuCourt);
                        viewHolder.layoutTags.setVisibility(View.GONE);
                        viewHolder.tvInfosSupp.setVisibility(View.GONE);
                    } else {
                        viewHolder.tvVoirPlus.setText(activiteAppelante.getString(R.string.en_voir_moins));
                        viewHolder.tvInfosSupp.setText(Html.fromHtml(sb.toString().replace("\n", "<br/>")), TextView.BufferType.SPANNABLE);
                        viewHolder.tvContenu.setText(pub.contenu);
                        viewHolder.layoutTags.setVisibility(View.VISIBLE);
                        viewHolder.tvInfosSupp.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Falls back to the localised "anonymous" label when the sender has no pseudo.
            StringBuilder sbPseudo = new StringBuilder();
            if (pub.sender.getPseudo(activiteAppelante) != null) {
                sbPseudo.append(pub.sender.getPseudo(activiteAppelante));
            } else {
                sbPseudo.append(activiteAppelante.getString(R.string.anonyme));
            }

            // Gesture handling for the content image and the carousel. onDown returns true so the
            // detector keeps receiving the rest of the gesture, and onTouch consumes every event.
            View.OnTouchListener touchListenerPic = new View.OnTouchListener() {

                private GestureDetector gestureDetector = new GestureDetector(activiteAppelante, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return super.onSingleTapUp(e);
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // The comments screen is opened only when the event delivered here is
                        // ACTION_DOWN.
                        if (e.getAction() == MotionEvent.ACTION_DOWN) {
                            if (GroupesBuffer.getInstance().getCurrentGroupe()!=null) {
                                viewHolder.pub.groupe = GroupesBuffer.getInstance().getCurrentGroupe();
                            }
                            CurrentPublication.getInstance().updateMemory(viewHolder.pub);
                            Intent i = new Intent(activiteAppelante, CommentairesPublicationActivity.class);
                            activiteAppelante.startActivity(i);
                        }
                        return super.onSingleTapConfirmed(e);
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        likerPublication(viewHolder);
                        return true;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent e) {
                        return super.onDoubleTapEvent(e);
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }
                });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            };

            // One shared handler that opens the comments screen, attached below to the comment
            // button, the comment count, the comment preview and the "other comments" link.
            View.OnClickListener commentClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GroupesBuffer.getInstance().getCurrentGroupe()!=null) {
                        viewHolder.pub.groupe = GroupesBuffer.getInstance().getCurrentGroupe();
                    }
                    CurrentPublication.getInstance().updateMemory(viewHolder.pub);
                    Intent i = new Intent(activiteAppelante, CommentairesPublicationActivity.class);
                    activiteAppelante.startActivity(i);
                }
            };



            // In an activity-type group, the group's title and picture replace the sender's. The
            // title is also written into pub.sender, so the publication object in the list keeps
            // it after this bind.
            if (GroupesBuffer.getInstance().getCurrentGroupe()!=null && (GroupesBuffer.getInstance().getCurrentGroupe().isActivite)) {
                viewHolder.tvPseudo.setText(GroupesBuffer.getInstance().getCurrentGroupe().titre);
                // The picture URL depends on the group id, the group's isAdmin flag and whether
                // the group's sender is the current user.
                String urlPhoto = ProxApplication.baseUrlPics + Groupe.getUrlImageWithExtension(GroupesBuffer.getInstance().getCurrentGroupe().groupeId, GroupesBuffer.getInstance().getCurrentGroupe().isAdmin, GroupesBuffer.getInstance().getCurrentGroupe().sender.id.equals(ConfigFactory.getInstance().getUid()));
                pub.sender.setPseudo(GroupesBuffer.getInstance().getCurrentGroupe().titre);
                // The daily signature makes Glide fetch the picture again once a day.
                // circleCropTransform renders it round, and the placeholder shows while it loads.
                requestManager.load(urlPhoto)
                        .signature(new IntegerVersionSignature(signatureDateDuJourPhotosProfils))
                        .apply(RequestOptions.circleCropTransform())
                        .placeholder(R.drawable.icon_edit_profile_1).into(viewHolder.ivProfile);

                // An empty listener replaces any profile-opening listener left on a recycled
                // holder.
                viewHolder.ivProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                viewHolder.tvDistance.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                // Distance is hidden for group activities; its listener above is likewise emptied.
                viewHolder.tvDistance.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.tvPseudo.setText(sbPseudo.toString());
                // The URL flags whether the sender is the current user, which is compared through
                // the configured uid.
                requestManager.load(User.getFullUrlImageWithExtension(pub.sender.id, false, pub.sender.id.equals(ConfigFactory.getInstance().getUid())))
                        .signature(new IntegerVersionSignature(signatureDateDuJourPhotosProfils))
                        .apply(RequestOptions.circleCropTransform())
                        .placeholder(R.drawable.icon_edit_profile_1).into(viewHolder.ivProfile);

                // Tapping the picture opens the sender's profile, passing the id under "userid".
                viewHolder.ivProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activiteAppelante, ProfileActivity.class);
                        i.putExtra("userid", pub.sender.id);
                        activiteAppelante.startActivity(i);
                    }
                });

                // When a distance is known, tapping it shows a dialog if the user refused to be
                // located. Otherwise it stores the publication and opens the map screen with
                // "pub_id".
                if (pub.distance != null) {
                    viewHolder.tvDistance.setVisibility(View.VISIBLE);
                    viewHolder.tvDistance.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (pub.hideOnMap) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(activiteAppelante);
                                builder.setMessage(activiteAppelante.getString(R.string.utilisateur_a_refuse_localisation));
                                builder.setCancelable(true);
                                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                                builder.show();
                            } else {
                                Intent intent = new Intent(activiteAppelante, MapsPublicationsActivity.class);
                                CurrentPublication.getInstance().updateMemory(pub);
                                intent.putExtra("pub_id", pub.pubId);
                                activiteAppelante.startActivity(intent);
                            }
                        }
                    });
                }
            }

            // Example: 999 m gives "less than 1 km". 4700 m gives (int) 4.7 = 4, shown as "about 4
            // km" when exactLoc is 0 and "exactly 4 km" for any other value.
            if (pub.distance != null) {
                String textDistance = "";
                if (pub.distance<1000) {
                    textDistance = activiteAppelante.getString(R.string.a_moins_de_1_km);
                }
                else {
                    int distancePtsCardinaux = (int) (pub.distance / 1000);
                    textDistance = pub.exactLoc==0 ? activiteAppelante.getString(R.string.a_environ_distance_short_km).replace("_DISTANCE_", String.valueOf(distancePtsCardinaux)) : activiteAppelante.getString(R.string.a_exactement_distance_short_km).replace("_DISTANCE_", String.valueOf(distancePtsCardinaux));
                }

                viewHolder.tvDistance.setText(textDistance);
            } else {
                // Without a distance, the label gets an empty listener and is hidden, but it keeps
                // its space.
                viewHolder.tvDistance.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                viewHolder.tvDistance.setVisibility(View.INVISIBLE);
            }

            viewHolder.ivProfile.setVisibility(View.VISIBLE);
            // Video publications show the media container and hide both image views.
            if (pub.hasVideo) {
                Log.d("debug", "pub avec video");
                viewHolder.media_container.setVisibility(View.VISIBLE);
                viewHolder.ivPic.setVisibility(View.GONE);
                viewHolder.ivListePic.setVisibility(View.GONE);
            } else {
                viewHolder.media_container.setVisibility(View.GONE);

                // Scans links in the full content. The first link that yields a video id shows the
                // YouTube player, and the id is cued at 0 s once the player is ready.
                // urlImageContenu is cleared on the publication object, so later binds skip the
                // image too. A thrown exception hides the player.
                boolean youtubeWorked = false;
                try {
                    ArrayList<String> liens = Misc.pullLinks(pub.contenu);
                    if (liens != null && liens.size() >= 1) {
                        for (String l : liens) {
                            String idVideo = Misc.getIdVideoFromUrl(l);
                            if (idVideo != null) {
                                viewHolder.layoutYoutube.setVisibility(View.VISIBLE);
                                pub.urlImageContenu = null;
                                viewHolder.youTubePlayer.getYouTubePlayerWhenReady(youTubePlayer -> {
                                    youTubePlayer.cueVideo(idVideo, 0f);
                                });
                                viewHolder.ivPic.setVisibility(View.GONE);
                                viewHolder.ivListePic.setVisibility(View.GONE);
                                youtubeWorked = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    viewHolder.layoutYoutube.setVisibility(View.GONE);
                }

                // Fallback order: the single content image if its URL is set, then the carousel
                // when nbImagesDansCarrousel is above 0, and nothing otherwise. Both image views
                // get the gesture listener.
                if (!youtubeWorked) {
                    viewHolder.layoutYoutube.setVisibility(View.GONE);
                    if (pub.urlImageContenu != null) {
                        viewHolder.ivPic.setVisibility(View.VISIBLE);
                        viewHolder.ivListePic.setVisibility(View.GONE);
                        requestManager.load(pub.urlImageContenu).apply(ProxApplication.optionsGlide).into(viewHolder.ivPic);
                        viewHolder.ivPic.setOnTouchListener(touchListenerPic);
                    } else {
                        viewHolder.ivPic.setVisibility(View.GONE);
                        if (pub.nbImagesDansCarrousel > 0) {
                            viewHolder.ivListePic.setVisibility(View.VISIBLE);
                            viewHolder.ivListePic.setOnTouchListener(touchListenerPic);
                            viewHolder.ivListePic.hideIndicator(false);
                            // Carousel positions are 0-based, while image URLs use position + 1: 3
                            // images request indices 1, 2 and 3.
                            viewHolder.ivListePic.setSize(pub.nbImagesDansCarrousel);
                            viewHolder.ivListePic.setResource(R.layout.center_carousel_item);
                            viewHolder.ivListePic.setAutoPlay(false);
                            viewHolder.ivListePic.setIndicatorAnimationType(IndicatorAnimationType.SLIDE);

                            viewHolder.ivListePic.setCarouselOffset(OffsetType.START);
                            viewHolder.ivListePic.setCarouselViewListener(new CarouselViewListener() {
                                @Override
                                public void onBindView(View view, int position) {
                                    ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                                    String urlImageCarrousel = ProxApplication.baseUrlPics + Publication.getUrlImagePourCarrouselWithExtension(position + 1, pub.pubId);
                                    requestManager.load(urlImageCarrousel).apply(ProxApplication.optionsGlide).into(imageView);
                                }
                            });

                            // Called after size, layout, offset and listener are all set, so the
                            // carousel builds with the final configuration.
                            viewHolder.ivListePic.show();
                        } else {
                            viewHolder.ivListePic.setVisibility(View.GONE);
                        }
                    }
                }
            }



            // The comment preview views are hidden for every regular publication, which overrides
            // the non-admin branch that made tvContenuCom visible.
            viewHolder.tvContenuCom.setVisibility(View.GONE);
            viewHolder.tvPseudoCom.setVisibility(View.GONE);
            viewHolder.ivProfileCom.setVisibility(View.GONE);
            viewHolder.tvAutresComms.setVisibility(View.GONE);

            viewHolder.btnCommenter.setOnClickListener(commentClickListener);
            viewHolder.nbComms.setOnClickListener(commentClickListener);
            viewHolder.tvContenuCom.setOnClickListener(commentClickListener);
            viewHolder.tvAutresComms.setOnClickListener(commentClickListener);

            // Menu and share actions need a listener. The menu forwards the publication and the
            // clicked view to executer.
            if (mClickListener != null) {
                if (iconeMenuPublication != null) {
                    viewHolder.ivContentMenu.setImageResource(iconeMenuPublication);
                }
                viewHolder.ivContentMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mClickListener.executer(viewHolder.pub, v);
                    }
                });

                // Share is shown only when the holder can share and the publication is shareable.
                // This is the final word on share visibility for this bind.
                if (!viewHolder.canShare || !viewHolder.pub.shareable) {
                    viewHolder.btnShare.setVisibility(View.GONE);
                    viewHolder.nbShares.setVisibility(View.GONE);
                } else {
                    viewHolder.btnShare.setVisibility(View.VISIBLE);
                    viewHolder.btnShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mClickListener.share(viewHolder.pub, v);
                        }
                    });

                    viewHolder.nbShares.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mClickListener.share(viewHolder.pub, v);
                        }
                    });

                }
            } else {
                // Without a listener, the menu stays in the layout but cannot be seen. Share
                // visibility keeps what was set earlier.
                viewHolder.ivContentMenu.setVisibility(View.INVISIBLE);
            }

            // An already liked publication shows only the already-liked button. Otherwise the like
            // button and the like count both trigger likerPublication.
            if (viewHolder.pub.isLiked()) {
                viewHolder.btnLike.setVisibility(View.GONE);
                viewHolder.btnAlreadyLiked.setVisibility(View.VISIBLE);
            } else {
                viewHolder.btnLike.setVisibility(View.VISIBLE);
                viewHolder.btnAlreadyLiked.setVisibility(View.GONE);
                viewHolder.btnLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        likerPublication(viewHolder);
                    }
                });

                viewHolder.nbLikes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        likerPublication(viewHolder);
                    }
                });
            }


        }
        else {
            // Fake Pubs
            if (pub.specialType!=null) {
                // Promotional cards hide every regular section and moderation control, whatever
                // the admin flag, so only layoutFakePub remains.
                viewHolder.nbComms.setVisibility(View.GONE);
                viewHolder.nbShares.setVisibility(View.GONE);
                viewHolder.nbLikes.setVisibility(View.GONE);
                viewHolder.btnShare.setVisibility(View.GONE);

                viewHolder.layoutYoutube.setVisibility(View.GONE);
                viewHolder.layoutSenderCom.setVisibility(View.GONE);
                viewHolder.layoutRelativeActions.setVisibility(View.GONE);
                viewHolder.linearlayoutshare.setVisibility(View.GONE);
                viewHolder.tvContenu.setVisibility(View.GONE);

                viewHolder.layoutActionsAdmins.setVisibility(View.GONE);
                viewHolder.layoutModerationsActions.setVisibility(View.GONE);
                viewHolder.txtSignalements.setVisibility(View.GONE);
                viewHolder.allSignalements.setVisibility(View.GONE);

                viewHolder.layoutFakePub.setVisibility(View.VISIBLE);

                // Each known type loads its image and sets the same listener on the image and the
                // card. Any other value leaves the image and listeners as they were.
                switch (pub.specialType) {
                    case "blog":
                        // The image path combines baseUrlPics with the configured language, and
                        // the daily signature refreshes it once a day.
                        Glide.with(activiteAppelante).load(ProxApplication.baseUrlPics+"/pics/actu/blog_"+ConfigFactory.getInstance().getLang()+".jpg")
                                .apply(ProxApplication.optionsGlide)
                                .signature(new IntegerVersionSignature(signatureDateDuJourPhotosProfils)).
                                placeholder(R.drawable.loafing).into(viewHolder.imageFakePub);
                        viewHolder.imageFakePub.setOnClickListener(clickListenerFakePubBlog);
                        viewHolder.layoutFakePub.setOnClickListener(clickListenerFakePubBlog);
                        break;

                    case "mood":
                        Glide.with(activiteAppelante).load(ProxApplication.baseUrlPics+"/pics/actu/mood_"+ConfigFactory.getInstance().getLang()+".jpg")
                                .apply(ProxApplication.optionsGlide)
                                .signature(new IntegerVersionSignature(signatureDateDuJourPhotosProfils)).
                                placeholder(R.drawable.loafing).into(viewHolder.imageFakePub);
                        viewHolder.imageFakePub.setOnClickListener(clickListenerFakePubMood);
                        viewHolder.layoutFakePub.setOnClickListener(clickListenerFakePubMood);
                        break;

                    case "chatbox":
                        // Uses a bundled drawable, so no signature is applied.
                        Glide.with(activiteAppelante)
                                .load(R.drawable.chatbox)
                                .apply(ProxApplication.optionsGlide)
                                .placeholder(R.drawable.loafing)
                                .into(viewHolder.imageFakePub);
                        viewHolder.imageFakePub.setOnClickListener(clickListenerFakePubChatbox);
                        viewHolder.layoutFakePub.setOnClickListener(clickListenerFakePubChatbox);
                        break;

                    case "incitation_notation":
                        // Uses a bundled drawable, and its tap opens the store page.
                        Glide.with(activiteAppelante)
                                .load(R.drawable.incitation_notation)
                                .apply(ProxApplication.optionsGlide)
                                .placeholder(R.drawable.loafing)
                                .into(viewHolder.imageFakePub);
                        viewHolder.imageFakePub.setOnClickListener(clickListenerFakePubIncitationNotation);
                        viewHolder.layoutFakePub.setOnClickListener(clickListenerFakePubIncitationNotation);
                        break;
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    public synchronized void ajouterTagAuxFavoris(String tag) {
        Observable.fromCallable(() -> {
            FollowTagWS followTagWS = new FollowTagWS(null, tag);
            followTagWS.call();
            return followTagWS;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((FollowTagWS u) -> {
                    if (UserProfile.getInstance().getLoggedUserProfile()!=null && !u.warningMotGrossier) {
                        UserProfile.getInstance().getLoggedUserProfile().tags.add(tag);
                    }
                }, (Throwable e) -> {
                });
    }

    @SuppressLint("CheckResult")
    public synchronized void likerPublication(PublicationViewHolder viewHolder) {
        if (!viewHolder.pub.isLiked()) {
            Observable.fromCallable(() -> {
                LikerPublicationWS likerPublicationWS = new LikerPublicationWS(null, viewHolder.pub.pubId);
                likerPublicationWS.call();
                return likerPublicationWS;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((LikerPublicationWS u) -> {
                        if (u.wsHasSucceeded()) {
                            Toast.makeText(activiteAppelante, R.string.liked, Toast.LENGTH_LONG).show();
                            viewHolder.btnLike.setVisibility(View.GONE);
                            viewHolder.btnAlreadyLiked.setVisibility(View.VISIBLE);
                        } else {
                            // 1: user not logged in
                            if (!u.wsHasSucceeded() && u.getReasonForFailure()==BaseWS.NOT_LOGGED_IN) {
                                activiteAppelante.redirectLogin();
                            }
                        }
                    }, (Throwable e) -> {
                    });
        }
    }

    /**
     * The chatbox explanation opens until ConfigFactory reports it as seen, and it is launched
     * with NO_HISTORY so it does not stay in the back stack. After that, the card opens the
     * chatbox directly.
     */
    View.OnClickListener clickListenerFakePubChatbox = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!ConfigFactory.getInstance().isExplicationChatboxVue()) {
                Intent i = new Intent(activiteAppelante, ExplicationChatboxActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                activiteAppelante.startActivity(i);
            }
            else {
                Intent i = new Intent(activiteAppelante, ChatboxPaysActivity.class);
                activiteAppelante.startActivity(i);
            }
        }
    };

    /**
     * Mood cards are given this listener, which does nothing when tapped.
     */
    View.OnClickListener clickListenerFakePubMood = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * Opens InfoActivity with the page address passed in the "URL" extra.
     */
    View.OnClickListener clickListenerFakePubBlog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(activiteAppelante, InfoActivity.class);
            i.putExtra("URL", "https://blog.example/le-blog/");
            activiteAppelante.startActivity(i);
        }
    };

    /**
     * Records the rating as done before opening the store page for this app's package through a
     * market URI.
     */
    View.OnClickListener clickListenerFakePubIncitationNotation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ConfigFactory.getInstance().setNotationFaite(true);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + activiteAppelante.getPackageName()));
            activiteAppelante.startActivity(intent);
        }
    };

    /**
     * Only wraps the inflated loading layout; the activity argument is not kept.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView, ProxActivity act) {
            super(itemView);
        }
    }

    /**
     * Binding a loading row does nothing; what it shows comes entirely from item_loading.
     */
    private void showLoadingView(LoadingViewHolder viewHolder, int position) {
    }

}
