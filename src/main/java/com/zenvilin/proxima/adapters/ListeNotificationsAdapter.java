/*
 * Binds a list of Notification entries to RecyclerView rows, where a null entry becomes a loading
 * row and any other entry becomes a row with its text, a type icon and a read-or-unread
 * background. A tap on a row's text or icon removes it from the LastNotifications buffer, then
 * branches on the notification type. Each branch runs its web service calls on an io thread and
 * handles the result on the main thread. Depending on the type and the result, the handler opens
 * an activity from activiteAppelante or redirects to login. The adapter's progress bar and
 * activity are shared by every row, and updateList replaces the rows through DiffUtil.
 */
package com.zenvilin.proxima.adapters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.CommentairesPublicationActivity;
import com.zenvilin.proxima.activities.DetailConversationPriveeActivity;
import com.zenvilin.proxima.activities.FilPublicationsActivity;
import com.zenvilin.proxima.activities.ProfileActivity;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.activities.StoryViewActivity;
import com.zenvilin.proxima.activities.groupes.GroupeDetailActivity;
import com.zenvilin.proxima.activities.groupes.MesGroupesActivity;
import com.zenvilin.proxima.buffers.CurrentConversationPrivee;
import com.zenvilin.proxima.buffers.CurrentPublication;
import com.zenvilin.proxima.buffers.GroupesBuffer;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.buffers.LastPubList;
import com.zenvilin.proxima.entities.Notification;
import com.zenvilin.proxima.entities.Story;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.messages_prives.GetConversationInfoWS;
import com.zenvilin.proxima.webservices.notifications.MarquerNotifCommeLueWS;
import com.zenvilin.proxima.webservices.publications.GetDetailPublicationWS;
import com.zenvilin.proxima.webservices.stories.GetDetailStoryWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every row reuses the adapter's activiteAppelante and pb. pb may be null, so every use of it
 * below is guarded.
 */
public class ListeNotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Looks up the row's views once per inflated layout and keeps the same activity and progress
     * bar instances the adapter was built with.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        ProgressBar pb = null;
        ImageView ivTypeNotif;
        TextView tvMessageNotif;
        ImageView ivCloseNotif;
        RelativeLayout layout;
        ListeNotificationsAdapter adapter;
        ProxActivity activiteAppelante;

        /**
         * The view ids must exist in item_notification, or the fields stay null and binding fails
         * on first use.
         */
        public ItemViewHolder(View itemView, ProxActivity act, ProgressBar pb, ListeNotificationsAdapter adapter) {
            super(itemView);
            ivTypeNotif = itemView.findViewById(R.id.iv_type_notif);
            tvMessageNotif = itemView.findViewById(R.id.tv_contenu);
            ivCloseNotif = itemView.findViewById(R.id.iv_close_notif);
            layout = itemView.findViewById(R.id.layout);
            this.adapter = adapter;
            this.pb = pb;
            this.activiteAppelante = act;
        }
    }

    /**
     * Has no fields of its own; showLoadingView leaves the loading layout exactly as inflated.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Returned by getItemViewType and compared in onCreateViewHolder; only VIEW_TYPE_ITEM is
     * tested there, so any other value gets the loading layout.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * Public and mutated in place by updateList, so outside code holding this reference sees the
     * changes. A null element stands for a loading placeholder rather than a notification.
     */
    public List<Notification> mItemList = new ArrayList<>();
    public ProgressBar pb = null;
    protected ProxActivity activiteAppelante = null;

    /**
     * pb may be null; it is then simply never shown.
     */
    public ListeNotificationsAdapter(ProxActivity parente, ProgressBar pb) {
        this.pb = pb;
        this.activiteAppelante = parente;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // For example, viewType 1 (VIEW_TYPE_LOADING) fails this test and inflates item_loading.
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
            return new ItemViewHolder(view, activiteAppelante, pb, this);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class, which matches the view type chosen in
        // onCreateViewHolder.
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
        // A null element at position yields the loading row; mItemList must be non-null here
        // because only getItemCount checks it.
        return mItemList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Fills one notification row and attaches two click listeners that capture this row's
     * notification and holder.
     */
    private void populateItemRows(ItemViewHolder viewHolder, int position) {
        // comm is final so the listeners below can capture it; they act on the notification that
        // was bound when the row was filled.
        final Notification comm=mItemList.get(position);
        viewHolder.tvMessageNotif.setText(comm.contenu);
        viewHolder.ivTypeNotif.setVisibility(View.VISIBLE);
        // The close icon is hidden on every bind, though its listener is still attached below.
        viewHolder.ivCloseNotif.setVisibility(View.GONE);

        // lu true gives a white row; false gives the accent-lighter colour, which the tap handler
        // below also turns white at once.
        if (comm.lu) {
            viewHolder.layout.setBackgroundColor(this.activiteAppelante.getColor(R.color.white));
        }
        else {
            viewHolder.layout.setBackgroundColor(this.activiteAppelante.getColor(R.color.colorAccentLighter));
        }

        // Types not listed in the switch, such as "story", leave drawable null when Glide is
        // called. comm.type must be non-null, because a switch on a null String throws
        // NullPointerException.
        Drawable drawable = null;
        switch(comm.type) {
            case "groupe" :
            case "activite" :
                drawable = activiteAppelante.getResources().getDrawable(R.drawable.groupes);
                break;
            case "mp" :
                drawable = activiteAppelante.getResources().getDrawable(R.drawable.mp);
                break;
            case "com" :
                drawable = activiteAppelante.getResources().getDrawable(R.drawable.comment);
                break;
            case "pub" :
            case "pubaround" :
                drawable = activiteAppelante.getResources().getDrawable(R.drawable.messages);
                break;
            case "user" :
                drawable = activiteAppelante.getResources().getDrawable(R.drawable.following);
                break;

        }
        // Loads the chosen icon with the app-wide Glide options, cropped to a circle.
        Glide.with(viewHolder.ivTypeNotif.getContext()).load(drawable).apply(ProxApplication.optionsGlide).
                apply(RequestOptions.circleCropTransform()).into(viewHolder.ivTypeNotif);

        // The same listener serves the text and the type icon. Its branches are separate if
        // statements, so exactly one runs for a known type and none for any other type.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewHolder.pb != null)
                    viewHolder.pb.setVisibility(View.VISIBLE);
                // Removal from the buffer happens before any network call, so it stands even if
                // the later calls fail.
                LastNotifications.getInstance().removeNotifId(comm.notifId, comm.type, comm.targetId);
                // The row turns white right away, without waiting for the server.
                viewHolder.layout.setBackgroundColor(activiteAppelante.getColor(R.color.white));

                // Both "com" and "pub" fetch the publication; they differ only in the "want" extra
                // set below.
                if (comm.type.equals("com") || comm.type.equals("pub")) {
                    // The two calls run one after the other on the io thread. The marking call's
                    // outcome is not checked, so the publication is fetched either way.
                    Observable<GetDetailPublicationWS> obsGetPubli = Observable.fromCallable(() -> {
                        MarquerNotifCommeLueWS ws = new MarquerNotifCommeLueWS(null, comm.notifId);
                        ws.call();
                        GetDetailPublicationWS ws2 = new GetDetailPublicationWS(null, comm.targetId);
                        ws2.call();
                        return ws2;
                    });
                    // The error callback only hides the progress bar, so exceptions thrown inside
                    // the callable are otherwise swallowed.
                    obsGetPubli.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(paramLoginWS -> {
                                if (viewHolder.pb != null)
                                    viewHolder.pb.setVisibility(View.GONE);
                                // There are three outcomes. Success stores the publication and
                                // opens the comments screen, NOT_LOGGED_IN redirects to login, and
                                // any other failure opens the publication feed.
                                if (paramLoginWS.wsHasSucceeded()) {
                                    // The buffer is filled before startActivity, so it already
                                    // holds this publication when the new activity starts.
                                    CurrentPublication.getInstance().updateMemory(paramLoginWS.getPublication());
                                    Intent intent =
                                            new Intent(activiteAppelante, CommentairesPublicationActivity.class);
                                    // Only "pub" adds want=detail; a "com" notification opens the
                                    // same activity with pubId alone.
                                    if (comm.type.equals("pub"))
                                        intent.putExtra("want", "detail");
                                    intent.putExtra("pubId", comm.targetId);
                                    activiteAppelante.startActivity(intent);
                                } else if (!paramLoginWS.wsHasSucceeded() && paramLoginWS.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                                    activiteAppelante.redirectLogin();
                                } else {
                                    // Echouer
                                    Intent intent =
                                            new Intent(activiteAppelante, FilPublicationsActivity.class);
                                    activiteAppelante.startActivity(intent);
                                }
                            }
                            , error -> {
                                if (viewHolder.pb != null)
                                    viewHolder.pb.setVisibility(View.GONE);
                            });
                }

                // "pubaround" targets "filactu", not a publication: it opens the feed, whose load
                // marks it read.
                if (comm.type.equals("pubaround")) {
                    // No network call is made here, so the progress bar shown at the top of
                    // onClick is hidden at once.
                    if (viewHolder.pb != null)
                        viewHolder.pb.setVisibility(View.GONE);
                    Intent intent = new Intent(activiteAppelante, FilPublicationsActivity.class);
                    activiteAppelante.startActivity(intent);
                }

                if (comm.type.equals("mp")) {

                    if (viewHolder.pb != null)
                        viewHolder.pb.setVisibility(View.VISIBLE);
                    LastNotifications.getInstance().removeNotifId(comm.notifId, comm.type, comm.targetId);

                    // This follows the same pattern as the publication branch, with the
                    // conversation info fetched after the notification-marking call.
                    Observable<GetConversationInfoWS> obsGetInfo = Observable.fromCallable(() -> {
                        MarquerNotifCommeLueWS ws = new MarquerNotifCommeLueWS(null, comm.notifId);
                        ws.call();
                        GetConversationInfoWS ws2 = new GetConversationInfoWS(null, comm.targetId);
                        ws2.call();
                        return ws2;
                    });
                    obsGetInfo.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(paramLoginWS -> {
                                if (viewHolder.pb != null)
                                    viewHolder.pb.setVisibility(View.GONE);
                                // Unlike the publication branch, a failure other than
                                // NOT_LOGGED_IN only hides the progress bar and stays on the
                                // current screen.
                                if (paramLoginWS.wsHasSucceeded()) {
                                    // The conversation is stored in CurrentConversationPrivee
                                    // before DetailConversationPriveeActivity starts.
                                    CurrentConversationPrivee.getInstance().setConversation(paramLoginWS.getResultat());
                                    Intent intent =
                                            new Intent(activiteAppelante, DetailConversationPriveeActivity.class);
                                    activiteAppelante.startActivity(intent);
                                } else if (!paramLoginWS.wsHasSucceeded() && paramLoginWS.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                                    activiteAppelante.redirectLogin();
                                }
                            }
                            , error -> {
                                if (viewHolder.pb != null)
                                    viewHolder.pb.setVisibility(View.GONE);
                            });

                }

                if (comm.type.equals("groupe") || comm.type.equals("activite")) {
                    // A null target or the literal "join" leads to the join-requests screen. The
                    // GroupesBuffer flag is set before MesGroupesActivity starts, and no web
                    // service is called in this path.
                    if (comm.targetId == null || comm.targetId.equals("join")) { // Vers demandes à rejoindre
                        GroupesBuffer.getInstance().setProchaineFoisGoEcranDemandesARejoindreGroupes();
                        if (viewHolder.pb != null)
                            viewHolder.pb.setVisibility(View.GONE);
                        Intent intent =
                                new Intent(activiteAppelante, MesGroupesActivity.class);
                        activiteAppelante.startActivity(intent);
                    }
                    else { // Classique groupe
                        // Only the marking call runs here. The success callback does not check
                        // wsHasSucceeded, so the group opens whatever the server replied.
                        Observable<MarquerNotifCommeLueWS> obsFinMarquageLu = Observable.fromCallable(() -> {
                            MarquerNotifCommeLueWS ws = new MarquerNotifCommeLueWS(null, comm.notifId);
                            ws.call();
                            return ws;
                        });
                        obsFinMarquageLu.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(paramLoginWS -> {
                                    if (viewHolder.pb != null)
                                        viewHolder.pb.setVisibility(View.GONE);
                                    // Reussir / ouvrir le groupe
                                    Intent intent =
                                            new Intent(activiteAppelante, GroupeDetailActivity.class);
                                    // The group id travels in the "groupeid" extra rather than
                                    // through a buffer.
                                    intent.putExtra("groupeid", comm.targetId);
                                    activiteAppelante.startActivity(intent);
                                }
                                , error -> {
                                    if (viewHolder.pb != null)
                                        viewHolder.pb.setVisibility(View.GONE);
                                });
                    }
                }

                // As with groups, the profile opens on any completed marking call regardless of
                // its result.
                if (comm.type.equals("user")) {
                    if (viewHolder.pb != null)
                        viewHolder.pb.setVisibility(View.VISIBLE);
                    LastNotifications.getInstance().removeNotifId(comm.notifId, comm.type, comm.targetId);
                    Observable<MarquerNotifCommeLueWS> obsFinMarquageLu = Observable.fromCallable(() -> {
                        MarquerNotifCommeLueWS ws = new MarquerNotifCommeLueWS(null, comm.notifId);
                        ws.call();
                        return ws;
                    });
                    obsFinMarquageLu.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(paramLoginWS -> {
                                if (viewHolder.pb != null)
                                    viewHolder.pb.setVisibility(View.GONE);
                                // Reussir / ouvrir le profil
                                Intent intent =
                                        new Intent(activiteAppelante, ProfileActivity.class);
                                intent.putExtra("userid", comm.targetId);
                                activiteAppelante.startActivity(intent);
                                // finish() closes the calling activity after the profile starts,
                                // so back navigation skips it.
                                activiteAppelante.finish();
                            }
                            , error -> {
                                if (viewHolder.pb != null)
                                    viewHolder.pb.setVisibility(View.GONE);
                            });
                }

                if (comm.type.equals("story")) {
                    // The id is copied before the async work so the nested lambdas below can use
                    // it.
                    String storyId = comm.targetId;
                    LastNotifications.getInstance().removeNotifId(comm.notifId, comm.type, comm.targetId);
                    Observable<MarquerNotifCommeLueWS> obsMarqueLu = Observable.fromCallable(() -> {
                        MarquerNotifCommeLueWS ws = new MarquerNotifCommeLueWS(null, comm.notifId);
                        ws.call();
                        return ws;
                    });
                    obsMarqueLu.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(paramMarqueWS -> {
                                if (viewHolder.pb != null)
                                    viewHolder.pb.setVisibility(View.GONE);
                                    // Depuis le buffer
                                    Story story = LastPubList.getInstance().advanceToStoryId(storyId);
                                    if (story == null) {
                                        // Pas dans le buffer
                                        Observable<GetDetailStoryWS> obsGetStory = Observable.fromCallable(() -> {
                                            GetDetailStoryWS ws2 = new GetDetailStoryWS(null, storyId);
                                            ws2.call();
                                            return ws2;
                                        });
                                        // On success, LastPubList's story list is replaced by a
                                        // one-element list and a map holding just its sender,
                                        // keyed by sender id.
                                        obsGetStory.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(paramLoginWS -> {
                                                    if (paramLoginWS.wsHasSucceeded()) {
                                                        CurrentPublication.getInstance().setCurrentStory(paramLoginWS.getPublication());
                                                        ArrayList<Story> stories = new ArrayList<>();
                                                        HashMap<String, User> usersAssocs = new HashMap<>();
                                                        stories.add(paramLoginWS.getPublication());
                                                        // getPublication().sender must be non-null, since
                                                        // its id becomes the map key.
                                                        usersAssocs.put(paramLoginWS.getPublication().sender.id, paramLoginWS.getPublication().sender);
                                                        LastPubList.getInstance().setStories(stories, usersAssocs);
                                                        Intent intent =
                                                                new Intent(activiteAppelante, StoryViewActivity.class);
                                                        intent.putExtra("id", storyId);
                                                        activiteAppelante.startActivity(intent);
                                                        activiteAppelante.finish();
                                                    } else { // Echouer
                                                        Intent intent =
                                                                new Intent(activiteAppelante, FilPublicationsActivity.class);
                                                        activiteAppelante.startActivity(intent);
                                                        activiteAppelante.finish();
                                                    }
                                                }
                                                , error -> {
                                                });
                                    }
                                    else {
                                        // The story was found in the buffer, so the viewer opens
                                        // with no extra fetch.
                                        Intent intent =
                                                new Intent(activiteAppelante, StoryViewActivity.class);
                                        intent.putExtra("id", storyId);
                                        activiteAppelante.startActivity(intent);
                                        activiteAppelante.finish();
                                    }
                            }, error -> {
                                if (viewHolder.pb != null)
                                    viewHolder.pb.setVisibility(View.GONE);
                            });
                }
            }
        };
        // The tap handler is attached to the text and the type icon only; layout itself gets no
        // listener.
        viewHolder.tvMessageNotif.setOnClickListener(listener);
        viewHolder.ivTypeNotif.setOnClickListener(listener);

        // The close icon's listener marks the notification through MarquerNotifCommeLueWS. Only
        // after that call completes does it hide the icon and remove the id from
        // LastNotifications, the reverse of the order used by the tap handler. INVISIBLE keeps the
        // icon's space in the layout.
        viewHolder.ivCloseNotif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Observable<MarquerNotifCommeLueWS> obsMarqueLu = Observable.fromCallable(() -> {
                    MarquerNotifCommeLueWS ws = new MarquerNotifCommeLueWS(null, comm.notifId);
                    ws.call();
                    return ws;
                });
                obsMarqueLu.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(paramLoginWS -> {
                            if (viewHolder.pb != null)
                                viewHolder.pb.setVisibility(View.GONE);
                            viewHolder.ivCloseNotif.setVisibility(View.INVISIBLE);
                            LastNotifications.getInstance().removeNotifId(comm.notifId, comm.type, comm.targetId);
                        }
                        , error -> { // Pas grave
                        });

            }
        });
    }

    /**
     * Intentionally left empty; a loading row needs no binding beyond its inflated layout.
     */
    private void showLoadingView(LoadingViewHolder viewHolder, int position) {

    }

    /**
     * The diff is computed while mItemList still holds the old rows, and the rows are only swapped
     * in afterwards. Passing mItemList itself as newList would leave the adapter empty, since
     * clear() empties that same object before addAll copies from it.
     */
    public void updateList(List<Notification> newList) {
        NotificationsDiffCallback diffCallback = new NotificationsDiffCallback(newList, mItemList);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

        mItemList.clear();
        mItemList.addAll(newList);
        // Dispatching after the swap lets RecyclerView read the new count and contents while it
        // applies the changes.
        diffResult.dispatchUpdatesTo(this);
    }
}
