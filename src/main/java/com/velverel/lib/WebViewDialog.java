/*
 * Shows a full-screen translucent dialog that loads one URL in a JavaScript-enabled WebView, with
 * a progress spinner shown while pages load. The constructor only stores the URL, delegate and
 * closable flag. onCreate builds the spinner, key handling and window settings, then setUpWebView
 * inflates the layout and starts the load. The inner client watches navigation: a URL the delegate
 * accepts in checkRedirectUrl ends the dialog, and a load error ends it and reports closeWebView.
 * When closable, the back and close buttons and the back key go through onBack and onClose;
 * otherwise the button bar is hidden and scrolling is blocked.
 */
package com.velverel.lib;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class WebViewDialog extends Dialog
{
	/**
	 * Set in setUpWebView and set to null whenever the view is destroyed, so a null value means
	 * the page has already been torn down.
	 */
	private WebView mWebView;
	private String requestUrl;
	/**
	 * A separate dialog created in onCreate, shown on each page start and dismissed when the page
	 * finishes or the dialog closes.
	 */
	private ProgressDialog mSpinner;
	private WebViewDialogDelegate delegate;

	/**
	 * When false, neither the back key nor any button can close the dialog, and only the client
	 * callbacks in this class end it.
	 */
	private boolean closable;

	public interface WebViewDialogDelegate
	{
		void closeWebView();

		/**
		 * Returning true for a URL about to load stops that load and tears the dialog down without
		 * calling closeWebView.
		 */
		boolean checkRedirectUrl(String url);
	}

	public WebViewDialog(Context context, String url, WebViewDialogDelegate _delegate, boolean _closable)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		requestUrl = url;
		delegate = _delegate;
		closable = _closable;
	}

	private class CSWebViewClient extends WebViewClient
	{
		private WebViewDialogDelegate clientDelegate;

		private CSWebViewClient(WebViewDialogDelegate _delegate)
		{
			clientDelegate = _delegate;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any load error closes the dialog, and unlike a redirect match it also notifies the
			// delegate.
			if (clientDelegate != null) {
				clientDelegate.closeWebView();
			}
			WebViewDialog.this.dismiss();
			// As in onClose, the spinner goes and the WebView is released with the dialog.
			mSpinner.dismiss();
			view.destroy();
			mWebView = null;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Checked as each page starts, so a matching redirect is stopped before it renders.
			if (clientDelegate != null && clientDelegate.checkRedirectUrl(url)) {
				view.stopLoading();
				WebViewDialog.this.dismiss();
				mSpinner.dismiss();
				view.destroy();
				mWebView = null;
			} else {
				super.onPageStarted(view, url, favicon);
				// Shown again for every later navigation, and onPageFinished hides it.
				WebViewDialog.this.mSpinner.show();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			if (WebViewDialog.this.mSpinner.isShowing()) {
				WebViewDialog.this.mSpinner.dismiss();
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// Any certificate error cancels the load instead of proceeding.
			handler.cancel();
		}
	}

	private void onClose()
	{
		// Teardown is wrapped so that a failure while dismissing or destroying still lets the
		// dialog dismiss and the delegate hear of the close.
		try {
			mSpinner.dismiss();
			if(mWebView != null)
			{
				mWebView.stopLoading();
				mWebView.destroy();
				mWebView = null;
			}
		} catch (Exception ignored) {
		}

		dismiss();

		if (delegate != null) {
			delegate.closeWebView();
		}
	}

	private void onBack()
	{
		// Does nothing once the WebView is gone; otherwise it steps back through the page history
		// and closes only from the first page.
		if(mWebView != null)
		{
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				onClose();
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView()
	{
		setContentView(R.layout.webview_fullscreen);

		mWebView = (WebView)findViewById(R.id.webview);
		Button btnBack = (Button)findViewById(R.id.back);
		Button btnClose = (Button)findViewById(R.id.close);

		mWebView.setScrollContainer(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new CSWebViewClient(delegate));
		mWebView.loadUrl(requestUrl);

		if (closable) {

			btnBack.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onBack();
					}
				});
			btnClose.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClose();
					}
				});

		} else {
			// Without close controls, the bar with id relayout is hidden and the buttons get no
			// listeners.
			findViewById(R.id.relayout).setVisibility(View.GONE);
			// Swallow scroll gestures so the page cannot be moved
			mWebView.setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View tv, MotionEvent mevent) {
						// A press triggers the view's click handling; MOVE events are consumed,
						// and others return false so taps still reach the page.
						if (mevent.getAction() == MotionEvent.ACTION_DOWN) {
							tv.performClick();
						}
						if (mevent.getAction() == MotionEvent.ACTION_MOVE) {
							return true;
						}
						return false;
					}
				});
		}
		mWebView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");

		setCanceledOnTouchOutside(false);
		setCancelable(false);

		if (closable) {
			// Set on the spinner too, because while it shows it receives the key events, so back
			// still navigates the page history.
			DialogInterface.OnKeyListener closeListener = new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

					boolean b = false;
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							WebViewDialog.this.onBack();
							b = true;
							break;
						default:
							break;
					}
					return b;
				}
			};

			mSpinner.setOnKeyListener(closeListener);
			setOnKeyListener(closeListener);
		} else {
			// Back presses and outside touches cancel neither dialog.
			mSpinner.setCancelable(false);
			setCancelable(false);
		}

		// Must come before setUpWebView, since window features cannot be requested once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setUpWebView();
	}

	/**
	 * Looks up the title view in the inflated layout, so it works only after onCreate has set the
	 * content.
	 */
	public void setTitle(String title) {
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);
	}
}
