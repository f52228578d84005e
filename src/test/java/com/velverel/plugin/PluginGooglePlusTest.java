/*
 * Drives the login plugin loaded through PluginUtils inside the game harness. It feeds the plugin
 * a fake device account and, when asked, an installed Play services package. The test then answers
 * the screens the plugin starts for result and checks the engine call that each command ends with.
 * Each test calls load first; command sends a login request and lets pending work run, and answer
 * completes the oldest unanswered screen. Results are read from the harness's last recorded
 * onPluginResult string, which holds the request code, a status and a JSON payload.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;
import com.velverel.GameHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class PluginGooglePlusTest extends GameHarness {
    private static final Account ACCOUNT = new Account("ann@gmail.com", GoogleApiClient.ACCOUNT_TYPE);
    /**
     * The payload a successful login answers with, built from the same account's id so the
     * expected string follows whatever id Person gives.
     */
    private static final String ID = "{\"id\":\"" + new Person(ACCOUNT).getId() + "\"}";
    private InterfacePlugin googlePlus;

    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(playServices);
    }

    private void load(boolean withPlayServices) {
        shadowOf(AccountManager.get(activity)).addAccount(ACCOUNT);
        if (withPlayServices) {
            installPlayServices();
        }
        googlePlus = PluginUtils.loadPlugin("com/velverel/plugin/PluginGooglePlus");
    }

    private void command(int code, String params) throws Exception {
        // Every command uses the login function; a null params string is sent as a null
        // JSONObject, not an empty one.
        googlePlus.sendCommand(code, InterfacePlugin.eFuncLogin, params == null ? null : new JSONObject(params));
        // Lets the plugin's queued work run so its answer is recorded before the caller checks
        // lastCall.
        idle();
    }

    /** Answers the screen the plugin started for result: the account chooser or the install. */
    private Intent answer(int resultCode) {
        // Takes the oldest start not yet answered, so two answer calls in a row reach two
        // different screens in order, as the install test needs.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent());
        idle();
        return started.intent;
    }

    @Test
    public void loginChoosesTheDeviceAccountAndAnswersItsId() throws Exception {
        load(true);
        // While the first login still waits on the chooser, a second login is answered at once
        // with status 2 and no payload, and the first stays open.
        command(1, null);
        command(2, null);
        assertEquals("onPluginResult[2, 2, null]", lastCall());
        // Accepting the chooser completes request 1, not the later request 2, and the chooser must
        // offer only the Google account type.
        Intent chooser = answer(Activity.RESULT_OK);
        assertEquals("[" + GoogleApiClient.ACCOUNT_TYPE + "]",
                java.util.Arrays.toString(chooser.getStringArrayExtra("allowableAccountTypes")));
        assertEquals("onPluginResult[1, 0, " + ID + "]", lastCall());

        // Once an account is chosen, a further login answers the same id without the test
        // answering any screen.
        command(3, null);
        assertEquals("onPluginResult[3, 0, " + ID + "]", lastCall());
    }

    @Test
    public void aCancelledChooserCancelsTheLogin() throws Exception {
        load(true);
        command(1, null);
        answer(Activity.RESULT_CANCELED);
        assertEquals("onPluginResult[1, 2, null]", lastCall());
    }

    @Test
    public void aFailureWithoutResolutionFailsTheLoginAndTheNextOneConnectsAgain() throws Exception {
        load(true);
        // Sent without idle so that nothing runs between the command, the disconnect and the
        // injected failure.
        googlePlus.sendCommand(1, InterfacePlugin.eFuncLogin, null);
        ((GoogleApiClient) ReflectionHelpers.getField(googlePlus, "mGoogleApiClient")).disconnect();
        ((PluginGooglePlus) googlePlus).onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
        // A SERVICE_MISSING result with no resolution ends request 1 with status 4 and no payload.
        assertEquals("onPluginResult[1, 4, null]", lastCall());
        // The failure does not stick: the next login reaches the chooser again and succeeds.
        command(2, null);
        answer(Activity.RESULT_OK);
        assertEquals("onPluginResult[2, 0, " + ID + "]", lastCall());
    }

    @Test
    public void logoutForgetsTheAccountAndSignOutRevokesIt() throws Exception {
        load(true);
        command(1, null);
        answer(Activity.RESULT_OK);
        // After logout, the next login has to go through the chooser once more before it answers
        // the id.
        command(2, "{\"logout\":true}");
        assertEquals("onPluginResult[2, 0, null]", lastCall());

        command(3, null);
        answer(Activity.RESULT_OK);
        assertEquals("onPluginResult[3, 0, " + ID + "]", lastCall());
        // Unlike logout, signout also clears the account that GoogleApiClient reports as chosen
        // for the activity.
        command(4, "{\"signout\":true}");
        assertEquals("onPluginResult[4, 0, null]", lastCall());
        assertEquals(null, GoogleApiClient.getChosenAccount(activity));
    }

    @Test
    public void missingPlayServicesFailOrOfferTheirInstall() throws Exception {
        // Without the Play services package, a plain login fails at once with status 4 and a
        // payload holding code 1.
        load(false);
        command(1, null);
        assertEquals("onPluginResult[1, 4, {\"code\":1}]", lastCall());

        // With click set, the plugin shows a dialog instead, and its positive button starts the
        // market install screen for result.
        command(2, "{\"click\":true}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The package is installed before the install screen is answered; the second answer then
        // accepts the account chooser that follows.
        installPlayServices();
        Intent install = answer(Activity.RESULT_OK);
        assertEquals("market://details?id=" + GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE, install.getDataString());
        answer(Activity.RESULT_OK);
        assertEquals("onPluginResult[2, 0, " + ID + "]", lastCall());
    }

    @Test
    public void stopAndStartDisconnectAndReconnectTheClient() throws Exception {
        load(true);
        command(1, null);
        answer(Activity.RESULT_OK);
        GoogleApiClient client = ReflectionHelpers.getField(googlePlus, "mGoogleApiClient");
        // Stopping the activity disconnects the client the plugin holds, and restart followed by
        // idle connects the same instance again.
        controller.pause().stop();
        assertFalse(client.isConnected());
        controller.restart();
        idle();
        assertTrue(client.isConnected());
    }
}
