package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Billing library (com.android.billingclient:billing), whose other side is the
 * Play Store app on the device: there is no store here. Only the members the app calls.
 *
 * This client plays a store where nothing can be paid: it connects, describes each product asked
 * for by its id and type alone, holds no purchase (queryPurchases finds none, an acknowledgement
 * names a purchase it does not own), and every purchase flow ends cancelled with no purchase.
 * Nothing switches it to paid: a paid purchase reaches the app only when test code hands one to
 * the PurchasesUpdatedListener itself. Asynchronous answers come on the main thread, as the real
 * library's do.
 */
public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2, CLOSED = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private int state = DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled = false;

        private Builder(Context context) {
            if (context == null)
                throw new IllegalArgumentException("Please provide a valid Context.");
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchasesEnabled)
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            return new BillingClient(listener);
        }
    }

    private static BillingResult resultat(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public boolean isReady() {
        return state == CONNECTED;
    }

    public void startConnection(BillingClientStateListener listener) {
        if (state == CONNECTED) {
            listener.onBillingSetupFinished(resultat(BillingResponseCode.OK, ""));
        } else if (state == CONNECTING) {
            listener.onBillingSetupFinished(resultat(BillingResponseCode.DEVELOPER_ERROR, "Client is already connecting."));
        } else if (state == CLOSED) {
            listener.onBillingSetupFinished(resultat(BillingResponseCode.DEVELOPER_ERROR, "Client is closed and can't be reused."));
        } else {
            state = CONNECTING;
            mainHandler.post(() -> {
                // endConnection may have come first.
                if (state != CONNECTING)
                    return;
                state = CONNECTED;
                listener.onBillingSetupFinished(resultat(BillingResponseCode.OK, ""));
            });
        }
    }

    public void endConnection() {
        state = CLOSED;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady())
            return new Purchase.PurchasesResult(resultat(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected."), null);
        if (skuType == null || skuType.isEmpty())
            return new Purchase.PurchasesResult(resultat(BillingResponseCode.DEVELOPER_ERROR, "SKU type can't be empty."), null);
        // Nothing was ever paid in this store.
        return new Purchase.PurchasesResult(resultat(BillingResponseCode.OK, ""), new ArrayList<>());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        final BillingResult result;
        final List<SkuDetails> details = new ArrayList<>();
        if (!isReady()) {
            result = resultat(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
        } else if (params.getSkuType() == null || params.getSkuType().isEmpty()) {
            result = resultat(BillingResponseCode.DEVELOPER_ERROR, "SKU type can't be empty.");
        } else {
            BillingResult r = resultat(BillingResponseCode.OK, "");
            try {
                for (String sku : params.getSkusList())
                    details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType()).toString()));
            } catch (JSONException e) {
                r = resultat(BillingResponseCode.ERROR, e.getMessage());
            }
            result = r;
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result, result.getResponseCode() == BillingResponseCode.OK ? details : null));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady())
            return resultat(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
        if (params.getSkuDetails() == null)
            return resultat(BillingResponseCode.DEVELOPER_ERROR, "SKU details can't be null.");
        // The flow starts, and ends as the user leaves it: nobody can pay here.
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                resultat(BillingResponseCode.USER_CANCELED, "No payment in this store."), null));
        return resultat(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        final BillingResult result;
        if (!isReady())
            result = resultat(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
        else if (params.getPurchaseToken() == null || params.getPurchaseToken().isEmpty())
            result = resultat(BillingResponseCode.DEVELOPER_ERROR, "Purchase token must be set.");
        else
            // The store holds no purchase, so no token is one of its own.
            result = resultat(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase.");
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }
}
