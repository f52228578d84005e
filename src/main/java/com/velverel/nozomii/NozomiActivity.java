/*
 * Loads the cocos2dlua native library when the class loads, registers the plugin path with
 * PluginUtils before the base onCreate runs, and shows a localized exit confirmation.
 */
package com.velverel.nozomii;

import android.os.Bundle;

import com.velverel.lib.CSAlertView;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

public class NozomiActivity extends VelverelActivity
{
	static {
		System.loadLibrary("cocos2dlua");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginFacebook");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void showExitDialog()
	{
		new CSAlertView(this, getString(R.string.exit_title),getString(R.string.exit_content), 2, getString(R.string.exit_ok), 1, getString(R.string.exit_cancel));
	}
}
