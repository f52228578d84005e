/*
 * Stand-in for the Play Store's in-app billing service (a billing service, not rebuilt here).
 * It sells what its caller lists with sell(), at the caller's prices. It answers unpaid: it owns
 * no purchase and a buy screen's result is a cancel, unless a test's own call to setPaid(true)
 * pays; then the buy owns a purchase whose JSON (with the developer payload and a purchase token)
 * is signed with this stand-in's RSA key, whose public half getPublicKey() gives. A consume ends
 * the ownership. Robolectric binds it only where a test registers it for the billing intent.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final KeyPair keys;
    private final Map<String, String> prices = new LinkedHashMap<String, String>();
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private boolean paid = false;
    private int orders = 0;
    private Instrumentation.ActivityResult buyResult;

    public InAppBillingService(Context context) throws GeneralSecurityException {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    /** The public half of the signing key, base64 X.509, as a game configures it. */
    public String getPublicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public void sell(String sku, String price) {
        prices.put(sku, price);
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** What the last buy screen answers its caller. */
    public Instrumentation.ActivityResult getBuyResult() {
        return buyResult;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (prices.containsKey(sku)) {
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("price", prices.get(sku)).toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        // The same SKU can be bought again while owned. The Play service refuses that with code 7.
        if (!prices.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 4);
            return answer;
        }
        Intent result = new Intent();
        if (paid) {
            try {
                // Without setPaid(true) nothing is owned and orders stays unchanged.
                String token = packageName + "." + sku + "." + (++orders) + "." + System.nanoTime();
                String json = new JSONObject().put("orderId", "order." + orders).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(keys.getPrivate());
                signer.update(json.getBytes("UTF-8"));
                String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
                owned.put(token, new String[] {json, signature});
                result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                        .putExtra("INAPP_DATA_SIGNATURE", signature);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        } else {
            result.putExtra("RESPONSE_CODE", 1);
        }
        buyResult = new Instrumentation.ActivityResult(paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, buyScreen, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // All owned purchases come back in one page whatever the type or token. The Play service
        // pages its list with a continuation token.
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
