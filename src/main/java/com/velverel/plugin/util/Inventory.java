/*
 * Holds one query's results in two maps keyed by SKU. Adding a purchase or listing whose SKU is
 * already present replaces the earlier one, and looking up an unknown SKU returns null.
 */
package com.velverel.plugin.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the item listings found by one inventory query, by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public void erasePurchase(String sku) {
        purchaseMap.remove(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.sku, details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
