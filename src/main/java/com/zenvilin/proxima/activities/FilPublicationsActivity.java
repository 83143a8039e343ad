/*
 * Runs the main local feed screen. Each resume passes a chain of checks (auth token, accepted
 * charter, known location, completed registration) before it loads the profile, the feed, stories
 * and unread notifications. Each network call runs through RxJava on the io scheduler, and its
 * result is handled on the main thread. populateData fetches one page of fresh and shared
 * publications around rayonAction, merges them, drops duplicate ids, inserts placeholder entries,
 * and moves the date cursors for the next page. A filter mode saves the unfiltered list, cursors
 * and radius, and restores them when the filter is cleared. A one-second Handler loop keeps the
 * notification badges current while timerWork is set.
 */
package com.zenvilin.proxima.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.proxima.BarreActions;
import com.zenvilin.proxima.R;
import com.zenvilin.proxima.activities.groupes.CreerGroupeActivity;
import com.zenvilin.proxima.activities.groupes.MesGroupesActivity;
import com.zenvilin.proxima.adapters.ListePublicationsAdapter;
import com.zenvilin.proxima.adapters.ListeStoriesAdapter;
import com.zenvilin.proxima.adapters.PublicationWithVideosRecyclerView;
import com.zenvilin.proxima.buffers.Didacticiel;
import com.zenvilin.proxima.buffers.GroupesBuffer;
import com.zenvilin.proxima.buffers.LastNotifications;
import com.zenvilin.proxima.buffers.LastPubList;
import com.zenvilin.proxima.buffers.ListeAbonnements;
import com.zenvilin.proxima.buffers.UserProfile;
import com.zenvilin.proxima.entities.Notification;
import com.zenvilin.proxima.entities.Publication;
import com.zenvilin.proxima.entities.Story;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.ProxApplication;
import com.zenvilin.proxima.utilities.IntegerVersionSignature;
import com.zenvilin.proxima.utilities.Misc;
import com.zenvilin.proxima.utilities.RechercheTagsFeeder;
import com.zenvilin.proxima.viewmodels.BillingViewModel;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.WSCallback;
import com.zenvilin.proxima.webservices.notifications.GetNotifsNonLuesWS;
import com.zenvilin.proxima.webservices.notifications.MarquerNotifCommeLueWS;
import com.zenvilin.proxima.webservices.publications.GetFilActualiteUtilisateurWS;
import com.zenvilin.proxima.webservices.stories.GetStoriesWS;
import com.zenvilin.proxima.webservices.tools.PublicationComparatorDate;
import com.zenvilin.proxima.webservices.tools.WrapContentLinearLayoutManager;
import com.zenvilin.proxima.webservices.users.FlagUserPremiumWS;
import com.zenvilin.proxima.webservices.users.GetProfileWS;
import com.zenvilin.proxima.webservices.users.LogInfosUserDeviceWS;
import com.google.android.flexbox.FlexboxLayout;
import com.jama.carouselview.CarouselView;
import com.jama.carouselview.CarouselViewListener;
import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * rowsArrayList, loadedPubIds, hasMoreResults, pageCourante, isFiltreActif, recyclerView,
 * recyclerViewAdapter, mHandler and rowsArrayListBeforeFiltre are not declared in this class, so
 * they are inherited from ProxListePublicationsActivity and shared with its methods such as
 * loadMore and getLastLocation.
 */
public class FilPublicationsActivity extends ProxListePublicationsActivity implements WSCallback
{
    /**
     * Avatar views for the drawer header and the main header. updateUIProfile fills both with the
     * same circle-cropped image.
     */
    ImageView mPictureSenderDrawer = null;
    ImageView mPictureSender = null;

    /**
     * Cleared in onStop and set again in onResume. forceScrollVersPremierElement reads it to
     * decide whether to start video playback or only tell the list not to play.
     */
    public boolean isForeground = true;

    TextView mPseudoSenderDrawer = null;

    EditText etChampRecherche = null;
    CarouselView carouselInfosProx = null;
    NestedScrollView laBigScrollView = null;
    RelativeLayout mainPage = null;
    FrameLayout barreDuBas= null;

    TextView tvNoResult = null;
    Typeface myTypeface = null;

    ImageView ivNotifs = null;
    EditText mTermesRechercheTag = null;
    SeekBar mDistance = null;
    TextView mTextDistance = null;
    FlexboxLayout layoutTags = null;
    private DrawerLayout mDrawerLayout = null;
    FrameLayout barreDuHaut = null;
    int sensAnimation = 0;
    TextView distanceChoisie = null;
    LinearLayout lyNotifs = null;
    ProgressBar pb = null;
    /**
     * Stays -1 until onPostResume finds a positive explicit height on the top bar's layout params.
     */
    int heightBarreHaute = -1;

    protected ListeStoriesAdapter recyclerViewAdapterStories = null;
    /**
     * Replaced by the list returned from each successful loadStories call, not merged with the
     * previous one.
     */
    ArrayList<Story> ArrayListStories = new ArrayList<Story>();
    CardView panelFiltres = null;
    ImageView btnDefinirFiltre = null;
    ImageView btnDefiltrer = null;
    LinearLayout layoutAdmin = null;
    LinearLayout layoutFakeLocation = null;
    ImageView clearSearch = null;
    ImageView iconeCreerStory = null;
    FrameLayout banniereAdresse = null;
    TextView zoneAdresse = null;

    RadioButton mCheckJour = null;
    RadioButton mCheckMois = null;
    RadioButton mCheckSemaine = null;

    /**
     * Re-entry guard for populateData: while it is true, a new call returns at once. Every result,
     * error and login-redirect path of the fetch resets it, and onStop and onPause also clear it
     * so a load cut off by leaving the screen cannot block the next one.
     */
    boolean rechargeEnCours = false;
    /**
     * Starts true in onCreate and is set true again by reinit.
     * verificationPrealablesModesSpeciauxEtRechargeActus sets it false after its main loading
     * steps.
     */
    public boolean firstLoad = true;
    /**
     * Copy of hasMoreResults taken when a filter is applied, so clearing the filter restores
     * whether more unfiltered pages were expected.
     */
    boolean hadMoreResultsBeforeFiltre = true;
    /**
     * Counts how many times ajusterAutoRayonAction has tripled the radius since the last full
     * reset. At 0, populateData marks the feed notification as read. At 3, the page is treated as
     * finished, which stops further widening.
     */
    int nbElargissementsRayon = 0;

    /**
     * Pagination cursor sent to the feed service. After each page it becomes the oldest
     * fresh-publication date seen, or the oldest share date when no fresh publication fell inside
     * the radius.
     */
    Date lastLoadedDate = null;
    /**
     * Oldest dates seen so far for fresh publications and for shares. reinit clears them, so they
     * cover every page since the last reset and not only the latest response.
     */
    Date lastLoadedDatePublisProches = null;
    Date lastLoadedDatePartagesProches = null;

    /**
     * Cursor state saved when a filter is applied, and copied back when it is cleared.
     */
    Date lastLoadedDateBeforeFiltre = null;
    Date maxLoadedDateBeforeFiltre = null;

    ImageView imageNotifs = null;
    RecyclerView recyclerStories = null;
    LinearLayout linearStories = null;

    BarreActions fragmentBarreActions = null;

    RechercheTagsFeeder rechercheTagsFeeder;

    /**
     * Timestamp in milliseconds of the previous feed load, read from ConfigFactory. On a clearing
     * load, publications newer than it count as unseen, and a null separator goes before the first
     * one that is older.
     */
    long lastDateMillisRechargeFil = 0L;
    boolean accepterAjustementAutoRayon = false;

    TextView sousTitreHistoireLocale = null;

    /**
     * Number of unseen non-shared publications counted during the current clearing load. It is
     * reset at the start of each populateData run.
     */
    int nPubsNonVues = 0;


    /**
     * Search radius in metres, as the /1000 to kilometres conversion in populateData shows. It
     * starts from the preferred distance, is tripled by automatic widening, and is swapped with
     * rayonActionFiltre while a filter is active.
     */
    float rayonAction = ConfigFactory.getInstance().getDistancePreferee().floatValue();
    float rayonActionBeforeFiltre = ConfigFactory.getInstance().getDistancePreferee().floatValue();
    /**
     * Radius taken from the filter SeekBar progress when criteria are applied. It stays at 1000
     * until then.
     */
    int rayonActionFiltre = 1000;

    /**
     * Upper date bound sent to the feed service along with lastLoadedDate. A filter sets it to
     * dateMaxFiltre.
     */
    Date maxLoadedDate = null;
    Date dateMinFiltre = null;
    /**
     * Set by btnAppliquerCriteres from the chosen period. It stays null when no period button is
     * checked.
     */
    Date dateMaxFiltre = null;
    /**
     * Stamped at the start of each populateData run. rechargeFilSiBesoin uses it to skip a full
     * reload within three minutes of the last one.
     */
    Date dateLastLoad = null;

    /**
     * Gates m_refreshNotifs. When it is false the runnable does nothing and does not re-post
     * itself, so the notification loop ends.
     */
    boolean timerWork = false;

    int etapeTutorial = 0;

    /**
     * Holds the subscriptions for profile, notification, story and feed calls so onDestroy can
     * dispose them before their callbacks touch views.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onStop() {
        super.onStop();

        // Cleared before playback is stopped, so a delayed forceScrollVersPremierElement that runs
        // after this only sets the list not to play.
        isForeground = false;

        if (recyclerView != null) {
            recyclerView.stopPlayingVideo();
        }
        // Resets the paging state, stops the notification loop, and removes any runnable already
        // posted. The loaded rows and dateLastLoad are kept, so rechargeFilSiBesoin can still skip
        // a full reload on a quick return.
        try {
            timerWork = false;
            rechargeEnCours = false;
            isLoading = false;
            hasMoreResults = true;
            nbElargissementsRayon = 0;
            lastLoadedDate = null;
            lastLoadedDateBeforeFiltre = null;
            maxLoadedDateBeforeFiltre = null;
            pageCourante = 1;
            mHandler.removeCallbacks(m_refreshNotifs);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            timerWork = false;
            rechargeEnCours = false;

            // Removing the pending callback matters because a runnable already posted would
            // otherwise run once more; clearing timerWork alone only stops it from re-posting.
            mHandler.removeCallbacks(m_refreshNotifs);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Assumes the top bar sits in a RelativeLayout. MATCH_PARENT and WRAP_CONTENT are
        // negative, so only an explicit pixel height is cached.
        RelativeLayout.LayoutParams lprams = (RelativeLayout.LayoutParams)barreDuHaut.getLayoutParams();

        if (lprams.height > 0)
        heightBarreHaute = lprams.height;

    }

    public void goEcranCreer(View v)
    {
        Intent gotToCreer = new Intent(this, CreerPublicationActivity.class);
        startActivity(gotToCreer);
        overridePendingTransition(R.transition.push_up_in, R.transition.push_up_out);
        // When a group is current, the feed activity finishes behind the creation screen. onResume
        // clears the current group, so this mostly applies when a group was set after the last
        // resume.
        if (GroupesBuffer.getInstance().getCurrentGroupe() != null) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // An active filter is cleared first through showPanelFiltres, which reloads the unfiltered
        // feed. The else-if chain below still runs after that.
        if (isFiltreActif) {
            showPanelFiltres(null);
        }
        rechargeEnCours = false;

        // The registration prompt takes priority. After that come open share or report overlays,
        // then the drawer, and only then the exit dialog.
        if (ConfigFactory.getInstance().getForcerMessagePresentationABTest() == 1 && !ConfigFactory.getInstance().isInscriptionComplete())
            messageInscriptionComplete();
        else
        if (mShareLayout != null && mSignalerLayout != null && (mShareLayout.getVisibility() == View.VISIBLE || mSignalerLayout.getVisibility() == View.VISIBLE)) {
            mShareLayout.setVisibility(View.GONE);
            mSignalerLayout.setVisibility(View.GONE);
        } else
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.fermer_proxima_interro);
            builder.setMessage(R.string.confirm_sur_fermer_proxima);

            builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Confirming sends the user to the home screen with a HOME intent instead of
                    // finishing, so this activity stays in its task.
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(startMain);
                }
            });

            builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    public void goConversationsPrivees(View v) {
        Intent goConversationsPrivees = new Intent(this, ListeConversationsPriveesActivity.class);

        // The tutorial is marked as seen before it is shown, so it appears once. The conversations
        // intent goes to the tutorial so it can be started when the tutorial is dismissed, with a
        // duration of 3 seconds.
        if (ConfigFactory.getInstance().isDidacticielVu("tuto_mp") == false) {
            ConfigFactory.getInstance().setDidacticielVu("tuto_mp");

            loadGifDidacticielIfExists(R.string.tuto_mp_titre, R.string.tuto_mp_contenu, "tuto_mp", goConversationsPrivees,3);
        } else {
            startActivity(goConversationsPrivees);
        }
    }

    public void goRechercheUser(View v) {
        Intent rechercheUsers = new Intent(this, RechercheUserActivity.class);
        startActivity(rechercheUsers);
    }

    /**
     * Preferences need the loaded profile. Until it arrives, a toast asks the user to try again.
     */
    public void goPreferences(View v)
    {
        if (UserProfile.getInstance().getLoggedUserProfile() != null) {
            Intent preferences = new Intent(this, PreferencesActivity.class);
            startActivity(preferences);
        } else {
            Toast.makeText(this, R.string.chargement_profil_en_cours_try_again,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when the profile had to be fetched. In that case tag loading, the profile UI
     * and the feed reload run later in the success callback. Returns false when a profile with an
     * id is already cached, and does the same steps at once. A fetched profile's distance
     * preference replaces the local one only when automatic radius adjustment is not allowed.
     */
    private boolean rechargeProfilEtFilSiBesoin()
    {
        User existingProfile = UserProfile.getInstance().getLoggedUserProfile();

        if ((existingProfile == null) || (existingProfile.id == null)) {
            disposables.add(Observable.fromCallable(() -> {
                GetProfileWS websService = new GetProfileWS(null);
                websService.call();

                if (websService.wsHasSucceeded()) {
                    UserProfile.getInstance().setLoggedUserProfile(websService.getUser());

                    if (!ConfigFactory.getInstance().isAjustementAutoRayonActionAutorise() && websService.getUser().prefs_distance != null) {
                        ConfigFactory.getInstance().setDistancePreferee(websService.getUser().prefs_distance);
                    }
                }
                return websService;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(websService -> {
                                        if (websService.wsHasSucceeded()) {
                                            rechercheTagsFeeder.peupleAvecTagsPopulaires(true, false);
                                            updateUIProfile();

                                            recyclerViewAdapter.setTagsUtilisateurs();
                                            rechargeFilSiBesoin();

                                        } else if (websService.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                                            redirectLogin();
                                        } else {
                                            Toast.makeText(getApplicationContext(), R.string.erreur_verifiez_date, Toast.LENGTH_LONG).show();
                                        }
                                    },
                                    e -> {
                                            // A thrown error forces the next notification sync
                                            // instead of redirecting.
                                            LastNotifications.getInstance().forceProchaineSynchro();
                                            Toast.makeText(getApplicationContext(), R.string.erreur_serveur, Toast.LENGTH_LONG).show();
                                    }
                    ));
            return true;
        }
        rechercheTagsFeeder.peupleAvecTagsPopulaires(true, false);
        recyclerViewAdapter.setTagsUtilisateurs();
        rechargeFilSiBesoin();
        updateUIProfile();
        return false;
    }

    /**
     * Posted by rechargeNotifsSiBesoin with a one-second delay and re-posted on each pass. It
     * forms a polling loop that lasts while timerWork is true and the notification call keeps
     * succeeding.
     */
    private final Runnable m_refreshNotifs = new Runnable() {
        public void run() {

            if (timerWork) {
                rechargeNotifsSiBesoin(false);
            }
        }
    };


    /**
     * With forcer false and no sync due, it only reschedules the loop and redraws the badges from
     * the cached LastNotifications. Otherwise it fetches unread notifications, stores them, and
     * reschedules. A failed call hides the badges and does not reschedule, so polling waits for
     * the next forced call from onResume.
     */
    private void rechargeNotifsSiBesoin(boolean forcer) {
        if (!LastNotifications.getInstance().isSynchroNeeded() && !forcer) {
            mHandler.removeCallbacks(m_refreshNotifs);
            mHandler.postDelayed(m_refreshNotifs, 1000L);
            updateIconesNotification();
        } else {
            // Created on the main thread and filled by the io-thread callable that captures it. It
            // is only read inside that callable.
            ArrayList<Notification> toReturn = new ArrayList<>();
            disposables.add(Observable.fromCallable(() -> {
                GetNotifsNonLuesWS ws = new GetNotifsNonLuesWS(null);
                ws.call();

                if (ws.wsHasSucceeded()) {
                    JSONObject jsonRet = ws.getRetourJson();
                    // If the response has no "res" key, the empty list is still stored and
                    // replaces the previous notifications.
                    if (jsonRet.has("res")) {
                        JSONArray rows = jsonRet.getJSONArray("res");
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject jsonRow = rows.getJSONObject(i);
                            Notification toAdd = new Notification(jsonRow);
                            toReturn.add(toAdd);
                        }
                    }
                    LastNotifications.getInstance().setListeNotifications(toReturn);
                }
                return ws;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(websService -> {
                                if (websService.wsHasSucceeded()) {
                                    mHandler.removeCallbacks(m_refreshNotifs);
                                    mHandler.postDelayed(m_refreshNotifs, 1000L);
                                    updateIconesNotification();
                                } else {
                                    ivNotifs.setVisibility(View.GONE);
                                    lyNotifs.setVisibility(View.GONE);
                                    fragmentBarreActions.hideIconeNewMp();

                                    if (websService.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                                        redirectLogin();
                                    }
                                }
                            },
                            e -> {
                                // Clearing the cached profile makes the next
                                // rechargeProfilEtFilSiBesoin fetch it again.
                                LastNotifications.getInstance().forceProchaineSynchro();
                                UserProfile.getInstance().setLoggedUserProfile(null);
                                Toast.makeText(getApplicationContext(), R.string.erreur_serveur, Toast.LENGTH_LONG).show();
                            }
                    ));
        }
    }

    /**
     * The generic badge depends on five notification flags: with all of them false it shows the
     * plain icon and hides the dot. Private-message and group/event flags also drive their own
     * icons in the action bar, so one group notification lights both places.
     */
    private void updateIconesNotification() {
        lyNotifs.setVisibility(View.VISIBLE);
        if (LastNotifications.getInstance().getHasNotifFromUser() == false &&
                LastNotifications.getInstance().getHasNotifMess() == false &&
                LastNotifications.getInstance().getHasNotifGroupeOrEvent() == false &&
                LastNotifications.getInstance().getHasNotifActivite() == false &&
                LastNotifications.getInstance().getHasNotifStory() == false
                ) {
            imageNotifs.setBackground(null);
            Glide.with(imageNotifs.getContext()).load(R.drawable.all_notifs).apply(ProxApplication.optionsGlide).into(imageNotifs);
            ivNotifs.setVisibility(View.GONE);
        } else {
            imageNotifs.setBackground(null);
            Glide.with(imageNotifs.getContext()).load(R.drawable.notif).apply(ProxApplication.optionsGlide).into(imageNotifs);
            ivNotifs.setVisibility(View.VISIBLE);
        }

        if (LastNotifications.getInstance().getHasNotifMp()) {
            fragmentBarreActions.showIconeNewMp();
        } else {
            fragmentBarreActions.hideIconeNewMp();
        }

        if (LastNotifications.getInstance().getHasNotifGroupeOrEvent()) {
            fragmentBarreActions.showIconeNewGroupe();
        } else {
            fragmentBarreActions.hideIconeNewGroupe();
        }

    }

    /**
     * Skips a full reload only when the last load is under three minutes old, no notification sync
     * is pending, and the list is not empty; then only the location is refreshed. Example: with a
     * load at 10:00, a call at 10:02 gives a limit of 9:59, which is not after dateLastLoad, so it
     * skips; at 10:04 the limit is 10:01 and it reloads.
     */
    private synchronized void rechargeFilSiBesoin() {
        final Calendar cal2 = Calendar.getInstance();
        cal2.add(Calendar.MINUTE,-3);

        Log.d("fil", "rechargeFilSiBesoin");

        Date dateLimite = cal2.getTime();

        if (dateLastLoad != null && !dateLastLoad.before(dateLimite) && (!LastNotifications.getInstance().isSynchroNeeded()) && rowsArrayList!= null && rowsArrayList.size() != 0) {
            getLastLocation(true);
        } else {
            reinit();
            // reinit sets firstLoad to true just before this, so a reload from here is always a
            // clearing load.
            populateData(firstLoad);

            loadStories();
        }
    }

    /**
     * Stories use the current rayonAction, so a widened radius also widens the stories. On success
     * the list goes to LastPubList and the ids of users with stories go to the stories adapter.
     */
    private void loadStories() {
        disposables.add(Observable.fromCallable(() -> {
            GetStoriesWS websService = new GetStoriesWS(null, rayonAction);
            websService.call();

            return websService;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(websService -> {
                            if (websService.wsHasSucceeded()) {
                                ArrayListStories = websService.getStories();
                                LastPubList.getInstance().setStories(ArrayListStories, websService.getUserIdsStories());
                                recyclerViewAdapterStories.setUsersAvecStories(websService.getUserIdsStories());
                            }
                        }
                ));
    }

    /**
     * Registers the device id and push token only while ConfigFactory says the device is not
     * registered. The flag then records whether the call succeeded, so a failure retries on a
     * later resume.
     */
    private void enregistreDevicePourPush() {
        if (!ConfigFactory.getInstance().isDeviceRegistered()) {
            Observable.fromCallable(() -> {
                LogInfosUserDeviceWS websService = new LogInfosUserDeviceWS(null, ConfigFactory.getInstance().getDeviceId(), ConfigFactory.getInstance().getPushToken(), "android");

                websService.call();

                return websService;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            websService -> {
                                if (websService.wsHasSucceeded()) {
                                    ConfigFactory.getInstance().setDeviceRegistered(true);
                                } else {
                                    ConfigFactory.getInstance().setDeviceRegistered(false);
                                }
                            },
                            e -> {
                                LastNotifications.getInstance().forceProchaineSynchro();
                                UserProfile.getInstance().setLoggedUserProfile(null);
                                Toast.makeText(getApplicationContext(), R.string.erreur_serveur, Toast.LENGTH_LONG).show();
                            }
                    );
        }


    }


    /**
     * The checks run in order and the first one that fails wins: missing token goes to login,
     * charter not accepted goes to the first-run screen, no location starts location lookup, and
     * pending registration shows its prompt. Only when all pass does the main loading run.
     */
    private void verificationPrealablesModesSpeciauxEtRechargeActus() {
        if (ConfigFactory.getInstance().getAuthToken().trim().equals("")) {
            Toast.makeText(getApplicationContext(),R.string.vous_etes_deconnecte,Toast.LENGTH_LONG).show();
            Intent goLogin = new Intent(this, LoginActivity.class);
            startActivity(goLogin);
            finish();
        } else
        if (!ConfigFactory.getInstance().isCharteAcceptee()) {
            Intent first = new Intent(this, FirstTimeActivity.class);
            startActivity(first);
            finish();
        }
        else
        if (!ConfigFactory.getInstance().hasLocationSet()) {
            bloqueJusquaObtenirLocalisation();
        }
        else
        if (ConfigFactory.getInstance().getForcerMessagePresentationABTest() == 1 && !ConfigFactory.getInstance().isInscriptionComplete() && UserProfile.getInstance().getLoggedUserProfile() != null) {
            messageInscriptionComplete();
        }
        else {
            // Publishes the rows already shown before any reload starts.
            if (rowsArrayList!=null && rowsArrayList.size() > 0)
                LastPubList.getInstance().setPubs(rowsArrayList);

            timerWork = true;

            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }

            enregistreDevicePourPush();

            // Read before the feed reload, because a finished unfiltered load stores a new date in
            // ConfigFactory. Reading it first keeps the previous visit's date for the unseen count
            // and the separator.
            lastDateMillisRechargeFil = ConfigFactory.getInstance().getLastDateFilPublications();

            rechargeProfilEtFilSiBesoin();

            // Forced, so notifications are fetched on every resume and the polling loop restarts
            // even after a failure stopped it.
            rechargeNotifsSiBesoin(true);

            ListeAbonnements.getInstance().loadAbonnementsSiNecessaire(this);

            firstLoad = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Leaving a group context on each resume is what goEcranCreer relies on when it decides
        // whether to finish.
        GroupesBuffer.getInstance().setCurrentGroupe(null);

        try {
            // Queries purchases through the billing view model. Any exception is only logged, so
            // billing problems never block the feed.
            final BillingViewModel billingViewModel = new ViewModelProvider(this).get(BillingViewModel.class);
            billingViewModel.queryPurchases();
        } catch (Exception e) {
            Log.d("inapp", "souci :" + e.getMessage());
        }

        isForeground = true;
        recyclerView.setDoitJouer(true);
        // A full reload request resets the widening count and the radius to the preferred
        // distance, and empties the list. verificationPrealablesModesSpeciauxEtRechargeActus then
        // sees an empty list and reloads.
        if (ConfigFactory.getInstance().needFullReload) {
            nbElargissementsRayon = 0;
            ConfigFactory.getInstance().needFullReload = false;
            rayonAction = ConfigFactory.getInstance().getDistancePreferee().floatValue();
            reinit();
        }


        verificationPrealablesModesSpeciauxEtRechargeActus();

        // One-shot alert: the flag is cleared before the dialog is shown, so it appears once per
        // request.
        if (ConfigFactory.getInstance().alertPremium) {
            ConfigFactory.getInstance().alertPremium = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.achat_debloque);
            builder.setCancelable(true);
            builder.setNeutralButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposing stops pending callbacks from running against views of a destroyed activity.
        // The device-registration and premium-flag calls are not in this container.
        disposables.dispose();

        if (recyclerView != null) {
            recyclerView.releasePlayer();
        }
    }






    /**
     * The dialog cannot be cancelled. Its only button opens publication creation with CLEAR_TOP
     * and SINGLE_TOP and finishes this screen.
     */
    public void messageInscriptionComplete()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.finalisez_inscription);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent goCreer = new Intent(FilPublicationsActivity.this, CreerPublicationActivity.class);
                        goCreer.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(goCreer);
                        finish();
                        try {
                            dialog.dismiss();
                        }
                        catch(Exception e) {

                        }
                    }
                });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }


    /**
     * Hands off to the inherited getLastLocation(true). Any exception is logged so resume can
     * continue.
     */
    protected void bloqueJusquaObtenirLocalisation() {
        Log.d("gps", "bloqueJusquaObtenirLoc");
        try {
            Log.d("bloqueloc", "getlastlocation");
            getLastLocation( true);
        } catch (Exception e) {
            Log.d("blocloc", "exception pendant blocage localisation : " + e.getMessage());
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both flags are reset before any view is bound, so the first resume starts from a clean
        // state.
        rechargeEnCours = false;
        firstLoad = true;

        setContentView(R.layout.activity_fil_publications);

        mainPage = (RelativeLayout) findViewById(R.id.main_page);

        lastDateMillisRechargeFil = ConfigFactory.getInstance().getLastDateFilPublications();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        carouselInfosProx = (CarouselView) findViewById(R.id.carrousel_actus_prox);

        barreDuBas = (FrameLayout) findViewById(R.id.barre_actions);
        barreDuHaut = (FrameLayout) findViewById(R.id.panelvert);

        recyclerView = (PublicationWithVideosRecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(false);

        layoutAdmin = (LinearLayout) findViewById(R.id.admin);

        laBigScrollView = (NestedScrollView) findViewById(R.id.la_big_scroll_view);
        btnDefiltrer = (ImageView) findViewById(R.id.defiltrer);
        btnDefinirFiltre = (ImageView) findViewById(R.id.filtres);
        mPictureSender = (ImageView) findViewById(R.id.picture_sender);
        mPictureSenderDrawer = (ImageView) findViewById(R.id.picture_sender_drawer);
        recyclerStories = (RecyclerView) findViewById(R.id.recyclerViewStories);
        linearStories = (LinearLayout) findViewById(R.id.linearViewStories);
        etChampRecherche = (EditText) findViewById(R.id.termes_recherche);
        imageNotifs = (ImageView) findViewById(R.id.imageNotifs);

        mPseudoSenderDrawer = (TextView) findViewById(R.id.pseudo_sender_drawer);

        fragmentBarreActions = (BarreActions) getSupportFragmentManager().findFragmentById(R.id.barre_actions_fragment);

        mShareLayout = (FrameLayout) findViewById(R.id.shareFragment);
        mSignalerLayout = (FrameLayout) findViewById(R.id.signaleFragment);

        sousTitreHistoireLocale = (TextView) findViewById(R.id.sous_titre_histoire_locale);
        pb = (ProgressBar) findViewById(R.id.progress_bar);
        layoutFakeLocation = (LinearLayout) findViewById(R.id.fakelocation);


        ivNotifs = (ImageView) findViewById(R.id.existe_notif1);

        lyNotifs = (LinearLayout) findViewById(R.id.existe_notif2);
        lyNotifs.setVisibility(View.VISIBLE);

        clearSearch = (ImageView) findViewById(R.id.clearSearch);

        layoutTags = (FlexboxLayout) findViewById(R.id.tags);

        myTypeface = Typeface.create("amily_smiles", Typeface.NORMAL);

        mDistance = (SeekBar) findViewById(R.id.seekbar_filtres);
        mTextDistance = (TextView) findViewById(R.id.DistanceFiltreMetres);

        panelFiltres = (CardView) findViewById(R.id.filtresPanel);
        panelFiltres.setVisibility(View.GONE);

        mCheckJour = (RadioButton) findViewById(R.id.check_today);
        mCheckMois = (RadioButton) findViewById(R.id.check_this_month);
        mCheckSemaine = (RadioButton) findViewById(R.id.check_this_week);

        // Feeds popular and searched hashtags into the Flexbox tag area. populateData reads its
        // hashTagsPubs set as the tag filter.
        rechercheTagsFeeder = new RechercheTagsFeeder(this, layoutTags, myTypeface, null, null);

        lastLoadedDate = null;

        tvNoResult = (TextView) findViewById(R.id.noresult);

        fragmentBarreActions.setProgressBar(pb);

        iconeCreerStory = (ImageView) findViewById(R.id.icone_creer_story);

        banniereAdresse = (FrameLayout) findViewById(R.id.banniere_adresse);
        zoneAdresse = (TextView) findViewById(R.id.adresse_detectee);

        etChampRecherche.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etChampRecherche.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        etChampRecherche.setSingleLine(true);
        // The IME Done action runs the text filter over loaded publications. Other actions return
        // false and are left to the default handling.
        etChampRecherche.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    filtrePubs(null);
                    return true;
                }
                return false;
            }
        });

        mTermesRechercheTag = (EditText) findViewById(R.id.termes_recherche_hashtags);
        mTermesRechercheTag.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mTermesRechercheTag.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mTermesRechercheTag.setSingleLine(true);
        mTermesRechercheTag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchTag(null);
                    return true;
                }
                return false;
            }
        });


        mDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress is in metres. Example: 2500 gives nKm 2 and the label reads about 2 km; 800
            // gives 0 and the less-than-1-km text.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                int nKm = progress / 1000;

                if (nKm < 1)
                    mTextDistance.setText(getString(R.string.a_moins_de_1_km));
                else
                mTextDistance.setText(getString(R.string.a_environ_distance_short_km).replace("_DISTANCE_", String.valueOf(nKm)));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Set after the listener is attached, so the label updates when the initial progress
        // differs from the default.
        mDistance.setProgress(ConfigFactory.getInstance().getDistancePreferee().intValue());

        pb.setVisibility(View.GONE);

        // Cached here, but set to true again when the user accepts the widening dialog in
        // populateData.
        accepterAjustementAutoRayon = ConfigFactory.getInstance().isAjustementAutoRayonActionAutorise();

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        WrapContentLinearLayoutManager layoutManagerHorizontal = new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new ListePublicationsAdapter(this, new ProxListePublicationsActivity.ClickListenerPublication(), null, false, R.id.main_page, true, initGlide());

        // The recycler and the adapter share the rowsArrayList object. populateData and reinit
        // pass it to both again whenever it is replaced.
        recyclerView.setMediaObjects(rowsArrayList);
        recyclerView.setAdapter(recyclerViewAdapter);

        initScrollListener();

        recyclerStories.setLayoutManager(layoutManagerHorizontal);
        recyclerViewAdapterStories = new ListeStoriesAdapter(this);
        recyclerStories.setAdapter(recyclerViewAdapterStories);

        initCarouselInfosProx();
    }


    /**
     * Two slides that change every 7 seconds. The first shows a bundled image that opens
     * SpreadActivity. The second loads a remote banner for the current language.
     */
    private void initCarouselInfosProx() {
        int dateActu = Integer.valueOf((new SimpleDateFormat("yyyyMMdd")).format(new Date()));

        carouselInfosProx.hideIndicator(false);
        carouselInfosProx.setSize(2);
        carouselInfosProx.setResource(R.layout.center_carousel_item);
        carouselInfosProx.setAutoPlay(true);
        carouselInfosProx.setAutoPlayDelay(7000);
        carouselInfosProx.setIndicatorAnimationType(IndicatorAnimationType.SLIDE);
        carouselInfosProx.setCarouselOffset(OffsetType.START);

        carouselInfosProx.setCarouselViewListener(new CarouselViewListener() {
            @Override
            public void onBindView(View view, int position) {
                if (position == 0)
                {
                    ImageView imageView = view.findViewById(R.id.imageView);

                    Glide.with(imageView.getContext()).load(R.drawable.incit_partage).centerCrop().priority(Priority.HIGH).diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().into(imageView);

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent loadSpread = new Intent(FilPublicationsActivity.this, SpreadActivity.class);
                            startActivity(loadSpread);
                        }
                    });

                } else if (position == 1){

                    ImageView imageView = view.findViewById(R.id.imageView);

                    String bandeau = ProxApplication.baseUrlPics+"/pics/actu/"+ConfigFactory.getInstance().getLang()+".jpg";
                    // The signature built from the current time, together with disabled disk and
                    // memory caching, makes each bind fetch the banner again. The default drawable
                    // covers loading and errors.
                    Glide.with(imageView.getContext())
                            .load(bandeau)
                            .signature(new IntegerVersionSignature(new Long(System.currentTimeMillis()).intValue()))
                            .placeholder(R.drawable.actu_defaut).centerCrop()
                            .error(R.drawable.actu_defaut)
                            .priority(Priority.HIGH)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .apply(new RequestOptions().placeholder(R.drawable.actu_defaut).centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).dontAnimate())
                            .fitCenter()
                            .into(imageView);

                }
            }
        });

        carouselInfosProx.show();
    }

    public void goNotifications(View v) {
        Intent notifications = new Intent(this, ListeNotificationsActivity.class);
        // NO_HISTORY keeps the notifications screen off the back stack once the user leaves it.
        notifications.setFlags(notifications.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(notifications);
    }

    /**
     * Applies the filter criteria. The radius comes from the SeekBar, and a larger value also
     * raises the preferred distance. A checked period sets dateMaxFiltre to now minus 1, 7 or 30
     * days with seconds and milliseconds at zero. Example: at 14:35:42.123, "week" gives
     * 14:35:00.000 seven days earlier. dateMinFiltre stays null. populateData(true) then saves the
     * unfiltered state and fetches.
     */
    public void btnAppliquerCriteres(View v) {
        dateMinFiltre = null;
        dateMaxFiltre = null;
        tvNoResult.setVisibility(View.GONE);

        isFiltreActif = true;

        Calendar cal = Calendar.getInstance();

        rayonActionFiltre = mDistance.getProgress();

        if (rayonActionFiltre > ConfigFactory.getInstance().getDistancePreferee())
        {
            Double newRayon = (double)rayonActionFiltre;
            ConfigFactory.getInstance().setDistancePreferee(newRayon);
        }

        if(mCheckJour.isChecked()) {
            cal.add(Calendar.DATE, -1);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            dateMaxFiltre = cal.getTime();
        } else
        if(mCheckMois.isChecked()) {

            cal.add(Calendar.DATE, -30);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            dateMaxFiltre = cal.getTime();
        } else
        if(mCheckSemaine.isChecked()) {

            cal.add(Calendar.DATE, -7);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            dateMaxFiltre = cal.getTime();
        }

        isFiltreActif = true;
        panelFiltres.setVisibility(View.GONE);
        populateData(true);
    }
    /**
     * Accepts 3 to 50 characters, counted before trimming. Example: "ab" is rejected, "abc" is
     * added. The trimmed text becomes a tag and the field is emptied.
     */
    public void searchTag(View v) {
        if (mTermesRechercheTag.getText().length() <= 2 || mTermesRechercheTag.getText().length() > 50) {
            Toast.makeText(getApplicationContext(), R.string.saisissez_entre_2_et_10_lettres, Toast.LENGTH_LONG).show();
        } else {
            rechercheTagsFeeder.addTagFromSearch(mTermesRechercheTag.getText().toString().trim());
            mTermesRechercheTag.setText("");
        }
    }

    public void openFlyout(View v) {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Returns paging to page 1 with empty cursors, lists, id set and saved filter snapshot, then
     * pushes the empty list to the adapter. It leaves isFiltreActif and rayonAction unchanged.
     */
    private void reinit() {
        hasMoreResults = true;
        rowsArrayList.clear();
        recyclerView.setMediaObjects(rowsArrayList);
        loadedPubIds.clear();
        hasMoreResults = true;
        firstLoad = true;
        hadMoreResultsBeforeFiltre = true;
        lastLoadedDate = null;
        lastLoadedDatePartagesProches = null;
        lastLoadedDatePublisProches = null;

        lastLoadedDateBeforeFiltre = null;
        maxLoadedDateBeforeFiltre = null;

        pageCourante = 1;

        maxLoadedDate = null;
        dateMinFiltre = null;
        dateMaxFiltre = null;
        dateLastLoad = null;
        rowsArrayListBeforeFiltre.clear();

        loadedPubIds.clear();

        recyclerViewAdapter.updateList(rowsArrayList);
    }

    /**
     * Triples the radius and reloads while it is below 3500000. Example: 1000 becomes 3000, then
     * 9000, then 27000. At that point the widening count is 3, which populateData treats as
     * finished. Once the radius reaches the limit, nothing happens.
     */
    final void ajusterAutoRayonAction () {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rayonAction < 3500000) {
                    rayonAction = rayonAction * 3;
                    nbElargissementsRayon++;
                    reinit();
                    // reinit has just set hasMoreResults, so this non-clearing call still fetches.
                    // A count above zero skips marking the feed notification as read.
                    populateData(false);
                }
            }
        });
    }

    /**
     * Closes the panel and restores the buttons without changing whether a filter is active.
     */
    public void hidePanelFiltres(View v) {
        panelFiltres.setVisibility(View.GONE);
        btnDefiltrer.setVisibility(View.GONE);
        btnDefinirFiltre.setVisibility(View.VISIBLE);
    }

    /**
     * Works as a toggle. With no filter, it opens the criteria panel. With a filter active, it
     * clears the flag and calls populateData(true), which restores the saved unfiltered list or
     * reloads if none was saved.
     */
    public void showPanelFiltres(View v) {
        if (isFiltreActif == false) {
            panelFiltres.setVisibility(View.VISIBLE);

            btnDefiltrer.setVisibility(View.VISIBLE);
            btnDefinirFiltre.setVisibility(View.GONE);
        } else {
            btnDefiltrer.setVisibility(View.GONE);
            btnDefinirFiltre.setVisibility(View.VISIBLE);
            isFiltreActif = false;
            hasMoreResults = true;
            populateData(true);
        }
    }

    public void goMesAbonnements(View v) {
        Intent listeAbonnements = new Intent(this, ListeAbonnementsActivity.class);
        startActivity(listeAbonnements);
    }

    public void goPublicationsEnregistrees(View v) {
        Intent onVaVoir = new Intent(this, PublicationsEnregistreesActivity.class);
        startActivity(onVaVoir);
    }

    public void goMesPublications(View v) {
        Intent onVaVoir = new Intent(this, PublicationsUserActivity.class);
        startActivity(onVaVoir);
    }




    /**
     * The tutorial content, the intent to start on dismissal and the duration go into the
     * Didacticiel singleton before DidacticielActivity starts. NO_HISTORY keeps the tutorial off
     * the back stack.
     */
    private void loadGifDidacticielIfExists(Integer idTitreTuto, Integer idTexteTuto, String prefixeGif, Intent actionOnDismiss, int dureeSecondes) {
        Didacticiel.getInstance().setContent(this, actionOnDismiss, dureeSecondes, idTitreTuto, idTexteTuto, prefixeGif);
        Intent goTuto = new Intent(this, DidacticielActivity.class);
        goTuto.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(goTuto);
    }



    public void emailEquipe(View view) {
        emailToDev(view);
    }

    public void privacypolicy(View view) {
        Intent go = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(go);
    }

    public void goAdminPublis(View view) {
        Intent go = new Intent(this, PublicationsAModererActivity.class);
        startActivity(go);
    }

    public void goAdminStories(View view) {
        Intent go = new Intent(this, StoriesAModererActivity.class);
        startActivity(go);
    }

    public void termsofuse(View view) {
        Intent go = new Intent(this, TermsOfUseActivity.class);
        startActivity(go);
    }

    public void spreadClick(View view) {
        Intent go = new Intent(this, SpreadActivity.class);
        startActivity(go);
    }

   public void fakeLocation(View view) {
        // Choosing a location by hand needs premium or an admin profile. A profile that is not
        // loaded yet counts as non-admin, so the promo screen opens.
        if (!ConfigFactory.getInstance().isPremium() &&
                (UserProfile.getInstance().getLoggedUserProfile() == null || !UserProfile.getInstance().getLoggedUserProfile().admin)) {
            Intent go = new Intent(this, PromoInapp.class);
            startActivity(go);
        } else {
            Intent go = new Intent(this, LocationSelectorActivity.class);
            startActivity(go);
        }
    }

    public void menuCompte(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.votre_compte);
        CharSequence[] values = {
                getString(R.string.modifier_votre_profil),
                getString(R.string.afficher_modifier_vos_abonnements),
                getString(R.string.voir_vos_publications)};

        builder.setItems(values, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item

                dialog.dismiss();

                // The index follows the order of the values array: edit profile, subscriptions,
                // own publications.
                if (which == 0) {
                    Intent editProfile = new Intent(FilPublicationsActivity.this, ProfilEditeActivity.class);
                    startActivity(editProfile);
                } else if (which == 1) {
                    goMesAbonnements(v);
                } else if (which == 2) {
                    goMesPublications(v);
                }
            }
        });

        builder.show();
    }

    public void showProfile(View v) {
        if (UserProfile.getInstance().getLoggedUserProfile() != null) {
            Intent editProfile = new Intent(this, ProfilEditeActivity.class);
            startActivity(editProfile);
        }
        else {
            Toast.makeText(this, R.string.chargement_profil_en_cours_try_again, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expects a loaded profile with an id. Both callers reach it only after the profile is cached
     * or fetched. The fake-location entry shows for non-premium users and the admin panel for
     * admins.
     */
    private void updateUIProfile() {
        User profil = UserProfile.getInstance().getLoggedUserProfile();

        if (ConfigFactory.getInstance().isPremium() == false) {
            layoutFakeLocation.setVisibility(View.VISIBLE);
        } else {
            layoutFakeLocation.setVisibility(View.GONE);
        }

        if (profil.admin == true) {
            layoutAdmin.setVisibility(View.VISIBLE);
        } else {
            layoutAdmin.setVisibility(View.GONE);
        }

        // The third argument tells the URL helper whether the profile is the current uid.
        String userIcon = User.getFullUrlImageWithExtension(profil.id, false, profil.id.equals(ConfigFactory.getInstance().getUid()));

        // The signature is the number of whole days since the epoch, so the avatar cache key
        // changes once a day. Example: 172800000 ms gives day 2. The story icon below uses raw
        // milliseconds, so it changes on every call.
        Glide.with(mPictureSender.getContext()).load(userIcon).signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / (24*3600*1000)).intValue())).apply(ProxApplication.optionsGlide).apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.icon_edit_profile_1).into(mPictureSender);
        Glide.with(mPictureSenderDrawer.getContext()).load(userIcon).signature(new IntegerVersionSignature(new Long(System.currentTimeMillis() / (24*3600*1000)).intValue())).apply(ProxApplication.optionsGlide).apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.icon_edit_profile_1).into(mPictureSenderDrawer);

        Glide.with(iconeCreerStory.getContext()).load(User.getFullUrlImageWithExtension(profil.id,false,false)).signature(new IntegerVersionSignature(new Long(System.currentTimeMillis()).intValue())).apply(ProxApplication.optionsGlide).apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.icon_edit_profile_1).into(iconeCreerStory);

        mPseudoSenderDrawer.setText(profil.getPseudo(this));

        Toast.makeText(this, "verif premium", Toast.LENGTH_SHORT);

        // Flags premium status on the server only until a successful call sets hasLoggedPremium.
        // It applies to premium users or admins.
        if (!ConfigFactory.getInstance().hasLoggedPremium && (ConfigFactory.getInstance().isPremium() || profil!= null && profil.admin)) {
            Observable.fromCallable(() -> {
                FlagUserPremiumWS websService = new FlagUserPremiumWS(null);
                websService.call();

                return websService;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            websService -> {
                                Log.d("premium", "flagge");
                                if (websService.wsHasSucceeded()) {
                                    ConfigFactory.getInstance().hasLoggedPremium = true;
                                }
                            },
                            e -> Log.d("fucj", "kjk")
                    );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_publication, menu);
        return true;
    }

    /**
     * Loads one feed page. With clearRowArray true it either restores the unfiltered snapshot,
     * resets for a fresh unfiltered load, or saves the state and starts a filtered load. With
     * false it appends to the current list. The network step runs only when more results are
     * expected or a filter is active.
     */
    @Override
    protected synchronized void populateData(boolean clearRowArray) {
        pb.setVisibility(View.GONE);

        // Nothing loads until a location is known. The progress bar is already hidden at this
        // point.
        if (!ConfigFactory.getInstance().hasLocationSet() )
            return;
        if (rechargeEnCours){
            return;
        }

        pb.setVisibility(View.VISIBLE);

        rechargeEnCours = true;
        nPubsNonVues = 0;
        // Stamped before the fetch, so a failed load still counts as recent for
        // rechargeFilSiBesoin.
        dateLastLoad = Calendar.getInstance().getTime();

        if (isFiltreActif) {
            banniereAdresse.setVisibility(View.GONE);
        } else {

            // Metres are truncated to whole kilometres for the banner. Example: 12500 becomes 12.
            // The banner stays hidden while filtering or when no city name is set.
            Integer rayonKm = Float.valueOf(rayonAction / 1000.0f).intValue();
            if (ConfigFactory.getInstance().getNomVilleAffiche().equals("")) {
                banniereAdresse.setVisibility(View.GONE);
            } else {
                sousTitreHistoireLocale.setText(getString(R.string.mon_fil_d_actualit_s_100_local_en_fonction_de_ma_zone_dist).replace("__DISTANCE__", rayonKm.toString()));
                banniereAdresse.setVisibility(View.VISIBLE);
                zoneAdresse.setText(ConfigFactory.getInstance().getAdresseAffiche());
            }
        }
        tvNoResult.setVisibility(View.GONE);

        if (clearRowArray == true) {
            hasMoreResults = true;

            if (isFiltreActif == false) {
                tvNoResult.setVisibility(View.GONE);

                pb.setVisibility(View.GONE);
                Log.d("pb","gone depuis populate data init");

                // Restore path: the id set is rebuilt from the snapshot, skipping the null
                // separator. Cursors, radius and hasMoreResults are restored, and the method
                // returns without a network call.
                if (rowsArrayListBeforeFiltre.size() > 0) {
                    loadedPubIds.clear();

                    for (Publication row : rowsArrayListBeforeFiltre) {
                        if (row != null)
                            loadedPubIds.add(row.pubId);
                    }

                    lastLoadedDate = lastLoadedDateBeforeFiltre;
                    maxLoadedDate = maxLoadedDateBeforeFiltre;

                    rayonAction = rayonActionBeforeFiltre;
                    Integer rayonKm = Float.valueOf(rayonAction / 1000.0f).intValue();
                    String ville = ConfigFactory.getInstance().getNomVilleAffiche();
                    hasMoreResults = hadMoreResultsBeforeFiltre;

                    if (rowsArrayListBeforeFiltre.size() == 0) {
                        tvNoResult.setVisibility(View.VISIBLE);
                    } else {
                        tvNoResult.setVisibility(View.GONE);
                    }

                    // A copy replaces rowsArrayList, and both views get the new object before the
                    // snapshot is cleared. The next unfiltered clearing load will then fetch
                    // again.
                    rowsArrayList = new ArrayList<Publication>(rowsArrayListBeforeFiltre);
                    recyclerView.setMediaObjects(rowsArrayList);
                    recyclerViewAdapter.setData(rowsArrayList);
                    rowsArrayListBeforeFiltre.clear();

                    isFiltreActif = false;
                    rechargeEnCours = false;
                    pb.setVisibility(View.GONE);

                    return;
                } else {


                    // No snapshot to restore, so a fresh unfiltered load starts from the preferred
                    // radius with empty cursors.
                    rayonAction = ConfigFactory.getInstance().getDistancePreferee().floatValue();

                    lastLoadedDate = null;
                    maxLoadedDate = null;
                    rowsArrayList.clear();
                    recyclerView.setMediaObjects(rowsArrayList);
                    loadedPubIds.clear();
                    recyclerViewAdapter.updateList(rowsArrayList);
                }

            } else {
                // The snapshot is copied before rowsArrayList is cleared, because clear() empties
                // the same list object the views hold.
                rowsArrayListBeforeFiltre = new ArrayList<Publication>(rowsArrayList);
                lastLoadedDateBeforeFiltre = lastLoadedDate;
                maxLoadedDateBeforeFiltre = maxLoadedDate;

                rayonActionBeforeFiltre = rayonAction;
                hadMoreResultsBeforeFiltre = hasMoreResults;

                rayonAction = rayonActionFiltre;

                // A filtered load pages from the filter's dates instead of the feed cursors.
                lastLoadedDate = dateMinFiltre;
                maxLoadedDate = dateMaxFiltre;
                rowsArrayList.clear();
                recyclerView.setMediaObjects(rowsArrayList);
                loadedPubIds.clear();

            }

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Appending pages removes the first null separator before the next rows are
                    // added.
                    rowsArrayList.remove(null);
                    recyclerViewAdapter.updateList(rowsArrayList);
                }
            });
        }

        HashSet<String> hashTags = null;
        if (isFiltreActif) {
            hashTags = rechercheTagsFeeder.hashTagsPubs;
        }


        if (hasMoreResults || isFiltreActif) {

            Toast.makeText(this,R.string.chargement_points_suspension, Toast.LENGTH_SHORT).show();

            // Cleared before the fetch. The callable sets it again only if the response holds a
            // fresh publication within the radius or any shared one.
            hasMoreResults = false;

            // Filled on the io thread and read in the main-thread callback. utilsFirstLoad and
            // finalHashTags are effectively-final copies the lambda can capture.
            ArrayList<Publication> rows = new ArrayList<>();
            boolean utilsFirstLoad = clearRowArray;
            HashSet<String> finalHashTags = hashTags;


            if (utilsFirstLoad)
                pb.setVisibility(View.VISIBLE);

            disposables.add(Observable.fromCallable(() -> {
                // The feed notification is marked as read only on loads at the original radius,
                // not on widened retries.
                if (nbElargissementsRayon == 0) {
                    MarquerNotifCommeLueWS markWS = new MarquerNotifCommeLueWS(null, "filactu", "pubaround");
                    markWS.call();
                }

                GetFilActualiteUtilisateurWS websService = new GetFilActualiteUtilisateurWS(this, lastLoadedDate, maxLoadedDate, rayonAction, finalHashTags);
                websService.call();

                if (websService.wsHasSucceeded()) {
                    JSONObject jsonRet = websService.getRetourJson();
                    // The response holds pubs.fresh, pubs.shared and pubs.nb_real_fresh. A missing
                    // key throws, and the error handler below deals with it.
                    JSONObject pubsJs = jsonRet.getJSONObject("pubs");
                    JSONArray rowsFreshPubs = pubsJs.getJSONArray("fresh");
                    JSONArray rowsSharedPubs = pubsJs.getJSONArray("shared");

                    boolean isFinished = false;
                    int nbRealFreshPubs = pubsJs.getInt("nb_real_fresh");


                    ArrayList<Publication> pubsTmp = new ArrayList<Publication>();

                    int nbFreshPublisRetenuesAuxAlentours = 0;

                    for (int i = 0; i < rowsFreshPubs.length(); i++) {
                        if (rowsFreshPubs.get(i) instanceof JSONObject) {
                            JSONObject jsonRow = (JSONObject) rowsFreshPubs.get(i);
                            Publication toAdd = new Publication(jsonRow);


                            if (toAdd.date != null && (lastLoadedDatePublisProches == null || toAdd.date.before(lastLoadedDatePublisProches))) {
                                lastLoadedDatePublisProches = toAdd.date;
                            }

                            // Only fresh publications with a known distance within rayonAction
                            // count as nearby and keep hasMoreResults true.
                            if (toAdd.distance != null && toAdd.distance <= rayonAction) {
                                hasMoreResults = true;
                                nbFreshPublisRetenuesAuxAlentours++;
                            }

                            pubsTmp.add(toAdd);
                        }
                    }



                    for (int i = 0; i < rowsSharedPubs.length(); i++) {
                        if (rowsSharedPubs.get(i) instanceof JSONObject) {
                            JSONObject jsonRow = (JSONObject) rowsSharedPubs.get(i);
                            Publication toAdd = new Publication(jsonRow);

                            if (toAdd.dateLastShared != null && (lastLoadedDatePartagesProches == null || toAdd.dateLastShared.before(lastLoadedDatePartagesProches))) {
                                lastLoadedDatePartagesProches = toAdd.dateLastShared;
                            }

                            hasMoreResults = true;
                            pubsTmp.add(toAdd);
                        }
                    }

                    // The next cursor is the oldest nearby-fresh date if this page had any nearby
                    // fresh publication. Otherwise it is the oldest share date. Both are running
                    // minima since the last reinit.
                    if (nbFreshPublisRetenuesAuxAlentours > 0) {
                        lastLoadedDate = lastLoadedDatePublisProches;
                    }
                    else {
                        lastLoadedDate = lastLoadedDatePartagesProches;
                    }

                    Collections.sort(pubsTmp, new PublicationComparatorDate());

                    boolean separateurDejaAjoute = false;
                    // On clearing loads, a publication dated exactly lastDateMillisRechargeFil is
                    // neither counted as unseen nor triggers the separator, since both tests are
                    // strict.
                    for (Publication toAdd : pubsTmp) {
                        if (utilsFirstLoad) {
                            long dmp = toAdd.date.getTime();
                            // a null entry separates new publications from already seen ones
                            if (!separateurDejaAjoute && dmp < lastDateMillisRechargeFil) {
                                separateurDejaAjoute = true;
                                rows.add(null);
                            }

                            if (dmp > lastDateMillisRechargeFil && !toAdd.isShare()) {
                                nPubsNonVues++;
                            }

                        }

                        // Drops publications already loaded, across fresh and shared lists and
                        // across pages. The null separator is added without this check.
                        if (toAdd != null && loadedPubIds.contains(toAdd.pubId) == false) {
                            rows.add(toAdd);
                            loadedPubIds.add(toAdd.pubId);
                        }
                    }

                    if (!isFiltreActif) {
                        // Only unfiltered loads store the new feed date, so filtering does not
                        // change what counts as unseen next time.
                        ConfigFactory.getInstance().setDateFilPublications();
                    }

                    // Example: 8 or more real fresh publications, or a page fetched after the
                    // third widening, marks the page as finished. Otherwise populateData widens
                    // the radius.
                    if (nbRealFreshPubs >= 8 || nbElargissementsRayon == 3)
                        isFinished = true;

                    // first means the page is complete. second is false only when the service
                    // reports NOT_LOGGED_IN.
                    return new Pair<>(isFinished, true);
                } else {
                    hasMoreResults = false;
                    if (websService.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                        return new Pair<>(false, false);
                    } else {
                        return new Pair<>(false, true);
                    }
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            result -> {
                                pb.setVisibility(View.GONE);

                                if (result.second == false) {
                                    rechargeEnCours = false;
                                    redirectLogin();
                                } else {
                                    Log.d("pb","gone depuis subscribe");
                                    // The no-result text shows only when both this page and the
                                    // existing list are empty.
                                    if (rows.size() == 0 && rowsArrayList.size() == 0) {
                                        tvNoResult.setVisibility(View.VISIBLE);
                                    } else {
                                        tvNoResult.setVisibility(View.GONE);
                                    }

                                    rechargeEnCours = false;

                                    // Rows are appended only when the page is finished or a filter
                                    // is active. Otherwise this response's rows are not appended,
                                    // and the else branch may widen the radius.
                                    if (result.first == true || isFiltreActif == true) {

                                        boolean insertChangementRayon = false;

                                        // Placeholder layout applies only to the first unfiltered
                                        // page. With 8 or more entries in total the spaced layout
                                        // is used; with fewer, the compact one. Later pages and
                                        // filtered pages get no placeholders.
                                        if (pageCourante <= 1 && !isFiltreActif && (rowsArrayList.size() + rows.size()) >= 8) {
                                            insertChangementRayon = true;
                                        } else
                                            insertChangementRayon = false;

                                        boolean insertPetitChangementRayon = false;

                                        if (pageCourante <= 1 && !isFiltreActif && (rowsArrayList.size() + rows.size()) < 8) {
                                            insertPetitChangementRayon = true;
                                        } else
                                            insertPetitChangementRayon = false;

                                        boolean chatboxAutoAjoutee = false;

                                        // With at most one entry in total, a chatbox placeholder
                                        // goes first. Example: an empty first page becomes chatbox
                                        // then, from the tail step, blog.
                                        if (insertPetitChangementRayon && rowsArrayList.size() + rows.size() <= 1) {
                                            chatboxAutoAjoutee = true;
                                            Publication pt = new Publication(null);
                                            pt.specialType = "chatbox";
                                            rowsArrayList.add(pt);
                                        }

                                        boolean blogAutoAjoutee = false;
                                        boolean moodAutoAjoute = false;

                                        // Placeholders are inserted before given row indexes. The
                                        // null separator counts as a row. Example: a first page of
                                        // 10 rows gets blog before index 3, chatbox before 5, and
                                        // a rating prompt or mood before 7, for 13 entries.
                                        for (int indexRow = 0; indexRow < rows.size(); indexRow++)
                                        {
                                            if (insertChangementRayon) {
                                                if (indexRow == 3) {
                                                    Publication pt = new Publication(null);
                                                    pt.specialType = "blog";
                                                    rowsArrayList.add(pt);
                                                    blogAutoAjoutee = true;
                                                }
                                                else
                                                if (indexRow == 5) {
                                                    chatboxAutoAjoutee = true;
                                                    Publication pt = new Publication(null);
                                                    pt.specialType = "chatbox";
                                                    rowsArrayList.add(pt);
                                                }
                                                else
                                                if (indexRow == 7) {
                                                    if (incitationNotationCheck()) {
                                                        Publication pt = new Publication(null);
                                                        pt.specialType = "incitation_notation";
                                                        rowsArrayList.add(pt);
                                                    } else {
                                                        Publication pt = new Publication(null);
                                                        pt.specialType = "mood";
                                                        rowsArrayList.add(pt);
                                                    }
                                                    moodAutoAjoute = true;
                                                }
                                            } else
                                            if (insertPetitChangementRayon) {
                                                if (indexRow == 1 && chatboxAutoAjoutee == false) {
                                                    Publication pt = new Publication(null);
                                                    pt.specialType = "chatbox";
                                                    rowsArrayList.add(pt);

                                                } else
                                                if (indexRow == 3 && blogAutoAjoutee == false) {
                                                    Publication pt = new Publication(null);
                                                    pt.specialType = "blog";
                                                    rowsArrayList.add(pt);
                                                    blogAutoAjoutee = true;
                                                } else
                                                if (indexRow == 5 && moodAutoAjoute == false) {
                                                    Publication pt = new Publication(null);
                                                    pt.specialType = "mood";
                                                    rowsArrayList.add(pt);
                                                    moodAutoAjoute = true;
                                                }
                                            }

                                            rowsArrayList.add(rows.get(indexRow));
                                        }

                                        // At most one missing placeholder is appended at the end,
                                        // checked in the order chatbox, blog, mood.
                                        if (insertPetitChangementRayon) {
                                            if (chatboxAutoAjoutee == false) {
                                                Publication pt = new Publication(null);
                                                pt.specialType = "chatbox";
                                                rowsArrayList.add(pt);
                                            } else
                                            if (blogAutoAjoutee == false) {
                                                Publication pt = new Publication(null);
                                                pt.specialType = "blog";
                                                rowsArrayList.add(pt);
                                            } else
                                            if (moodAutoAjoute == false) {
                                                Publication pt = new Publication(null);
                                                pt.specialType = "mood";
                                                rowsArrayList.add(pt);
                                            }
                                        }

                                        recyclerViewAdapter.updateList(rowsArrayList);

                                        LastPubList.getInstance().setPubs(rowsArrayList);

                                        rechargeEnCours = false;

                                        // Incremented only after an appended page, so placeholders
                                        // and widening apply while the first page is still being
                                        // sought.
                                        pageCourante++;

                                        forceScrollVersPremierElement();
                            }
                                    else {
                                        // Widening happens on page 1 below four widenings. The
                                        // first time the config flag is unset, a non-cancellable
                                        // dialog asks first, and its OK also allows automatic
                                        // adjustment. Later ones widen directly. Past that, a
                                        // toast says there is nothing more.
                                        if (pageCourante == 1 && nbElargissementsRayon < 4) {
                                            if (ConfigFactory.getInstance().propositionElargissementFaite == false) {
                                                ConfigFactory.getInstance().propositionElargissementFaite = true;
                                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                                builder.setMessage(R.string.ajuster_rayon_action_interro);
                                                builder.setCancelable(false);
                                                builder.setNeutralButton(R.string.ok,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                accepterAjustementAutoRayon = true;
                                                                ConfigFactory.getInstance().autoriserAjustementAutoRayonAction(true);
                                                                ajusterAutoRayonAction();
                                                                dialog.cancel();
                            }
                        });
                                                AlertDialog alert11 = builder.create();
                                                alert11.show();
                                            } else
                                                ajusterAutoRayonAction();

                                        } else {
                                            Toast.makeText(this, R.string.cest_tout_pour_le_moment, Toast.LENGTH_LONG).show();
                                        }
                                    }

                                }
                            },
                            e -> {
                                // Resets the guard so loading can be retried. It also clears the
                                // cached profile and forces a notification sync, so the next
                                // resume fetches both again.
                                LastNotifications.getInstance().forceProchaineSynchro();
                                pb.setVisibility(View.GONE);
                                UserProfile.getInstance().setLoggedUserProfile(null);
                                rechargeEnCours = false;
                                Toast.makeText(getApplicationContext(), R.string.erreur_serveur, Toast.LENGTH_LONG).show();
                            }
                    ));

        }
    }

    /**
     * After 500 ms, if the list has entries, it starts video playback when the screen is in the
     * foreground, or tells the list not to play otherwise.
     */
    private void forceScrollVersPremierElement() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (rowsArrayList != null && rowsArrayList.size() > 0) {
                    if (isForeground)
                        recyclerView.playVideo(false);
                    else
                        recyclerView.setDoitJouer(false);
                }
            }
        }, 500);
    }

    /**
     * Restores the full list after a text filter and gives the recycler its media objects back.
     */
    public void clearSearch(View v) {
        etChampRecherche.setText("");
        defiltreTout(recyclerViewAdapter);
        recyclerView.setMediaObjects(rowsArrayList);
        clearSearch.setVisibility(View.INVISIBLE);
    }

    public void filtrePubs(View v) {
        try {

            clearSearch.setVisibility(View.VISIBLE);
            // Media objects are detached while the text filter shows a subset. clearSearch
            // attaches them again.
            recyclerView.setMediaObjects(null);
            filtrePublisContenant(recyclerViewAdapter, etChampRecherche.getText().toString());
        } catch (Exception e) {

        }
    }

    private void initScrollListener() {


        // Loads more when the scroll reaches the bottom while moving down. Example: with content
        // 3000 px high in a 1000 px view, scrollY of 2000 or more with scrollY above oldScrollY
        // calls loadMore.
        laBigScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    {
                        if (v.getChildAt(v.getChildCount() - 1) != null) {
                            if ((scrollY >= (v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight())) && scrollY > oldScrollY) {
                                loadMore();
                            }
                        }
                    }
        });

    }

    public void goCreateFicheActivite(View view) {
        Intent ficheActivite = new Intent(this, CreerGroupeActivity.class);
        // The "activite" type extra makes the group screens work with activity sheets, for both
        // creating one and listing the user's own.
        ficheActivite.putExtra("type","activite");
        startActivity(ficheActivite);
    }

    public void goMesActivites(View view) {
        Intent mesFiches = new Intent(this, MesGroupesActivity.class);
        mesFiches.putExtra("type","activite");
        startActivity(mesFiches);
    }

    public void creerStory(View view) {
        Intent creerStory = new Intent(this, CreerStoryActivity.class);
        startActivity(creerStory);
        overridePendingTransition(R.transition.push_up_out, R.transition.push_up_in);
    }

    public void goAdminUsers(View view) {
        Intent adminUsers = new Intent(this, UsersAModererActivity.class);
        startActivity(adminUsers);
    }

    public void goAdminGroupes(View view) {
        Intent adminGroupes = new Intent(this, GroupesAModererActivity.class);
        startActivity(adminGroupes);
    }

    public void goHeatmap(View view) {
        Intent adminGroupes = new Intent(this, HeatmapActivity.class);
        startActivity(adminGroupes);
    }

    public void goActualites(View view) {
        Intent creerActu = new Intent(this, UploadActualiteActivity.class);
        startActivity(creerActu);
    }

    public void helpadresse(View view) {
        Misc.openInfoMessage(this, getString(R.string.explication_adresse), getString(R.string.explication_adresse_non_divulguee), mDrawerLayout);
    }
    public void goCarte(View view) {
        Intent carte = new Intent(this, MapsPublicationsActivity.class);
        startActivity(carte);
    }

    public void goBlog(View view) {
        Intent go = new Intent(this, UploadImageBlogActivity.class);
        startActivity(go);
    }

    public void goMood(View view) {
        Intent go = new Intent(this, UploadMoodActivity.class);
        startActivity(go);
    }

    /**
     * Empty click handler. A view bound to it does nothing when clicked.
     */
    public void doNothing(View view) {

    }
}
