/*
 * Shows the comments of a publication in a RecyclerView, where a null entry in the list is drawn
 * as a loading row and every other entry as a comment row. updateList replaces the contents
 * through a DiffUtil pass, and populateItemRows fills each comment row on bind with the text
 * (mentions in bold), author, date, distance, avatar and an optional GIF, sticker or image. Row
 * buttons act on state outside the adapter: reporting shows the screen's report panel and records
 * the comment id in CurrentPublication, replying writes into the shared compose field, and
 * deleting calls SupprimerCommentaireWS on an IO thread before updating the row on the main
 * thread.
 */
package com.zenvilin.proxima.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.ProfileActivity;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.buffers.CurrentPublication;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.Commentaire;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
import com.zenvilin.proxima.webservices.publications.SupprimerCommentaireWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ListeCommentairesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Compose field owned by the calling screen and shared by every row; the reply buttons prefill
     * it with the author's mention.
     */
    EditText composeReponse;
    /**
     * Report panel of the calling screen, made visible when the user confirms a report in a row's
     * dialog.
     */
    View signalerComLayout;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * Backing list read by every adapter method; a null element marks a loading placeholder row.
     */
    public List<Commentaire> mItemList = new ArrayList<>();
    /**
     * Only together with a comment's aModerer flag does this show the moderation delete button.
     */
    boolean isAdmin = false;
    protected ProxActivity activiteAppelante = null;


    public ListeCommentairesAdapter(ProxActivity parent, EditText composeReponse, boolean isAdmin, View signalerCommlayout) {
        activiteAppelante = parent;
        this.isAdmin = isAdmin;
        this.composeReponse = composeReponse;
        this.signalerComLayout = signalerCommlayout;
    }

    /**
     * The diff is computed before mItemList is cleared, because the callback reads the current
     * items; clearing first would compare against an empty list. Updates are dispatched only after
     * the new items are in place, so the positions RecyclerView asks to rebind already match the
     * new contents. The same list instance is kept and refilled rather than replaced.
     */
    public void updateList(ArrayList<Commentaire> newList) {
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new CommentairesDiffCallback(newList, mItemList));
        mItemList.clear();
        mItemList.addAll(newList);
        diffResult.dispatchUpdatesTo(this);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Any view type other than VIEW_TYPE_ITEM gets the loading layout, which matches
        // getItemViewType returning only these two values.
        if (viewType == VIEW_TYPE_ITEM) {
            viewHolder = getViewHolder(parent, LayoutInflater.from(parent.getContext()));
        } else {
            View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            viewHolder = new LoadingViewHolder(v1);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows are dispatched on the holder's class, so a loading holder never reaches
        // populateItemRows.
        if (holder instanceof ItemViewHolder) {
            populateItemRows((ItemViewHolder) holder, position);
        } else if (holder instanceof LoadingViewHolder) {
            showLoadingView((LoadingViewHolder) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of throwing.
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries become loading rows, so callers can append null to show a spinner at the
        // end of the list.
        return mItemList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    private ItemViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        ItemViewHolder viewHolder;
        View v = inflater.inflate(R.layout.item_commentaire, parent, false);
        viewHolder = new ItemViewHolder(v, activiteAppelante, composeReponse, isAdmin);
        return viewHolder;
    }


    // ---------------------------------------------------------------------------- //
    // ---------------------------------------------------------------------------- //
    //                                                                              //
    //                          LOADING  VIEW HOLDER                                //
    //                                                                              //
    // ---------------------------------------------------------------------------- //

    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * Nothing is bound here, so a loading row shows item_loading exactly as inflated.
     */
    private void showLoadingView(LoadingViewHolder viewHolder, int position) {

    }

    // ---------------------------------------------------------------------------- //
    // ---------------------------------------------------------------------------- //
    //                                                                              //
    //                          ITEM VIEW HOLDER                                    //
    //                                                                              //
    // ---------------------------------------------------------------------------- //
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvContenu;
        ImageView ivProfile;
        TextView tvPseudo;
        TextView tvDistance;
        ImageView ivPic;
        ImageView replyBtn = null;
        ImageView signalerBtn = null;
        TextView replyBtnText = null;
        TextView signalerBtnText = null;
        ProxActivity activiteAppelante;
        ImageView btnFermer = null;
        ImageView btnModerer = null;
        TextView txtDate = null;
        ImageView cvImageProfil;
        boolean admin = false;

        EditText composeReponse;


        /**
         * Looks up every row view once when the holder is created. ivProfile and cvImageProfil
         * both resolve R.id.picture_sender, so the Glide avatar and the profile click listener
         * land on the same view.
         */
        public ItemViewHolder(View itemView, ProxActivity act, EditText composeReponse, boolean isAdmin) {
            super(itemView);
            this.tvContenu = (TextView) itemView.findViewById(R.id.texte_commentaire);
            this.ivProfile = (ImageView) itemView.findViewById(R.id.picture_sender);
            this.tvPseudo = (TextView) itemView.findViewById(R.id.pseudo);
            this.tvDistance = (TextView) itemView.findViewById(R.id.distance);
            this.ivPic = (ImageView) itemView.findViewById(R.id.pic_commentaire);
            this.admin = isAdmin;
            this.btnFermer = (ImageView) itemView.findViewById(R.id.btnfermer);
            this.btnModerer = (ImageView) itemView.findViewById(R.id.btnModerer);
            this.cvImageProfil = (ImageView) itemView.findViewById(R.id.picture_sender);
            this.signalerBtn = (ImageView) itemView.findViewById(R.id.signaler);
            this.signalerBtnText = (TextView) itemView.findViewById(R.id.signalertext);
            this.txtDate = (TextView) itemView.findViewById(R.id.date_comm);
            this.replyBtn = (ImageView) itemView.findViewById(R.id.reply);
            this.replyBtnText = (TextView) itemView.findViewById(R.id.replytext);
            this.composeReponse = composeReponse;
            this.activiteAppelante = act;
        }
    }

    private void populateItemRows(ItemViewHolder viewHolder, int position) {
        // Holders are recycled, so every listener and visibility below is set again on each bind,
        // and each if has an else that resets the view; without the resets a recycled row would
        // keep the previous comment's buttons or image.
        Commentaire comm = mItemList.get(position);
        View.OnClickListener onclickreport = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activiteAppelante);
                builder.setMessage(activiteAppelante.getString(R.string.signaler_ce_commentaire))
                        .setCancelable(true);
                // Written when the dialog opens, before the user answers, so the singleton holds
                // the last comment whose report button was tapped even if the user then picks no.
                CurrentPublication.getInstance().lastCommIdClicked = comm.commId;
                builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                signalerComLayout.setVisibility(View.VISIBLE);
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        };
        viewHolder.signalerBtn.setOnClickListener(onclickreport);
        viewHolder.signalerBtnText.setOnClickListener(onclickreport);
        // The moderation button appears only when the comment is flagged aModerer and the adapter
        // was built with isAdmin true; otherwise it stays INVISIBLE and keeps its space in the
        // layout.
        if (comm.aModerer && isAdmin) {
            viewHolder.btnModerer.setVisibility(View.VISIBLE);
            viewHolder.btnModerer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activiteAppelante);
                    builder.setMessage(activiteAppelante.getString(R.string.supprimer_ce_commentaire)).setCancelable(true);
                    builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // The web service call runs on the IO scheduler and the result
                                    // is observed on the main thread, so the network never blocks
                                    // the UI and the TextView is touched only on the UI thread.
                                    Observable.fromCallable(() -> {
                                        SupprimerCommentaireWS supprimerCommentaireWS = new SupprimerCommentaireWS(null, comm.pubId, comm.commId);
                                        supprimerCommentaireWS.call();
                                        return supprimerCommentaireWS;
                                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(w -> {
                                        // By the time the call returns, this holder may have been
                                        // recycled for another comment; the text is replaced only
                                        // if the holder is still bound and its position still
                                        // holds this same Commentaire object, compared by
                                        // reference. The list itself is not changed.
                                        int pos = viewHolder.getAdapterPosition();
                                        if (pos != RecyclerView.NO_POSITION && mItemList.get(pos) == comm) {
                                            viewHolder.tvContenu.setText(activiteAppelante.getString(R.string.commentaire_supprime));
                                        }
                                    }, e -> {
                                    });
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        } else {
            viewHolder.btnModerer.setVisibility(View.INVISIBLE);
        }
        // seul l'auteur du commentaire peut le supprimer
        if (comm.senderId == null || UserProfile.getInstance().getLoggedUserProfile() == null || !(ConfigFactory.getInstance().getUid().equals(comm.senderId))) {
            // The close button is hidden unless the sender id is set, a logged-in profile exists
            // and the configured uid equals the sender id; GONE also frees its layout space.
            viewHolder.btnFermer.setVisibility(View.GONE);
        } else {
            viewHolder.btnFermer.setVisibility(View.VISIBLE);
            viewHolder.btnFermer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activiteAppelante);
                    builder.setMessage(activiteAppelante.getString(R.string.supprimer_votre_commentaire)).setCancelable(true);
                    builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // Same flow as the moderation delete: the call runs on IO, the
                                    // row text is replaced on success only if the holder still
                                    // shows this comment, and failures are ignored.
                                    Observable.fromCallable(() -> {
                                        SupprimerCommentaireWS supprimerCommentaireWS = new SupprimerCommentaireWS(null, comm.pubId, comm.commId);
                                        supprimerCommentaireWS.call();
                                        return supprimerCommentaireWS;
                                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(w -> {
                                        int pos = viewHolder.getAdapterPosition();
                                        if (pos != RecyclerView.NO_POSITION && mItemList.get(pos) == comm) {
                                            viewHolder.tvContenu.setText(activiteAppelante.getString(R.string.commentaire_supprime));
                                        }
                                    }, e -> {
                                    });
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        // Splitting only on spaces means a mention right after a newline is not bolded. For
        // example "salut @bob ça va" becomes "salut <b>@bob</b> ça va". Content made only of
        // spaces splits into an empty array, so the else branch sets the raw text and the trim
        // check below hides it.
        String[] words = comm.contenu.split(" ");
        StringBuilder htmlPseudos = new StringBuilder();
        if (words.length > 0) {
            boolean premierWord = true;
            for (String word : words) {
                if (word.startsWith("@"))
                    word = "<b>" + word + "</b>";
                if (!premierWord) {
                    htmlPseudos.append(" ");
                }
                htmlPseudos.append(word);
                premierWord = false;
            }

            // Newlines are turned into <br/> because Html.fromHtml treats a bare newline as
            // whitespace and would join the lines.
            viewHolder.tvContenu.setText(Html.fromHtml(htmlPseudos.toString().replace("\n", "<br/>")), TextView.BufferType.SPANNABLE);
        } else {
            viewHolder.tvContenu.setText(comm.contenu);
        }
        // Hides the text view when the content is blank, for example a comment that carries only a
        // GIF or image.
        if (viewHolder.tvContenu.getText().toString().trim().length() == 0) {
            viewHolder.tvContenu.setVisibility(View.GONE);
        } else {
            viewHolder.tvContenu.setVisibility(View.VISIBLE);
        }

        StringBuilder libelle = new StringBuilder();
        // A comment without a pseudo is labelled with the localized anonymous string.
        if (comm.pseudoSender != null) {
            libelle.append(comm.pseudoSender);
        } else {
            libelle.append(activiteAppelante.getString(R.string.anonyme));
        }
        String formattedDate = activiteAppelante.getString(R.string.date_full_pattern);
        // The pattern comes from a string resource so each locale can format the date its own way;
        // a new formatter is made on every bind.
        SimpleDateFormat formatter = new SimpleDateFormat(formattedDate);
        String strDate = formatter.format(comm.date);
        if (comm.distance != null) {
            // Integer division truncates, so only under 1000 m shows the under-1-km text,
            // while 2500 m gives 2. A null distance clears the view's text.
            int dist = comm.distance.intValue() / 1000;
            if (dist < 1) {
                viewHolder.tvDistance.setText(activiteAppelante.getString(R.string.a_moins_de_1_km));
            } else {
                String text = activiteAppelante.getString(R.string.a_environ_distance_short_km).replace("_DISTANCE_", String.valueOf(dist));
                viewHolder.tvDistance.setText(text);
            }
        } else {
            // A null distance clears the text, so a recycled row does not show the previous
            // comment's distance.
            viewHolder.tvDistance.setText("");
        }
        viewHolder.txtDate.setText(strDate);
        viewHolder.tvPseudo.setText(libelle.toString());
        // REPONSE A COMM
        View.OnClickListener onclickReply = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current draft is HTML-escaped before being joined to the bold mention, so
                // characters already typed are not read as markup when the field is set from HTML.
                // With draft "merci" and pseudo bob, the field becomes "@bob merci" with @bob
                // bold.
                String htmlPseudo = "<b>@" + comm.pseudoSender + "</b> " + TextUtils.htmlEncode(composeReponse.getText().toString());
                // The mention is inserted only if the draft does not already contain it, so
                // tapping reply twice does not stack mentions. The reply target below is still
                // updated either way.
                if (!composeReponse.getText().toString().contains("@" + comm.pseudoSender)) {
                    composeReponse.setText(Html.fromHtml(htmlPseudo.replace("\n", "<br/>")), TextView.BufferType.SPANNABLE);
                }
                // A throwaway User carrying only the pseudo and id records in CurrentPublication
                // whom the next comment answers.
                User temp = new User(null);
                temp.setPseudo(comm.pseudoSender);
                temp.id = comm.senderId;
                CurrentPublication.getInstance().setProchainCommReponseAUser(temp);
                composeReponse.requestFocus();
                // Focus and a cursor at the end let the user keep typing after the inserted
                // mention.
                composeReponse.setSelection(composeReponse.getText().length());
            }
        };
        viewHolder.replyBtn.setOnClickListener(onclickReply);
        viewHolder.replyBtnText.setOnClickListener(onclickReply);
        viewHolder.cvImageProfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the author's profile with the sender id under the "userid" extra, then
                // finishes the current activity, so Back does not return to this comment list.
                Intent intent = new Intent(activiteAppelante, ProfileActivity.class);
                intent.putExtra("userid", comm.senderId);
                activiteAppelante.startActivity(intent);
                activiteAppelante.finish();
            }
        });
        viewHolder.ivProfile.setVisibility(View.VISIBLE);
        RequestOptions requestOptions = RequestOptions
                .circleCropTransform();

        // The last argument of getFullUrlImageWithExtension tells whether the avatar belongs to
        // the logged-in user. The signature is the number of whole days since the epoch
        // (86,400,000 ms per day, so 90,000,000 ms gives 1), which keeps one cache entry per day
        // and reloads the avatar once the day changes. The placeholder shows until loading ends
        // and the avatar is circle-cropped.
        Glide.with(viewHolder.ivProfile.getContext())
                .load(User.getFullUrlImageWithExtension(comm.senderId, false, ConfigFactory.getInstance().getUid().equals(comm.senderId)))
                .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / 86400000).intValue()))
                .apply(ProxApplication.optionsGlide)
                .placeholder(R.drawable.icon_edit_profile_1).apply(requestOptions).into(viewHolder.ivProfile);
        // COMMENTAIRE AVEC EXTERNAL CONTENU (GIF)
        if (comm.isGif || comm.isSticker) {
            // An exception thrown while starting the GIF or sticker load is logged under "gifex"
            // and the image view is still made visible.
            try {
                Glide.with(viewHolder.ivPic.getContext())
                        .load(comm.externalContent)
                        .apply(ProxApplication.optionsGlide)
                        .into(viewHolder.ivPic);
            } catch (Exception e) {
                Log.d("gifex", e.getMessage());
            }
            viewHolder.ivPic.setVisibility(View.VISIBLE);
        } else {
            // A plain image is shown only when its URL is set; otherwise the view is GONE so a
            // recycled row drops the previous picture.
            if (comm.urlImageContenu != null) {
                viewHolder.ivPic.setVisibility(View.VISIBLE);
                Glide.with(viewHolder.ivPic.getContext())
                        .load(comm.urlImageContenu)
                        .apply(ProxApplication.optionsGlide)
                        .into(viewHolder.ivPic);
            } else {
                viewHolder.ivPic.setVisibility(View.GONE);
            }
        }
    }
}
