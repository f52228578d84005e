/*
 * Checks the payment plugin against an InAppBillingService whose prices, payment outcome and
 * signing key the test controls, and against a VerifyServer built with a key. installTheStore
 * makes Robolectric bind the billing intent to that service. configure gives the plugin the
 * store's public key, the server URL and a product list. answerTheBuyScreen delivers the service's
 * recorded buy outcome to the activity under the request code the plugin launched with. owned
 * counts the purchases the service still holds, so zero after a purchase means it was consumed.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.velverel.GameHarness;
import com.velverel.server.VerifyServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PluginWalletTest extends GameHarness {
    /**
     * The full order a pay needs; uid comes back as roleId inside the developer payload.
     */
    private static final String ORDER = "{\"product\":\"gems100\",\"amount\":100,\"type\":1,\"plat\":\"android\",\"sid\":\"s1\",\"uid\":\"u7\"}";
    private InAppBillingService store;
    private VerifyServer server;
    private InterfacePlugin wallet;

    @Before
    public void openTheStore() throws Exception {
        // Only gems100 and gems500 are priced, so gems900 in the configured product list has no
        // price.
        store = new InAppBillingService(activity);
        store.sell("gems100", "$0.99");
        store.sell("gems500", "$3.99");
    }

    @After
    public void stopTheServer() {
        // Only configure sets server, so a test that never configures has nothing to stop.
        if (server != null) {
            server.stop();
        }
    }

    private void installTheStore() {
        // Binding matches this exact intent, so the plugin reaches the service only in tests that
        // call installTheStore.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /** Configures the wallet against a verification server that trusts serverKey. */
    private void configure(String serverKey) throws Exception {
        server = new VerifyServer(serverKey);
        wallet = PluginUtils.loadPlugin("com/velverel/plugin/PluginWallet");
        wallet.changeConfigs(new JSONObject().put("secret", store.getPublicKey()).put("verifyUrl", server.getUrl())
                .put("products", new JSONArray().put("gems100").put("gems500").put("gems900")));
    }

    private void command(int code, int func, String params) throws Exception {
        wallet.sendCommand(code, func, params == null ? null : new JSONObject(params));
        idle();
    }

    /** The store's buy screen answers what the store decided. */
    private void answerTheBuyScreen() {
        Instrumentation.ActivityResult result = store.getBuyResult();
        // getLastIntentSenderRequest gives the request code the plugin launched the buy
        // PendingIntent with, so the result is routed back to that request.
        activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                result.getResultCode(), result.getResultData());
        idle();
    }

    private int owned() {
        // The service lists every purchase not yet consumed, whatever package or continuation
        // token is passed.
        return store.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    @Test
    public void pricesListWhatTheStoreSells() throws Exception {
        installTheStore();
        configure(store.getPublicKey());
        command(1, InterfacePlugin.eFuncStat, null);
        // gems900 is listed with an empty price rather than left out; a pay with only an amount is
        // rejected with status 4 and reason JSON format error.
        assertEquals("onPluginResult[1, 0, {\"gems100\":\"$0.99\",\"gems500\":\"$3.99\",\"gems900\":\"\"}]", lastCall());
        command(2, InterfacePlugin.eFuncPay, "{\"amount\":1}");
        assertEquals("onPluginResult[2, 4, {\"reason\":\"JSON format error\"}]", lastCall());
    }

    @Test
    public void aPaidPurchaseIsVerifiedThenConsumed() throws Exception {
        installTheStore();
        configure(store.getPublicKey());
        // Lets the plugin's setup after configure run before the first purchase is sent.
        idle();
        store.setPaid(true);
        command(1, InterfacePlugin.eFuncPay, ORDER);
        command(2, InterfacePlugin.eFuncPay, ORDER);
        // A second pay while the first waits is answered at once with status 2, and only one
        // purchase gets made.
        assertEquals("onPluginResult[2, 2, null]", lastCall());
        assertEquals(1, owned());
        // The developer payload the plugin sent is itself JSON, nested as a string inside the
        // purchase data.
        JSONObject payload = new JSONObject(new JSONObject(store.getBuyResult().getResultData()
                .getStringExtra("INAPP_PURCHASE_DATA")).getString("developerPayload"));
        assertEquals("u7", payload.getString("roleId"));
        answerTheBuyScreen();
        // After the buy screen answers and the purchase is verified, request 1 succeeds and the
        // purchase is consumed.
        assertEquals("onPluginResult[1, 0, null]", lastCall());
        assertEquals(0, owned());
    }

    @Test
    public void anUnpaidOrRejectedPurchaseFails() throws Exception {
        installTheStore();
        // The server's key is not the one that signs purchases: an unpaid buy fails, and a paid
        // one also fails with status 4 but is still consumed.
        configure(new InAppBillingService(activity).getPublicKey());
        idle();
        command(1, InterfacePlugin.eFuncPay, ORDER);
        answerTheBuyScreen();
        assertEquals("onPluginResult[1, 4, null]", lastCall());

        store.setPaid(true);
        command(2, InterfacePlugin.eFuncPay, ORDER);
        answerTheBuyScreen();
        assertEquals("onPluginResult[2, 4, null]", lastCall());
        assertEquals(0, owned());
    }

    @Test
    public void ownedPurchasesAreSettledBeforeAWaitingPurchase() throws Exception {
        installTheStore();
        store.setPaid(true);
        // Two paid purchases are owned before configuration; once the pay has run only the new one
        // remains, and after its answer none do.
        store.getBuyIntent(3, activity.getPackageName(), "gems500", "inapp", "{}");
        store.getBuyIntent(3, activity.getPackageName(), "gems100", "inapp", "{}");
        configure(store.getPublicKey());
        command(1, InterfacePlugin.eFuncPay, ORDER);
        assertEquals(1, owned());
        answerTheBuyScreen();
        assertEquals("onPluginResult[1, 0, null]", lastCall());
        assertEquals(0, owned());
    }

    @Test
    public void withoutABillingServicePurchasesAreNotSupported() throws Exception {
        configure(store.getPublicKey());
        // Without installTheStore nothing binds, and the second pay answers status 1 just like the
        // first.
        command(1, InterfacePlugin.eFuncPay, ORDER);
        assertEquals("onPluginResult[1, 1, null]", lastCall());
        command(2, InterfacePlugin.eFuncPay, ORDER);
        assertEquals("onPluginResult[2, 1, null]", lastCall());
    }
}
