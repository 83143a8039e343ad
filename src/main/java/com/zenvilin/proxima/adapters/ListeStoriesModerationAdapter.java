/*
 * Shows a list of stories as moderation rows in a RecyclerView, with admins getting accept, reject
 * and report controls in place of the ordinary actions. New data arrives through setData or
 * updateList, which diff it against the current list and replace mItemList in place.
 * onCreateViewHolder then picks a layout by view type, where a null entry means a loading row, and
 * onBindViewHolder fills story rows through populateItemRows. Like and follow-tag web calls run on
 * an RxJava io thread, and their results are applied on the main thread. mItemList, the Glide
 * RequestManager and the per-day photo signature are shared by every row.
 */
package com.zenvilin.proxima.adapters;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.ProfileActivity;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.buffers.CurrentPublication;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.Story;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.Admin;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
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
import java.util.List;

public class ListeStoriesModerationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; any value
     * other than VIEW_TYPE_ITEM gets the loading layout.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * Public and mutated in place by updateList, so the list object stays the same while its
     * contents change; null entries become loading rows.
     */
    public List<Story> mItemList = new ArrayList<Story>();
    /**
     * Read on every bind to choose admin or ordinary controls, and also handed to each view holder
     * when it is created.
     */
    public boolean admin;

    protected ProxActivity activiteAppelante = null;
    private ClickListenerStory mClickListener = null;

    /**
     * Optional drawable resource for the row menu; when null, the holder's own icon is left as is.
     */
    private Integer iconeMenuPublication;

    /**
     * Integer division of epoch milliseconds by 86,400,000, e.g. 1,700,000,000,000 gives 19675, so
     * the value changes only when the day changes.
     */
    int signatureDateDuJourPhotosProfils;

    RequestManager requestManager;

    /**
     * Layout root id passed to every view holder and to the admin rejection dialog.
     */
    private int idRessourceLayoutRoot;

    /**
     * Only stores its collaborators and computes the day signature; a null clickListener later
     * hides the row menu icon.
     */
    public  ListeStoriesModerationAdapter(ProxActivity parente, ClickListenerStory clickListener, Integer menuIcon, boolean isAdmin, int idRessourceLayoutRoot, RequestManager manager)
    {
        this.activiteAppelante = parente;
        mClickListener = clickListener;
        admin = isAdmin;
        this.idRessourceLayoutRoot = idRessourceLayoutRoot;
        this.iconeMenuPublication = menuIcon;
        this.requestManager = manager;

        // number of the current day, so profile photos are reloaded once a day
        this.signatureDateDuJourPhotosProfils = new Long( System.currentTimeMillis() / (1000 * 3600*24)).intValue();

    }


    /**
     * The diff is computed before mItemList is cleared, because the callback is given mItemList
     * itself and must see its old contents. Updates are dispatched only after the new items are in
     * place, so the RecyclerView reads the new data. removePub posts this call to the UI thread
     * for that reason.
     */
    public void updateList(List<Story> newList){
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new StoriesDiffCallback(newList, mItemList));
        mItemList.clear();
        mItemList.addAll(newList);
        result.dispatchUpdatesTo(this);
    }

    /**
     * Delegates to updateList while holding the adapter's monitor, which getItemCount,
     * getItemViewType and populateItemRows also take.
     */
    public synchronized void setData(ArrayList<Story> l){
        updateList(l);
    }

    @Override
    public synchronized RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == VIEW_TYPE_ITEM){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_publication,parent,false);
            return new StoryModerationViewHolder(view, activiteAppelante, mClickListener, iconeMenuPublication, admin, idRessourceLayoutRoot);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading,parent,false);
            return new LoadingViewHolder(view, activiteAppelante);

        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * setPub runs before populateItemRows because that method reads viewHolder.pub for the like
     * buttons and the menu click; the itemView tag records the bound position.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder genericHolder, final int position) {
            if(genericHolder instanceof StoryModerationViewHolder) {
                final Story story =  mItemList.get(position);
                StoryModerationViewHolder viewHolder =  (StoryModerationViewHolder)genericHolder;

                viewHolder.setPub(story);
                genericHolder.itemView.setTag(position);
                populateItemRows((StoryModerationViewHolder) genericHolder, position);

                viewHolder.onBind(story, requestManager);
            } else if( genericHolder instanceof  LoadingViewHolder){
                final LoadingViewHolder holder1 = (LoadingViewHolder) genericHolder;
                showLoadingView(holder1,position);
            }
    }


    /**
     * Plain holder for the loading row; the activity argument is not kept.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder{
        public LoadingViewHolder(View itemView, ProxActivity act) {
            super (itemView);
        }
    }

    private void showLoadingView(LoadingViewHolder v, int position) {

    }

    /**
     * Works on a copy, so mItemList stays unchanged until updateList runs on the UI thread. The
     * break means only the first story whose pubId matches is removed, and when nothing matches
     * the list is left alone. Any exception, such as one thrown when the entry being checked is a
     * null loading row, is logged and swallowed.
     */
    public synchronized void removePub(String pubId){
        try {
            final ArrayList<Story> pubsClone = new ArrayList<Story>(this.mItemList);
            for(int i=0; i < pubsClone.size(); i++)
            {
                if(pubsClone.get(i).pubId.equals(pubId)){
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
        catch (Exception ex){
            Log.d("lpa", "remove failed");
        }

    }



    /**
     * Returns 0 when the list reference is null.
     */
    @Override
    public synchronized int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }



    @Override
    public synchronized int getItemViewType(int position) {
        // a null entry stands for the loading row
        return mItemList.get(position) == null ?   VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Fills every view of a story row and resets its listeners and visibilities, because holders
     * are reused across stories and would otherwise keep the previous row's state.
     */
    private synchronized void populateItemRows(StoryModerationViewHolder viewHolder, int position)
    {
        final Story pub = mItemList.get(position);

        viewHolder.nbLikes.setVisibility(View.VISIBLE);

        if(pub != null)
        {
            // Null or non-positive counts show the support prompt. A count of 1 picks the singular
            // string; any other count, e.g. 5, picks the plural string with "__N__" replaced by
            // "5".
            if(pub.nbLikes == null || pub.nbLikes <= 0) {
                viewHolder.nbLikes.setText(activiteAppelante.getString(R.string.soutenir));
            }
            else {


                int idRessourceMessage = R.string.n_likes;
                if(pub.nbLikes == 1)
                    idRessourceMessage = R.string.n_like;

                String ligneText = activiteAppelante.getString(idRessourceMessage).replace("__N__", pub.nbLikes.toString());

                viewHolder.nbLikes.setText(ligneText);
            }

            // The report list always starts collapsed on bind; only the txtSignalements toggle
            // opens it.
            viewHolder.allSignalements.setVisibility(View.GONE);

            viewHolder.tvInfosSupp.setVisibility(View.GONE);

            if(admin){

                viewHolder.txtSignalements.setVisibility(View.VISIBLE);
                viewHolder.layoutActionsAdmins.setVisibility(View.VISIBLE);
                viewHolder.layoutActionsCourantes.setVisibility(View.GONE);

                // The row's story is stored in the shared CurrentPublication buffer before each
                // admin action. Acceptance also receives the story and its button directly.
                viewHolder.btnAccepterPub.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CurrentPublication.getInstance().setCurrentStory(pub);
                        Admin.moderationMarquerStoryVue(pub, activiteAppelante, viewHolder.btnAccepterPub, false);
                    }
                });

                // Rejection passes no story to Admin, only the activity, the layout root and the
                // button, so the story is placed in the CurrentPublication buffer just before.
                viewHolder.btnRejeterPub.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CurrentPublication.getInstance().setCurrentStory(pub);
                        Admin.displayBoxDesactivationStory(activiteAppelante, idRessourceLayoutRoot, viewHolder.btnRejeterPub);
                    }
                });

                // Toggles the report list. Each time it opens with at least one message, the old
                // children are removed and every message is added as a TextView inside a rounded
                // LinearLayout with 8-pixel margins.
                viewHolder.txtSignalements.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(viewHolder.allSignalements.getVisibility() == View.VISIBLE)
                            viewHolder.allSignalements.setVisibility(View.GONE);
                        else
                        {
                            viewHolder.allSignalements.setVisibility(View.VISIBLE);

                            if(pub.messagesSignalements != null && pub.messagesSignalements.size() > 0)
                            {
                                viewHolder.allSignalements.removeAllViews();

                                for(String s : pub.messagesSignalements){

                                    TextView txt = new TextView(activiteAppelante);
                                    txt.setText(s);
                                    LinearLayout layout = new LinearLayout(activiteAppelante);
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                                    layout.setLayoutParams(lp);
                                    layout.setBackgroundResource(R.drawable.rounded_corners);

                                    GradientDrawable gradientDrawable = (GradientDrawable) layout.getBackground();

                                    lp.setMargins(8,8,8,8);
                                    txt.setLayoutParams(lp);

                                    layout.addView(txt);
                                    viewHolder.allSignalements.addView(layout);
                                }
                            }
                        }
                    }
                });

            }
            else {

                // Non-admins see the ordinary action row and no report controls.
                viewHolder.txtSignalements.setVisibility(View.GONE);
                viewHolder.layoutActionsAdmins.setVisibility(View.GONE);
                viewHolder.layoutActionsCourantes.setVisibility(View.VISIBLE);
            }


            viewHolder.tvContenu.setText(pub.contenuCourt);

            String datePattern = activiteAppelante.getString(R.string.date_simple_pattern);
            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);

            // The date pattern comes from resources, and the formatted date replaces "_DATE_" in
            // the "published on" string.
            String datePub = activiteAppelante.getString(R.string.publie_le__date__).replace("_DATE_", sdf.format(pub.date));
            viewHolder.datePub.setText(datePub);
            viewHolder.datePub.setVisibility(View.VISIBLE);


            StringBuilder sb = new StringBuilder();

            // The display name comes from the sender through the activity, and the anonymous label
            // is used when it is null.
            if (pub.sender.getPseudo(activiteAppelante) != null) {
                sb.append(pub.sender.getPseudo(activiteAppelante));
            } else
                sb.append(activiteAppelante.getString(R.string.anonyme));

            // The empty listener replaces any distance listener left over from a reused row.
            viewHolder.tvDistance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            viewHolder.tvDistance.setVisibility(View.INVISIBLE);

            viewHolder.tvPseudo.setText(sb.toString());

            // Loads the sender's avatar with a circle crop and a placeholder. The day-number
            // signature changes the cache key daily, so a cached photo is reused for at most one
            // day.
            requestManager.load(User.getFullUrlImageWithExtension(pub.sender.id, false, false)).signature(new IntegerVersionSignature(signatureDateDuJourPhotosProfils)).apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.icon_edit_profile_1).into(viewHolder.ivProfile);

            // The avatar opens ProfileActivity for the sender, passing the id under the "userid"
            // extra.
            viewHolder.ivProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activiteAppelante, ProfileActivity.class);
                    intent.putExtra("userid", pub.sender.id);
                    activiteAppelante.startActivity(intent);
                }
            });
        }


        // Values below 1000 use the fixed "less than 1 km" string. Larger values are divided by
        // 1000 and truncated, e.g. 2750 gives 2, which replaces "_DISTANCE_".
        if(pub.distance != null)
        {
            String textDistance = null;

            if(pub.distance < 1000)
                textDistance = activiteAppelante.getString(R.string.a_moins_de_1_km) ;
            else {

                int d = (int)(pub.distance / 1000);
                textDistance = activiteAppelante.getString(R.string.a_exactement_distance_short_km).replace("_DISTANCE_", String.valueOf(d));
            }

            viewHolder.tvDistance.setText(textDistance);
        }
        else {
            viewHolder.tvDistance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            viewHolder.tvDistance.setVisibility(View.INVISIBLE);
        }

        viewHolder.ivProfile.setVisibility(View.VISIBLE);

        // Video stories show the media container and hide both image views; other stories hide the
        // container and may show an external image and a carousel.
        if(pub.hasVideo)
        {
            Log.d("debug", "pub avec video");
            viewHolder.media_container.setVisibility(View.VISIBLE);
            viewHolder.ivPic.setVisibility(View.GONE);
            viewHolder.ivListePic.setVisibility(View.GONE);
        }
        else {
            viewHolder.media_container.setVisibility(View.GONE);

            if( pub.externalUrl != null) {
                viewHolder.ivPic.setVisibility(View.VISIBLE);
                requestManager.load(pub.externalUrl).apply(ProxApplication.optionsGlide).into(viewHolder.ivPic);
            }


            // The carousel gets one page per image. Pages are bound lazily by the listener, which
            // turns the 0-based position into a 1-based image index, so page 0 loads image 1 of
            // this story.
            if( pub.nbImagesDansCarrousel > 0) {

                viewHolder.ivListePic.setVisibility(View.VISIBLE);
                viewHolder.ivListePic.hideIndicator(false);
                viewHolder.ivListePic.setSize(pub.nbImagesDansCarrousel);
                viewHolder.ivListePic.setResource(R.layout.center_carousel_item);
                viewHolder.ivListePic.setAutoPlay(false);
                viewHolder.ivListePic.setIndicatorAnimationType(IndicatorAnimationType.SLIDE);
                viewHolder.ivListePic.setCarouselOffset(OffsetType.START);

                viewHolder.ivListePic.setCarouselViewListener(new CarouselViewListener() {
                    @Override
                    public void onBindView(View view, int position) {
                        ImageView imageView = view.findViewById(R.id.imageView);
                        String url = ProxApplication.baseUrlPics  + Story.getUrlImagePourCarrouselWithExtension(position + 1, pub.pubId);
                        requestManager.load(url).apply(ProxApplication.optionsGlide).into(imageView);
                    }
                });

                viewHolder.ivListePic.show();
            }
            else
                viewHolder.ivListePic.setVisibility(View.GONE);

        }


        // Without a click listener the menu icon is hidden. Otherwise a click passes the holder's
        // current pub, read at click time, together with the clicked view.
        if(mClickListener != null){

            if(iconeMenuPublication != null) {
                viewHolder.ivContentMenu.setImageResource(iconeMenuPublication);
            }

            viewHolder.ivContentMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mClickListener.executer(viewHolder.pub, view);
                }
            });
        }
        else
            viewHolder.ivContentMenu.setVisibility(View.INVISIBLE);


        // Exactly one of the two like buttons is shown, depending on the story's liked state.
        if(viewHolder.pub.isLiked()){
            viewHolder.btnLike.setVisibility(View.GONE);
            viewHolder.btnAlreadyLiked.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.btnLike.setVisibility(View.VISIBLE);
            viewHolder.btnAlreadyLiked.setVisibility(View.GONE);
        }

    }


    /**
     * Runs FollowTagWS off the main thread, then on the main thread adds the tag to the logged-in
     * user's tags. Nothing is added when no user is logged in or the service flagged a vulgar-word
     * warning. Errors are ignored.
     */
    public synchronized void ajouterTagAuxFavoris(final String tag){


        Observable.fromCallable(() -> {

            FollowTagWS ws = new FollowTagWS(null, tag);
            ws.call();
            return ws;

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ws -> {

                    if(UserProfile.getInstance().getLoggedUserProfile() != null && !ws.warningMotGrossier) {

                        UserProfile.getInstance().getLoggedUserProfile().tags.add(tag);
                    }

                }, t1 -> {

                });
    }




    /**
     * Does nothing when the story is already liked. After the call, success shows a toast and
     * swaps the like buttons, and a NOT_LOGGED_IN failure redirects to login; other failures and
     * thrown errors change nothing.
     */
    public synchronized void likerPublication(final PublicationViewHolder holder)
    {

        if(!holder.pub.isLiked()) {


            Observable.fromCallable(() -> {

                LikerPublicationWS ws = new LikerPublicationWS(null, holder.pub.pubId);
                ws.call();
                return  ws;

            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ws -> {

                        if (ws.wsHasSucceeded()) {
                            Toast.makeText(activiteAppelante, R.string.liked, Toast.LENGTH_LONG).show();

                            holder.btnLike.setVisibility(View.GONE);
                            holder.btnAlreadyLiked.setVisibility(View.VISIBLE);

                        } else if (!ws.wsHasSucceeded() && ws.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                            activiteAppelante.redirectLogin();
                        }
                    }, t1 -> {

                    });
        }

    }

}
