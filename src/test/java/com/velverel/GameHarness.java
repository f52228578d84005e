package com.velverel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velverel.nozomii.NozomiActivity;

import java.util.List;

import org.cocos2dx.lib.ShadowVelverelActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the game as the launcher does and ends it after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness {
    protected ActivityController<NozomiActivity> controller;
    protected NozomiActivity activity;

    @Before
    public void startGame() {
        // calls is static and would otherwise carry Lua callbacks over from the previous test.
        ShadowVelverelActivity.calls.clear();
        controller = Robolectric.buildActivity(NozomiActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void endGame() {
        // Teardown is skipped when a test has already destroyed the activity itself.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Runs what waits on the main looper, which stands for both the UI and the GL thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine's Lua callbacks so far, after the queued events ran. */
    public static List<String> calls() {
        // Runs the looper first, so commands queued for the GL thread have answered before the
        // list is read.
        idle();
        return ShadowVelverelActivity.calls;
    }

    public static String lastCall() {
        List<String> calls = calls();
        // Null when no callback has arrived yet.
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }
}
