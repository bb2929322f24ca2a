/*
 * Shows web content in a WebView, with a back bar that finishes the page. onCreate sets up the
 * view and then calls the overridable load. By default, load renders the htmlStr extra as UTF-8
 * text/html. Subclasses replace load to show other content with the same view and settings.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.mirolio.pay.util.Utils;

/**
 * 银联无跳转开通并支付页面：在WebView中显示前置返回的html（extras中的htmlStr）
 */
public class UPPayWebActivity extends Activity {
	private LinearLayout goback;
	private WebView mWebView;
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "uppay_web_activity"));
		Utils.addActivity(this);

		bundle = getIntent().getExtras();

		goback = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_goback_lay"));
		mWebView = (WebView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "uppay_web_webview"));
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) return;
				finish();
			}
		});

		WebSettings webSettings = mWebView.getSettings();
		// The named JavaScript interfaces are removed before JavaScript is turned on below, and
		// only from API 17 upward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
			mWebView.removeJavascriptInterface("accessibility");
			mWebView.removeJavascriptInterface("accessibilityTraversal");
		}
		// 银联页面为自动提交的表单，需要开启js，并在本WebView内跳转
		webSettings.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		load(mWebView, bundle);
	}

	/** 显示前置返回的html */
	protected void load(WebView webView, Bundle bundle) {
		// Only the HTML string is loaded: no base URL and no history URL are given.
		webView.loadDataWithBaseURL(null, bundle.getString("htmlStr"), "text/html", "utf-8", null);
	}
}
