/*
 * Drives the game's Android services through the running activity and checks what each one
 * produces under Robolectric. Covered are the exit dialog, plugin intents, URL and mail intents,
 * local notifications, network type, alerts and the web view dialog. Because much of this work
 * lands on the main looper, the helpers idle it before reading a dialog or the engine's callback
 * list. GameHarness starts a fresh activity and clears that list for each test.
 */
package com.velverel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velverel.GameHarness;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.ShadowVelverelActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;

public class GameServicesTest extends GameHarness {
    /**
     * One key-down event for Back, shared by the tests.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    /**
     * Runs queued main-looper work first, so a dialog posted there has been created before the
     * lookup.
     */
    private static AlertDialog latestAlert() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles after the click so work the click queues, such as an engine callback, has run before
     * the assertions.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void backKeyAsksToExitAndOkEndsTheProcess() {
        // Back on the GL view opens the exit dialog; its negative button only closes the dialog,
        // and the process lives on.
        Cocos2dxGLSurfaceView.getInstance().onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        AlertDialog exit = latestAlert();
        assertEquals(activity.getString(com.velverel.nozomii.R.string.exit_title), shadowOf(exit).getTitle());
        assertEquals(activity.getString(com.velverel.nozomii.R.string.exit_content), shadowOf(exit).getMessage());
        assertEquals(activity.getString(com.velverel.nozomii.R.string.exit_cancel),
                exit.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        click(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // The activity also handles Back itself and returns true; the positive button then ends
        // the process.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void pluginIntentsRunTheirCommandsOnTheGlThread() {
        // Three plugin intents in a row: login with a channel and account, music on, and a web
        // view result.
        controller.newIntent(new Intent().putExtra("plugin", true).putExtra("command", "login")
                .putExtra("channel", "google").putExtra("account", "player1"));
        controller.newIntent(new Intent().putExtra("plugin", true).putExtra("command", "music").putExtra("enable", true));
        controller.newIntent(new Intent().putExtra("plugin", true).putExtra("command", "webview").putExtra("content", "done"));
        // Nothing reaches the engine until the looper runs, and calls() idles before reading.
        // After that, the two commands that answer Lua appear in order, while music only stores
        // musicOn and soundOn.
        assertTrue(ShadowVelverelActivity.calls.isEmpty());
        String deviceId = ShadowVelverelActivity.userDefaults().getString("deviceId", null);
        assertEquals(Arrays.asList("initUser[" + deviceId + ", google, player1]", "onWebViewResult[done]"), calls());
        assertTrue(ShadowVelverelActivity.userDefaults().getBoolean("musicOn", false));
        assertTrue(ShadowVelverelActivity.userDefaults().getBoolean("soundOn", false));
        // With no device id readable, login sends the UUID that start stored in its place.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        controller.newIntent(new Intent().putExtra("plugin", true).putExtra("command", "login"));
        // Missing channel and account extras are passed on as null.
        assertEquals("initUser[" + deviceId + ", null, null]", lastCall());

        // An intent without the plugin flag becomes the activity's new intent.
        Intent plain = new Intent("com.velverel.OPEN");
        controller.newIntent(plain);
        assertSame(plain, activity.getIntent());
    }

    @Test
    public void openUrlPrefersTheFacebookAppForProfilesAndMailGoesToMailto() {
        String profile = "https://www.facebook.com/profile.php?id=1234";
        VelverelActivity.openURL(profile);
        assertEquals(profile, shadowOf(activity).getNextStartedActivity().getDataString());

        ResolveInfo facebookApp = new ResolveInfo();
        facebookApp.activityInfo = new ActivityInfo();
        facebookApp.activityInfo.packageName = "com.facebook.katana";
        facebookApp.activityInfo.name = "ProfileActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1234")), facebookApp);
        VelverelActivity.openURL(profile);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("fb://page/1234", view.getDataString());

        // Mail opens a SENDTO mailto intent that carries the subject and body as extras.
        VelverelActivity.sendEmail("help@example.com", "Bug", "It broke");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It broke", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationsFireEarliestFirstThroughOneAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // Posted out of order, yet only one alarm is kept, set for the earliest notification.
        VelverelActivity.postNotification(3600, "in an hour");
        VelverelActivity.postNotification(30 * 86400, "in a month");
        VelverelActivity.postNotification(60, "in a minute");
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The clock is recovered from the first alarm, which fires 60 s after posting. Example: a
        // trigger at T gives now = T - 60000, and after it fires the next alarm should be due at
        // now + 3600000.
        long now = alarms.peekNextScheduledAlarm().getTriggerAtMs() - 60000;

        String[] expected = {"in a minute", "in an hour", "in a month"};
        long[] nextAt = {now + 3600000L, now + 30 * 86400000L};
        // Each firing shows the next notification in time order and rearms the single alarm for
        // the one after, within 1000 ms. The last firing is not checked for a further alarm.
        for (int i = 0; i < expected.length; i++) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            idle();
            Notification notification = shown.getNotification(i);
            assertEquals(expected[i], shadowOf(notification).getContentText());
            assertEquals("Nozomii", shadowOf(notification).getContentTitle());
            if (i < nextAt.length) {
                assertEquals(1, alarms.getScheduledAlarms().size());
                assertEquals(nextAt[i], alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);
            }
        }

        // Clearing cancels the pending alarm, removes the shown notifications and drops key n from
        // the notification preferences.
        VelverelActivity.postNotification(60, "again");
        VelverelActivity.clearLocalNotification();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shown.size());
        assertFalse(activity.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE).contains("n"));
    }

    @Test
    public void networkStateTellsNoneMobileWifiAndOther() {
        ShadowConnectivityManager connectivity = shadowOf(
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // No active network gives 0; mobile, wifi and ethernet, as another type, give 1, 2 and 3.
        connectivity.setActiveNetworkInfo(null);
        assertEquals(0, VelverelActivity.checkNetworkState());
        int[] types = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET};
        for (int i = 0; i < types.length; i++) {
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    types[i], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(i + 1, VelverelActivity.checkNetworkState());
        }
    }

    @Test
    public void alertsAnswerTheChosenButtonOrItemOnTheGlThread() {
        // With one button the negative button is hidden, and pressing the positive one must not
        // end the process.
        VelverelActivity.showAlert("Notice", "Saved", 1, "OK", 0, "unused");
        AlertDialog single = latestAlert();
        assertEquals("Saved", shadowOf(single).getMessage());
        assertEquals(android.view.View.GONE, single.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(single, DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        VelverelActivity.showAlertJson("{\"title\":\"Gift\",\"msg\":\"Take it?\",\"buttons\":[\"Yes\",\"No\",\"Later\"]}");
        AlertDialog three = latestAlert();
        assertEquals("Take it?", shadowOf(three).getMessage());
        // A three-button alert answers the engine with the DialogInterface constant of the button
        // pressed.
        click(three, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("alertCallback[" + DialogInterface.BUTTON_NEUTRAL + "]", lastCall());

        VelverelActivity.showAlertJson("{\"title\":\"Server\",\"list\":[\"Asia\",\"Europe\"],\"buttons\":[\"Cancel\"]}");
        AlertDialog list = latestAlert();
        assertEquals("Europe", shadowOf(list).getItems()[1]);
        // A list alert answers with the index of the chosen item instead.
        shadowOf(list).clickOnItem(1);
        assertEquals("alertCallback[1]", lastCall());

        // Unparsable JSON shows no alert, so the list alert is still the latest.
        VelverelActivity.showAlertJson("{\"title\":\"broken\"");
        assertSame(list, latestAlert());
    }

    /**
     * Idles so the dialog queued by showWebView is shown before it is read.
     */
    private static WebViewDialog openWebView() {
        VelverelActivity.showWebView("Help", "https://example.com/help", "https://example.com/close");
        idle();
        WebViewDialog dialog = (WebViewDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static WebView webOf(WebViewDialog dialog) {
        return (WebView) dialog.findViewById(R.id.webview);
    }

    @Test
    public void webViewShowsThePageAndBackWalksItsHistoryThenCloses() {
        WebViewDialog dialog = openWebView();
        WebView web = webOf(dialog);
        assertEquals("Help", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("https://example.com/help", shadowOf(web).getLastLoadedUrl());

        // A page start below the opening URL leaves the dialog open. With history, Back goes back
        // one page; without history, Back dismisses the dialog and destroys the WebView.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.com/help/2", null);
        shadowOf(web).setCanGoBack(true);
        dialog.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(dialog.isShowing());
        shadowOf(web).setCanGoBack(false);
        dialog.findViewById(R.id.back).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(web).wasDestroyCalled());

        dialog = openWebView();
        // The close button dismisses the dialog directly.
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void webViewClosesOnItsCloseUrlAndOnALoadError() {
        WebViewDialog dialog = openWebView();
        WebView web = webOf(dialog);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Other pages keep the dialog open, while a page starting with the close URL, query
        // included, dismisses it.
        client.onPageStarted(web, "https://example.com/other", null);
        assertTrue(dialog.isShowing());
        client.onPageStarted(web, "https://example.com/close?done=1", null);
        assertFalse(dialog.isShowing());

        dialog = openWebView();
        web = webOf(dialog);
        // A load error dismisses the dialog as well, and the whole test made no Lua callback.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://example.com/help");
        assertFalse(dialog.isShowing());
        assertNull(lastCall());
    }
}
