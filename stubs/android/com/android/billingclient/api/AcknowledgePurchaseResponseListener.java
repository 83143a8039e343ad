package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library (com.android.billingclient:billing), whose other side is the
 * Play Store app on the device: there is no store here. Only the members the app calls.
 * Receives the answer to an acknowledgement.
 */
public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
