/*
 * Keeps the app's settings and user state in one process-wide instance backed by the private
 * SharedPreferences file "prxprefs", with typed getters and setters over string, boolean, int,
 * long and float keys. Location is resolved in layers: an in-memory cached Location, then a
 * manually set ("fake") position, then the last stored device position, both stored as
 * "longitude#latitude" strings. Every location setter clears the cache so the next read parses
 * again. Displayed city and address are kept apart from the GPS-derived ones, so a fake position
 * can override them and stopping it can restore them. resetSharedPrefs wipes the file while
 * carrying over identifiers and, optionally, consent and tutorial flags.
 */
package com.zenvilin.proxima.factories;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.TypeActivite;
import com.zenvilin.proxima.entities.User;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class ConfigFactory {


    /**
     * Four public integer codes, 0 to 3; they are not final, so any caller can reassign them.
     */
    public static Integer EVENTS = 1;
    public static Integer GROUPES = 0;
    public static Integer ACTIVITES = 3;
    public static Integer EVENTS_OU_GROUPES = 2;
    /**
     * Languages getLang returns as they are; any other device language maps to "en".
     */
    public static final Set<String> AUTHORIZED_LANGUAGES = new HashSet<String>(
            Arrays.asList("fr", "en"));
    /**
     * Created eagerly when the class is first loaded, which also runs the prefs initializer, so
     * ProxApplication must already hold its application instance before anything touches
     * ConfigFactory.
     */
    private static final ConfigFactory ourInstance = new ConfigFactory();
    /**
     * Cache for getCurrentLocation; null means the next read parses the stored strings again.
     */
    private Location currentLocation = null;
    /**
     * Held only in memory and separate from the persisted key written by
     * setWarningReduireRayonDejaPropose.
     */
    public boolean warningReduireRayonDejaPropose = false;
    public boolean needFullReload = false;

    public boolean propositionElargissementFaite = false;

    /**
     * Filled lazily by getTypesActivites on first access.
     */
    private HashMap<Integer, TypeActivite> typesActivites = new HashMap<Integer, TypeActivite>();
    public boolean alertPremium = false;

    public boolean hasLoggedPremium = false;

    /**
     * Kept only in memory, so it is false again whenever the process restarts.
     */
    boolean sendToEmailBoxBeforeLogin = false;
    SharedPreferences prefs = ProxApplication.getApplication().getApplicationContext()
            .getSharedPreferences("prxprefs", Context.MODE_PRIVATE);

    private ConfigFactory() {

    }

    public synchronized String getAuthToken() {
        return prefs.getString("auth_token", "");
    }

    public synchronized boolean isPremium()
    {
        return prefs.getBoolean("premium",false);
    }

    public synchronized void setPremium(boolean premium) {
        if ( premium ) Log.d("premium", "set a " + (premium ? "true":"false"));
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putBoolean("premium",premium);
        lePrefs.apply();
    }

    /**
     * Any non-empty "fake_pos" counts, even one that getFakePosition cannot parse.
     */
    public synchronized boolean isCurrentLocationFake() {
        return !prefs.getString("fake_pos", "").equals("");
    }

    /**
     * Parses "fake_pos" in the order setFakePosition writes it, longitude first: "2.5#45.0" gives
     * longitude 2.5 and latitude 45.0. A string that does not split into exactly two parts yields
     * null, and parts that are not numbers throw NumberFormatException.
     */
    private synchronized Location getFakePosition() {
        String[] strlocs = prefs.getString("fake_pos", "").split("#");
        if (strlocs.length != 2) {
            return null;
        }
        Location cur = new Location("");
        cur.setLatitude(Double.parseDouble(strlocs[1]));
        cur.setLongitude(Double.parseDouble(strlocs[0]));
        return cur;
    }

    /**
     * Nothing happens when either coordinate is null. Setting location_set and clearing the cache
     * makes hasLocationSet true and makes getCurrentLocation return the new fake point at once.
     */
    public synchronized void setFakePosition(Double pLongitude, Double pLatitude) {
        if (pLongitude != null && pLatitude != null) {
            SharedPreferences.Editor lePrefs = prefs.edit();
            lePrefs.putString("fake_pos", pLongitude.toString() + "#" + pLatitude.toString());
            lePrefs.putBoolean("location_set", true);
            currentLocation = null;
            lePrefs.apply();
            // Reverse geocoding only refreshes the displayed city and address. Any failure,
            // including an empty result list making get(0) throw, is swallowed after the position
            // has already been saved.
            try {
                Geocoder geocoder = new Geocoder(ProxApplication.getApplication(), Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(pLatitude, pLongitude, 1);
                if (addresses.get(0).getMaxAddressLineIndex() >= 0){
                    String nomVilleTrouve = addresses.get(0).getLocality();
                    String adresseTrouvee = "";
                    if (nomVilleTrouve != null ){
                        // With thoroughfare T and locality L the address becomes "T, L"; without a
                        // thoroughfare it is just "L". When no locality is found the displayed
                        // values stay unchanged.
                        adresseTrouvee = (addresses.get(0).getThoroughfare() != null ? addresses.get(0).getThoroughfare() + ", " : "") + nomVilleTrouve;
                    }
                    if (nomVilleTrouve != null && adresseTrouvee != null) {
                        setNomVilleAffiche(nomVilleTrouve);
                        setAdresseAffiche(adresseTrouvee);
                    }
                }
            }
            catch (Exception err){
            }
        }
    }

    /**
     * Restores the displayed city and address from the values stored by setNomVilleGps and
     * setAdresseGps. location_set is left as it was, and getCurrentLocation now falls back to the
     * stored "loc" value.
     */
    public synchronized void stopFakingPosition() {
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.remove("fake_pos");
        lePrefs.apply();
        setNomVilleAffiche(getNomVilleGps());
        setAdresseAffiche(getAdresseGps());
        currentLocation = null;
    }

    /**
     * Clears the stored device position and the location_set flag but not "fake_pos", so
     * getCurrentLocation still returns a fake position if one is set.
     */
    public void reinitLoc() {
        currentLocation = null;
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putString("loc", "");
        lePrefs.putBoolean("location_set", false);
        lePrefs.apply();
    }


    public synchronized String getLogin() {
        return prefs.getString("login", "");
    }

    /**
     * Creates and persists a random UUID on the first call, so later calls return the same value
     * until reinitImagePrint replaces it.
     */
    public synchronized String getImagePrint() {
        String imagePrint = prefs.getString("imageprint", "");
        if (imagePrint.equals("")) {
            imagePrint = UUID.randomUUID().toString();
            SharedPreferences.Editor lePrefs = prefs.edit();
            lePrefs.putString("imageprint", imagePrint);
            lePrefs.apply();
        }
        return imagePrint;
    }

    public void reinitImagePrint() {
        String imagePrint = UUID.randomUUID().toString();
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putString("imageprint", imagePrint);
        lePrefs.apply();
    }


    /**
     * Order matters: the cache wins, then a parseable fake position, then "loc". An empty "loc"
     * splits into one part, so with no stored position the result is null and nothing is cached.
     */
    public synchronized Location getCurrentLocation() {
        //On utilise le cache si jamais la localisation a été fixée.
        if (currentLocation != null) {
            return currentLocation;
        }

        if (isCurrentLocationFake()) {
            Location fLoc = getFakePosition();
            if (fLoc != null) {
                currentLocation = fLoc;
                return fLoc;
            }
        }

        String[] strlocs = prefs.getString("loc", "").split("#");
        if (strlocs.length != 2) {
            return null;
        }
        Location cur = new Location("");
        cur.setLatitude(Double.parseDouble(strlocs[1]));
        cur.setLongitude(Double.parseDouble(strlocs[0]));
        currentLocation = cur;
        return cur;
    }

    /**
     * Generates and stores a UUID when none exists. resetSharedPrefs calls it before clearing, so
     * the identifier survives a reset.
     */
    public synchronized String getDeviceId() {
        String deviceID = prefs.getString("device_uid", "");
        if (deviceID.isEmpty()) {
            deviceID = UUID.randomUUID().toString();
            SharedPreferences.Editor lePrefs = prefs.edit();
            lePrefs.putString("device_uid", deviceID);
            lePrefs.apply();
        }
        return deviceID;
    }

    /**
     * Writes only when no id is stored yet, so it never overwrites an existing id. After the clear
     * in resetSharedPrefs the key is empty, so the saved id is written back.
     */
    public synchronized void setDeviceId(String did) {

        if (prefs.getString("device_uid", "").isEmpty()) {
            SharedPreferences.Editor lePrefs = prefs.edit();
            lePrefs.putString("device_uid", did);
            lePrefs.apply();
        }


    }


    /**
     * Counting stops at 1000 opens, which bounds the stored int.
     */
    public void incNbOuverturesAppli() {
        Integer nbOuvertures = prefs.getInt("nb_open", 0);
        if (nbOuvertures >= 1000) {
            return;
        }
        nbOuvertures++;
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putInt("nb_open", nbOuvertures);
        lePrefs.apply();
    }

    /**
     * True from the third recorded open onward until setNotationFaite(true) stores the "notation"
     * flag: 2 opens give false, 3 give true.
     */
    public Boolean isDemandeNotationTodo() {
        Integer nbOuvertures = prefs.getInt("nb_open", 0);
        Boolean dejaNote = prefs.getBoolean("notation", false);
        if (nbOuvertures >= 3 && !dejaNote) {
            return true;
        } else {
            return false;
        }
    }

    public Boolean isCharteAcceptee() {
        return prefs.getBoolean("charte", false);
    }

    /**
     * Consent and tutorial flags use commit, which writes to disk before returning, whereas apply
     * only schedules the disk write.
     */
    public void setCharteAcceptee() {
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putBoolean("charte", true);
        lePrefs.commit();
    }

    public Boolean isCguAcceptee() {
        return prefs.getBoolean("cguok", false);
    }

    public void setCguAcceptee() {
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putBoolean("cguok", true);
        lePrefs.commit();
    }



    public Boolean isExplicationActiviteVue() {
        return prefs.getBoolean("explact", false);
    }

    public void setExplicationActiviteVue() {
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putBoolean("explact", true);
        lePrefs.commit();
    }

    /**
     * Defaults to true, so it reports a first opening until setPremiereOuvertureActiviteFaite
     * stores false.
     */
    public Boolean isPremiereOuvertureActivite() {
        return prefs.getBoolean("first_activite", true);
    }

    public void setPremiereOuvertureActiviteFaite() {
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putBoolean("first_activite", false);
        lePrefs.commit();
    }

    /**
     * Returns 0 when no version was ever forced.
     */
    public long getForcerMessagePresentationABTest()
    {
        return prefs.getLong("force_presentation", 0);
    }


    public void setForcerMessagePresentationABTest(long version)
    {
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putLong("force_presentation", version);
        lePrefs.commit();
    }

    public void setInscriptionComplete() {
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putBoolean("inscription_complete", true);
        lePrefs.commit();
    }

    public void setInscriptionTodo() {
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putBoolean("inscription_complete", false);
        lePrefs.commit();
    }

    /**
     * Builds the fixed sector table on first use, keyed -1 to 11. Key -1 is the "rien" entry,
     * which uses the prompt string. The map itself is returned, so a caller's changes show up in
     * later calls.
     */
    public HashMap<Integer, TypeActivite> getTypesActivites() {
        if (typesActivites == null) {
            typesActivites = new HashMap<Integer, TypeActivite>();
        }
        if (typesActivites.size() == 0) {
            ProxApplication.getApplication().getApplicationContext();
            typesActivites.put(-1, new TypeActivite(-1, "rien", R.string.selectionnez_un_secteur, R.drawable.association));
            typesActivites.put(0, new TypeActivite(0, "association", R.string.association, R.drawable.association));
            typesActivites.put(1, new TypeActivite(1, "commerce_ethique_bio", R.string.commerce_ethique_bio, R.drawable.commerce_ethique_bio));
            typesActivites.put(2, new TypeActivite(2, "coup_de_main", R.string.coup_de_main, R.drawable.coup_de_main));
            typesActivites.put(3, new TypeActivite(3, "autre_societe", R.string.autre_societe, R.drawable.autre_societe));
            typesActivites.put(4, new TypeActivite(4, "librairie", R.string.librairie, R.drawable.librairie));
            typesActivites.put(5, new TypeActivite(5, "epicerie", R.string.epicerie, R.drawable.epicerie));
            typesActivites.put(6, new TypeActivite(6, "restaurant", R.string.restaurant, R.drawable.restaurant));
            typesActivites.put(7, new TypeActivite(7, "salon_the_cafe", R.string.salon_the_cafe, R.drawable.salon_the_cafe));
            typesActivites.put(8, new TypeActivite(8, "bar", R.string.bar, R.drawable.bar));
            typesActivites.put(9, new TypeActivite(9, "shopping_mode", R.string.shopping_mode, R.drawable.shopping_mode));
            typesActivites.put(10, new TypeActivite(10, "moyenne_grande_surface", R.string.moyenne_grande_surface, R.drawable.moyenne_grande_surface));
            typesActivites.put(11, new TypeActivite(11, "offre_emploi", R.string.offre_emploi, R.drawable.offre_emploi));

        }
        return typesActivites;
    }

    /**
     * A logged-in profile with at least one publication, or one flagged complete, counts as
     * complete. Otherwise, or if reading the profile throws, the persisted "inscription_complete"
     * flag decides.
     */
    public Boolean isInscriptionComplete() {
        try {
            User up = UserProfile.getInstance().getLoggedUserProfile();
            if (up != null) {
                if (up.nbPubs > 0 || up.inscriptionComplete) {
                    return true;
                }
            }
        }
        catch(Exception e)
        {
            Log.d("dkjdkj","ddkdjkdj");
        }
        return prefs.getBoolean("inscription_complete", false);
    }

    /**
     * Any key is accepted, and the same file holds every other setting, so a key must not collide
     * with them.
     */
    public void setDidacticielVu(String cle) {
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putBoolean(cle, true);
        lePrefs.commit();
    }

    public Boolean isDidacticielVu(String cle) {
        return prefs.getBoolean(cle, false);
    }

    public void setNotationFaite(Boolean notation) {
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putBoolean("notation", notation);
        lePrefs.commit();
    }

    /**
     * Identifiers and flags are read first because clear wipes every key. Device id and push token
     * are always restored. Login, charter acceptance and the listed tutorial flags are restored
     * only when leLoginEnregistreAussi is false. Everything else, including auth token, location,
     * premium and distance, is lost.
     */
    public void resetSharedPrefs(boolean leLoginEnregistreAussi) {
        // getDeviceId runs before the clear, so a device without an id gets one generated here,
        // and that id survives the reset.
        String push_token = getPushToken();
        String device_id = getDeviceId();
        String login = getLogin();

        Boolean charte = isCharteAcceptee();

        Boolean tuto_guide = isDidacticielVu("tutoriel_guide");
        Boolean tuto_mp = isDidacticielVu("tuto_mp");
        Boolean tuto_search_feed = isDidacticielVu("tuto_search_feed");
        Boolean tuto_tops = isDidacticielVu("tuto_tops");
        Boolean tuto_tops_influenceurs = isDidacticielVu("tuto_tops_influenceurs");
        SharedPreferences.Editor lePref = prefs.edit();
        lePref.clear();
        // The clear is committed before any value is written back, so the clear does not remove
        // the restored keys.
        lePref.commit();
        setDeviceId(device_id);
        setPushToken(push_token);

        if(!leLoginEnregistreAussi) {

            if (charte) {
                setCharteAcceptee();
            }
            if (tuto_guide) {
                setDidacticielVu("tutoriel_guide");
            }

            if (tuto_mp) {
                setDidacticielVu("tuto_mp");
            }


            if (tuto_tops) {
                setDidacticielVu("tuto_tops");
            }

            if (tuto_tops_influenceurs) {
                setDidacticielVu("tuto_tops_influenceurs");
            }

            if (tuto_search_feed) {
                setDidacticielVu("tuto_search_feed");
            }



            if (tuto_guide) {
                setDidacticielVu("tutoriel_guide");
            }


        }
        // getLogin returns "" rather than null when no login is stored, so in that case "" is
        // written back.
        if ( login != null && !leLoginEnregistreAussi) {
            setLogin(login);
        }
    }

    public synchronized String getHashPassword() {
        return prefs.getString("hash_password", "");
    }

    public synchronized void setHashPassword(String password) {
        if (password != null) {
            SharedPreferences.Editor lePrefs = prefs.edit();
            lePrefs.putString("hash_password", password);
            lePrefs.apply();
        }
    }

    public synchronized boolean isDeviceRegistered() {
        return prefs.getBoolean("device_registered", false);
    }

    public synchronized void setDeviceRegistered(Boolean val) {
        if (val != null) {
            SharedPreferences.Editor lePrefs = prefs.edit();
            lePrefs.putBoolean("device_registered", val);
            lePrefs.apply();
        }
    }

    public synchronized long getLastDateFilPublications() {

        return prefs.getLong("date_refresh_filactu", 0);

    }

    public synchronized void setDateFilPublications() {
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putLong("date_refresh_filactu", Calendar.getInstance().getTimeInMillis());
        lePrefs.apply();
    }


    /**
     * Defaults to 20000 when nothing is stored, and any stored value below 1000 is reported as
     * 50000.
     */
    public synchronized Double getDistancePreferee()
    {
        Double distanceMax = new Double(prefs.getFloat("distance", 20000));
        if ( distanceMax < 1000 ) return 50000.0;
        return distanceMax;
    }

    /**
     * Ignores null and values above 50000, so the stored value stays at most 50000. It goes
     * through its string form to become a float.
     */
    public synchronized void setDistancePreferee(Double distance)
    {
        if ( distance!= null && distance <= 50000.0 ) {
            SharedPreferences.Editor lePrefs = prefs.edit();
            lePrefs.putFloat("distance", Float.valueOf(distance.toString()));
            lePrefs.apply();
        }
    }


    /**
     * Halves the current distance, never below 10000, and stores the result: 50000 gives 25000,
     * then 12500, then 10000, which then repeats. Because getDistancePreferee maps values under
     * 1000 to 50000, reducing from such a value yields 25000.
     */
    public synchronized Double reduireDistancePreferee()
    {
        Double distanceMax = getDistancePreferee();

        if ( distanceMax / 2 > 10000 ) {
            distanceMax = distanceMax / 2;
        }
        else{
            distanceMax = 10000.0;
        }

        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putFloat("distance", Float.valueOf(distanceMax.toString()));
        lePrefs.apply();

        return distanceMax;

    }

    public synchronized void autoriserAjustementAutoRayonAction(boolean val)
    {
        SharedPreferences.Editor lePref = prefs.edit();
        lePref.putBoolean("ajust_auto", val);
        lePref.apply();
    }

    public synchronized boolean isAjustementAutoRayonActionAutorise()
    {
        return prefs.getBoolean("ajust_auto", false);
    }

    /**
     * Uses the device default locale, so "de" returns "en" and "fr" returns "fr".
     */
    public synchronized String getLang() {
        String langue = Locale.getDefault().getLanguage();
        if (AUTHORIZED_LANGUAGES.contains(langue)) {
            return langue;
        } else {
            return "en";
        }
    }

    public synchronized String getUid() {
        return prefs.getString("uid", "");
    }

    public synchronized String getPushToken() {
        return prefs.getString("push_token", "");
    }

    public synchronized void setAuthToken(String pToken) {
        if (pToken != null) {
            SharedPreferences.Editor lePrefs = prefs.edit();
            lePrefs.putString("auth_token", pToken);
            lePrefs.apply();
        }
    }

    public synchronized void setLogin(String pLogin) {
        if (pLogin != null) {
            SharedPreferences.Editor lePrefs = prefs.edit();
            lePrefs.putString("login", pLogin);
            lePrefs.apply();
        }
    }

    public synchronized void setUid(String pUid) {
        if (pUid != null) {
            SharedPreferences.Editor lePrefs = prefs.edit();
            lePrefs.putString("uid", pUid);

            lePrefs.apply();
        }
    }

    /**
     * Returns true when there was no current position or the new one is more than 5000 metres
     * away. The comparison uses getCurrentLocation, so a fake position, when set, is the reference
     * point. The cache is cleared after the write, but a fake position still wins on the next
     * read.
     */
    public synchronized boolean setLocation(Location location) {
        if (location != null) {

            boolean geolocModifiee = false;
            //Look if the geolocation was modified
            Location oldLocation = getCurrentLocation();
            if (oldLocation == null || location.distanceTo(oldLocation) > 5000) {
                geolocModifiee = true;
            }
            SharedPreferences.Editor lePrefs = prefs.edit();
            lePrefs.putString("loc", new Double(location.getLongitude()).toString() + "#" + new Double(location.getLatitude()).toString());
            lePrefs.putBoolean("location_set", true);
            lePrefs.apply();
            currentLocation = null;
            return geolocModifiee;
        }
        return false;
    }

    public synchronized boolean hasLocationSet() {
        // True when a location setter has written the flag or getCurrentLocation can still produce
        // a location. reinitLoc clears the flag and "loc", but a parseable fake position keeps
        // this true.
        return prefs.getBoolean("location_set", false) || (getCurrentLocation() != null);
    }


    public synchronized void setPushToken(String s) {
        if (s != null) {
            SharedPreferences.Editor lePrefs = prefs.edit();
            lePrefs.putString("push_token", s);
            lePrefs.apply();
        }
    }


    /**
     * Returns the single eagerly created instance.
     */
    public static ConfigFactory getInstance() {
        return ourInstance;
    }

    public void setSendToEmailBoxBeforeLogin(boolean send)
    {
        sendToEmailBoxBeforeLogin = send;
    }

    public boolean isSendToEmailBoxBeforeLogin()
    {
        return sendToEmailBoxBeforeLogin;
    }


    public synchronized void setWarningReduireRayonDejaPropose()
    {
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putBoolean("warning_reduire_rayon_deja_propose", true);
        lePrefs.apply();
    }

    public synchronized boolean isWarningReduireRayonDejaPropose()
    {
        return prefs.getBoolean("warning_reduire_rayon_deja_propose", false);
    }

    /**
     * The displayed values may come from geocoding a fake position, while the "_gps" keys keep the
     * values set for the device position so stopFakingPosition can restore them.
     */
    public String getNomVilleAffiche()
    {
        return prefs.getString("ville", "");
    }

    public void setNomVilleAffiche(String nomVille)
    {
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putString("ville", nomVille);
        lePrefs.apply();
    }

    public void setNomVilleGps(String nomVille)
    {
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putString("ville_gps", nomVille);
        lePrefs.apply();
    }

    public String getNomVilleGps()
    {
        return prefs.getString("ville_gps", "");
    }

    public String getAdresseAffiche()
    {
        return prefs.getString("adresse", "");
    }

    public void setAdresseAffiche(String adresse)
    {
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putString("adresse", adresse);
        lePrefs.apply();
    }
    public void setAdresseGps(String adresse)
    {
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putString("adresse_gps", adresse);
        lePrefs.apply();
    }

    public String getAdresseGps()
    {
        return prefs.getString("adresse_gps", "");
    }


    public void setExplicationChatboxVue() {
        SharedPreferences.Editor lePrefs = prefs.edit();
        lePrefs.putBoolean("explchatcountry", true);
        lePrefs.commit();
    }

    public Boolean isExplicationChatboxVue() {
        return prefs.getBoolean("explchatcountry", false);
    }


}
