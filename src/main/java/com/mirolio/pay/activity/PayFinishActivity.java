/*
 * Shows the outcome of a payment passed in as intent extras, then reports a result string through
 * PayCashierDeskActivity.mCallback and closes. onCreate maps "isSuc" to that string, and init
 * fills the success or error panels and starts a 10-second MyCount. The timer finishing, the
 * go-main button and the back key all end in IntentActivity, while the back layout hands the
 * result to Utils.exitPayDialog instead. MyCount writes the counting flag, and the handlers read
 * it to decide whether a live timer must be cancelled first so it cannot report a second time.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirolio.pay.common.Common;
import com.mirolio.pay.util.Utils;

/**
 * 支付结果通用页面（支付成功/失败/取消）
 */
public class PayFinishActivity extends Activity implements View.OnClickListener {
	private String isSuc;// 返回标志
    private String title;// 标题
	private String orderNo;// UX订单号
	private String priceStr;// 金额
	private String payMsg;// 错误描述
	private String result;// 支付结果
	
	private TextView countTv;//倒计时文本
	private MyCount mc;	//倒计时

	private Bundle bundle;//bundle对象用来传递相关参数
	
	private boolean counting = false;//倒计时进行中的标识
	
	
	
	/**
	 * Reports first, then calls Utils.exitActivity, then drops the shared lists. A list is cleared
	 * and set to null only when it holds items, so an empty list is left in place and stays
	 * non-null.
	 */
	private void IntentActivity() {
		PayCashierDeskActivity.mCallback.payResult(result);
		Utils.exitActivity();
		if(Common.list != null && Common.list.size()>0){
			Common.list.clear();
			Common.list = null;
		}
		if(Common.oSSList != null && Common.oSSList.size()>0){
			Common.oSSList.clear();
			Common.oSSList = null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "pay_activity_pay_finish"));
		Utils.addActivity(this);
		bundle = this.getIntent().getExtras();
		// getExtras must return a bundle and "isSuc" must be present, since init calls
		// isSuc.equals without a null check.
		isSuc = bundle.getString("isSuc");
		//支付结果标题
		title = "云帆支付";
		// "1", "2" and "3" give success, fail and bing ("3" is 支付中: accepted, still processing).
		// Any other value leaves result null, and that null is what gets reported.
		if ("1".equals(isSuc)) {
			result = "success";
		} else if ("2".equals(isSuc)) {
			result = "fail";
		} else if ("3".equals(isSuc)) {
			result = "bing";
		}
		payMsg = bundle.getString("paymsg");
		orderNo = bundle.getString("outTradeNo");
		priceStr = bundle.getString("totalFee");
		
		init();
	}

	/**
	 * 初始化
	 * */
	private void init() {
		LinearLayout successll = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id",
				"self_pay_result_suc_linlay"));
		LinearLayout successll2 = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "self_pay_result_suc_msg_linlay"));
		LinearLayout errorll = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id",
				"self_pay_result_error_linlay"));
		LinearLayout errorll2 = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "self_pay_result_error_msg_linlay"));

		// Only "1" shows the success panels; "2", "3" (still processing) and any other value show
		// the error panels.
		if (isSuc.equals("1")) {
			successll.setVisibility(View.VISIBLE);
			successll2.setVisibility(View.VISIBLE);
		} else {
			errorll.setVisibility(View.VISIBLE);
			errorll2.setVisibility(View.VISIBLE);
		}
		((TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_finish_price"))).setText(priceStr + "元");
		((TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_finish_error_msg"))).setText(payMsg);
		((TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_finish_ordernotv"))).setText(orderNo);
		
		countTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id","self_suc_countdown_tv"));//倒计时文本
		
		((LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_goback_lay"))).setOnClickListener(this);// 返回键
		((Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "self_pay_go_main_btn"))).setOnClickListener(this);// 返回主页
		((TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id","pay_self_title_name_tx"))).setText(title);

		// The timer runs 10000 ms in total with a 1000 ms interval; onTick updates countTv, and
		// onFinish reports and closes without any tap.
		mc = new MyCount(10*1000, 1000);		//启动10秒倒计时
		mc.start();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == MResource.getIdByName(getApplicationContext(), "id", "pay_self_goback_lay")) {
			if(Utils.isFastClick()) return;
			// counting is true only between the first tick and onFinish. Cancelling here stops
			// onFinish from reporting and closing a second time.
			if(counting){
				mc.cancel();
			}
			// Unlike the go-main button and the back key, this path does not call IntentActivity
			// itself; the prompt and the result go to Utils.exitPayDialog.
			Utils.exitPayDialog(PayFinishActivity.this, "是否退出？", result);
		}
		else if(v.getId() == MResource.getIdByName(getApplicationContext(), "id", "self_pay_go_main_btn")){
			if(Utils.isFastClick()) return;
			if(counting){
				mc.cancel();
			}
			IntentActivity();	//回调支付结果并关闭页面
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(counting){
				mc.cancel();
			}
			IntentActivity();	//回调支付结果并关闭页面
		}
		// The back event is still passed to super after reporting, so the platform's default back
		// handling runs too.
		return super.onKeyDown(keyCode, event);
	}

	class MyCount extends CountDownTimer{ 
		public MyCount(long millisInFuture, long countDownInterval) { 
			super(millisInFuture, countDownInterval); 
		} 
		
		@Override 
		public void onFinish() {
			// Cleared before IntentActivity so that a later tap or back press does not cancel a
			// timer that has already ended.
			counting = false;
			IntentActivity();
		} 

		@Override 
		public void onTick(long millisUntilFinished) {
			counting = true;
			// Integer division truncates, so 9500 ms remaining shows "在9秒后自动返回".
			countTv.setText("在"+millisUntilFinished / 1000 + "秒后自动返回");
		} 
	} 
}
