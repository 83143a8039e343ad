/*
 * Gives the base list its video rules for Publication rows. The base class calls aUneVideo to
 * decide whether the most visible row can play, and urlVideo to get the address it passes to the
 * VideoView.
 */
package com.zenvilin.proxima.adapters;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.factories.ProxApplication;

/**
 * Liste de publications qui joue la vidéo de la publication la plus visible.
 */
public class PublicationWithVideosRecyclerView extends ListeAvecVideosRecyclerView<Publication> {

    public PublicationWithVideosRecyclerView(@NonNull Context context) {
        super(context);
    }

    public PublicationWithVideosRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PublicationWithVideosRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * hasVideo alone is not enough: a row with a specialType never plays, even if its hasVideo is
     * set.
     */
    @Override
    protected boolean aUneVideo(Publication pub) {
        // Les lignes spéciales (blog, chatbox…) n'ont pas de vidéo.
        return pub.specialType == null && pub.hasVideo;
    }

    /**
     * Puts ProxApplication.baseUrlPics in front of the path built from pubId and extensionVideo.
     */
    @Override
    protected String urlVideo(Publication pub) {
        return ProxApplication.baseUrlPics + Publication.getUrlVideoWithExtension(pub.pubId, pub.extensionVideo);
    }
}
