/*
 * Connects a plugin host to the Facebook Android SDK for sharing, login, profile and friend
 * queries, and logout. sendCommand accepts one request at a time, keeps its code in
 * curRequestCode, and then calls shareToFacebook, loginToFacebook or logoutFacebook, which each
 * run their SDK work on the main activity's UI thread. Session opening and permission requests
 * answer through statusCallback, which calls shareToFacebook or loginToFacebook again once the
 * session is open, so those methods advance one stage per pass. Each outcome goes to
 * PluginUtils.onPluginResultAsync under the pending code, and the code is then reset to -1.
 * onLifeCycle must receive Create before onActivityResult or any other lifecycle event, because
 * only Create builds uiHelper.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.velverel.lib.AlphaProgressDialog;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginFacebook implements InterfacePlugin {
	private static final String LOG_TAG = "SocialFacebook";
	protected static boolean bDebug = false;
	/**
	 * Errors are always logged with their stack trace, while LogD below writes only when
	 * setDebugMode has turned bDebug on.
	 */
	protected static void LogE(String msg , Exception e){
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}
	protected static void LogD(String msg){
		if(bDebug){
	    	Log.d(LOG_TAG, msg);
		}
	}
	@Override
	public void setDebugMode(boolean debug) {
		bDebug = debug;
	}
	
	/**
	 * Stays null until onLifeCycle gets Create; the native share dialog path, onActivityResult and
	 * the other lifecycle cases all dereference it.
	 */
	UiLifecycleHelper uiHelper;
	private Activity mContext;
	/**
	 * Holds the content of a pending share; being non-null also tells statusCallback to resume
	 * sharing rather than login, which is why the login paths set it to null.
	 */
	private Bundle requestInfos = null;
	/**
	 * One callback serves every open and permission request in this class, so it picks the next
	 * step from requestInfos instead of from which call started it.
	 */
	private Session.StatusCallback statusCallback = 
		new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if(exception != null){
					LogD("login exception:"+exception.toString());
					
					// Sends a failure only when a request is pending, so a late exception with no
					// pending request produces no result under code -1.
					if(curRequestCode>=0){
						PluginUtils.onPluginResultAsync(curRequestCode,eResultFail,null);
						curRequestCode = -1;
						requestInfos = null;
					}
				}else if (session.isOpened()){
					if(requestInfos != null) {
						shareToFacebook();
					}else{
						loginToFacebook();
					}
				}
			}
	};

	/**
	 * Every UI step in this class is posted to this activity, so it must be the running main
	 * activity when commands arrive.
	 */
	public PluginFacebook(){
		mContext = PluginUtils.getInstance().getMainActivity();
		requestInfos = null;
	}
	
	/**
	 * Sharing takes up to three passes: open the session for publishing, then ask for
	 * publish_actions, then show a dialog; the first two end in statusCallback, which calls this
	 * again because requestInfos is still set.
	 */
	private void shareToFacebook(){
		mContext.runOnUiThread(new Runnable() {
	        public void run() {
	        	Session session = Session.getActiveSession();
			    // A missing or closed session is replaced by a new active one so that the open
			    // request below and later passes all work on the same session.
			    if(session == null || session.isClosed()) {
			    	session = new Session.Builder(mContext).build();
			    	Session.setActiveSession(session);
			    }
			    List<String> permissions = new ArrayList<String>();
			    permissions.add("publish_actions");
			    if(!session.isOpened()){
			    	Session.OpenRequest openRequest = new Session.OpenRequest(mContext);
				    openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
				    openRequest.setPermissions(permissions);
				    openRequest.setCallback(statusCallback);
				    session.openForPublish(openRequest);
			    }else if(!session.isPermissionGranted(permissions.get(0))){
					//Request publish permission.
					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mContext, permissions);
		           	newPermissionsRequest.setCallback(statusCallback);
		            session.requestNewPublishPermissions(newPermissionsRequest);
			    }else{
		            // When canPresent is true, the native share dialog is shown and its result
		            // comes back through onActivityResult, because trackPendingDialogCall
		            // registers the call with uiHelper; otherwise the web feed dialog reports to
		            // the listener below.
		            FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(mContext);
		            
		            if (builder.canPresent()) {
		                // sendCommand always puts link, name and description into the bundle;
		                // caption and picture are added only when present, hence the containsKey
		                // checks.
		                builder.setLink(requestInfos.getString("link"));
		                builder.setName(requestInfos.getString("name"));
		                if(requestInfos.containsKey("caption")){
		                	builder.setCaption(requestInfos.getString("caption"));
		                }
		                builder.setDescription(requestInfos.getString("description"));
		                if(requestInfos.containsKey("picture")){
		                	builder.setPicture(requestInfos.getString("picture"));
		                }
		                FacebookDialog shareDialog = builder.build();
		                uiHelper.trackPendingDialogCall(shareDialog.present());
		            }else {
		            	// The feed dialog takes the whole bundle as its parameters, so the keys
		            	// link, name, caption, description and picture are passed unchanged.
		            	final WebDialog.FeedDialogBuilder wbuilder = new WebDialog.FeedDialogBuilder(mContext,session,requestInfos);
		                wbuilder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
							@Override
							public void onComplete(Bundle values,
									FacebookException error) {
								if (error == null) {
								    // A completed dialog with no error but no post_id is treated
								    // as a cancel.
								    final String postId = values.getString("post_id");
								    if (postId != null) {
								    	PluginUtils.onPluginResultAsync(curRequestCode,eResultSuccess,postId);
								    } else {
								        // User clicked the Cancel button
								    	PluginUtils.onPluginResultAsync(curRequestCode,eResultCancel,null);
								    }
								} else if (error instanceof FacebookOperationCanceledException) {
								    // User clicked the "x" button
									PluginUtils.onPluginResultAsync(curRequestCode,eResultCancel,null);
								} else {
								    // Generic, ex: network error
									PluginUtils.onPluginResultAsync(curRequestCode,eResultFail,null);
								}
								curRequestCode = -1;
								requestInfos = null;
							}
		                });
		                wbuilder.build().show();
		            }
			    }
	        }
		});
	}

	/**
	 * A pass either opens the session for reading or, once it is open, serves curRequestType: 0
	 * returns the user id, 1 returns id, name and email as JSON, and 2 returns the friend list
	 * with pictures.
	 */
	private void loginToFacebook() {
		mContext.runOnUiThread(new Runnable() {
	        public void run() {
				// A Graph callback answers only while its request is still the pending one.
				final int requestCode = curRequestCode;
				List<String> permissions = new ArrayList<String>();
			    // Index 0 (user_friends) is checked for type 2 and index 1 (email) for type 1.
			    permissions.add("user_friends");
			    permissions.add("email");
			    
			    Session session = Session.getActiveSession();
			    if(session == null || session.isClosed()) {
			    	session = new Session.Builder(mContext).build();
			    	Session.setActiveSession(session);
			    }
	
			    if(!session.isOpened()){
			    	// Keeps statusCallback from treating this open as a share, so the opened
			    	// session comes back to loginToFacebook.
			    	requestInfos = null;
			    	Session.OpenRequest openRequest = new Session.OpenRequest(mContext);
				    openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
				    openRequest.setPermissions(permissions);
				    openRequest.setCallback(statusCallback);
				    // Both permissions are asked for at open; when the session opens,
				    // statusCallback runs this method again and it then takes the branch for
				    // curRequestType.
				    session.openForRead(openRequest);
			    }else if(curRequestType == 0){
			    	final AlphaProgressDialog spinner = new AlphaProgressDialog(mContext);
			    	spinner.show();
			    	// Cancelling the spinner answers the request with eResultCancel and frees the
			    	// slot; the Graph request keeps running, but its callback then sends nothing.
			    	spinner.setCancel(new Runnable(){
						@Override
						public void run() {
							PluginUtils.onPluginResultAsync(curRequestCode,eResultCancel,null);

				    		curRequestCode = -1;	
						}
			    	});
			    	Request request = Request.newMeRequest(session,
			    	    new Request.GraphUserCallback() {
			    	        // callback after Graph API response with user object
			    	        public void onCompleted(GraphUser user, Response response) {
			    	        	// Example: request 7 is cancelled through the spinner, so
			    	        	// curRequestCode becomes -1; when the response arrives, -1 differs
			    	        	// from 7 and nothing more is sent.
			    	        	if(curRequestCode != requestCode) return;
					    		if (response.getError() != null) {
					    			PluginUtils.onPluginResultAsync(curRequestCode,eResultFail,null);
					    		}else{
					    			// Successfully logged in
					    			PluginUtils.onPluginResultAsync(curRequestCode,eResultSuccess,user.getId());
					    		}
					    		curRequestCode = -1;	
					    		spinner.dismiss();
			    	        }
			    	    });
			    	// Limits the me response to the id, which is all this type returns.
			    	request.getParameters().putString("fields","id");
			    	Request.executeBatchAsync(request);
			    }else if(curRequestType == 1){
				    if(!session.isPermissionGranted(permissions.get(1))){
						//Request publish permission.
					    requestInfos = null;
						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mContext, permissions);
			        	newPermissionsRequest.setCallback(statusCallback);
			            // After the grant, statusCallback calls loginToFacebook again with
			            // requestInfos null, which reaches this branch with email now granted.
			            session.requestNewPublishPermissions(newPermissionsRequest);
				    }else{
				    	final AlphaProgressDialog spinner = new AlphaProgressDialog(mContext);
				    	spinner.show();
				    	spinner.setCancel(new Runnable(){
							@Override
							public void run() {
								PluginUtils.onPluginResultAsync(curRequestCode,eResultCancel,null);
				    			curRequestCode = -1;	
							}
				    	});
					    Request request = Request.newMeRequest(session,
				    	    new Request.GraphUserCallback() {
				    	        // callback after Graph API response with user object
				    	        public void onCompleted(GraphUser user, Response response) {
				    	        	if(curRequestCode != requestCode) return;
						    		if (response.getError() != null) {
						    			PluginUtils.onPluginResultAsync(curRequestCode,eResultFail,null);
						    		}else{
						    			// Successfully logged in
						    			PluginUtils.onPluginResultAsync(curRequestCode,eResultSuccess,user.getInnerJSONObject().toString());
						    		}
						    		curRequestCode = -1;	
						    		spinner.dismiss();
				    	        }
				    	    });
				    	request.getParameters().putString("fields","id,name,email");
				    	Request.executeBatchAsync(request);
				    }
			    }else if(curRequestType == 2){
				    if(!session.isPermissionGranted(permissions.get(0))){
						//Request publish permission.
					    requestInfos = null;
						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mContext, permissions);
			        	newPermissionsRequest.setCallback(statusCallback);
			            session.requestNewPublishPermissions(newPermissionsRequest);
				    }else{
						final AlphaProgressDialog spinner = new AlphaProgressDialog(mContext);
				    	spinner.show();
				    	spinner.setCancel(new Runnable(){
							@Override
							public void run() {
								PluginUtils.onPluginResultAsync(curRequestCode,eResultCancel,null);
				    			curRequestCode = -1;	
							}
				    	});
						Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback(){
			    	        // callback after Graph API response with the friend list
			    	        public void onCompleted(List<GraphUser> users, Response response) {
			    	        	// Same guard as the other Graph callbacks, against a spinner
			    	        	// cancel or a newer request.
			    	        	if(curRequestCode != requestCode) return;
			    	        	if(response.getError() == null){
			    	        		JSONArray jarray = new JSONArray();
			    	        		// Each friend is returned as its raw Graph JSON; an empty
			    	        		// friend list yields "[]" with eResultSuccess.
			    	        		for(GraphUser user : users){
			    	        			jarray.put(user.getInnerJSONObject());
			    	        		}
						    		PluginUtils.onPluginResultAsync(curRequestCode,eResultSuccess,jarray.toString());
				    		}else{
						    	PluginUtils.onPluginResultAsync(curRequestCode,eResultFail,null);
			    			}
			    			curRequestCode = -1;
				    		spinner.dismiss();
			    	        }
			    	    });
						// Each friend entry in the returned array carries only its id and picture.
						request.getParameters().putString("fields","id,picture");
						Request.executeBatchAsync(request);
				    }
			    }
	        }
		});
	}
	/**
	 * Closing and clearing the token, then clearing the active session, makes the next login build
	 * a new session; logout always reports success.
	 */
	private void logoutFacebook() {
	    mContext.runOnUiThread(new Runnable() {
	        public void run() {
				Session session = Session.getActiveSession();
				if(session != null){
					session.closeAndClearTokenInformation();
				}
			    Session.setActiveSession(null);
			    PluginUtils.onPluginResultAsync(curRequestCode,eResultSuccess,null);
			    curRequestCode = -1;
			}
	    });
	}

	@Override
	public int getPluginFunc() {
		return 18;
	}

	@Override
	public String getPluginInfo() {
		return "Brief:Android Facebook Plugin; PluginVersion:0.1; SDK Version:1.0; Platform:Android; Programmer:devteam";
	}
	
	/**
	 * Chosen by the login command's rtype and defaulting to 0; it selects the branch in
	 * loginToFacebook and is ignored by sharing.
	 */
	private int curRequestType;
	/**
	 * -1 means idle; any value of 0 or more is the code of the single pending request.
	 */
	private int curRequestCode = -1;
	
	@Override
	public void changeConfigs(JSONObject params) {
	}

	@Override
	public void sendCommand(int requestCode , int func, JSONObject params) {
		// Only one request is in flight at a time: curRequestCode is -1 when idle and holds the
		// caller's code until a result is sent. A second call while busy gets eResultCancel under
		// its own code and does not disturb the pending one.
		if(curRequestCode >= 0){
			PluginUtils.onPluginResultAsync(requestCode,eResultCancel,null);
			return;
		}else{
			curRequestCode = requestCode;
		}
		if(func == eFuncShare){
			// Default link to the app's store page, used unless params carries "url".
			String link = "https://play.google.com/store/apps/details?id=" + mContext.getPackageName();
			String caption = null;
			String name = "";
			String description = "";
			String picture = null;
			// Reads run in order, so a failure stops the rest: if "text" is missing, the name is
			// already set but description stays "" and url, image and caption are skipped.
			try {
		        PackageManager packageManager = mContext.getApplicationContext().getPackageManager();
				ApplicationInfo ainfo = packageManager.getApplicationInfo(mContext.getPackageName(), 0);
				name = (String)packageManager.getApplicationLabel(ainfo);
				description = params.getString("text");
				if(params.has("url")){
					link = params.getString("url");
				}
				if(params.has("image")){
					String pic = params.getString("image");
					// Only image values starting with "http", which covers https, are used as the
					// picture; local paths are dropped.
					if(pic.startsWith("http")){
						picture = pic;
					}
				}
				if(params.has("caption")){
					caption = params.getString("caption");
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A bundle left over from an earlier share that was never answered is kept, so its
			// content is used instead of the new params.
			if(requestInfos == null) {
				requestInfos = new Bundle();
				requestInfos.putString("link",link);
				requestInfos.putString("name",name);
	            if(caption != null){
            		requestInfos.putString("caption",caption);
	            }
            	requestInfos.putString("description",description);
	            if(picture != null){
            		requestInfos.putString("picture",picture);
            	}
			}
			
			// Proceeds with whatever values were gathered even if a read above failed.
			shareToFacebook();
		}else if(func == eFuncLogin){
			// Clears any share content so that statusCallback sends the session back to login.
			requestInfos = null;
			curRequestType = 0;
			if(params != null){
				try {
					// A true "logout" takes precedence over rtype and ends the command without
					// calling loginToFacebook.
					if(params.has("logout") && params.getBoolean("logout")){
						logoutFacebook();
						return;
					}else if(params.has("rtype")) {
						// If this read throws, curRequestType stays 0 and a plain id login
						// follows.
						curRequestType = params.getInt("rtype");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			loginToFacebook();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// uiHelper passes the activity result to the active session for login and permission flows
		// and to any tracked native dialog; the callback here handles only dialog outcomes.
		uiHelper.onActivityResult(requestCode, resultCode, data, 
				new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				LogE(error.toString(), error);
				// Unlike the other failures in this class, this one carries the error text as its
				// result data.
				PluginUtils.onPluginResultAsync(curRequestCode,eResultFail,error.toString());
				curRequestCode = -1;
				requestInfos = null;
			}
			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall,Bundle data) {
            	// A completed native dialog counts as success only for the "post" gesture; any
            	// other gesture is reported as eResultCancel, and an incomplete dialog as eResultFail.
            	if(FacebookDialog.getNativeDialogDidComplete(data)){
            		String result = FacebookDialog.getNativeDialogCompletionGesture(data);
            		if("post".equals(result)){
                		String postId = FacebookDialog.getNativeDialogPostId(data);
		        		PluginUtils.onPluginResultAsync(curRequestCode,eResultSuccess,postId);
            		}else{
            			PluginUtils.onPluginResultAsync(curRequestCode,eResultCancel,null);
            		}
            	}else{
            		PluginUtils.onPluginResultAsync(curRequestCode,eResultFail,null);
            	}
            	curRequestCode = -1;
            	requestInfos = null;
			}
		});
	}

	@Override
	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifeCycle , Bundle otherParam) {
		switch(lifeCycle){
		case Create:{
			// Built with no session callback; session changes reach statusCallback instead, which
			// each open and permission request sets.
			uiHelper = new UiLifecycleHelper(mContext, null);
	        uiHelper.onCreate(otherParam);
		}break;
		case Save:{
		    uiHelper.onSaveInstanceState(otherParam);
		}break;
		case Destroy:{
		    uiHelper.onDestroy();
		}break;
		case Resume:{
	        uiHelper.onResume();
	        // App activation is logged on resume and deactivation on pause, so these events follow
	        // the activity's foreground time.
	        AppEventsLogger.activateApp(mContext);
		}break;
		case Pause:{
	        uiHelper.onPause();
	        AppEventsLogger.deactivateApp(mContext);
		}break;
		case Stop:{
	        uiHelper.onStop();
		}break;
		}
	}

}
