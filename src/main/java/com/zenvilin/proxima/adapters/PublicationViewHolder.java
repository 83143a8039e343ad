/*
 * Holds the views of one publication row in a RecyclerView. The constructor looks up each child
 * view of the inflated row once. It keeps them in package-visible fields, together with the
 * calling activity, click listener, admin and share flags and the user's tag set, for other code
 * in this package to fill and wire. The Publication shown is kept apart through setPub and getPub.
 * onBind covers only the media part, loading the post image and play overlay through Glide.
 */
package com.zenvilin.proxima.adapters;

import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.entities.Publication;
import com.google.android.flexbox.FlexboxLayout;
import com.jama.carouselview.CarouselView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.HashSet;

public class PublicationViewHolder extends RecyclerView.ViewHolder {

    /**
     * Created once per holder, when it is constructed, rather than on each bind.
     */
    final Typeface myTypeface = Typeface.create("amily_smiles", Typeface.NORMAL);
    ImageView btnCommenter = null;
    ImageView btnLike = null;
    ImageView btnShare = null;
    ImageView btnAlreadyLiked = null;
    CardView cardViewProfilePic = null;
    TextView tvDistance = null;
    /**
     * Set only through setPub; onBind does not change it, so it keeps whatever publication was
     * last given to setPub.
     */
    Publication pub = null;
    ProxActivity activiteAppelante = null;
    TextView nbComms = null;
    TextView nbLikes = null;
    TextView nbShares = null;
    boolean canShare = false;
    /**
     * The empty set is only a default. The constructor replaces it with the caller's set, stored
     * by reference, so later changes the caller makes to that set are seen here, and a null
     * argument leaves this field null.
     */
    HashSet<String> tagsUtilisateur = new HashSet<>();
    boolean admin = false;
    int clickCount = 0;
    /**
     * Boxed, so it may be null when the caller passes no menu icon.
     */
    Integer iconeMenuPublication;
    int idRessourceLayoutRoot;

    /**
     * Expects itemView to be a row inflated from a layout holding these ids. findViewById returns
     * null for an id it cannot find, and infoComAModerer is dereferenced right away, so that id at
     * least must be present.
     */
    public PublicationViewHolder(View itemView, ProxActivity act, ClickListenerPublication clickListener, Integer iconeMenuPublication, boolean admin, int idRessourceLayoutRoot, boolean canShare, HashSet<String> tagsUtilisateur) {
        super(itemView);
        this.iconeMenuPublication = iconeMenuPublication;
        this.activiteAppelante = act;
        this.canShare = canShare;
        this.tagsUtilisateur = tagsUtilisateur;
        this.idRessourceLayoutRoot = idRessourceLayoutRoot;
        this.tvContenu = (TextView) itemView.findViewById(R.id.texte_pub);
        this.ivProfile = (ImageView) itemView.findViewById(R.id.picture_sender);
        this.tvPseudo = (TextView) itemView.findViewById(R.id.pseudo);
        this.compteCertifie = (ImageView) itemView.findViewById(R.id.certifie);

        this.ivListePic = (CarouselView) itemView.findViewById(R.id.carrousel_pub);
        this.ivPic = (ImageView) itemView.findViewById(R.id.picture_pub);
        this.tvContenuCom = (TextView) itemView.findViewById(R.id.texte_com);
        this.infoComAModerer = (TextView) itemView.findViewById(R.id.info_com_a_moderer);
        // Starts hidden on every new holder; nothing else in this class makes it visible again.
        this.infoComAModerer.setVisibility(View.GONE);
        this.nbComms = (TextView) itemView.findViewById(R.id.nb_comms);
        this.nbLikes = (TextView) itemView.findViewById(R.id.nb_likes);
        this.nbShares = (TextView) itemView.findViewById(R.id.nb_shares);
        this.tvPseudoCom = (TextView) itemView.findViewById(R.id.pseudo_com);
        this.ivProfileCom = (ImageView) itemView.findViewById(R.id.picture_sender_com);
        this.layoutModerationsActions = (LinearLayout) itemView.findViewById(R.id.layout_moderation_boutons);
        this.btnCommenter = (ImageView) itemView.findViewById(R.id.buttonComm);
        this.btnLike = (ImageView) itemView.findViewById(R.id.buttonlike);
        this.btnShare = (ImageView) itemView.findViewById(R.id.buttonShare);
        this.btnAlreadyLiked = (ImageView) itemView.findViewById(R.id.buttonliked);
        this.ivIsshared = (ImageView) itemView.findViewById(R.id.isshared);
        this.ivIsabonne = (ImageView) itemView.findViewById(R.id.isabonne);
        this.cardViewProfilePic = (CardView) itemView.findViewById(R.id.cv_image_profile_picture);
        this.tvDistance = (TextView) itemView.findViewById(R.id.distance);
        this.tvVoirPlus = (TextView) itemView.findViewById(R.id.voirplus);
        this.tvInfosSupp = (TextView) itemView.findViewById(R.id.infosup);
        this.tvAutresComms = (TextView) itemView.findViewById(R.id.autres_com);
        this.datePub = (TextView) itemView.findViewById(R.id.date_pub);
        this.linearlayoutshare = (LinearLayout) itemView.findViewById(R.id.layoutshare);
        this.admin = admin;
        this.layoutRelativeActions = (RelativeLayout) itemView.findViewById(R.id.layoutactions);
        this.ivContentMenu = (ImageView) itemView.findViewById(R.id.contextmenu);
        this.panelShare = (LinearLayout) itemView.findViewById(R.id.panelShare);
        this.tvAnnonceShare = (TextView) itemView.findViewById(R.id.annonceShare);
        this.tvTexteShare = (TextView) itemView.findViewById(R.id.texteShare);
        this.btnAccepterPub = (ImageView) itemView.findViewById(R.id.boutonAccepter);
        this.btnRejeterPub = (ImageView) itemView.findViewById(R.id.boutonRejeter);
        this.txtSignalements = (TextView) itemView.findViewById(R.id.txt_signalements);
        this.allSignalements = (LinearLayout) itemView.findViewById(R.id.all_signalements);
        this.layoutActionsCourantes = (LinearLayout) itemView.findViewById(R.id.layout_actions_courantes);
        this.layoutActionsAdmins = (LinearLayout) itemView.findViewById(R.id.layout_actions_admin);
        this.layoutSenderCom = (LinearLayout) itemView.findViewById(R.id.layout_sender_com);
        this.layoutTags = (FlexboxLayout) itemView.findViewById(R.id.layout_tags);
        this.imageFakePub = (ImageView) itemView.findViewById(R.id.image_fausse_publi);
        this.layoutFakePub = (RelativeLayout) itemView.findViewById(R.id.layout_fake_pub);
        // Only stored here. This class sets no listeners on its views, so connecting clicks to
        // this listener is left to the code that uses the holder.
        mClickListener = clickListener;
        // Kept so onBind can tag the root view with this holder.
        parent = itemView; //Record parent as a view
        // Media content
        media_container = (FrameLayout) itemView.findViewById(R.id.media_container);
        thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        overlayvideo = (ImageView) itemView.findViewById(R.id.overlayvideo);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);

        youTubePlayer = (YouTubePlayerView) itemView.findViewById(R.id.youtube_player_view);
        layoutYoutube = (LinearLayout) itemView.findViewById(R.id.layoutYoutube);


    }

    ;

    View parent;
    ImageView thumbnail, overlayvideo;

    ProgressBar progressBar;
    LinearLayout layoutYoutube;
    /**
     * Null until the first onBind, which replaces it on each call.
     */
    RequestManager requestManager;
    CarouselView ivListePic;
    ImageView ivPic;
    TextView infoComAModerer;
    TextView tvPseudoCom;
    ImageView ivProfileCom;
    LinearLayout layoutModerationsActions;
    ImageView ivIsshared, ivIsabonne;
    TextView tvVoirPlus;
    TextView tvInfosSupp;
    TextView tvAutresComms;
    TextView datePub;
    LinearLayout linearlayoutshare;
    RelativeLayout layoutRelativeActions;
    ImageView ivContentMenu;
    LinearLayout panelShare;
    TextView tvAnnonceShare;
    TextView tvTexteShare;
    ImageView btnAccepterPub;
    ImageView btnRejeterPub;
    TextView txtSignalements;
    LinearLayout allSignalements;
    LinearLayout layoutActionsCourantes;
    LinearLayout layoutActionsAdmins;
    LinearLayout layoutSenderCom;
    FlexboxLayout layoutTags;
    ImageView imageFakePub;
    RelativeLayout layoutFakePub;
    YouTubePlayerView youTubePlayer;
    ClickListenerPublication mClickListener;
    ImageView compteCertifie;
    TextView tvPseudo;
    ImageView ivProfile;
    TextView tvContenu;
    TextView tvContenuCom;
    /**
     * The only public view field; the others are package-private and reachable only from this
     * package.
     */
    public FrameLayout media_container;
    static final int MAX_DURATION = 500;
    long startTime, duration;


    public void setPub(Publication p) {

        this.pub = p;

    }

    /**
     * Returns null until setPub has been called.
     */
    public Publication getPub() {
        return this.pub;
    }

    /**
     * mediaObject must not be null, since its image URL is read directly. Each call tags the root
     * view first, then starts two image loads that Glide completes asynchronously.
     */
    public void onBind(Publication mediaObject, RequestManager requestManager) {
        this.requestManager = requestManager;

        // Lets code that holds only the root view get back to this holder with getTag.
        parent.setTag(this);
        // Example: a post with an image URL loads that image into the thumbnail. A post without
        // one clears the thumbnail, so a recycled row that last showed another post's image does
        // not keep showing it.
        if (mediaObject.urlImageContenu != null) {
            this.requestManager.load(mediaObject.urlImageContenu).into(thumbnail);
        } else {
            this.requestManager.clear(thumbnail);
        }
        // The play overlay is loaded on every bind, whatever the post contains.
        this.requestManager.load(R.drawable.player).into(overlayvideo);
    }
}
