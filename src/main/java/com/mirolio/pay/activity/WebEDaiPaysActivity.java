/*
 * Reuses the parent's WebView setup but loads a page on the scheme and authority of TESTPAYAPI,
 * with the order's platTransNo URL-encoded. The parent's onCreate calls load after the layout is
 * set, so the title view can be found here.
 */
package com.mirolio.pay.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.mirolio.pay.common.Common;

/**
 * 百合e贷网页支付页面：在WebView中打开前置的e贷页面，带上本次订单的平台交易流水号
 */
public class WebEDaiPaysActivity extends UPPayWebActivity {

	@Override
	protected void load(WebView webView, Bundle bundle) {
		((TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_title_name_tx"))).setText("百合e贷");
		// 页面地址取支付接口地址的协议和主机（含端口）
		Uri api = Uri.parse(Common.TESTPAYAPI);
		webView.loadUrl(api.getScheme() + "://" + api.getEncodedAuthority()
				+ "/eloan/pages/eloanPay.html?platTransNo=" + Uri.encode(bundle.getString("platTransNo")));
	}
}
