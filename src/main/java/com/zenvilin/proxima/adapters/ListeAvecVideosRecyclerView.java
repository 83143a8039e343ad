package com.zenvilin.proxima.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Liste qui joue, sans le son et en boucle, la vidéo de la ligne la plus visible qui en a une,
 * dans le media_container de sa ligne (PublicationViewHolder, retrouvé par itemView.getTag()).
 * La lecture suit le défilement ; les sous-classes disent quelles lignes ont une vidéo et où.
 * Les lignes et la liste peuvent être null (lignes spéciales, chargement, filtre).
 */
public abstract class ListeAvecVideosRecyclerView<T> extends RecyclerView {

    private static final String TAG = "VideosRecyclerView";

    /** Même liste que celle que l'adaptateur montre, indexée comme ses positions. */
    private ArrayList<T> mediaObjects = null;
    private VideoView videoView = null;
    private PublicationViewHolder ligneEnLecture = null;
    private int positionEnLecture = -1;
    private boolean doitJouer = true;

    public ListeAvecVideosRecyclerView(@NonNull Context context) {
        super(context);
        init();
    }

    public ListeAvecVideosRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListeAvecVideosRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /** La ligne a-t-elle une vidéo ? (item non null) */
    protected abstract boolean aUneVideo(T item);

    /** Url complète de la vidéo de la ligne. */
    protected abstract String urlVideo(T item);

    private void init() {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE)
                    playVideo(!recyclerView.canScrollVertically(1));
            }
        });
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                // La ligne qui joue sort de l'écran ou est recyclée.
                if (ligneEnLecture != null && ligneEnLecture.itemView == view)
                    stopPlayingVideo();
            }
        });
    }

    public void setMediaObjects(ArrayList<T> mediaObjects) {
        this.mediaObjects = mediaObjects;
    }

    /** false arrête la lecture en cours et empêche la suivante jusqu'à true. */
    public void setDoitJouer(boolean doitJouer) {
        this.doitJouer = doitJouer;
        if (!doitJouer)
            stopPlayingVideo();
    }

    private T item(int position) {
        if (mediaObjects == null || position < 0 || position >= mediaObjects.size())
            return null;
        return mediaObjects.get(position);
    }

    /**
     * Choisit la ligne à jouer : en fin de liste la dernière, sinon la plus visible des lignes
     * affichées ; rien ne joue si elle n'a pas de vidéo.
     */
    public void playVideo(boolean isEndOfList) {
        if (!doitJouer || mediaObjects == null || mediaObjects.isEmpty() || !(getLayoutManager() instanceof LinearLayoutManager))
            return;
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();

        int cible = -1;
        if (isEndOfList) {
            cible = mediaObjects.size() - 1;
        } else {
            int premiere = layoutManager.findFirstVisibleItemPosition();
            int derniere = layoutManager.findLastVisibleItemPosition();
            int meilleureHauteur = 0;
            Rect visible = new Rect();
            for (int p = premiere; p >= 0 && p <= derniere; p++) {
                View ligne = layoutManager.findViewByPosition(p);
                if (ligne == null || !ligne.getGlobalVisibleRect(visible))
                    continue;
                if (visible.height() > meilleureHauteur) {
                    meilleureHauteur = visible.height();
                    cible = p;
                }
            }
        }

        T item = item(cible);
        if (item == null || !aUneVideo(item)) {
            stopPlayingVideo();
            return;
        }
        View vueLigne = layoutManager.findViewByPosition(cible);
        if (vueLigne == null || !(vueLigne.getTag() instanceof PublicationViewHolder)) {
            stopPlayingVideo();
            return;
        }
        PublicationViewHolder ligne = (PublicationViewHolder) vueLigne.getTag();
        if (ligne.media_container == null)
            return;
        if (cible == positionEnLecture && ligne == ligneEnLecture)
            return;

        stopPlayingVideo();
        lance(ligne, cible, urlVideo(item));
    }

    private void lance(final PublicationViewHolder ligne, int position, String url) {
        if (videoView == null) {
            videoView = new VideoView(getContext());
        }
        ligneEnLecture = ligne;
        positionEnLecture = position;

        final VideoView lecteur = videoView;
        ligne.media_container.addView(lecteur, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        if (ligne.progressBar != null)
            ligne.progressBar.setVisibility(View.VISIBLE);

        lecteur.setOnPreparedListener(mp -> {
            if (ligneEnLecture != ligne)
                return;
            mp.setLooping(true);
            mp.setVolume(0f, 0f);
            if (ligne.progressBar != null)
                ligne.progressBar.setVisibility(View.GONE);
            if (ligne.thumbnail != null)
                ligne.thumbnail.setVisibility(View.GONE);
            if (ligne.overlayvideo != null)
                ligne.overlayvideo.setVisibility(View.GONE);
            lecteur.start();
        });
        lecteur.setOnErrorListener((mp, what, extra) -> {
            Log.d(TAG, "lecture impossible : " + url + " (" + what + "/" + extra + ")");
            if (ligneEnLecture == ligne)
                stopPlayingVideo();
            // Géré : pas de fenêtre d'erreur du lecteur.
            return true;
        });
        lecteur.setVideoURI(Uri.parse(url));
    }

    /** Arrête la lecture et rend à la ligne sa vignette. */
    public void stopPlayingVideo() {
        if (videoView != null) {
            videoView.stopPlayback();
            ViewGroup parent = (ViewGroup) videoView.getParent();
            if (parent != null)
                parent.removeView(videoView);
        }
        if (ligneEnLecture != null) {
            if (ligneEnLecture.progressBar != null)
                ligneEnLecture.progressBar.setVisibility(View.GONE);
            if (ligneEnLecture.thumbnail != null)
                ligneEnLecture.thumbnail.setVisibility(View.VISIBLE);
            if (ligneEnLecture.overlayvideo != null)
                ligneEnLecture.overlayvideo.setVisibility(View.VISIBLE);
        }
        ligneEnLecture = null;
        positionEnLecture = -1;
    }

    /** Libère le lecteur (onDestroy de l'écran). */
    public void releasePlayer() {
        stopPlayingVideo();
        videoView = null;
    }
}
