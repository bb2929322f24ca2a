/*
 * Shows a protocol web page in a popup-style screen. onCreate derives the page address from the
 * pay API address and then calls setviews. setviews binds the layout's views, sets up the WebView
 * and starts the load. initWebView then installs clients that keep every link inside the view,
 * cancel pages whose certificate fails and drive the progress bar.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.common.Common;

public class PopupWebAddBankCardActivity extends Activity {
	private WebView mWebView;
	private ProgressBar pb;
	private ImageView cancel_img;
	/**
	 * Page address, set in onCreate before setviews reads it, so those two steps must stay in this
	 * order.
	 */
	private String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setviews, because its findViewById lookups only find views
		// in this layout.
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "web_popup_add_bankcard_activity"));

		// Build the protocol page URL from the scheme and host name of the pay API address
		String host = Common.TESTPAYAPI.replaceFirst("^([^:/]+://[^:/]+).*$", "$1");
		if (Common.TESTPAYAPI.startsWith(host + ":18085")) {
			url = host + ":18085/pwdcontrol/pages/pwd/protocol.html";
		}else {
			// Any other port after the host name is dropped here, so the page loads from the default port.
			url = host + "/pwdcontrol/pages/pwd/protocol.html";
		}
		
		setviews();
	}

	private void setviews() {
		mWebView = (WebView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "webview_goodlist"));
		cancel_img = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));
		pb = (ProgressBar) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pb_goodslist"));
		cancel_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PopupWebAddBankCardActivity.this.finish();
			}
		});

		WebSettings webSettings = mWebView.getSettings();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// These named bridge objects are removed from the WebView before JavaScript is
			// switched on below.
			mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
			mWebView.removeJavascriptInterface("accessibility");
			mWebView.removeJavascriptInterface("accessibilityTraversal");
		}
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		// loadUrl only starts the load; initWebView installs the clients right after, on the same
		// thread.
		mWebView.loadUrl(url);
		initWebView();
	}

	private void initWebView() {

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling stops the load of any page whose certificate check fails, so that
				// page is not shown.
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				@SuppressWarnings("unused") int height = mWebView.getContentHeight();
			};

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link target is loaded in this same WebView, and returning true marks the
				// navigation as handled here rather than by another app.
				view.loadUrl(url);
				return true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is hidden at 100 and shown again while a later page loads.
				if (newProgress == 100) {
					pb.setVisibility(android.view.View.GONE);
				} else {
					if (android.view.View.VISIBLE != pb.getVisibility()) {
						pb.setVisibility(android.view.View.VISIBLE);
					}
					pb.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}
}
