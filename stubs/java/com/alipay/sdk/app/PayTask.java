// Stand-in for the Alipay SDK class com.alipay.sdk.app.PayTask: a billing service. No payment is
// made here: pay() answers the unpaid result string "resultStatus={6001};memo={...};result={}".
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private final Activity activity;

	public PayTask(Activity activity) {
		this.activity = activity;
	}

	/** 支付（替身：未支付） */
	public String pay(String orderInfo, boolean showLoading) {
		return "resultStatus={6001};memo={支付未完成（支付宝替身，未付款）};result={}";
	}

	public String getVersion() {
		return "stand-in";
	}
}
