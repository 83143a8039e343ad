package com.zenvilin.proxima.factories.billingrepository;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.zenvilin.proxima.factories.ConfigFactory;
import com.zenvilin.proxima.factories.billingrepository.localdb.LocalBillingDb;
import com.zenvilin.proxima.factories.billingrepository.localdb.PremiumUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Between the store (BillingClient) and the local entitlements (LocalBillingDb). A purchase of
 * SKU_PREMIUM in PURCHASED state, just bought or found again by queryPurchasesAsync, grants premium:
 * PremiumUser(true) is stored, ConfigFactory.setPremium(true), and alertPremium when premium is new.
 * Nothing else grants it. Answers of the store other than OK are only logged.
 * Used from the main thread, where the store answers.
 */
public class BillingRepository implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "inapp";

    public static final String SKU_PREMIUM = "premium";

    private static volatile BillingRepository INSTANCE = null;

    private final Application application;
    private final LocalBillingDb localCacheBillingClient;
    private final LiveData<PremiumUser> premiumUserLiveData;

    private BillingClient playStoreBillingClient = null;
    private boolean connexionEnCours = false;
    // Requests waiting for the connection to the store.
    private final List<Runnable> requetesEnAttente = new ArrayList<>();
    // Number of users (view models) of the connection.
    private int nbUtilisateurs = 0;

    private BillingRepository(Application application) {
        this.application = application;
        localCacheBillingClient = LocalBillingDb.getInstance(application);
        premiumUserLiveData = localCacheBillingClient.entitlementsDao().getPremiumUser();
    }

    public static BillingRepository getInstance(Application application) {
        if (INSTANCE == null) {
            synchronized (BillingRepository.class) {
                if (INSTANCE == null)
                    INSTANCE = new BillingRepository(application);
            }
        }
        return INSTANCE;
    }

    public LiveData<PremiumUser> getPremiumUserLiveData() {
        return premiumUserLiveData;
    }

    public void startDataSourceConnections() {
        nbUtilisateurs++;
        connecte();
    }

    public void endDataSourceConnections() {
        if (nbUtilisateurs > 0)
            nbUtilisateurs--;
        if (nbUtilisateurs == 0 && playStoreBillingClient != null) {
            // A closed client can't be reused: the next request builds a new one.
            playStoreBillingClient.endConnection();
            playStoreBillingClient = null;
            connexionEnCours = false;
            requetesEnAttente.clear();
        }
    }

    private void connecte() {
        if (playStoreBillingClient == null)
            playStoreBillingClient = BillingClient.newBuilder(application.getApplicationContext())
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
        if (!playStoreBillingClient.isReady() && !connexionEnCours) {
            connexionEnCours = true;
            playStoreBillingClient.startConnection(this);
        }
    }

    /**
     * Runs the request now if the store is connected, else once it is.
     */
    private void executeRequete(Runnable requete) {
        if (playStoreBillingClient != null && playStoreBillingClient.isReady()) {
            requete.run();
        } else {
            requetesEnAttente.add(requete);
            connecte();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        connexionEnCours = false;
        List<Runnable> requetes = new ArrayList<>(requetesEnAttente);
        requetesEnAttente.clear();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Runnable requete : requetes)
                requete.run();
        } else {
            Log.d(TAG, "connexion au store: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // The next request connects again.
        connexionEnCours = false;
        Log.d(TAG, "store deconnecte");
    }

    /**
     * Reads the purchases the store holds, to grant again what was bought (other device, reinstall).
     */
    public void queryPurchasesAsync() {
        executeRequete(() -> {
            Purchase.PurchasesResult result = playStoreBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && result.getPurchasesList() != null)
                processPurchases(result.getPurchasesList());
            else
                Log.d(TAG, "queryPurchases: " + result.getResponseCode() + " " + result.getBillingResult().getDebugMessage());
        });
    }

    /**
     * Asks the store for the product, then opens its purchase flow; the outcome comes to
     * onPurchasesUpdated.
     */
    public void launchBillingFlow(Activity activity, String sku) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(sku))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        executeRequete(() -> playStoreBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null || skuDetailsList.isEmpty()) {
                Log.d(TAG, "produit " + sku + ": " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            } else if (playStoreBillingClient != null) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
                BillingResult lancement = playStoreBillingClient.launchBillingFlow(activity, flowParams);
                if (lancement.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    Log.d(TAG, "achat: " + lancement.getResponseCode() + " " + lancement.getDebugMessage());
            }
        }));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null)
                    processPurchases(purchases);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // Bought before: read it back from the store.
                queryPurchasesAsync();
                break;
            default:
                Log.d(TAG, "achat non abouti: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        }
    }

    private void processPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && SKU_PREMIUM.equals(purchase.getSku())) {
                accordePremium();
                // The store refunds a purchase not acknowledged within three days.
                if (!purchase.isAcknowledged())
                    acquitte(purchase);
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Log.d(TAG, "achat en attente de paiement: " + purchase.getSku());
            }
        }
    }

    private void accordePremium() {
        ConfigFactory cf = ConfigFactory.getInstance();
        // The feed tells the user once, when premium is new.
        if (!cf.isPremium())
            cf.alertPremium = true;
        cf.setPremium(true);
        // Room refuses writes on the main thread.
        Observable.fromCallable(() -> {
            localCacheBillingClient.entitlementsDao().insert(new PremiumUser(true));
            return true;
        })
                .subscribeOn(Schedulers.io())
                .subscribe(ok -> { }, e -> Log.d(TAG, "enregistrement premium: " + e.getMessage()));
    }

    private void acquitte(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        executeRequete(() -> playStoreBillingClient.acknowledgePurchase(params, billingResult -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                Log.d(TAG, "acquittement: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        }));
    }
}
