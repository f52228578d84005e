package com.velverel.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON and the signature over that JSON.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    final String token;

    Purchase(String originalJson, String signature) throws JSONException {
        // getString throws JSONException when productId or purchaseToken is missing, so no
        // Purchase exists without both.
        JSONObject json = new JSONObject(originalJson);
        // The raw JSON is kept exactly as given because the signature covers those exact bytes.
        this.originalJson = originalJson;
        this.signature = signature;
        this.sku = json.getString("productId");
        this.token = json.getString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
