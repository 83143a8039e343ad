/*
 * Records in a set the ids of publications liked during the current session and answers whether a
 * given id is among them; both operations lock the instance, and reinit discards the singleton so
 * the next getInstance starts with an empty set.
 */
package com.zenvilin.proxima.buffers;

import java.util.HashSet;

public class PubLikees {
    private static PubLikees _instance;

    private HashSet<String> mPubsIdsLikeesPendantSession = new HashSet<>();

    // Singleton
    public static PubLikees getInstance() {
        if (_instance == null) {
            _instance = new PubLikees();
        }

        return _instance;
    }

    public static void reinit() {
        _instance = null;
    }

    private PubLikees() {
    }

    public synchronized boolean wasLikedDuringSession(String pubId) {
        return(mPubsIdsLikeesPendantSession.contains((pubId)));
    }

    public synchronized void addPubIdLike(String pubId)
    {
        // Adding an id twice has no effect, because it goes into a set.
        mPubsIdsLikeesPendantSession.add(pubId);
    }
}
