package com.velverel.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item's listing in the store, read from the service's JSON.
 */
public class SkuDetails {
    final String sku;
    private final String price;

    SkuDetails(String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        // Both keys are required. A missing one throws and makes the whole inventory query a bad
        // response.
        sku = details.getString("productId");
        price = details.getString("price");
    }

    public String getPrice() {
        return price;
    }
}
