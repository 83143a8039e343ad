/*
 * Holds, for the session, the logged-in user's profile, the last profile viewed and a flag that
 * limits the profile-photo warning to once per session. Setting the logged user also writes state
 * into ConfigFactory: the uid, an inscription-complete mark when the user has publications, and a
 * device-registered reset when aInscrirePush is set. The image-print accessors only delegate to
 * ConfigFactory, so reinit of this singleton leaves the print unchanged.
 */
package com.zenvilin.proxima.buffers;

import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;

public class UserProfile {
    private static UserProfile _instance;

    // Limitation messagino warning photo profil
    public boolean stopWarningPhotoProfileCetteSession = false;

    User mUserConnecte = null;

    User mUserLoaded = null;

    String empreinteCacheUrlProfil = null;

    public static UserProfile getInstance() {
        if (_instance == null) {
            _instance = new UserProfile();
        }

        return _instance;
    }

    public String getImagePrint() {
        return (ConfigFactory.getInstance().getImagePrint());
    }

    public void reinitImagePrint() {
        ConfigFactory.getInstance().reinitImagePrint();
    }

    public static void reinit() {
        _instance = null;
    }

    private UserProfile() {
    }

    public synchronized void setLoggedUserProfile(User user) {
        mUserConnecte = user;
        ConfigFactory.getInstance().setUid(user.id);

        // Any count of publications above zero marks the inscription as complete.
        if (user!= null && user.nbPubs > 0) {
            ConfigFactory.getInstance().setInscriptionComplete();
        }
        if (user != null && user.aInscrirePush) {
            // Marks the device as not registered in ConfigFactory when the user object carries
            // aInscrirePush.
            ConfigFactory.getInstance().setDeviceRegistered(false);
        }
    }

    public synchronized void setLastUserProfileViewed(User user) {
        mUserLoaded = user;
    }

    public synchronized User getLoggedUserProfile() {
        return mUserConnecte;
    }

    public synchronized User getLastUserProfileViewed() {
        return mUserLoaded;
    }
}
