/*
 * Drives a Google+ sign-in through a GoogleApiClient and answers one pending request at a time
 * through PluginUtils.onPluginResultAsync. sendCommand stores the request code and a request type,
 * checks Play Services availability, then calls doRequest. doRequest is entered again from
 * onConnected, onConnectionFailed and onActivityResult. Each step (building the client,
 * connecting, resolving a failed connection through a system activity, acting on the connected
 * client) therefore finishes on a later callback. curRequestCode at -1 means no request is
 * pending, and each path that reports a result sets it back to -1.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginGooglePlus implements InterfacePlugin,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
	private static final String LOG_TAG = "GooglePlus";
	
	private boolean bDebug=false;
	
	private GoogleApiClient mGoogleApiClient = null;
	
	private ConnectionResult mConnectionResult;
	/**
	 * True while a resolution activity or the Play Services error dialog is showing;
	 * onConnectionFailed ignores failures while it is set, so a second resolution is not started
	 * over the first.
	 */
	private boolean mIntentInProgress = false;
	
	private Activity mContext;
	
	/**
	 * Set by the first connection callback, success or failure; until then doRequest builds a new
	 * client instead of inspecting the existing one.
	 */
	private boolean mInited = false;
	
	private int curRequestCode = -1;
	private int curRequestType = 0;//0:init 1:getId 2:Logout 3:RevokeAndDisconnect
	/**
	 * Request codes registered with PluginUtils for the Play Services error dialog and the sign-in
	 * resolution; -1 when none is outstanding, so onActivityResult reacts only to its own codes.
	 */
	private int recoverRequest=-1;
	private int signRequest = -1;
	private int googleAvailable = -1;
	
	public PluginGooglePlus(){
		mContext=PluginUtils.getInstance().getMainActivity();
		// Availability is read once here; only onActivityResult, after the recovery dialog
		// returns, reads it again.
		googleAvailable=GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
	}
	
	@Override
	public int getPluginFunc() {
		return 16;
	}
	
	@Override
	public String getPluginInfo(){
		return "Brief:Android Google+ Plugin; PluginVersion:0.1; SDK Version:1.0; Platform:Android; Programmer:jdoe";
	}
	
	@Override
	public void changeConfigs(JSONObject configs) {
		
	}
	
	private void LogE(String msg,Exception e){
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}
	
	private void LogD(String msg){
		if(bDebug)Log.d(LOG_TAG, msg);
	}
	
	@Override
	public void setDebugMode(boolean debug) {
		bDebug=debug;
	}
	
	/**
	 * Moves the pending request one step forward, depending on the client's state, and returns;
	 * each later connection or activity callback calls it again until a result is reported.
	 */
	private void doRequest(){
		if(!mInited){
			// The connect outcome arrives in onConnected or onConnectionFailed, which set mInited
			// and call back here while a request is pending.
			mGoogleApiClient = new GoogleApiClient.Builder(mContext)
		        .addConnectionCallbacks(this)
		        .addOnConnectionFailedListener(this)
		        .addApi(Plus.API)
		        .addScope(Plus.SCOPE_PLUS_LOGIN)
		        .build();
			mGoogleApiClient.connect();
		}
		else if(!mGoogleApiClient.isConnecting()){
			if(!mGoogleApiClient.isConnected()){
			   // A stored failure with a resolution starts the system resolution activity, whose
			   // result comes back through onActivityResult with signRequest.
			   if (mConnectionResult != null) {
			      if (mConnectionResult.hasResolution()) {
			        if (!mIntentInProgress) {
			          try {
			            mIntentInProgress = true;
			            signRequest=PluginUtils.getInstance().registerRequestCode(this, 20);
			            mConnectionResult.startResolutionForResult(mContext, signRequest);
			            // Cleared once started, so the next failure reported by onConnectionFailed
			            // is stored fresh rather than resolved twice.
			            mConnectionResult=null;
			          } catch (IntentSender.SendIntentException e) {
			            // The intent was canceled before it was sent.  Return to the default
			            // state and attempt to connect to get an updated ConnectionResult.
			            mIntentInProgress = false;
			            mGoogleApiClient.connect();
			            
			            LogD("Error sending the resolution Intent, connect() again.");
			          }
			        }
			      }else{
			        // No resolution: the request fails, and the next one connects again.
			        PluginUtils.onPluginResultAsync(curRequestCode, eResultFail, null);
			        curRequestCode=-1;
			        mConnectionResult=null;
			      }
			   }else{
				   // No stored failure: connect again and wait for a callback.
				   mGoogleApiClient.connect();
			   }
			}else{
				// Type 1 answers with a JSON object holding the person id, or failure with code 2
				// when no current person is available.
				if(curRequestType==1){
					Person cur=Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
					if(cur!=null){
						LogD(String.format("Current Person Got! Name:%s, Desc:%s; Id:%s; Url:%s", 
								cur.getName(), cur.getAboutMe(), cur.getId(), cur.getUrl()));
						
						PluginUtils.onPluginResultAsync(curRequestCode, eResultSuccess, String.format("{\"id\":\"%s\"}", cur.getId()));
					}else{
						LogD("Cannot get Current Person!");
						PluginUtils.onPluginResultAsync(curRequestCode, eResultFail, "{\"code\":2}");
					}
					
					curRequestCode=-1;
				}else if(curRequestType==2){
					if(mGoogleApiClient.isConnected()){
						Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
						PluginUtils.onPluginResultAsync(curRequestCode, eResultSuccess, null);
						curRequestCode=-1;
						// The result is reported before reconnecting, and curRequestCode is
						// already free for the next command.
						mGoogleApiClient.reconnect();
					}
				}else if(curRequestType==3){
					if(mGoogleApiClient.isConnected()){
						Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
						// Revocation is asynchronous: curRequestCode is reset only inside the
						// callback, so commands sent before it runs are answered with
						// eResultCancel.
						Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
				        .setResultCallback(new ResultCallback<Status>() {
				              @Override
				              public void onResult(Status status) {
				            	  if(status.isSuccess())
				            		  PluginUtils.onPluginResultAsync(curRequestCode, eResultSuccess, null); 
				            	  else
					            	  PluginUtils.onPluginResultAsync(curRequestCode, eResultFail, null); 
				            	  mGoogleApiClient.reconnect();
				            	  
				            	  curRequestCode=-1;
				              }
				        });
					}
				}
			}
		}
	}
	
	@Override
	public void sendCommand(int requestCode, int func, JSONObject params) {
		// A second command while one is pending is answered eResultCancel under its own code; the
		// pending request is left untouched.
		if(curRequestCode>=0){
			PluginUtils.onPluginResultAsync(requestCode, eResultCancel, null);
		}else{
			curRequestCode=requestCode;
			if(func==eFuncLogin ){
				// "logout" is checked before "signout", so
				// {"click":true,"logout":true,"signout":true} gives type 2 with bClick true; with
				// neither flag, or null params, the type is 1.
				boolean bClick=false;
				try {
					if(params!=null && params.has("click")) bClick = params.getBoolean("click");
					
					if(params!=null && params.has("logout") && params.getBoolean("logout")){
			    		curRequestType=2;
			    	}else if(params!=null && params.has("signout") && params.getBoolean("signout")){
			    		curRequestType=3;
			    	}else{
			    		curRequestType=1;
			    	}
				} catch (JSONException e) {
					LogE("JSON Error",e);
				}
				
				if(googleAvailable!=ConnectionResult.SUCCESS){
					// Only a user click shows the recovery dialog; a recoverable error registers
					// recoverRequest so the dialog's result reaches onActivityResult.
					if(bClick){
						mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (GooglePlayServicesUtil.isUserRecoverableError(googleAvailable)) {
									recoverRequest=PluginUtils.getInstance().registerRequestCode(PluginGooglePlus.this, 10);
						            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googleAvailable,
						                    mContext, recoverRequest);
						            dialog.show();
						            // Blocks onConnectionFailed from starting a sign-in resolution
						            // while the recovery dialog is open.
						            mIntentInProgress=true;
						            
						        }else{
						        	PluginUtils.onPluginResultAsync(curRequestCode, eResultFail, "{\"code\":1}");
						        	curRequestCode=-1;
						        }
							}
						});
					}else{
						//自动登录时不弹出更新窗口
						PluginUtils.onPluginResultAsync(curRequestCode, eResultFail, "{\"code\":1}");
						curRequestCode=-1;
					}
				}else{
					doRequest();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both codes are reset to -1 after use, so a later result carrying the same number is
		// ignored.
		if(requestCode==signRequest || requestCode==recoverRequest){
			mIntentInProgress=false;
			if(requestCode==signRequest) signRequest=-1;
			else{
				recoverRequest=-1;
				// re-check availability after the user tried to fix Play Services
				googleAvailable=GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
			}
			
			if(curRequestCode>=0){
				// RESULT_OK retries the request through doRequest; RESULT_CANCELED reports
				// eResultCancel and any other code reports eResultFail.
				if (resultCode == Activity.RESULT_OK) {
					doRequest();
				}else{
					if(resultCode==Activity.RESULT_CANCELED){
						LogD("Cancel during resolving recoverable error.");
						PluginUtils.onPluginResultAsync(curRequestCode, eResultCancel, null);	
					}else{
						LogD("Error during resolving recoverable error.");
						PluginUtils.onPluginResultAsync(curRequestCode, eResultFail, null);
					}
					
					curRequestCode=-1;
				}
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Marking inited on failure makes later doRequest calls inspect the stored result instead
		// of building another client.
		mInited=true;
		if(!mIntentInProgress){
			mConnectionResult=result;
			if(curRequestCode>=0)
				doRequest();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mInited=true;
		if(curRequestCode>=0)
			doRequest();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// A suspended connection is reopened at once; a pending request continues when onConnected
		// calls doRequest.
		mGoogleApiClient.connect();
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
		switch(lifeCycle){
		case Start:
			// Only once a client exists: it is connected on activity start and disconnected on
			// stop.
			if(mInited) mGoogleApiClient.connect();
			break;
		case Stop:
			if (mInited && mGoogleApiClient.isConnected()) {
		        mGoogleApiClient.disconnect();
		    }
			break;
		default:
			break;
		}
	}
}
