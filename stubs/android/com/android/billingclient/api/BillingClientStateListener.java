package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library (com.android.billingclient:billing), whose other side is the
 * Play Store app on the device: there is no store here. Only the members the app calls.
 * Told when the connection to the store is set up or lost.
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
