/*
 * Runs the Facebook plugin's login and share commands and answers each screen it starts. Each
 * check reads the engine callback onPluginResult[request, status, payload]. Status 0 marks
 * success, 2 a player backing out of a spinner, feed dialog or share, and 4 a started screen being
 * cancelled. Each test begins with no active session and a freshly loaded plugin, and logIn stands
 * in for the login screen by returning the account JSON and the granted permissions.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.velverel.GameHarness;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PluginFacebookTest extends GameHarness {
    /**
     * The signed-in account: id 1001, plus two friends, each with a name and a picture.
     */
    private static final String ACCOUNT = "{\"id\":\"1001\",\"name\":\"Ann\",\"email\":\"ann@example.com\",\"gender\":\"f\","
            + "\"friends\":[{\"id\":\"2002\",\"name\":\"Bob\",\"picture\":\"pic2002\"},"
            + "{\"id\":\"3003\",\"name\":\"Cy\",\"picture\":\"pic3003\"}]}";
    private static final String STORY = "{\"text\":\"I won\",\"url\":\"https://example.com/game\","
            + "\"image\":\"https://example.com/win.png\",\"caption\":\"Level 3\"}";
    /**
     * A story without an image, to check which fields each share path uses.
     */
    private static final String NEXT_STORY = "{\"text\":\"Dragon slain\",\"url\":\"https://example.com/9\",\"caption\":\"Floor 9\"}";
    private InterfacePlugin facebook;

    @Before
    public void signedOut() {
        // Clears any session left from an earlier test so each test starts logged out.
        Session.setActiveSession(null);
        facebook = PluginUtils.loadPlugin("com/velverel/plugin/PluginFacebook");
    }

    private void command(int code, int func, String params) throws Exception {
        // Null params reach the plugin as a null JSONObject; idling lets the answer reach the
        // engine.
        facebook.sendCommand(code, func, params == null ? null : new JSONObject(params));
        idle();
    }

    /** Answers the screen the plugin started for result, as the login screen or the Facebook app does. */
    private Intent answer(int resultCode, Intent data) {
        // Takes the next screen started for result, delivers the given result to it and returns
        // its intent for inspection.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
        return started.intent;
    }

    private Intent logIn(String... permissions) {
        return answer(Activity.RESULT_OK, new Intent().putExtra(Session.EXTRA_ACCOUNT, ACCOUNT)
                .putStringArrayListExtra(Session.EXTRA_PERMISSIONS, new ArrayList<String>(Arrays.asList(permissions))));
    }

    @Test
    public void loginAnswersTheIdTheProfileAndTheFriends() throws Exception {
        // A plain login asks for user_friends and email and answers with the account id.
        command(1, InterfacePlugin.eFuncLogin, null);
        Intent login = logIn("user_friends", "email");
        assertEquals(Session.ACTION_LOGIN, login.getAction());
        assertEquals(Arrays.asList("user_friends", "email"), login.getStringArrayListExtra(Session.EXTRA_PERMISSIONS));
        assertEquals("onPluginResult[1, 0, 1001]", lastCall());

        // rtype 1 answers the profile's id, name and email; rtype 2 answers each friend's id and
        // picture, without names. Both answer from the existing session without another logIn.
        command(2, InterfacePlugin.eFuncLogin, "{\"rtype\":1}");
        assertEquals("onPluginResult[2, 0, {\"id\":\"1001\",\"name\":\"Ann\",\"email\":\"ann@example.com\"}]", lastCall());

        command(3, InterfacePlugin.eFuncLogin, "{\"rtype\":2}");
        assertEquals("onPluginResult[3, 0, [{\"id\":\"2002\",\"picture\":\"pic2002\"},"
                + "{\"id\":\"3003\",\"picture\":\"pic3003\"}]]", lastCall());
    }

    @Test
    public void aProfileWithoutTheEmailGrantAsksForItFirst() throws Exception {
        // With only user_friends granted, a profile request starts a second login for email, and
        // the answer arrives only after that login.
        command(1, InterfacePlugin.eFuncLogin, "{\"rtype\":1}");
        logIn("user_friends");
        logIn("user_friends", "email");
        assertEquals("onPluginResult[1, 0, {\"id\":\"1001\",\"name\":\"Ann\",\"email\":\"ann@example.com\"}]", lastCall());
    }

    @Test
    public void closingTheSpinnerCancelsTheRequest() throws Exception {
        command(1, InterfacePlugin.eFuncLogin, null);
        logIn("user_friends", "email");
        // Sent without idling, so the spinner the request shows is still open; its close button
        // dismisses it and answers status 2 with no payload.
        facebook.sendCommand(2, InterfacePlugin.eFuncLogin, null);
        Dialog spinner = ShadowDialog.getLatestDialog();
        spinner.findViewById(com.velverel.lib.R.id.apclose).performClick();
        assertFalse(spinner.isShowing());
        assertEquals("onPluginResult[2, 2, null]", lastCall());
    }

    @Test
    public void aCancelledLoginFailsAndLogoutClosesTheSession() throws Exception {
        command(1, InterfacePlugin.eFuncLogin, null);
        // Cancelling the login screen answers status 4.
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("onPluginResult[1, 4, null]", lastCall());

        command(2, InterfacePlugin.eFuncLogin, null);
        logIn("user_friends", "email");
        Session session = Session.getActiveSession();
        // Logout answers 0, closes the session and clears the active one, so the next login starts
        // the login screen again.
        command(3, InterfacePlugin.eFuncLogin, "{\"logout\":true}");
        assertEquals("onPluginResult[3, 0, null]", lastCall());
        assertTrue(session.isClosed());
        assertNull(Session.getActiveSession());

        command(4, InterfacePlugin.eFuncLogin, null);
        assertEquals(Session.ACTION_LOGIN, logIn("user_friends", "email").getAction());
        assertEquals("onPluginResult[4, 0, 1001]", lastCall());
    }

    @Test
    public void shareWithoutTheAppGoesThroughTheFeedDialog() throws Exception {
        // The first share's screen is cancelled; the share after it still opens login, asking only
        // for publish_actions.
        command(0, InterfacePlugin.eFuncShare, NEXT_STORY);
        answer(Activity.RESULT_CANCELED, null);
        command(1, InterfacePlugin.eFuncShare, STORY);
        Intent login = logIn("publish_actions");
        assertEquals(Arrays.asList("publish_actions"), login.getStringArrayListExtra(Session.EXTRA_PERMISSIONS));
        // Without the Facebook app, the story appears in a feed dialog titled with the game name,
        // holding text, URL and image on separate lines. Posting answers the post ids 1001_1 and
        // 1001_2 here.
        AlertDialog feed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nozomii", shadowOf(feed).getTitle());
        assertTrue(shadowOf(feed).getMessage().toString().contains("I won\nhttps://example.com/game\nhttps://example.com/win.png"));
        feed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("onPluginResult[1, 0, 1001_1]", lastCall());

        // Already logged in, the next share opens the feed dialog directly; with no image, its
        // message is just the text and the URL.
        command(2, InterfacePlugin.eFuncShare, NEXT_STORY);
        feed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dragon slain\nhttps://example.com/9", shadowOf(feed).getMessage().toString());
        feed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("onPluginResult[2, 0, 1001_2]", lastCall());

        command(3, InterfacePlugin.eFuncShare, STORY);
        // Backing out of the feed dialog, or pressing its negative button, answers status 2.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertEquals("onPluginResult[3, 2, null]", lastCall());

        command(4, InterfacePlugin.eFuncShare, STORY);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("onPluginResult[4, 2, null]", lastCall());
    }

    @Test
    public void shareWithTheAppGoesThroughItsShareDialog() throws Exception {
        // Registering the Facebook package switches sharing to an intent sent to that app, with
        // the caption as an extra.
        PackageInfo app = new PackageInfo();
        app.packageName = FacebookDialog.FACEBOOK_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(app);
        command(1, InterfacePlugin.eFuncShare, STORY);
        logIn("publish_actions");
        // The app's reply sets the result: gesture post with an id answers 0 and that id, gesture
        // cancel answers 2, and a cancelled screen answers 4.
        Intent share = answer(Activity.RESULT_OK, new Intent().putExtra(FacebookDialog.RESULT_DID_COMPLETE, true)
                .putExtra(FacebookDialog.RESULT_GESTURE, "post").putExtra(FacebookDialog.RESULT_POST_ID, "1001_77"));
        assertEquals(FacebookDialog.FACEBOOK_PACKAGE, share.getPackage());
        assertEquals("Level 3", share.getStringExtra("caption"));
        assertEquals("onPluginResult[1, 0, 1001_77]", lastCall());

        command(2, InterfacePlugin.eFuncShare, NEXT_STORY);
        share = answer(Activity.RESULT_OK, new Intent().putExtra(FacebookDialog.RESULT_DID_COMPLETE, true)
                .putExtra(FacebookDialog.RESULT_GESTURE, "post").putExtra(FacebookDialog.RESULT_POST_ID, "1001_78"));
        // Without an image, the story text goes out as the description.
        assertEquals("Dragon slain", share.getStringExtra("description"));
        assertEquals("Floor 9", share.getStringExtra("caption"));
        assertEquals("onPluginResult[2, 0, 1001_78]", lastCall());

        command(3, InterfacePlugin.eFuncShare, STORY);
        answer(Activity.RESULT_OK, new Intent().putExtra(FacebookDialog.RESULT_DID_COMPLETE, true)
                .putExtra(FacebookDialog.RESULT_GESTURE, "cancel"));
        assertEquals("onPluginResult[3, 2, null]", lastCall());

        command(4, InterfacePlugin.eFuncShare, STORY);
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("onPluginResult[4, 4, null]", lastCall());
    }
}
