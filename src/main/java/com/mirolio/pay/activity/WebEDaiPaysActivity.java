package com.mirolio.pay.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.mirolio.pay.common.Common;
import com.mirolio.pay.util.Utils;

/**
 * 百合e贷网页支付页面：在WebView中打开前置的e贷页面，带上本次订单的平台交易流水号
 */
public class WebEDaiPaysActivity extends Activity {
	private LinearLayout goback;
	private WebView mWebView;
	private Bundle bundle;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "web_edai_pays_activity"));
		Utils.addActivity(this);

		bundle = getIntent().getExtras();
		// 页面地址取支付接口地址的协议和主机（含端口）
		Uri api = Uri.parse(Common.TESTPAYAPI);
		url = api.getScheme() + "://" + api.getEncodedAuthority()
				+ "/eloan/pages/eloanPay.html?platTransNo="
				+ Uri.encode(bundle.getString("platTransNo"));

		goback = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_goback_lay"));
		mWebView = (WebView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "web_edai_pays_webview"));
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) return;
				finish();
			}
		});

		WebSettings webSettings = mWebView.getSettings();
		if (Build.VERSION.SDK_INT >= 17) {
			mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
			mWebView.removeJavascriptInterface("accessibility");
			mWebView.removeJavascriptInterface("accessibilityTraversal");
		}
		webSettings.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(url);
	}
}
