/*
 * Stand-in for the native side of libcocos2dlua (the engine is not rebuilt here), as a Robolectric
 * shadow: user defaults go to the engine's store, Lua callbacks are logged and recorded in `calls`.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.velverel.lib.VelverelActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(VelverelActivity.class)
public class ShadowVelverelActivity extends ShadowActivity {
    /** cocos2d-x keeps its user defaults in this SharedPreferences file on Android. */
    public static final String USER_DEFAULTS = "Cocos2dxPrefsFile";
    /** The Lua callbacks in call order, e.g. "initUser[id, channel, account]". */
    public static final List<String> calls = new ArrayList<String>();

    public static SharedPreferences userDefaults() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
    }

    static void record(String name, Object... args) {
        String call = name + Arrays.asList(args);
        Log.i("cocos2dlua", call);
        calls.add(call);
    }

    @Implementation
    protected static void setUserDefault(String key, String value, String type) {
        SharedPreferences.Editor editor = userDefaults().edit();
        if ("int".equals(type)) {
            editor.putInt(key, Integer.parseInt(value));
        } else if ("float".equals(type)) {
            editor.putFloat(key, Float.parseFloat(value));
        } else if ("boolean".equals(type)) {
            editor.putBoolean(key, Boolean.parseBoolean(value));
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    @Implementation
    protected static void initUser(String deviceId, String channel, String account) {
        record("initUser", deviceId, channel, account);
    }

    @Implementation
    protected static void onWebViewResult(String content) {
        record("onWebViewResult", content);
    }

    @Implementation
    protected static void alertCallback(int n) {
        record("alertCallback", n);
    }
}
