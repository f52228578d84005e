/*
 * Sells in-app products through an in-app billing helper and checks each purchase with a
 * configured web server. changeConfigs sets the key, the verification URL and the product ids,
 * then starts helper setup on the UI thread. On success, setup queries the inventory; the
 * inventory answers any pending price query and sends purchases already owned one at a time to the
 * server. Only after that does a pending purchase launch. One caller request is handled at a time
 * through curRequestCode, and isWorking keeps helper operations from overlapping. Answers go to
 * the native side through PluginUtils.onPluginResultAsync.
 */
package com.velverel.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.util.IabHelper;
import com.velverel.plugin.util.IabResult;
import com.velverel.plugin.util.Inventory;
import com.velverel.plugin.util.Purchase;
import com.velverel.plugin.util.SkuDetails;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginWallet implements InterfacePlugin, IabHelper.OnIabSetupFinishedListener,
	IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
	/**
	 * -1 means idle; any other value is the caller's code still awaiting an answer, and
	 * sendCommand answers new requests with code 2 while it is set.
	 */
	private int curRequestCode = -1;
	private String key = null;
	private String verifyUrl = null;
	/**
	 * Set when setup fails with response 3 or 4 and never reset; after that a purchase command is
	 * answered with code 1 at once.
	 */
	private boolean notSupport = false;
	/**
	 * True while setup, an inventory query, a purchase flow or a server check is running.
	 */
	private boolean isWorking = false;
	private IabHelper iabHelper = null;
	private List<String> products;
	/**
	 * Non-null means a purchase is waiting to be launched.
	 */
	private String productName;
	private String extraString;
	/**
	 * Stays null until an inventory query succeeds; doPurchase queries again while it is null.
	 */
	private Inventory productInv = null;
	/**
	 * Tells a new purchase apart from purchases already owned that are found in the inventory.
	 */
	private boolean inPurchase = false;
	
	/**
	 * Sets isWorking so that a purchase waits for onIabSetupFinished instead of using a helper
	 * that is not set up yet.
	 */
	private void initIabHelper() {
		if (key == null || verifyUrl == null) {
			return;
		}
		if (iabHelper != null) {
			return;
		}
		if (isWorking) {
			return;
		}
		Context mContext = PluginUtils.getInstance().getMainActivity();
		iabHelper = new IabHelper(mContext, key);
		iabHelper.enableDebugLogging(false);
		iabHelper.startSetup(this);
		isWorking = true;
	}
	/**
	 * Each call moves one stage forward (create helper, query inventory, launch flow);
	 * checkPurchaseResult calls it again after each async stage. If no helper can be made because
	 * the key or URL is missing, the pending request gets code 4.
	 */
	private void doPurchase() {
		if (isWorking) {
			return;
		}
		if (iabHelper == null) {
			initIabHelper();
			if (iabHelper == null && curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
				curRequestCode = -1;
			}
		} else if (productInv == null) {
			isWorking = true;
			iabHelper.queryInventoryAsync(true, products, this);
		} else if (productName != null) {
			// do purchase
			isWorking = true;
			inPurchase = true;
			// Registering the code makes PluginUtils send the flow's activity result to
			// onActivityResult here.
			int requestCode = PluginUtils.getInstance().registerRequestCode(this, 1010);
			iabHelper.launchPurchaseFlow(PluginUtils.getInstance().getMainActivity(),
					productName, requestCode,
			        this, extraString);		
		}
	}
	/**
	 * Answers only a price query, which means a request is pending and no product is set, e.g.
	 * {"a":"$0.99","b":""}, with an empty string for ids that have no details.
	 */
	private void answerSkuList() {
		if (curRequestCode < 0 || productName != null) {
			return;
		}
		try {
			JSONObject priceDict = new JSONObject();
			for (String pname : products) {
				SkuDetails product = productInv.getSkuDetails(pname);
				if (product != null) {
					priceDict.put(pname, product.getPrice());
				} else {
					priceDict.put(pname, "");
				}
			}
			PluginUtils.onPluginResultAsync(curRequestCode, 0, priceDict.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
		}
		curRequestCode = -1;
	}
	/**
	 * The request runs on the GL thread, not the UI thread. Only a response body of exactly
	 * "success" counts as verified. Any response consumes the purchase, while a failed request or
	 * a failure to encode the form consumes nothing.
	 */
	private void verifyOnServer(final Purchase purchase) {
		final HttpPost post = new HttpPost(verifyUrl);
		try {
			List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();
			postData.add(new BasicNameValuePair("signature", purchase.getSignature()));
			postData.add(new BasicNameValuePair("response", purchase.getOriginalJson()));
			postData.add(new BasicNameValuePair("func", "google"));
			postData.add(new BasicNameValuePair("package", PluginUtils.getInstance().getMainActivity().getPackageName()));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, "UTF-8");
			post.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			checkPurchaseResult(false, purchase);
			return;
		}
		PluginUtils.getInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String response = httpClient.execute(post, responseHandler);
					checkPurchaseResult("success".equals(response), purchase);
					PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
						public void run() {
							iabHelper.consumeAsync(purchase, null);
						}
					});
				} catch (Exception e) {
					checkPurchaseResult(false, purchase);
					return;
				}
			}
		});
	}
	/**
	 * Erasing the checked purchase before scanning stops the loop from picking it again, so owned
	 * purchases are verified one by one, each check coming back here.
	 */
	private void checkPurchaseResult(boolean verifySuccess, Purchase purchase) {
		isWorking = false;
		if (!inPurchase) {
			if (purchase != null) {
				productInv.erasePurchase(purchase.getSku());
			}
			for (String pname : products) {
				Purchase pur = productInv.getPurchase(pname);
				if (pur != null) {
					isWorking = true;
					verifyOnServer(pur);
					return;
				}
			}
		}
		// With no owned purchases left, a waiting product resumes doPurchase; a finished new
		// purchase reports 0 if it was verified and 4 if not.
		if (productName != null) {
			PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
				public void run() {
					doPurchase();
				}
			});
		} else if (purchase != null && inPurchase) {
			if (curRequestCode >= 0) {
				if (verifySuccess) {
					PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
				} else {
					PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
				}
				curRequestCode = -1;
			}
			inPurchase = false;
		}
	}
	
	@Override
	public void setDebugMode(boolean debug) {
	}
	@Override
	public int getPluginFunc() {
		return 9;
	}
	@Override
	public String getPluginInfo() {
		return "Bried: Android Google Wallet Plugin; PluginVersion:1.0; SDK Version:3.0; Platform:Android; Programmer:jdoe";
	}
	@Override
	public void changeConfigs(JSONObject params) {
		try {
			if (params != null) {
				if (params.has("secret")) {
					key = params.getString("secret");	
				}
				if (params.has("verifyUrl")) {
					verifyUrl = params.getString("verifyUrl");
				}
				if (params.has("products")) {
					JSONArray jlist = params.getJSONArray("products");
					products = new ArrayList<String>();
					for (int i = 0; i < jlist.length(); i++) {
						products.add(jlist.getString(i));
					}
				}
				PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
					public void run() {
						initIabHelper();
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void sendCommand(int requestCode, int func, JSONObject params) {
		if (curRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(requestCode, 2, null);
			return;
		}
		curRequestCode = requestCode;
		if (func == 3) {
			productName = null;
			if (productInv != null) {
				answerSkuList();
			}
			return;
		}
		if (func != 0) {
			return;
		}
		if (notSupport) {
			PluginUtils.onPluginResultAsync(curRequestCode, 1, null);
			curRequestCode = -1;
			return;
		}
		// Needs product, amount, plat, sid and uid, plus type when amount is not zero. A missing
		// product or amount is answered with code 4 and a reason, while a missing field inside
		// extra escapes as a RuntimeException.
		try {
			String productId = params.getString("product");
			int amount = params.getInt("amount");
			JSONObject extra = new JSONObject();
			try {
				extra.put("plat", params.getString("plat"));
				extra.put("sid", params.getString("sid"));
				extra.put("roleId", params.getString("uid"));
				// Example: amount 0 gives {"plat":…,"sid":…,"roleId":…,"noads":1}.
				if (amount == 0) {
					extra.put("noads", 1);
				} else {
					extra.put("amount", amount);
					extra.put("type", params.getInt("type"));
				}
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			productName = productId;
			extraString = extra.toString();
			PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
				public void run() {
					doPurchase();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			PluginUtils.onPluginResultAsync(requestCode, 4, "{\"reason\":\"JSON format error\"}");
			curRequestCode = -1;
			return;
		}
	}
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		productName = null;
		if (result.isFailure()) {
			if (curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
				curRequestCode = -1;
			}
			isWorking = false;
			inPurchase = false;
			return;
		}
		// call server to verify the purchase
		verifyOnServer(info);
	}
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.isFailure()) {
			if (curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
				curRequestCode = -1;
			}
			productInv = null;
			isWorking = false;	
			return;
		}
		productInv = inv;
		answerSkuList();
		checkPurchaseResult(true, null);
	}
	@Override
	public void onIabSetupFinished(IabResult result) {
		if (result.isSuccess()) {
			iabHelper.queryInventoryAsync(true, products, this);
			return;
		}
		if (result.getResponse() == 3 ||
			result.getResponse() == 4) {
			notSupport = true;
			if (curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(curRequestCode, 1, null);
				curRequestCode = -1;
			}
		} else {
			if (curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
				curRequestCode = -1;
			}
		}
		if (iabHelper != null) {
			if (!notSupport) {
				try {
					iabHelper.dispose();
				} catch (Exception e) {
				}
			}
			iabHelper = null;					
		}
		isWorking = false;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		iabHelper.handleActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifeCycle, Bundle otherParam) {
	}
}
