/*
 * Checks the ad plugin's offer command. The plugin shows an AlphaProgressDialog while it connects.
 * It then starts the offer wall, shows event content, or reports that offers are unsupported,
 * ending each command with one engine result. offer configures the plugin with an app id and
 * secret and sends the command. It confirms the spinner is up before idling, so the connection
 * outcome has run when offer returns the spinner.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.tapjoy.TJError;
import com.tapjoy.TapjoyConnect;
import com.velverel.GameHarness;
import com.velverel.lib.AlphaProgressDialog;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PluginTapjoyTest extends GameHarness {
    private PluginTapjoy tapjoy;

    /** Sends the command and gives the spinner it shows while connecting. */
    private Dialog offer(int code, String appId, String params) throws Exception {
        // loadPlugin returns the instance already loaded under this name, as PluginUtilsTest
        // checks, so in offerWallOpensForTheUser this reuses the plugin the test has just
        // configured.
        tapjoy = (PluginTapjoy) PluginUtils.loadPlugin("com/velverel/plugin/PluginTapjoy");
        tapjoy.changeConfigs(new JSONObject().put("TapjoyAppID", appId).put("TapjoySecretKey", "s3cret"));
        tapjoy.sendCommand(code, InterfacePlugin.eFuncAd, new JSONObject(params));
        // Read before idle, while the connection is still pending and the spinner is the newest
        // dialog.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof AlphaProgressDialog);
        assertTrue(spinner.isShowing());
        idle();
        return spinner;
    }

    @Test
    public void offerWallOpensForTheUser() throws Exception {
        tapjoy = (PluginTapjoy) PluginUtils.loadPlugin("com/velverel/plugin/PluginTapjoy");
        tapjoy.changeConfigs(new JSONObject().put("TapjoyAppID", "app-1").put("TapjoySecretKey", "s3cret"));
        tapjoy.sendCommand(1, InterfacePlugin.eFuncAd, new JSONObject("{\"uid\":\"u42\"}"));
        // The first offer is sent without idling, so its spinner is still up; the idle inside
        // offer then runs both connections, and both spinners end closed.
        Dialog first = ShadowDialog.getLatestDialog();
        Dialog spinner = offer(1, "app-1", "{\"uid\":\"u42\"}");
        assertFalse(first.isShowing());
        assertFalse(spinner.isShowing());
        Intent wall = shadowOf(activity).getNextStartedActivity();
        assertEquals(TapjoyConnect.ACTION_OFFERS, wall.getAction());
        // The user id extra is the given uid followed by a suffix ending in TP and seventeen
        // digits, so it is matched by pattern rather than equality.
        assertTrue(wall.getStringExtra(TapjoyConnect.EXTRA_USER_ID).matches("u42\\.android\\.1\\.0\\.tapjoy\\.TP\\d{17}"));
        assertEquals("onPluginResult[1, 0, null]", lastCall());
    }

    @Test
    public void videoEventShowsItsContentAndAnswersByItsOutcome() throws Exception {
        Dialog spinner = offer(1, "app-1", "{\"uid\":\"u42\",\"type\":\"video\"}");
        // For type video the command answers success with the literal payload success, and
        // replaces the spinner with an alert titled watch_videos.
        assertEquals("onPluginResult[1, 0, success]", lastCall());
        assertFalse(spinner.isShowing());
        AlertDialog content = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("watch_videos", shadowOf(content).getTitle());
        assertTrue(content.isShowing());

        // The SDK may answer an event with no content, or with a failure, instead.
        tapjoy.sendCommand(2, InterfacePlugin.eFuncAd, new JSONObject("{\"uid\":\"u42\",\"type\":\"video\"}"));
        spinner = ShadowDialog.getLatestDialog();
        // The SDK callbacks are called by hand with a null first argument; an empty completion
        // answers command 2 and closes its spinner.
        tapjoy.sendEventCompleted(null, false);
        assertFalse(spinner.isShowing());
        tapjoy.sendCommand(3, InterfacePlugin.eFuncAd, new JSONObject("{\"uid\":\"u42\",\"type\":\"video\"}"));
        tapjoy.sendEventFail(null, new TJError("no fill"));
        // containsAll ignores the order of the recorded calls; the empty completion gives status 4
        // with empty, and the failure gives status 4 with fail.
        assertTrue(calls().containsAll(Arrays.asList("onPluginResult[2, 4, empty]", "onPluginResult[3, 4, fail]")));
    }

    @Test
    public void withoutAnAppIdTheOfferIsNotSupported() throws Exception {
        // An empty app id makes the connection fail: the spinner closes, an alert built from the
        // not-supported string resources appears, and the result carries reason cannot connect.
        Dialog spinner = offer(1, "", "{\"uid\":\"u42\"}");
        assertFalse(spinner.isShowing());
        AlertDialog notSupported = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.tapjoy_notsupport_title), shadowOf(notSupported).getTitle());
        assertEquals(activity.getString(R.string.tapjoy_notsupport_text), shadowOf(notSupported).getMessage());
        assertEquals("onPluginResult[1, 4, {\"reason\":\"cannot connect\"}]", lastCall());
    }
}
