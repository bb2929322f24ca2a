// Stand-in for the UnionPay SDK class com.unionpay.UPPayAssistEx, a billing service. startPay opens
// the stand-in screen UPPayStandInActivity (request code 10), which answers unpaid: the caller's
// onActivityResult gets RESULT_OK with extra "pay_result" = "fail".
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {

	/** 替身结果页的请求码 */
	public static final int REQUEST_CODE = 10;

	/**
	 * @param tn   交易流水号
	 * @param mode "00" 正式环境，"01" 测试环境
	 */
	public static void startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
		Intent intent = new Intent(activity, UPPayStandInActivity.class);
		intent.putExtra("tn", tn);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
