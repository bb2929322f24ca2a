// Stand-in for the UnionPay SDK's pay screen (not a class of the SDK): no payment is made; it
// returns at once with RESULT_OK and extra "pay_result" = "fail" and finishes.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class UPPayStandInActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("UPPay", "stand-in pay screen: tn=" + getIntent().getStringExtra("tn")
				+ " mode=" + getIntent().getStringExtra("mode") + " -> pay_result=fail");
		Intent data = new Intent();
		data.putExtra("pay_result", "fail");
		setResult(RESULT_OK, data);
		finish();
	}
}
