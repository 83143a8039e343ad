/*
 * Keeps an app-wide cache of the users the logged-in user follows, as a list of User objects and a
 * set of their ids for quick membership checks. loadAbonnementsSiNecessaire refreshes both from
 * GetAbonnementsWS on an IO thread, at most once per 60 minutes unless forceProchaineResynchro or
 * clearCacheAbonnements resets the timestamp. addAbonnement and removeAbonnement change the cache
 * locally between refreshes. Every instance method synchronizes on the instance, and the
 * background refresh takes the same lock while it swaps the list and fills the id set. reinit
 * drops the singleton, so the next getInstance starts empty.
 */
package com.zenvilin.proxima.buffers;

import com.zenvilin.proxima.activities.ProxActivity;
import com.zenvilin.proxima.entities.User;
import com.zenvilin.proxima.webservices.BaseWS;
import com.zenvilin.proxima.webservices.relations.GetAbonnementsWS;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

public class ListeAbonnements {
    private static ListeAbonnements _instance;

    /**
     * Null means never loaded or marked stale, and the next loadAbonnementsSiNecessaire then calls
     * the service.
     */
    Date dernierImport = null;
    ArrayList<User> abonnements = new ArrayList<>();
    HashSet<String> usersIds = new HashSet<>();

    public static ListeAbonnements getInstance() {
        if (_instance == null) {
            _instance = new ListeAbonnements();
        }

        return _instance;
    }

    public static void reinit() {
        _instance = null;
    }

    private ListeAbonnements() {
    }

    public synchronized void forceProchaineResynchro() {
        dernierImport = null;
    }

    /**
     * Walks backwards so that remove(i) only shifts entries already visited, and removes every
     * entry with this id before dropping it from the set; a null id matches no list entry.
     */
    public synchronized void removeAbonnement(String userId) {
        for (int i = abonnements.size() - 1; i >= 0; i--) {
            if (userId != null && userId.equals(abonnements.get(i).id)) {
                abonnements.remove(i);
            }
        }
        if (usersIds != null) {
            usersIds.remove(userId);
        }
    }

    /**
     * Only the id set changes, so isAbonne reflects the new follow at once while getAbonnements
     * does not until the next reload.
     */
    public synchronized void addAbonnement(String id) {
        if (id != null) {
            if (usersIds != null) {
                usersIds.add(id);
            }
        }
    }

    public synchronized void loadAbonnementsSiNecessaire(ProxActivity act) {
        // synchro si 60 minutes

        Calendar tempsMinimal = Calendar.getInstance();
        tempsMinimal.add(Calendar.MINUTE, -60);

        // Example: loaded at 10:00 and called at 10:59 gives a cutoff of 09:59, and 10:00 is not
        // before it, so nothing happens; at 11:01 the cutoff is 10:01 and a reload starts.
        if (dernierImport != null && !dernierImport.before(tempsMinimal.getTime())) {
            return;
        }

        // Stamped before the request runs, so calls made during the request, or after it fails, do
        // not start another one within the hour.
        dernierImport = Calendar.getInstance().getTime();

        Observable.fromCallable(() -> {
            GetAbonnementsWS ws = new GetAbonnementsWS(null);
            ws.call();

            synchronized (ListeAbonnements.this) {
                // The list is replaced whole, but ids are only added to the set, so ids from
                // earlier loads or from addAbonnement stay until clearCacheAbonnements.
                abonnements = ws.getAbonnements();

                // Load abonnement Id's
                // gere liste abonnes
                for (User user : abonnements) {
                    usersIds.add(user.id);
                }
            }

            return (ws);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // raison d'echec 1 : retour a l'ecran de connexion
                    if (!result.wsHasSucceeded() && result.getReasonForFailure() == BaseWS.NOT_LOGGED_IN) {
                        act.redirectLogin();
                    }
                }, e -> {
                });
    }

    public synchronized ArrayList<User> getAbonnements() {
        return abonnements;
    }

    public synchronized void clearCacheAbonnements() {
        abonnements.clear();
        usersIds.clear();

        dernierImport = null;
    }

    /**
     * A null id is reported as not followed.
     */
    public synchronized boolean isAbonne(String userId)
    {
        if (userId == null) {
            return false;
        }

        return usersIds.contains(userId);
    }
}
