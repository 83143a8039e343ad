package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Billing library (com.android.billingclient:billing), whose other side is the
 * Play Store app on the device: there is no store here. Only the members the app calls.
 * A product as the store describes it, read from its JSON like the real class.
 */
public class SkuDetails {

    private final JSONObject parsedJson;

    // Kept to be sold as it came: "productId" and "type".
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        parsedJson = new JSONObject(jsonSkuDetails);
    }
}
