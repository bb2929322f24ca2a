/*
 * Drives the screen where the user types a six-digit SMS code to finish a bank-card payment.
 * onCreate copies the launching Intent's extras into bundle and starts a 60-second countdown that
 * disables the resend button. Confirming checks the code, then sends either a member
 * register-and-bind request or a card pay request, chosen from checkMemberAndBind and loginFlag.
 * Each response is decrypted and its retcode turned into an isSuc flag, and bundle is forwarded to
 * PayFinishActivity. bundle is the shared state: the resend response adds seqid and seqToken to
 * it, and later pay requests are built from it; onPause cancels any request still running.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.mirolio.pay.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 绑定银行卡验证码界面。<br>
 * 
 */
public class PayCheckNoteActivity extends Activity {
	/** 验证码编辑内容 */
	private EditText codeEdt;
	/** 获取验证码按钮 */
	private Button getCodeBtn;
	/** 支付金额 */
	private String priceStr;
	/** 绑定的银行卡名 */
	private String bankNameStr;
	/** 保存传递的参数 */
	private Bundle bundle;
	private String paypass;
	/** 获取得验证码是否在倒计时 */
	private boolean flag;
	/** 接收验证码倒计时返回结果 */
	private TimeCount time;
	/**
	 * Read from the "loginFlag" extra; for the codes "9100", "9200" and "9300" it decides whether
	 * confirming takes the register-and-bind path.
	 */
	private boolean loginFlag;
	/**
	 * Code from the "checkMemberAndBind" extra; "9997" alone, or one of "9100", "9200", "9300"
	 * with loginFlag true, selects GetregisterNewMember; any other value, including null, selects
	 * GetGoPayHttp.
	 */
	private String checkMemberAndBind;
	/**
	 * The three client references are kept only so onPause can cancel their requests; each stays
	 * null until its request method first runs.
	 */
	private AsyncHttpClient client_quickPaySendCode = null;
	private AsyncHttpClient client_memberBind;
	private AsyncHttpClient client_plugPay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(this, "layout",
				"pay_activity_note_pay"));
		Utils.addActivity(this);
		bundle = new Bundle();
		// The extras bundle replaces the empty one, so every later putString (msgCode, seqid,
		// seqToken, isSuc, paymsg) adds to the same object that is finally put on the Intent for
		// PayFinishActivity.
		bundle = this.getIntent().getExtras();
		flag = true;
		// Starts the resend lockout as soon as the screen opens: 60,000 ms in 1,000 ms ticks,
		// during which TimeCount keeps getCodeBtn unclickable.
		time = new TimeCount(60000, 1000);
		time.start();
		priceStr = bundle.getString("totalFee");
		bankNameStr = bundle.getString("bankName");
		loginFlag = bundle.getBoolean("loginFlag");
		checkMemberAndBind = bundle.getString("checkMemberAndBind");
		LinearLayout goback = (LinearLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_self_goback_lay"));
		TextView textTitle = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_self_title_name_tx"));
		textTitle.setText(MResource.getIdByName(getApplicationContext(),
				"string", "pay_check_note_title_msg"));
		codeEdt = (EditText) findViewById(MResource.getIdByName(this, "id",
				"pay_input_code_edt"));
		Button goNextBtn = (Button) findViewById(MResource.getIdByName(this,
				"id", "pay_self_pay_ok"));
		getCodeBtn = (Button) findViewById(MResource.getIdByName(this, "id",
				"pay_self_pay_code"));
		TextView pay_input_code_price = (TextView) findViewById(MResource
				.getIdByName(getApplicationContext(), "id",
						"pa_input_code_price"));
		// The amount is shown as received, with the yuan sign appended; no formatting is applied.
		pay_input_code_price.setText(priceStr + "元");
		TextView pay_input_code_bankname = (TextView) findViewById(MResource
				.getIdByName(getApplicationContext(), "id",
						"pay_input_code_bankname"));
		pay_input_code_bankname.setText(bankNameStr);
		// All three views share one listener, which tells them apart by id.
		goback.setOnClickListener(PayOnClick);
		getCodeBtn.setOnClickListener(PayOnClick);
		goNextBtn.setOnClickListener(PayOnClick);
	}

	View.OnClickListener PayOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ids are looked up by resource name on each click rather than through generated R
			// constants, so the names must match the layout.
			if (v.getId() == MResource.getIdByName(getApplicationContext(),
					"id", "pay_self_pay_ok")) {

				// When Utils.isFastClick returns true the tap is dropped before any validation or
				// request.
				if (Utils.isFastClick()) {
					return;
				}
				String msgCodeStr = codeEdt.getText().toString();

				// Only the untrimmed length is checked: "123456" passes, "12345" shows the format
				// toast, and the value is trimmed only when stored.
				if (TextUtils.isEmpty(msgCodeStr)) {
					Utils.ToastCenter(
							getApplicationContext(),
							getString(MResource.getIdByName(
									getApplicationContext(), "string",
									"pay_input_code_null")));
					return;
				} else if (msgCodeStr.length() != 6) {
					Utils.ToastCenter(getApplicationContext(), "短信验证码格式不正确！");
					return;
				}
				// Stops the countdown before submitting, so the resend button stays in its last
				// ticking state and is not re-enabled by onFinish.
				if (flag) {// 判断是否在计时，否则不结束计时
					time.cancel();
				}
				// The request builders read the code from bundle under "msgCode", so it must be
				// stored before either request method runs.
				bundle.putString("msgCode", msgCodeStr.trim());
				// Example: checkMemberAndBind "9200" with loginFlag false falls to the else branch
				// and goes through GetGoPayHttp.
				if ("9997".equals(checkMemberAndBind)
						|| ("9100".equals(checkMemberAndBind) && loginFlag)
						|| ("9200".equals(checkMemberAndBind) && loginFlag)
						|| ("9300".equals(checkMemberAndBind) && loginFlag)) {

					// 外部接入时，注册新会员需要绑定的会员号
					if (!TextUtils.isEmpty(bundle.getString("isouterAccess"))
							&& "1".equals(bundle.getString("isouterAccess"))
							&& TextUtils.isEmpty(bundle
									.getString("bindMemberNo"))) {
						// With isouterAccess "1" and no bindMemberNo, the method returns before
						// any dialog or request, so nothing is sent.
						Utils.ToastCenter(getApplicationContext(),
								"注册新会员时，请求参数不完整，请更换其他支付方式！");
						return;
					}
					// The progress dialog is closed by the response handler on a JSON response or
					// a JSON failure.
					DownLoadDialog.showMyProgressDialog(
							PayCheckNoteActivity.this, "百合易付");
					GetregisterNewMember(getApplicationContext(), bundle);
				} else {
					DownLoadDialog.showMyProgressDialog(
							PayCheckNoteActivity.this, "百合易付");
					GetGoPayHttp(getApplicationContext(), bundle);
				}

			} else if (v.getId() == MResource.getIdByName(
					getApplicationContext(), "id", "pay_self_goback_lay")) {
				// Leaving by the back layout cancels the countdown so its callbacks do not keep
				// touching the button after finish.
				if (flag) {// 判断是否在计时，否则不结束计时
					time.cancel();
				}
				finish();
			} else if (v.getId() == MResource.getIdByName(
					getApplicationContext(), "id", "pay_self_pay_code")) {
				// Resending restarts a fresh 60-second TimeCount; the old timer object is
				// replaced.
				flag = true;
				// 开启计时
				time = new TimeCount(60000, 1000);
				time.start();
				// 发送验证码
				bundle.putString("operate", "");
				bundle.putString("reqWay", "0");
				GetSendCodeHttp(PayCheckNoteActivity.this);
			}
		}
	};
	/**
	 * Handles the register-and-bind reply; it reads retcode and retshow under
	 * memberBindRspMsg.msgrsp in the decrypted JSON.
	 */
	JsonHttpResponseHandler registerNMHandle = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable error,
				JSONObject response) {
			super.onFailure(statusCode, headers, error, response);
			Log.i("onfailure====解析会员注册返回报文" + response, error.toString());
			// A JSON-level failure shows a dialog and closes the progress dialog; the string-level
			// failure overload only calls super.
			Utils.cacelPayDialog(PayCheckNoteActivity.this,
					"连接超时,支付产生异常。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// The reply body is encrypted and must be decrypted before parsing; a missing key then
			// throws JSONException, which is only printed.
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("付款详情支付请求认证返回报文:encryptStr", decryptStr);
			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject jb = new JSONObject(decryptStr);
				JSONObject rspObj = jb.getJSONObject("memberBindRspMsg");
				JSONObject rspRsg = rspObj.getJSONObject("msgrsp");
				String retCode = rspRsg.getString("retcode");
				String reTshow = rspRsg.getString("retshow");
				Intent intent = new Intent();
				// Mapping: "0000" gives isSuc "1", "7000" gives "3", any other code, for example
				// "1234", gives "2".
				if ("0000".equals(retCode)) {
					bundle.putString("isSuc", "1");// 支付成功
				} else if ("7000".equals(retCode)) {// 处理中
					bundle.putString("isSuc", "3");// 支付中
				} else {
					bundle.putString("isSuc", "2");// 失败
				}
				if (bundle == null) {
					Utils.promptDialog(PayCheckNoteActivity.this,
							"您的操作已超时，请重新发起支付！");
				} else {
					// The server's retshow text travels as paymsg with the whole bundle, so
					// PayFinishActivity also receives the original extras.
					bundle.putString("paymsg", reTshow);
					intent.putExtras(bundle);
					intent.setClass(PayCheckNoteActivity.this,
							PayFinishActivity.class);
					startActivity(intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Builds a memberBindReqMsg from bundleF and posts it to Common.MEMBERREGSANDBIND, with
	 * registerNMHandle receiving the reply.
	 */
	private void GetregisterNewMember(Context context, Bundle bundleF) {
		String reqMsg = GetHeadMsg.GetregisterNewMember("memberBindReqMsg",
				bundleF, PayCheckNoteActivity.this).toString();
		try {
			client_memberBind = AsyncHttpUtils.getHttpClient();
			// A 20,000 ms timeout, and one retry with 10,000 ms passed as the retry timeout.
			client_memberBind.setTimeout(1000 * 20);
			client_memberBind.setMaxRetriesAndTimeout(1, 1000 * 10);
			AsyncHttpUtils.post(context, reqMsg, registerNMHandle,
					Common.MEMBERREGSANDBIND);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 绑卡、 非绑卡支付
	private void GetGoPayHttp(Context context, Bundle bundle) {
		// Same flow as GetregisterNewMember but with a plugPayReqMsg posted to Common.PAYNUMBERNO
		// and answered by CheckCardHandle.
		String reqMsg = GetHeadMsg.GetCheckCardReqMsg("plugPayReqMsg",
				bundle, PayCheckNoteActivity.this).toString();
		try {
			client_plugPay = AsyncHttpUtils.getHttpClient();
			client_plugPay.setTimeout(1000 * 20);
			client_plugPay.setMaxRetriesAndTimeout(1, 1000 * 10);
			AsyncHttpUtils.post(context, reqMsg, CheckCardHandle,
					Common.PAYNUMBERNO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 判断是否在倒计时，如果在则停止倒计时
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels the running countdown and finishes, then still passes the key to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (flag) {
				time.cancel();
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 交易请求请求
	 * 
	 */
	JsonHttpResponseHandler CheckCardHandle = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable error, JSONObject response) {
			super.onFailure(statusCode, headers, error, response);
			Log.i("onfailure====解析银行卡支付返回报文" + response, error.toString());
			// A JSON failure on the pay request shows a different dialog than the register path,
			// then closes the progress dialog.
			Utils.SocketErrorClossDialog(PayCheckNoteActivity.this,
					"连接超时,支付产生异常。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("检查银行卡是否正常返回报文:encryptStr", decryptStr);
			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject jb = new JSONObject(decryptStr);
				// Same retcode-to-isSuc mapping as registerNMHandle, but read under
				// plugPayRspMsg.msgrsp.
				JSONObject rspObj = jb.getJSONObject("plugPayRspMsg");
				JSONObject rspRsg = rspObj.getJSONObject("msgrsp");
				String retCode = rspRsg.getString("retcode");
				String reTshow = rspRsg.getString("retshow");
				Intent intent = new Intent();
				if ("0000".equals(retCode)) {
					bundle.putString("isSuc", "1");// 支付成功
				} else if ("7000".equals(retCode)) {// 处理中
					bundle.putString("isSuc", "3");// 支付中
				} else {
					bundle.putString("isSuc", "2");// 失败
				}
				if (bundle == null) {
					Utils.promptDialog(PayCheckNoteActivity.this,
							"您的操作已超时，请重新发起支付！");
				} else {
					bundle.putString("paymsg", reTshow);
					intent.putExtras(bundle);
					intent.setClass(PayCheckNoteActivity.this,
							PayFinishActivity.class);
					startActivity(intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the soft keyboard tied to the code field whenever the screen loses focus.
		if (codeEdt != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(codeEdt.getWindowToken(), 0);

		}

		// Each client is cancelled only if its request method has run at least once.
		if (client_memberBind != null) {
			System.out
					.println("========================client_memberBind退出成功！");
			client_memberBind.cancelAllRequests(true);
		}
		if (client_plugPay != null) {
			System.out
					.println("========================client_plugPay退出成功！");
			client_plugPay.cancelAllRequests(true);
		}

		if (client_quickPaySendCode != null) {
			System.out
					.println("========================client_quickPaySendCode退出成功！");
			client_quickPaySendCode.cancelAllRequests(true);
		}
	}

	/**
	 * 判断倒计时
	 * 
	 * 
	 */
	class TimeCount extends CountDownTimer {
		/**
		 * Both callbacks restyle getCodeBtn: onTick locks it and shows the seconds left, and
		 * onFinish restores the label and unlocks it.
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {// 计时完毕
			getCodeBtn.setText(MResource.getIdByName(getApplicationContext(),
					"string", "pay_get_code_btn"));
			getCodeBtn.setTextColor(Color.BLACK);
			getCodeBtn.setBackgroundResource(MResource.getIdByName(
					getApplicationContext(), "drawable",
					"pay_activity_note_btn_shape"));
			getCodeBtn.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程
			// Integer division truncates: 42,500 ms remaining shows "剩余42秒".
			getCodeBtn.setText("剩余" + millisUntilFinished / 1000 + "秒");
			getCodeBtn.setTextColor(Color.BLACK);
			getCodeBtn.setBackgroundResource(MResource.getIdByName(
					getApplicationContext(), "drawable",
					"pay_activity_note_btn_shape"));
			getCodeBtn.setClickable(false);
		}
	}

	/**
	 * 号码验证码返回报文接收
	 * 
	 * 
	 */
	JsonHttpResponseHandler SendCodeHandler = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable error, JSONObject response) {
			super.onFailure(statusCode, headers, error, response);
			Log.i("onfailure====解析获取验证码返回报文" + response, error.toString());
			Utils.ErrorClossDialog(PayCheckNoteActivity.this,
					"连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
		}

		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("info", "onFinish");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// The progress dialog opened by GetSendCodeHttp is closed before parsing, so a parse
			// error still leaves the screen usable.
			DownLoadDialog.dismissProgressDialog();
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("发送验证码返回报文:encryptStr", decryptStr);
			JSONObject jb;
			try {
				jb = new JSONObject(decryptStr);
				JSONObject rspObj = jb.getJSONObject("quickPaySendCodeRspMsg");
				JSONObject rspRsg = rspObj.getJSONObject("msgrsp");
				String retCode = rspRsg.getString("retcode");
				String reTshow = rspRsg.getString("retshow");
				// seqToken is saved only when seqid is also present; both then travel in bundle
				// into the next pay or register request.
				if (!rspRsg.isNull("seqid")) {
					bundle.putString("seqid", rspRsg.getString("seqid"));// 交易序列
					if (!rspRsg.isNull("seqToken")) {
						bundle.putString("seqToken", rspRsg.getString("seqToken"));// 验证码序列号
					}
				}
				// Only a non-"0000" code gives feedback, a toast with the server text; on "0000"
				// the countdown just keeps running.
				if (!"0000".equals(retCode)) {

					Toast.makeText(getApplicationContext(), reTshow, 1000)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 发送获取短信验证码
	 * @param activity
	 */
	private void GetSendCodeHttp(Context activity) {
		// The dialog is shown before the request is built, and is closed by SendCodeHandler on a
		// JSON response or a JSON failure.
		DownLoadDialog.showMyProgressDialog(PayCheckNoteActivity.this,
				"百合易付");
		String reqMsg = GetHeadMsg.GetSendCodeAgainReqMsg("quickPaySendCodeReqMsg", bundle, PayCheckNoteActivity.this)
				.toString();
		try {
			client_quickPaySendCode = AsyncHttpUtils.getHttpClient();
			client_quickPaySendCode.setTimeout(1000 * 20);
			client_quickPaySendCode.setMaxRetriesAndTimeout(1, 1000 * 10);
			// The reply is handled by SendCodeHandler, which updates bundle but does not start
			// another screen.
			AsyncHttpUtils.post(activity, reqMsg, SendCodeHandler,Common.SENDCODENO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
