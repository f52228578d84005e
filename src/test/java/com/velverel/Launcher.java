/*
 * Runs the game through GameHarness and prints its title, each user default the engine stored and
 * the Lua callbacks made while it started.
 */
package com.velverel;

import java.util.Map;
import java.util.TreeMap;

import org.cocos2dx.lib.ShadowVelverelActivity;
import org.junit.Test;

/** The start: runs the game under Robolectric and prints what the engine received. */
public class Launcher extends GameHarness {
    @Test
    public void launch() {
        System.out.println("NozomiActivity started: " + activity.getTitle());
        // Copied into a TreeMap so the defaults print in key order.
        Map<String, ?> defaults = new TreeMap<String, Object>(ShadowVelverelActivity.userDefaults().getAll());
        for (Map.Entry<String, ?> entry : defaults.entrySet()) {
            System.out.println("  user default " + entry.getKey() + " = " + entry.getValue());
        }
        System.out.println("Lua callbacks: " + calls());
    }
}
