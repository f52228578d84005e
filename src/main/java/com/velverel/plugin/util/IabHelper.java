/*
 * Wraps the billing service's binder calls for one-time "inapp" items behind listener callbacks.
 * startSetup must run first: it binds the service and stores the binder in service, which every
 * later query, purchase and consume call reads, so those calls need a connected service. Inventory
 * queries and consumes are posted to a main-looper handler. A purchase keeps its request code and
 * listener in fields until the hosting activity passes its result to handleActivityResult.
 * Purchase JSON is accepted only after verify checks its signature against the stored public key,
 * and dispose unbinds and clears the shared state.
 */
package com.velverel.plugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3, "inapp" items): setup, inventory,
 * purchase and consume. Purchases are trusted only when their signature checks against the
 * app's public key. Listeners are called on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own failure codes are negative, so a listener can tell them apart from the
     * response codes the service returns; any of them makes IabResult.isFailure true.
     */
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    private final String publicKey;
    /**
     * Main-looper handler: work posted through it, and the failed-setup callback, run on the UI
     * thread whichever thread made the call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * Request code of the purchase awaiting its activity result; -1 means none is pending, and
     * handleActivityResult also requires purchaseListener to be set before it claims a result.
     */
    private int purchaseRequestCode = -1;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context so the helper, which binds a service, does not hold on to
        // the calling activity.
        context = ctx.getApplicationContext();
        publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Binds the billing service and asks whether it sells "inapp" items; without a service the
     * setup fails with BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection is kept in a field so dispose can unbind it; each call replaces it.
        connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // onServiceConnected runs on the main thread, so the listener below is called
                // there too. With no binder interface the response stays BILLING_UNAVAILABLE, and
                // a RemoteException from isBillingSupported maps to -1001.
                service = IInAppBillingService.Stub.asInterface(binder);
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                IabResult result = new IabResult(response, "billing setup");
                logDebug(result.toString());
                listener.onIabSetupFinished(result);
            }

            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is dropped; the connection stays registered, so the system can
                // reconnect and dispose can still unbind.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // A false return means nothing answered the bind intent. The connection is cleared so
        // dispose skips unbindService. The failure is posted rather than called directly, so the
        // listener runs after startSetup has returned, as it does in the connected case.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            handler.post(new Runnable() {
                public void run() {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "no billing service on this device"));
                }
            });
        }
    }

    public void dispose() {
        // Unbinds only when a bind succeeded; clearing purchaseListener also makes
        // handleActivityResult ignore a later result.
        if (connection != null) {
            context.unbindService(connection);
        }
        connection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * Lists the owned purchases whose signatures check and, when asked, the details of the SKUs.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // Posted to the main looper, so the binder calls run there later, not on a background
        // thread. The listener gets the inventory even on failure, holding whatever was added
        // before the error.
        handler.post(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inv);
                    // SKU details are fetched only after the purchase query succeeded; a failure
                    // there is passed on unchanged.
                    if (result.isSuccess() && querySkuDetails) {
                        result = querySkuDetails(inv, moreSkus);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, e.toString());
                }
                logDebug(result.toString());
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    /**
     * Fills inv from getPurchases, reading only the one reply to a null continuation token. The
     * data and signature lists are paired by index, so entry i of one must belong to entry i of
     * the other. A non-zero RESPONSE_CODE returns that code before anything is added. A purchase
     * that fails verify is logged and left out, yet the result is still OK.
     */
    private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "owned purchases");
        }
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        for (int i = 0; i < data.size(); i++) {
            if (verify(data.get(i), signatures.get(i))) {
                inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            } else {
                logDebug("signature does not check: " + data.get(i));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "inventory");
    }

    private IabResult querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
        // A null or empty list counts as success with no details added, so callers may pass
        // either.
        if (skus == null || skus.isEmpty()) {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "no SKU to list");
        }
        Bundle query = new Bundle();
        // The SKUs are copied into an ArrayList because putStringArrayList accepts only that type.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "SKU details");
        }
        // Listings are added without any signature check, unlike purchases.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "inventory");
    }

    /**
     * Starts the store's buy screen for result; the answer comes to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult failure;
        try {
            // Needs a connected service. The outcome reaches the caller only through the listener,
            // never a return value.
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // State is stored before the buy screen starts, so handleActivityResult can match
                // the result that later arrives under requestCode.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                // The buy screen is started on the given activity, which must forward its
                // onActivityResult to handleActivityResult.
                act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "buy intent for " + sku);
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, e.toString());
        }
        // Any failure clears the pending code and calls the listener at once, on the caller's
        // thread, with a null purchase.
        purchaseRequestCode = -1;
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Reads the buy screen's answer; false when the result is not for the pending purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: with 10001 pending, a result for request code 5 returns false and leaves the
        // pending purchase in place for the real result.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        // Pending state is cleared before the listener runs, so a listener that starts a new
        // purchase is not wiped out and a repeated result is refused.
        purchaseRequestCode = -1;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        Purchase purchase = null;
        IabResult result;
        // A missing intent gives BAD_RESPONSE, and an intent without RESPONSE_CODE counts as OK.
        // So with resultCode RESULT_CANCELED and null data, the first branch is skipped and the
        // result is -1002 rather than USER_CANCELLED.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK && data != null) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "purchase cancelled");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "purchase");
        } else {
            String json = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            try {
                // Both extras must be present and the signature must check, or the result is
                // VERIFICATION_FAILED; JSON that Purchase cannot parse gives BAD_RESPONSE.
                if (json != null && signature != null && verify(json, signature)) {
                    purchase = new Purchase(json, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "purchase");
                } else {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "purchase signature does not check");
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, e.toString());
            }
        }
        logDebug(result.toString());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // Consumes by the token read from the purchase JSON; the service's response
                    // code becomes the result as is.
                    int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
                    result = new IabResult(response, "consume " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
                }
                logDebug(result.toString());
                // The listener is optional here, unlike in the other async calls.
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    /** SHA1withRSA over the purchase JSON, against the app's base64 X.509 public key. */
    private boolean verify(String signedData, String signature) {
        // Any failure returns false instead of throwing, such as bad base64 in the key or
        // signature or a key that is not an X.509 RSA key, so callers treat it as an unsigned
        // purchase.
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            // The bytes checked are the exact UTF-8 string of the JSON, so the JSON must reach
            // here unaltered.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("signature check failed: " + e);
            return false;
        }
    }
}
