/*
 * Checks that starting the game stores, as user defaults, the device facts the engine reads. Also
 * checks that a second launch leaves the first instance and its plugins in place.
 */
package com.velverel.nozomii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;

import com.velverel.GameHarness;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

import org.cocos2dx.lib.ShadowVelverelActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends GameHarness {
    @Test
    public void startPushesTheDeviceToTheEngineAndCreatesTheLifecyclePlugin() {
        SharedPreferences engine = ShadowVelverelActivity.userDefaults();
        for (String key : new String[] {"localCountry", "localLanguage", "deviceId", "uuid", "deviceModel"}) {
            assertTrue(key, engine.contains(key));
        }
        assertEquals("android", engine.getString("deviceType", null));
        assertEquals("Nozomii", engine.getString("gameName", null));
        // sysVersion is stored as a float holding the SDK level.
        assertEquals(Build.VERSION.SDK_INT, engine.getFloat("sysVersion", 0), 0);
        assertTrue(engine.getInt("deviceMemory", 0) > 0);

        // A second instance finishes at once, through super.onCreate, and leaves the first one
        // (the static helpers' `me`) and its plugins running.
        ActivityController<NozomiActivity> second = Robolectric.buildActivity(NozomiActivity.class).create();
        assertTrue(second.get().isFinishing());
        // mCalled being set means super.onCreate ran, which Android requires even of an activity
        // that finishes at once.
        assertTrue((Boolean) ReflectionHelpers.getField(second.get(), "mCalled"));
        second.destroy();
        // The static helpers and the Facebook plugin still work after the second instance is
        // destroyed.
        VelverelActivity.checkNetworkState();
        assertNotNull(ReflectionHelpers.getField(PluginUtils.loadPlugin("com/velverel/plugin/PluginFacebook"), "uiHelper"));
    }
}
