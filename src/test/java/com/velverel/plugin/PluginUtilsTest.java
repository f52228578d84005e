/*
 * Exercises PluginUtils, which loads plugins by class name, passes activity lifecycle events and
 * activity results to them, and forwards plugin results to the engine. Recorder is a minimal
 * plugin that appends each lifecycle state name and each result's request code to events. The
 * tests compare that list with what the activity controller or a direct onActivityResult call did.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.GameHarness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class PluginUtilsTest extends GameHarness {
    /**
     * Slash-separated binary name of the nested class; tests also pass the dotted form made with
     * replace, and the $ is kept either way.
     */
    static final String RECORDER = "com/velverel/plugin/PluginUtilsTest$Recorder";

    /** A plugin that notes the lifecycle events and activity results it gets. */
    public static class Recorder implements InterfacePlugin {
        final List<String> events = new ArrayList<String>();
        /**
         * The Bundle that came with the Save event, kept so the test can check it is the very
         * object the activity saved into.
         */
        Bundle saved;

        public String getPluginInfo() {
            return "recorder";
        }

        public void changeConfigs(JSONObject configs) {
        }

        public int getPluginFunc() {
            return eFuncStat;
        }

        public void sendCommand(int requestCode, int func, JSONObject params) {
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            events.add("result " + requestCode);
        }

        public void setDebugMode(boolean isDebug) {
        }

        public void onLifeCycle(ActivityLifeCycle state, Bundle savedInstanceState) {
            events.add(state.name());
            if (state == ActivityLifeCycle.Save) {
                saved = savedInstanceState;
            }
        }
    }

    @Test
    public void pluginsLoadOnceByEitherSpellingAndUnloadWithDestroy() {
        Recorder recorder = (Recorder) PluginUtils.loadPlugin(RECORDER);
        // Loading the same name again returns the same instance, and the dotted spelling also
        // gives a Recorder; an unknown class gives null rather than throwing.
        assertSame(recorder, PluginUtils.loadPlugin(RECORDER));
        assertTrue(PluginUtils.loadPlugin(RECORDER.replace('/', '.')) instanceof Recorder);
        assertNull(PluginUtils.loadPlugin("com/velverel/plugin/PluginNowhere"));

        // Unloading sends exactly one Destroy event and drops the cached plugin, so the next load
        // builds a new instance.
        PluginUtils.unloadPlugin(recorder);
        assertEquals(Arrays.asList("Destroy"), recorder.events);
        assertNotSame(recorder, PluginUtils.loadPlugin(RECORDER));
    }

    @Test
    public void lifecycleReachesEveryLoadedPlugin() {
        Recorder recorder = (Recorder) PluginUtils.loadPlugin(RECORDER);
        Bundle state = new Bundle();
        // Restart reaches the plugin as Start, and saving state between pause and stop gives Save
        // in that position.
        controller.pause().saveInstanceState(state).stop().restart().resume();
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("Pause", "Save", "Stop", "Start", "Resume", "Pause", "Stop", "Destroy"), recorder.events);
        assertSame(state, recorder.saved);
    }

    @Test
    public void aRegisteredResultGoesToItsPluginAloneAndFreesTheCode() {
        Recorder registrant = (Recorder) PluginUtils.loadPlugin(RECORDER);
        // This must be a different object from registrant for the counts below to hold, so the two
        // spellings are cached separately.
        Recorder lifecycle = (Recorder) PluginUtils.loadPlugin(RECORDER.replace('/', '.'));
        PluginUtils.getInstance().registerLifeCycle(RECORDER.replace('/', '.'));
        // While 1010 is taken, registering it again hands out 1011.
        int code = PluginUtils.getInstance().registerRequestCode(registrant, 1010);
        assertEquals(1011, PluginUtils.getInstance().registerRequestCode(registrant, 1010));
        // The result reaches only the registrant and frees its code, so registering 1010 again
        // gets 1010 back.
        activity.onActivityResult(code, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("result 1010"), registrant.events);
        assertEquals(1010, PluginUtils.getInstance().registerRequestCode(registrant, 1010));

        // An unregistered code goes to the plugin registered for lifecycle, and the registrant's
        // event count stays at one.
        activity.onActivityResult(77, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("result 77"), lifecycle.events);
        assertEquals(1, registrant.events.size());
    }

    @Test
    public void pluginResultsReachTheEngineOnTheGlThread() {
        // The engine shadow records nothing, yet the harness sees the result as code, status and
        // payload, with eResultSuccess appearing as 0.
        PluginUtils.onPluginResultAsync(5, InterfacePlugin.eResultSuccess, "{\"ok\":1}");
        assertTrue(org.cocos2dx.lib.ShadowVelverelActivity.calls.isEmpty());
        assertEquals("onPluginResult[5, 0, {\"ok\":1}]", lastCall());
    }
}
