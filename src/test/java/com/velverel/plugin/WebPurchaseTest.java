/*
 * Runs the same purchase script against PluginMol and PluginPaypal, which differ only in the
 * success page name and the query they build. purchase sends a pay, checks the first URL loaded
 * into the dialog's WebView and returns the dialog. load reports a page start to the plugin's
 * WebView client. The script covers success, cancel page, close button and a malformed order.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.velverel.GameHarness;
import com.velverel.lib.R;
import com.velverel.lib.WebViewDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Mol and PayPal pay through a web page; the test acts as the page by driving the WebView's client. */
public class WebPurchaseTest extends GameHarness {
    /**
     * A pay that carries only product is rejected, while this order is accepted.
     */
    private static final String ORDER = "{\"product\":\"gems100\",\"uid\":\"u7\",\"sid\":\"s1\",\"plat\":\"android\"}";

    private static WebViewDialog purchase(InterfacePlugin plugin, int code, String expectedUrl) throws Exception {
        plugin.sendCommand(code, InterfacePlugin.eFuncPay, new JSONObject(ORDER));
        idle();
        WebViewDialog page = (WebViewDialog) ShadowDialog.getLatestDialog();
        // The full URL is compared, so parameter names and their order must match exactly.
        assertEquals(expectedUrl, shadowOf(web(page)).getLastLoadedUrl());
        return page;
    }

    private static WebView web(WebViewDialog page) {
        return (WebView) page.findViewById(R.id.webview);
    }

    private static void load(WebViewDialog page, String url) {
        shadowOf(web(page)).getWebViewClient().onPageStarted(web(page), url, null);
    }

    private void payThroughTheWeb(String name, String successPage, String expectedUrl) throws Exception {
        InterfacePlugin plugin = PluginUtils.loadPlugin(name);
        plugin.changeConfigs(new JSONObject("{\"purchaseUrl\":\"https://pay.example.com/buy\"}"));

        WebViewDialog page = purchase(plugin, 1, expectedUrl);
        // A second pay while the page is open answers status 2 at once and leaves the first page
        // showing.
        plugin.sendCommand(2, InterfacePlugin.eFuncPay, new JSONObject(ORDER));
        assertEquals("onPluginResult[2, 2, null]", lastCall());
        // Only the success page, here with a query string attached, closes the dialog and answers
        // request 1 with success.
        load(page, "https://pay.example.com/step2");
        load(page, "https://pay.example.com/" + successPage + "?order=9");
        assertFalse(page.isShowing());
        assertEquals("onPluginResult[1, 0, null]", lastCall());

        // A cancel page ends the request with status 4 and reason request format error.
        load(purchase(plugin, 3, expectedUrl), "https://pay.example.com/cancel.html");
        assertEquals("onPluginResult[3, 4, {\"reason\":\"request format error\"}]", lastCall());

        page = purchase(plugin, 4, expectedUrl);
        // The dialog's close button answers status 2 with payload usercancel.
        page.findViewById(R.id.close).performClick();
        assertEquals("onPluginResult[4, 2, usercancel]", lastCall());

        plugin.sendCommand(5, InterfacePlugin.eFuncPay, new JSONObject("{\"product\":\"gems100\"}"));
        assertEquals("onPluginResult[5, 4, {\"reason\":\"JSON format error\"}]", lastCall());
    }

    @Test
    public void molPaysThroughItsPage() throws Exception {
        // Named here with slashes and with dots for PluginPaypal, so both spellings are shown to
        // load.
        payThroughTheWeb("com/velverel/plugin/PluginMol", "success.html",
                "https://pay.example.com/buy?uid=u7&product=gems100&plat=android&game=0&sid=s1&func=mol");
    }

    @Test
    public void paypalPaysThroughItsPage() throws Exception {
        payThroughTheWeb("com.velverel.plugin.PluginPaypal", "success.php",
                "https://pay.example.com/buy?uid=u7&product=gems100&platform=android&game=0&sid=s1");
    }
}
