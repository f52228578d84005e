/*
 * Runs a purchase in a web page. sendCommand with func 0 builds a URL from the configured
 * purchaseUrl and the request's product, uid, sid and plat values, then opens it in a
 * WebViewDialog on the UI thread. The dialog calls checkRedirectUrl as pages load and closeWebView
 * when dismissed. Both report the outcome for the single pending request code and reset it to -1.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lib.WebViewDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginMol implements InterfacePlugin, WebViewDialog.WebViewDialogDelegate {

	/**
	 * -1 when idle; holds the code of the one purchase in progress.
	 */
	private int curRequestCode = -1;
	private String webUrl;
	
	public PluginMol(){}
	
	@Override
	public int getPluginFunc() {
		return 1;
	}
	
	@Override
	public String getPluginInfo(){
		return "Brief:Android Mol Plugin; PluginVersion:1.0; SDK Version:Web Version; Platform:Android; Programmer:jdoe";
	}
	
	@Override
	public void changeConfigs(JSONObject configs) {
		// Only a present "purchaseUrl" key replaces webUrl; a null config or a missing key keeps
		// the earlier value.
		if(configs!=null){
			if(configs.has("purchaseUrl")){
				try {
					webUrl=configs.getString("purchaseUrl");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void setDebugMode(boolean debug) {
		
	}
	
	@Override
	public void sendCommand(int requestCode, int func, JSONObject params) {
		if(func==0){
			// While a purchase is open, another command is answered with 2 under its own code and
			// the open one continues.
			if(curRequestCode>=0){
				PluginUtils.onPluginResultAsync(requestCode, 2, null);
			}else{
				curRequestCode=requestCode;
				try {
					String pid=params.getString("product");
					String uid=params.getString("uid");
					String sid=params.getString("sid");
					String plat=params.getString("plat");
					// With webUrl "base", uid "u1", product "p9", plat "a" and sid "s2" this gives
					// "base?uid=u1&product=p9&plat=a&game=0&sid=s2&func=mol".
					final String requestUrl=String.format("%s?uid=%s&product=%s&plat=%s&game=0&sid=%s&func=mol", webUrl, uid, pid, plat, sid);
					final Activity act= PluginUtils.getInstance().getMainActivity();
		            act.runOnUiThread(new Runnable(){
		                       public void run() {
		                	   WebViewDialog wvDlg = new WebViewDialog(act, requestUrl, PluginMol.this, true);
			                	wvDlg.show();
		                       }
		            });
				} catch (JSONException e) {
					e.printStackTrace();
					PluginUtils.onPluginResultAsync(requestCode, 4, "{\"reason\":\"JSON format error\"}");
					curRequestCode=-1;
				}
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
	public boolean checkRedirectUrl(String url){
		// Markers are matched anywhere in the URL; "fail.html" or "cancel.html" reports 4,
		// "success.html" reports 0, and only these cases return true.
		boolean bRedirect=true;
		if(url.contains("fail.html") || url.contains("cancel.html")){
			PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"reason\":\"request format error\"}");
			curRequestCode=-1;
		}else if(url.contains("success.html")){
			PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
			curRequestCode=-1;
		}else{
			bRedirect=false;
		}
		
		return bRedirect;
	}
	
	@Override
	public void closeWebView(){
		// Closing the dialog is reported as 2 with "usercancel", even when a result was already
		// sent for the same code.
		PluginUtils.onPluginResultAsync(curRequestCode, 2, "usercancel");
		curRequestCode=-1;
	}
}
