/*
 * Shows Tapjoy ads for the eFuncAd command, connecting to Tapjoy on first use with the app id and
 * secret key kept by changeConfigs. While unconnected, sendCommand shows a non-cancelable spinner
 * and starts the connection. connectSuccess then calls sendCommand again with the saved request
 * code and null params, so the uid and ad type from the first call are reused. Once connected,
 * type 0 opens the offer wall and reports success at once. Type 1 sends a "watch_videos" event,
 * and the event callbacks dismiss the spinner and report the result. connectFail shows a
 * not-supported dialog and reports failure.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.velverel.lib.AlphaProgressDialog;
import com.tapjoy.TJError;
import com.tapjoy.TJEvent;
import com.tapjoy.TJEventCallback;
import com.tapjoy.TJEventRequest;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginTapjoy implements InterfacePlugin, TapjoyConnectNotifier, TJEventCallback {
	/**
	 * Together these make startConnect request a connection only once until it succeeds or fails.
	 */
	private boolean connected=false;
	private boolean connecting=false;
	/**
	 * Holds the app id, secret key and the latest uid; values persist across commands.
	 */
	private Hashtable<String, String> mConfig=new Hashtable<String, String>();
	private ProgressDialog mSpinner=null;
	
	private int curRequestCode = -1;
	/**
	 * 0 opens the offer wall, 1 sends the video event.
	 */
	private int curAdsType = 0;
	
	public PluginTapjoy(){}
	
	@Override
	public int getPluginFunc() {
		return 4;
	}
	
	@Override
	public String getPluginInfo(){
		return "Brief: Android Tapjoy Plugin; PluginVersion:0.1; SDK Version:10.0; Platform:Android; Programmer:jdoe";
	}
	
	@Override
	public void changeConfigs(JSONObject configs) {
		try {
			// Only keys present are copied, so earlier values stay when a later config omits them.
			if(configs.has("TapjoyAppID")) mConfig.put("TapjoyAppID", configs.getString("TapjoyAppID"));
			if(configs.has("TapjoySecretKey")) mConfig.put("TapjoySecretKey", configs.getString("TapjoySecretKey"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void startConnect(){
		if(!connected && !connecting){
			connecting=true;
			Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
        	connectFlags.put("enable_logging", "false");
        	TapjoyConnect.requestTapjoyConnect(PluginUtils.getInstance().getMainActivity(), mConfig.get("TapjoyAppID"), mConfig.get("TapjoySecretKey"), connectFlags, this);
		}
	}
	
	@Override
	public void setDebugMode(boolean debug) {
		
	}
	
	@Override
	public void sendCommand(int requestCode, int func, JSONObject params) {
		if(func==eFuncAd){
			if(params!=null){
				try {
					String uid = params.has("uid") ? params.getString("uid") : null;
					if (uid != null) {
						mConfig.put("uid", uid);
					}
					
					// Presence of "type" selects the video event whatever its value; params
					// without it select the offer wall.
					if(params.has("type")){
						curAdsType=1;
					}else{
						curAdsType=0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// There is no busy check: a new command replaces curRequestCode, and later callbacks
			// answer only the newest request.
			curRequestCode = requestCode;
			final Activity act = PluginUtils.getInstance().getMainActivity();
			if(!connected){
				act.runOnUiThread(new Runnable(){
					public void run () {
						// A command sent while still connecting replaces the earlier spinner.
						if(mSpinner!=null) {
							mSpinner.dismiss();
						}
						mSpinner = new AlphaProgressDialog(act);
			    		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    		mSpinner.show();
			    		mSpinner.setCancelable(false);
			    		mSpinner.setCanceledOnTouchOutside(false);
			    		
			    		// Runs on the UI thread after the spinner is up; the spinner stays until
			    		// the connection or the event callbacks dismiss it.
			    		startConnect();
					}
				});
			}else{
				SimpleDateFormat dtSdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
				// The pattern yields 17 digits from year to milliseconds, so with uid "u1" the
				// user id is "u1.android.1.0.tapjoy.TP" followed by those digits.
				String tid=dtSdf.format(new Date());
				
				// user id combines the uid with a timestamped transaction id
				TapjoyConnect.getTapjoyConnectInstance().setUserID(mConfig.get("uid")+".android.1.0.tapjoy.TP"+tid);
				
				act.runOnUiThread(new Runnable(){
					public void run () {
						if(curAdsType==0){
							if(mSpinner!=null) {
								mSpinner.dismiss();
								mSpinner=null;
							}
							
							TapjoyConnect.getTapjoyConnectInstance().showOffers(null);
							// Success is reported as soon as the offer wall is requested, not when
							// the user leaves it.
							PluginUtils.onPluginResultAsync(curRequestCode, eResultSuccess, null);
							curRequestCode=-1;
						}else{
							// A spinner left over from connecting is kept; otherwise a new one
							// covers the wait for the event.
							if(mSpinner==null){
								mSpinner = new AlphaProgressDialog(act);
					    		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
					    		mSpinner.show();
					    		mSpinner.setCancelable(false);
					    		mSpinner.setCanceledOnTouchOutside(false);
							}
							
							// Auto-present shows the content when ready; contentDidShow removes
							// the spinner and sendEventCompleted or sendEventFail reports the
							// result.
							TJEvent tjEvent = new TJEvent(act, "watch_videos", "5", PluginTapjoy.this);
							tjEvent.enableAutoPresent(true);
							tjEvent.send();
						}
					}
				});
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
		
	}

	@Override
	public void connectFail() {
		// connected stays false, so the next command shows the spinner and tries to connect again.
		connecting=false;
		
		if(mSpinner!=null) {
			mSpinner.dismiss();
			mSpinner=null;
		}
		
		showNotSupport();
		PluginUtils.onPluginResultAsync(curRequestCode, eResultFail, "{\"reason\":\"cannot connect\"}");
		curRequestCode=-1;
	}
	
	private void showNotSupport(){
		final Activity act = PluginUtils.getInstance().getMainActivity();
		act.runOnUiThread(new Runnable(){
			public void run () {
				AlertDialog.Builder dlg = new AlertDialog.Builder(act);
				dlg.setTitle(R.string.tapjoy_notsupport_title);
				dlg.setMessage(R.string.tapjoy_notsupport_text);
				dlg.setNegativeButton(R.string.tapjoy_notsupport_cancel, null);
				dlg.create().show();
			}
		});
	}
	
	@Override
	public void connectSuccess() {
		connecting=false;
		connected=true;
		
		// With null params the uid and curAdsType stored by the first call are used, and connected
		// is now true, so this takes the ad branch.
		sendCommand(curRequestCode, eFuncAd, null);
	}

	@Override
	public void contentDidDisappear(TJEvent event) {
		Log.i("TJEvent", "contentDidDisappear");
	}

	@Override
	public void contentDidShow(TJEvent event) {
		Log.i("TJEvent", "contentDidShow");
		
		if(mSpinner!=null) {
			mSpinner.dismiss();
			mSpinner=null;
		}
	}

	@Override
	public void contentIsReady(TJEvent event, int status) {
		
	}

	@Override
	public void didRequestAction(TJEvent event, TJEventRequest eventRequest) {
		Log.i("TJEvent", "didRequestAction");
	}

	@Override
	public void sendEventCompleted(TJEvent event, boolean success) {
		Log.i("TJEvent", "sendEventCompleted:"+success);
		// On success the spinner is left for contentDidShow to dismiss; an unsuccessful send
		// reports "empty" and dismisses it here.
		if(success){
			PluginUtils.onPluginResultAsync(curRequestCode, eResultSuccess, "success");
		}else{
			if(mSpinner!=null) {
				mSpinner.dismiss();
				mSpinner=null;
			}
			
			PluginUtils.onPluginResultAsync(curRequestCode, eResultFail, "empty");
		}
		curRequestCode=-1;
	}

	@Override
	public void sendEventFail(TJEvent event, TJError error) {
		Log.i("TJEvent", "sendEventFail:"+error.message);
		if(mSpinner!=null) {
			mSpinner.dismiss();
			mSpinner=null;
		}
		
		// Failure reports "fail", which is distinct from the "empty" reported when the send
		// completes without success.
		PluginUtils.onPluginResultAsync(curRequestCode, eResultFail, "fail");
		curRequestCode=-1;
	}
}
