/*
 * Holds a list of influencer User objects and a cursor, currentIndice, that callers move forward
 * and backward, wrapping at both ends. setListe replaces the list, puts the cursor back at zero
 * and stamps lastLoad, which isSynchroNeeded tests against a three-hour window. A separate
 * one-shot flag set by setModeListeInfluenceurs is cleared by the first isModeListeInfluenceurs
 * call that reads it. Only getListe and setListe are synchronized; the cursor methods are not.
 */
package com.zenvilin.proxima.buffers;

import com.zenvilin.proxima.entities.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ListeInfluenceurs {
    private static ListeInfluenceurs _instance;

    private ArrayList<User> listeInfluenceurs = new ArrayList<>();

    public boolean modeListeInfluenceurs = false;
    public int currentIndice = 0;

    public Date lastLoad = null;

    // Singleton
    public static ListeInfluenceurs getInstance() {
        if (_instance == null) {
            _instance = new ListeInfluenceurs();
        }

        return _instance;
    }

    public static void reinit() {
        _instance = null;
    }

    private ListeInfluenceurs() {
    }

    /**
     * Returns null for any cursor outside the list, which includes every cursor on an empty list.
     */
    public User getInfluenceur() {
        if (currentIndice < 0 || currentIndice >= listeInfluenceurs.size()) {
            return null;
        }

        if (listeInfluenceurs == null) {
            return null;
        }

        if (listeInfluenceurs.size() <= 0) {
            return null;
        }

        if (listeInfluenceurs.size() <= currentIndice) {
            return null;
        }

        return listeInfluenceurs.get(currentIndice);
    }

    /**
     * Example: on a list of 3 at index 2 the cursor becomes 3 and wraps to 0; on an empty list it
     * becomes 1, wraps to 0, and null is returned.
     */
    public User getInfluenceurSuivant() {
        currentIndice++;

        if (listeInfluenceurs != null && currentIndice >= listeInfluenceurs.size()) {
            currentIndice = 0;
        }

        return this.getInfluenceur();
    }

    /**
     * From index 0 on a list of 3 the cursor goes to 2; on an empty list it stays at -1, so null
     * is returned until getInfluenceurSuivant brings it back to 0.
     */
    public User getInfluenceurPrecedent() {
        currentIndice--;

        if (currentIndice < 0) {
            if (listeInfluenceurs != null && listeInfluenceurs.size()>0) {
                currentIndice = listeInfluenceurs.size() - 1;
            }
        }
        return this.getInfluenceur();
    }

    public void setModeListeInfluenceurs() {
        modeListeInfluenceurs = true;
        currentIndice = 0;
    }

    /**
     * The first call after setModeListeInfluenceurs returns true, and later calls return false
     * until the mode is set again.
     */
    public boolean isModeListeInfluenceurs() {
        // Le flag se reset sur lecture
        boolean result = modeListeInfluenceurs;
        modeListeInfluenceurs = false;

        return result;
    }

    public boolean isSynchroNeeded() {
        // depuis 3h
        Calendar maintenant = Calendar.getInstance();
        maintenant.add(Calendar.HOUR, -3);

        // Example: loaded at 09:00 and checked at 12:30 gives a cutoff of 09:30, so a resync is
        // needed; a null lastLoad always needs one.
        if (lastLoad== null || lastLoad.before(maintenant.getTime())) {
            return true;
        }

        return false;
    }

    public synchronized ArrayList<User> getListe() {
        return listeInfluenceurs;
    };

    public synchronized void setListe(ArrayList liste) {
        lastLoad =  Calendar.getInstance().getTime();
        currentIndice = 0;
        // The list is copied, so later changes to the caller's list do not move what the cursor
        // walks over.
        listeInfluenceurs = new ArrayList<>(liste);
    }

}
