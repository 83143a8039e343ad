/*
 * Gives the base list its video rules for Story rows: which stories can play, and the address the
 * VideoView loads.
 */
package com.zenvilin.proxima.adapters;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvilin.proxima.entities.Story;
import com.zenvilin.proxima.factories.ProxApplication;

/**
 * Liste de stories (modération) qui joue la vidéo de la story la plus visible.
 */
public class StoriesWithVideosRecyclerView extends ListeAvecVideosRecyclerView<Story> {

    public StoriesWithVideosRecyclerView(@NonNull Context context) {
        super(context);
    }

    public StoriesWithVideosRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StoriesWithVideosRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean aUneVideo(Story story) {
        // Only hasVideo is checked; unlike publications, no specialType test is made here.
        return story.hasVideo;
    }

    @Override
    protected String urlVideo(Story story) {
        // The address is ProxApplication.baseUrlPics followed by the path built from the story's
        // pubId and extensionVideo.
        return ProxApplication.baseUrlPics + Story.getUrlVideoWithExtension(story.pubId, story.extensionVideo);
    }
}
