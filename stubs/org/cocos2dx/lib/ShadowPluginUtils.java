/*
 * Stand-in for the native side of libcocos2dlua (the engine is not rebuilt here): the Lua
 * plugin callback, recorded with the others in ShadowVelverelActivity.calls.
 */
package org.cocos2dx.lib;

import com.velverel.plugin.PluginUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PluginUtils.class)
public class ShadowPluginUtils {
    @Implementation
    protected static void onPluginResult(int requestCode, int resultCode, String jsonDetails) {
        ShadowVelverelActivity.record("onPluginResult", requestCode, resultCode, jsonDetails);
    }
}
