/*
 * Feeds a RecyclerView with chat box messages, binding each MessageChatbox into a row that has two
 * alternative layouts: one for messages posted by other users, with their pseudo and a round
 * profile picture, and one for the logged-in user's own messages. A null entry in mItemList
 * becomes a loading row that binds nothing. The logged-in id is read once in the constructor and
 * decides the layout for every row. updateList refills the list through DiffUtil, and
 * populateItemRows also reads the previous row to hide repeated profile pictures, so the order of
 * mItemList drives what is shown. Tapping a picture opens the profile screen, and tapping an
 * attached image opens it full size in a dialog.
 */
package com.zenvilin.proxima.adapters;

import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.ProfileActivity;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.entities.MessageChatbox;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
import com.zenvilin.proxima.utilities.TouchImageView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ListeMessagesChatboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backing list, public and refilled in place by updateList rather than replaced, so any
     * outside reference to it sees the new contents; a null element is rendered as a loading row.
     */
    public List<MessageChatbox> mItemList = new ArrayList<>();

    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder; any value
     * other than VIEW_TYPE_ITEM inflates the loading layout.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * Compared with each message's idSender to choose the layout; read once at construction, so an
     * existing adapter keeps the id it started with.
     */
    private String userIdLogged = null;

    /**
     * Activity used as context for the profile intent and the image dialogs; its
     * detailConversationGlobalLayout also serves as layout parent for the dialog content.
     */
    protected ProxActivity activiteAppelante = null;

    public ListeMessagesChatboxAdapter(ProxActivity parente) {
        activiteAppelante = parente;
        userIdLogged = ConfigFactory.getInstance().getUid();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_chatbox, parent, false);
            return new ListeMessagesChatboxAdapter.ItemViewHolder(view, activiteAppelante);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new ListeMessagesChatboxAdapter.LoadingViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ListeMessagesChatboxAdapter.ItemViewHolder) {
            populateItemRows((ListeMessagesChatboxAdapter.ItemViewHolder) viewHolder, position);
        } else if (viewHolder instanceof ListeMessagesChatboxAdapter.LoadingViewHolder) {
            showLoadingView((ListeMessagesChatboxAdapter.LoadingViewHolder) viewHolder, position);
        }
    }

    @Override
    public int getItemCount() {
        // An empty list gives zero rows.
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null element is the loading placeholder; since the view type decides the holder class,
        // an ItemViewHolder is never bound to a null entry.
        return mItemList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public void updateList(List<MessageChatbox> newList) {
        // The diff is computed before mItemList is cleared, because it needs both the current
        // contents and the new ones; dispatching after the copy lets RecyclerView apply only the
        // changed, inserted or removed rows.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MessagesChatboxDiffCallback(newList, mItemList));
        mItemList.clear();
        mItemList.addAll(newList);
        diffResult.dispatchUpdatesTo(this);
    }

    /*
     * The ViewHolder class keeps references to components so that we can
     * efficiently update them without the need for doing an extra
     * findViewById() to look them up
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvDateMessage;


        ImageView ivContenuImageSender;
        TextView tvContenuTexteSender;

        ImageView ivContenuImageReceiver;
        TextView tvContenuTexteReceiver;

        TextView jourSender;
        TextView jourReceiver;
        TextView dateSender;
        TextView dateReceiver;

        TextView pseudoSender;
        ImageView imageProfilSender;
        CardView cardImageProfil;

        RelativeLayout layoutReceiver;
        RelativeLayout layoutSender;
        ProxActivity activiteAppelante = null;


        /**
         * Looks up each child view once per holder; holders are reused for other positions, so
         * populateItemRows must reset every visibility it may have changed in an earlier binding.
         */
        public ItemViewHolder(View itemView, ProxActivity act) {

            super(itemView);


            // for the message, need image view and textview
            ivContenuImageSender = (ImageView) itemView.findViewById(R.id.image_contenu);
            tvContenuTexteSender = (TextView) itemView.findViewById(R.id.texte_contenu);

            ivContenuImageReceiver = (ImageView) itemView.findViewById(R.id.image_contenu_receiver);
            tvContenuTexteReceiver = (TextView) itemView.findViewById(R.id.texte_contenu_receiver);

            dateReceiver = (TextView) itemView.findViewById(R.id.dateReceiver);
            dateSender = (TextView) itemView.findViewById(R.id.dateSender);

            pseudoSender = (TextView) itemView.findViewById(R.id.pseudo_sender);
            imageProfilSender = (ImageView) itemView.findViewById(R.id.picture_sender);

            jourReceiver = (TextView) itemView.findViewById(R.id.jour_receiver);
            jourSender = (TextView) itemView.findViewById(R.id.jour_sender);

            cardImageProfil = (CardView) itemView.findViewById(R.id.cv_image_profile_picture);

            layoutReceiver = (RelativeLayout) itemView.findViewById(R.id.layout_receiver);
            layoutSender = (RelativeLayout) itemView.findViewById(R.id.layout_sender);


            activiteAppelante = act;
        }
    }

    private void populateItemRows(ListeMessagesChatboxAdapter.ItemViewHolder viewHolder, int position) {

        /*
         * the viewHolder corresponds to a message item.
         * we get the corresponding MessageChatbox object
         */
        final MessageChatbox comm = mItemList.get(position);

        Log.d("mpadapter", "mp date " + comm.date.toString() + " " + comm.contenu);

        // Both day labels are hidden first because a recycled holder may still show one from its
        // previous message; only the active side is turned back on, and only when
        // shouldDisplayFullDate is set.
        viewHolder.jourReceiver.setVisibility(View.GONE);
        viewHolder.jourSender.setVisibility(View.GONE);

        // The long date in the device locale is written to both sides, so the label is ready
        // whichever layout ends up visible.
        DateFormat format = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        viewHolder.jourSender.setText(format.format(comm.date));
        viewHolder.jourReceiver.setText(format.format(comm.date));

        Calendar cal = Calendar.getInstance();
        cal.setTime(comm.date);

        Integer minutes = cal.get(Calendar.MINUTE);
        Integer heures = cal.get(Calendar.HOUR_OF_DAY);
        // Builds H:MM with only the minutes padded, hours running 0 to 23: 9 h 5 min gives "9:05",
        // 14 h 30 min gives "14:30".
        String dateFormat = heures + ":" + (minutes < 10 ? "0" : "") + minutes.toString();


        // A message from anyone other than the logged-in user takes the sender layout with pseudo
        // and picture; the user's own messages take the receiver layout.
        if (!comm.idSender.equals(userIdLogged)) {
            // show sender layout
            viewHolder.layoutSender.setVisibility(View.VISIBLE);
            viewHolder.layoutReceiver.setVisibility(View.GONE);

            if (comm.shouldDisplayFullDate) {
                viewHolder.jourSender.setVisibility(View.VISIBLE);
            }


            viewHolder.dateSender.setText(dateFormat);

            // put text content
            viewHolder.tvContenuTexteSender.setText(comm.contenu);
            // The trimmed length hides the bubble for blank text, for example "  " on a message
            // that only carries an image.
            if (comm.contenu.trim().length() > 0) {
                viewHolder.tvContenuTexteSender.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tvContenuTexteSender.setVisibility(View.GONE);
            }


            // URL of the sender's profile picture, built from the sender id by User.
            String url = User.getFullUrlImageWithExtension(comm.idSender, true, false);

            viewHolder.pseudoSender.setText(comm.pseudoSender);
            // The signature is the count of whole days since the epoch (milliseconds divided by
            // 86,400,000), so Glide reuses its cached picture during the day and loads it again
            // once the count changes.
            Glide.with(viewHolder.imageProfilSender.getContext())
                    .load(url)
                    .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / (1000 * 60 * 60 * 24)).intValue()))
                    .apply(ProxApplication.optionsGlide)
                    .placeholder(R.drawable.icon_edit_profile_1)
                    .apply(RequestOptions.circleCropTransform())
                    .into(viewHolder.imageProfilSender);

            // The comparison is with the previous row in the list, whatever the binding order.
            // INVISIBLE rather than GONE keeps the picture's space, so bubbles stay aligned.
            MessageChatbox precedent = position > 0 ? mItemList.get(position - 1) : null;
            // A null previous entry, either because this is row 0 or because the row above is a
            // loading row, shows the picture.
            if (precedent != null && comm.idSender.equals(precedent.idSender)) {
                viewHolder.cardImageProfil.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.cardImageProfil.setVisibility(View.VISIBLE);

                // Set only when the picture is visible; comm is this binding's final local, so a
                // rebind installs a listener for the new message and the intent carries that
                // sender's id.
                viewHolder.cardImageProfil.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // afficher profile
                        Intent iProfile = new Intent(activiteAppelante, ProfileActivity.class);
                        iProfile.putExtra("userid", comm.idSender);
                        activiteAppelante.startActivity(iProfile);
                    }
                });
            }

            // prepare image content, using GLIDE
            if (comm.urlImage != null) {
                // Same daily signature as the profile picture, so attached images are also
                // refreshed once per day.
                Glide.with(viewHolder.ivContenuImageSender.getContext())
                        .load(comm.urlImage)
                        .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / (1000 * 60 * 60 * 24)).intValue()))
                        .apply(ProxApplication.optionsGlide)
                        .into(viewHolder.ivContenuImageSender);
                viewHolder.ivContenuImageSender.setVisibility(View.VISIBLE);


                viewHolder.ivContenuImageSender.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // afficher l'image en uploadant depuis l'URL
                        Dialog builder1 = new Dialog(activiteAppelante);
                        // requestFeature must run before setContentView, since Android refuses
                        // window features once content has been set.
                        builder1.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                        // The activity layout is only the parent for layout params; with
                        // attachToRoot false the view is not added to the activity, and
                        // setContentView places it in the dialog instead.
                        View relativeLayout = activiteAppelante.getLayoutInflater().inflate(R.layout.image_layout, (RelativeLayout) activiteAppelante.findViewById(R.id.detailConversationGlobalLayout), false);
                        builder1.setContentView(relativeLayout);

                        TouchImageView img = (TouchImageView) relativeLayout.findViewById(R.id.your_image);
                        // Loaded as a bitmap into the zoomable TouchImageView, again with the
                        // daily signature.
                        Glide.with(activiteAppelante)
                                .asBitmap()
                                .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / (1000 * 60 * 60 * 24)).intValue()))
                                .apply(ProxApplication.optionsGlide)
                                .load(comm.urlImage)
                                .into(img);

                        builder1.show();

                    }
                });
            } else {
                // Collapsed when there is no image, so a recycled holder does not keep showing
                // another message's image.
                viewHolder.ivContenuImageSender.setVisibility(View.GONE);

            }
        } else {
            // show receiver layout
            viewHolder.layoutSender.setVisibility(View.GONE);
            // Own messages carry no pseudo or profile picture, only time, text, optional day label
            // and optional image.
            viewHolder.layoutReceiver.setVisibility(View.VISIBLE);

            viewHolder.dateReceiver.setText(dateFormat);

            // put text content
            viewHolder.tvContenuTexteReceiver.setText(comm.contenu);
            if (comm.contenu.trim().length() > 0) {
                viewHolder.tvContenuTexteReceiver.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tvContenuTexteReceiver.setVisibility(View.GONE);
            }


            if (comm.shouldDisplayFullDate) {
                viewHolder.jourReceiver.setVisibility(View.VISIBLE);
            }

            // prepare image content, using GLIDE
            if (comm.urlImage != null) {
                // No signature here, so the cache key depends on the URL alone and the image is
                // not refetched when the day changes.
                Glide.with(viewHolder.ivContenuImageReceiver.getContext())
                        .load(comm.urlImage)
                        .apply(ProxApplication.optionsGlide)
                        .into(viewHolder.ivContenuImageReceiver);
                viewHolder.ivContenuImageReceiver.setVisibility(View.VISIBLE);


                viewHolder.ivContenuImageReceiver.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // afficher l'image en uploadant depuis l'URL
                        Dialog builder1 = new Dialog(activiteAppelante);
                        builder1.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                        View relativeLayout = activiteAppelante.getLayoutInflater().inflate(R.layout.image_layout, (RelativeLayout) activiteAppelante.findViewById(R.id.detailConversationGlobalLayout), false);
                        builder1.setContentView(relativeLayout);

                        TouchImageView img = (TouchImageView) relativeLayout.findViewById(R.id.your_image);
                        Glide.with(activiteAppelante)
                                .asBitmap()
                                .apply(ProxApplication.optionsGlide)
                                .load(comm.urlImage)
                                .into(img);

                        builder1.show();


                    }
                });
            } else {
                viewHolder.ivContenuImageReceiver.setVisibility(View.GONE);

            }
        }


    }

    /*
     * ViewHolder for loading row
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        /**
         * The loading row needs only the inflated item_loading view; showLoadingView binds nothing
         * into it.
         */
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    // method to show loading view,
    // we are doing nothing here
    private void showLoadingView(ListeMessagesChatboxAdapter.LoadingViewHolder viewHolder, int position) {
    }

}
