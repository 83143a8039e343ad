package com.zenvilin.proxima.fragments;

import com.zenvilin.proxima.buffers.CurrentPublication;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.publications.SignalerCommentaireWS;

/**
 * Comment twin of SignalePublicationFragment, inside the signaleCommentaireFragment container of
 * the comments screen: reports the comment whose "signaler" was confirmed there (its id kept in
 * CurrentPublication.lastCommIdClicked) with an optional reason, then hides the container.
 */
public class SignaleCommentaireFragment extends SignalePublicationFragment {

    /**
     * The comments screen shows the comments of the current publication, and its adapter stores
     * the reported comment's id before showing this panel.
     */
    @Override
    protected BaseWS signalement(String raison) {
        CurrentPublication pubBuffer = CurrentPublication.getInstance();
        return new SignalerCommentaireWS(null, pubBuffer.getPub().pubId, pubBuffer.lastCommIdClicked, raison);
    }
}
