/*
 * Keeps one shared registry that creates plugins by reflection from class names, caches them, and
 * routes activity callbacks to them. Names may use slashes or dots: slashes become dots before the
 * class is loaded, but the cache key keeps the name as it was given. onCreate must run first,
 * because it stores the activity and GL surface view that getMainActivity and runOnGLThread rely
 * on. Activity results go to the plugin registered for that request code, or else to every loaded
 * lifecycle plugin. Results for the native side are queued on the GL thread.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class PluginUtils {
	private static final String TAG = "PluginUtils";

	private static PluginUtils sInstance = new PluginUtils();
	public static PluginUtils getInstance() {
		return sInstance;
	}

	private PluginUtils() {
	}
	/**
	 * Maps a request code to the plugin awaiting that one result; the entry is removed once the
	 * result is delivered.
	 */
	private Hashtable<Integer, InterfacePlugin> resultTable = new Hashtable<Integer, InterfacePlugin>();
	/**
	 * Keyed by the name exactly as passed to getPluginByName, so "a/B" and "a.B" would be cached
	 * as separate instances.
	 */
	private Hashtable<String, InterfacePlugin> loadedPlugins = new Hashtable<String, InterfacePlugin>();
	/**
	 * Ordered and free of duplicates; names registered before onCreate are loaded there and sent
	 * Create.
	 */
	private List<String> lifeCyclePlugins = new ArrayList<String>();
	private GLSurfaceView mGLSurfaceView = null;
	private Activity mActivity = null;

	// Takes the first request code from the given one upwards that is not yet in use.
	public int registerRequestCode(InterfacePlugin handler, int requestCode) {
		// Example: with 1010 and 1011 taken, a request for 1010 returns 1012.
		while (resultTable.containsKey(requestCode)) {
			requestCode++;
		}
		resultTable.put(requestCode, handler);
		return requestCode;
	}

	public void registerLifeCycle(String classFullName) {
		if (!lifeCyclePlugins.contains(classFullName)) {
			lifeCyclePlugins.add(classFullName);
		}
	}
	/**
	 * Returns the cached instance, or builds one through the no-argument constructor; returns null
	 * and caches nothing when the class is missing or construction or the cast fails.
	 */
	public InterfacePlugin getPluginByName(String classFullName) {
		InterfacePlugin plugin = null;
		if (loadedPlugins.containsKey(classFullName)) {
			plugin = loadedPlugins.get(classFullName);
		} else {
			Log.i(TAG, "class name : ----" + classFullName + "----");
			Class<?> c = null;
			try {
				c = Class.forName(classFullName.replace('/', '.'));
			} catch (ClassNotFoundException e) {
				Log.w(TAG, "Class " + classFullName + " not found.");
				e.printStackTrace();
				return plugin;
			}
			try {
				InterfacePlugin o = (InterfacePlugin) c.getDeclaredConstructor().newInstance();
				if (o != null) {
					loadedPlugins.put(classFullName, o);
				}
				plugin = o;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return plugin;
	}
	public void removePluginByName(String classFullName) {
		// Lifecycle-registered plugins are never removed here and stay until a Destroy clears
		// everything; others get Destroy before being dropped.
		if (loadedPlugins.containsKey(classFullName) && !lifeCyclePlugins.contains(classFullName)) {
			loadedPlugins.get(classFullName).onLifeCycle(InterfacePlugin.ActivityLifeCycle.Destroy, null);
			loadedPlugins.remove(classFullName);
		}
	}
	public Activity getMainActivity() {
		return mActivity;
	}
	public void runOnGLThread(Runnable r) {
		mGLSurfaceView.queueEvent(r);
	}
	/**
	 * Uses the iterator's remove so names whose class fails to load, or whose Create throws, are
	 * dropped without breaking the loop.
	 */
	public void onCreate(Activity activity, GLSurfaceView surfaceView, Bundle savedInstanceState) {
		mActivity = activity;
		mGLSurfaceView = surfaceView;
		for (Iterator<String> it = lifeCyclePlugins.iterator(); it.hasNext();) {
			String classFullName = it.next();
			InterfacePlugin plugin = getPluginByName(classFullName);
			if (plugin != null) {
				try {
					plugin.onLifeCycle(InterfacePlugin.ActivityLifeCycle.Create, savedInstanceState);
				} catch (Exception e) {
					it.remove();
				}
			} else {
				it.remove();
			}
		}
	}
	/**
	 * Returns true only when a registered handler took the result; removing it lets the same code
	 * be reused later.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!resultTable.containsKey(requestCode)) {
			for (Iterator<String> it = lifeCyclePlugins.iterator(); it.hasNext();) {
				String classFullName = it.next();
				InterfacePlugin plugin = loadedPlugins.get(classFullName);
				if (plugin != null) {
					plugin.onActivityResult(requestCode, resultCode, data);
				} else {
					it.remove();
				}
			}
			return false;
		} else {
			resultTable.get(requestCode).onActivityResult(requestCode, resultCode, data);
			resultTable.remove(requestCode);
			return true;
		}
	}
	/**
	 * On Destroy both plugin collections are cleared, so later lookups build fresh instances;
	 * resultTable is left as is.
	 */
	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifeCycle, Bundle otherParam) {
		for (Iterator<String> it = loadedPlugins.keySet().iterator(); it.hasNext();) {
			String classFullName = it.next();
			InterfacePlugin plugin = getPluginByName(classFullName);
			plugin.onLifeCycle(lifeCycle, otherParam);
		}
		if (lifeCycle == InterfacePlugin.ActivityLifeCycle.Destroy) {
			loadedPlugins.clear();
			lifeCyclePlugins.clear();
		}
	}
	public static void unloadPlugin(InterfacePlugin plugin) {
		// Turns dots into slashes to rebuild the key, so this finds only plugins that were loaded
		// with the slash form.
		sInstance.removePluginByName(plugin.getClass().getName().replace(".", "/"));
	}
	public static InterfacePlugin loadPlugin(String classFullName) {
		return sInstance.getPluginByName(classFullName);
	}

	public static void onPluginResultAsync(final int requestCode, final int resultCode, final String jsonDetails) {
		// Queuing keeps every native callback on the GL thread, whatever thread reports the
		// result.
		sInstance.runOnGLThread(new Runnable() {
			public void run() {
				PluginUtils.onPluginResult(requestCode, resultCode, jsonDetails);
			}
		});
	}
	public static native void onPluginResult(final int requestCode, final int resultCode, final String jsonDetails);
}
