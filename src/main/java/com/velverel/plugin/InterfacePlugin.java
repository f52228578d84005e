package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Contract every plugin implements, for commands, activity results, debug mode and lifecycle
 * events.
 */
public interface InterfacePlugin {

    /**
     * States passed to onLifeCycle. Save carries the Bundle being saved.
     */
    public static enum ActivityLifeCycle {
        Create,
        Destroy,
        Start,
        Stop,
        Resume,
        Pause,
        Save
    }

    /**
     * describe this plugin
     */
    public String getPluginInfo();

    /**
     * set configs as [key, value] JsonObject
     */
	public void changeConfigs(JSONObject configs);

    /**
     * get code of this interface plugin
     */
	public int getPluginFunc();

    /**
     * Values returned by getPluginFunc and passed as the func argument of sendCommand.
     */
    public static final int eFuncPay    = 0;
	public static final int eFuncShare  = 1;
	public static final int eFuncAd     = 2;
	public static final int eFuncStat   = 3;
    public static final int eFuncLogin  = 4;
    public static final int eFuncView   = 5;

	/**
	 * Result codes. Only 0 means success.
	 */
	public static final int eResultSuccess     = 0;
	public static final int eResultDoNotSupport = 1;
	public static final int eResultCancel       = 2;
	public static final int eResultTimeOut      = 3;
    public static final int eResultFail         = 4;

    /**
     * send a command to a plugin function
     */
    public void sendCommand(int requestCode, int func, JSONObject params);

    /**
     * handle activity results
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * set if or not in debug mode
     */
    public void setDebugMode(boolean isDebug);

    /**
     * dispatch life cycle
     */
	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle state, Bundle savedInstanceState);
}
