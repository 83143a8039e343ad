/*
 * Same design as the publication likes, applied to stories: a per-session set of ids behind a
 * lazily created singleton, with synchronized add and lookup, and reinit giving a fresh, empty set
 * on the next getInstance.
 */
package com.zenvilin.proxima.buffers;

import java.util.HashSet;

// Ids de stories likees pendant la session
public class StoryLikees {
    private static StoryLikees _instance;

    private HashSet<String> mPubsIdsLikeesPendantSession = new HashSet<>();

    // Singleton
    public static StoryLikees getInstance() {
        if (_instance == null) {
            _instance = new StoryLikees();
        }

        return _instance;
    }

    public static void reinit() {
        _instance = null;
    }

    private StoryLikees() {
    }

    public synchronized boolean wasLikedDuringSession(String pubId) {
        // Parameter is named pubId, but the ids stored here are story ids.
        return(mPubsIdsLikeesPendantSession.contains((pubId)));
    }

    public synchronized void addPubIdLike(String pubId)
    {
        mPubsIdsLikeesPendantSession.add(pubId);
    }
}
