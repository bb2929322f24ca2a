/*
 * Collects an SMS verification code and an encrypted payment password for a bank-card payment and
 * submits them to the server. On creation it either queries the card's open state first (when the
 * UPPayFlag extra is true) or goes straight to fetching a password encryption key; the query path
 * also fetches that key, through getKeyId, and the key reply sets up the PassGuardEdit keyboard.
 * Each request method builds a request string from the shared bundle and posts it, and a matching
 * JsonHttpResponseHandler decrypts the reply, dismisses the progress dialog and branches on the
 * return code. The bundle is the shared state: listeners and handlers write values into it, and it
 * is forwarded as extras to the next activity. A 60-second TimeCount locks the get-code button
 * while an SMS is pending, and onPause cancels every client that has been created.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.passguard.PassGuardEdit;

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

public class PasswordKeyBoardBank extends Activity {
	/**
	 * bundle starts as the launch extras and is changed in place (accNo, smsCode, payPassword,
	 * keyId, keystr, paymsg, isSuc, htmlStr) before being passed on as extras, so later requests
	 * see earlier writes.
	 */
	private Bundle bundle, bundleUrl;
	/**
	 * True from a get-code tap until the countdown is stopped by an SMS failure or a 0010 consume
	 * reply; onKeyDown checks it before touching time, which stays null until the first get-code
	 * tap.
	 */
	private boolean timeFlag;
	private TextView phoneNoTv, cardNoTv;
	private TimeCount time;
	private String mobileNo, cardNo, codeNo;
	private ImageView ivTop;
	private AlertDialog dlg;
	private String platTransNo;
	private String UppWebPhone;
	private LinearLayout goback;
	private PassGuardEdit payPwdEt;
	private EditText codeEt;
	private TextView changePhoneNoTv;
	private Button getCodeBtn;
	private Button nextBtn;
	private String payPassword;
	private String payServiceType;
	private String acctype;
	private String isBalance;
	private String UPPayStr;
	private boolean UPPayFlag;
	/**
	 * Result of the last check() call, read by the next-button listener right after it runs.
	 */
	private boolean inputValid;
	private String flag;
	private String url = "";
	/**
	 * Takes the isOpen value from a successful open-state query; stays "0" until then.
	 */
	private String openState = "0"; // 开通状态 isOpen
	/**
	 * One client field per request kind, so onPause can cancel each one that has been created;
	 * each stays null until its first request.
	 */
	private AsyncHttpClient client_sms = null;
	private AsyncHttpClient client_consume;
	private AsyncHttpClient client_queryOpen;
	private AsyncHttpClient client_openCard;
	private AsyncHttpClient client_getPasswordKey;
	private SharedPreferences sp;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(MResource.getIdByName(getApplicationContext(), "layout", "activity_popup_pay_other_bankcard"));
		Utils.addActivity(this);
		bundle = this.getIntent().getExtras();
		platTransNo = bundle.getString("platTransNo");
		flag = bundle.getString("flag");

		isBalance = bundle.getString("isBalance");
		UPPayStr = bundle.getString("UPPayStr");
		cardNo = bundle.getString("cardNo");
		mobileNo = bundle.getString("mobile");
		// Chooses the start-up path: true queries the open state first, false fetches the password
		// key directly.
		UPPayFlag = getIntent().getBooleanExtra("UPPayFlag", false);
		if (UPPayFlag) {
			DownLoadDialog.showMyProgressDialog(this, "示例支付");
			GetQueryOpen(getApplicationContext(), bundle);
		} else {
			DownLoadDialog.showMyProgressDialog(this, "示例支付");
			GetPasswordKeyReqMsg(getApplicationContext());
		}
		// The requests above are only posted here; their handlers run later and use payPwdEt and
		// phoneNoTv, which initViews binds.
		initViews();
		listener();
	}

	@Override
	protected void onPause() {
		// Cancelling with true interrupts requests still in flight, so their handlers do not
		// update a screen that is no longer in front.
		super.onPause();
		if (client_getPasswordKey != null) {
			System.out.println("========================client_getPasswordKey退出成功！");
			client_getPasswordKey.cancelAllRequests(true);
		}
		if (client_consume != null) {
			System.out.println("========================client_consume退出成功！");
			client_consume.cancelAllRequests(true);
		}
		if (client_queryOpen != null) {
			System.out.println("========================client_queryOpen退出成功！");
			client_queryOpen.cancelAllRequests(true);
		}
		if (client_openCard != null) {
			System.out.println("========================client_openCard退出成功！");
			client_openCard.cancelAllRequests(true);
		}
		if (client_sms != null) {
			System.out.println("========================client_sms退出成功！");
			client_sms.cancelAllRequests(true);
		}
	}

	/**
	 * View ids are looked up by name through MResource at run time, so each name must match a
	 * resource in the layout.
	 */
	private void initViews() {
		TextView titleName = (TextView) findViewById(MResource.getIdByName(this.getApplicationContext(), "id", "pay_self_title_name_tx"));// 界面标题控件
		titleName.setText("请输入支付密码");// 界面标题名称

		goback = (LinearLayout) findViewById(MResource.getIdByName(this.getApplicationContext(), "id", "pay_self_goback_lay"));// 界面返回按钮控件
		payPwdEt = (PassGuardEdit) findViewById(MResource.getIdByName(this.getApplicationContext(), "id", "other_bank_pay_et2"));// 支付密码控件
		cardNoTv = (TextView) findViewById(MResource.getIdByName(this.getApplicationContext(), "id", "bankcard_add_set_code_text_et0")); // 银行卡号控件
		phoneNoTv = (TextView) findViewById(MResource.getIdByName(this.getApplicationContext(), "id", "bankcard_add_set_code_text_et"));// 预留手机号控件
		changePhoneNoTv = (TextView) findViewById(MResource.getIdByName(this.getApplicationContext(), "id", "bankcard_add_set_code_btn_send"));// 换号操作控件
		codeEt = (EditText) findViewById(MResource.getIdByName(this.getApplicationContext(), "id", "bankcard_add_set_code_text_et2"));// 验证码控件
		getCodeBtn = (Button) findViewById(MResource.getIdByName(this.getApplicationContext(), "id", "pay_self_pay_code"));// 获取验证码按钮控件
		nextBtn = (Button) findViewById(MResource.getIdByName(this.getApplicationContext(), "id", "bankcard_add_set_code_next_btn"));// 下一步按钮控件

		// On the UPPay path the reserved phone number is filled in later from the open-state
		// reply, so the bundle's mobile value is not shown.
		if (!UPPayFlag) {
			phoneNoTv.setText(Utils.getMobileString(mobileNo));
		}
		cardNoTv.setText(cardNo);
	}

	private void listener() {
		goback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Utils.isFastClick drops a tap that follows too closely on another; every
				// listener here starts with this guard.
				if (Utils.isFastClick()) {
					return;
				}
				PasswordKeyBoardBank.this.finish();
			}
		});

		changePhoneNoTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) {
					return;
				}
				// The open-card request is built from the bundle, so the card number is copied
				// into it under accNo first.
				bundle.putString("accNo", cardNo);
				DownLoadDialog.showMyProgressDialog(PasswordKeyBoardBank.this, "示例支付");
				GetOpenCardReqMsg(getApplicationContext(), bundle);
			}
		});

		getCodeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) {
					return;
				}
				// The countdown starts before the SMS request is sent, which locks the button at
				// once; the SMS handler stops it again if the send fails.
				timeFlag = true;
				time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
				time.start();
				bundle.putString("accNo", cardNo);
				DownLoadDialog.showMyProgressDialog(PasswordKeyBoardBank.this, "示例支付");
				GetSMSToken(getApplicationContext(), bundle);
			}
		});

		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) {
					return;
				}
				// check() reports its result through inputValid. The password is read only after both
				// fields pass.
				check();
				if (inputValid) {
					codeNo = codeEt.getText().toString().trim();
					payPassword = payPwdEt.getAESCiphertext();
					bundle.putString("smsCode", codeNo);
					// Replaces any UPPayStr value from the extras with "1" before the consume
					// request is built.
					bundle.putString("UPPayStr", "1");
					bundle.putString("payPassword", payPassword);
					DownLoadDialog.showMyProgressDialog(PasswordKeyBoardBank.this, "示例支付");
					GetConsumeReqMsg(getApplicationContext(), bundle);
				}
			}
		});
	}

	/**
	 * Runs the checks in order and stops at the first failure: empty code, code not exactly 6
	 * characters, empty password, then password shorter than 6. For example, a code of "12345"
	 * fails the length check, shows the format toast, and the password is not looked at.
	 */
	protected void check() {
		codeNo = codeEt.getText().toString().trim();
		// Reset on each call so an earlier failure does not block a later valid attempt.
		inputValid = true;
		if (TextUtils.isEmpty(codeNo)) {
			inputValid = false;
			Utils.ToastCenter(getApplicationContext(), "短信校验码不能为空！");
		} else if (codeNo.length() != 6) {
			inputValid = false;
			Utils.ToastCenter(getApplicationContext(), "短信校验码格式不正确！");
		} else if (payPwdEt.getLength() == 0) {
			Utils.ToastCenter(getApplicationContext(), "支付密码不能为空！");
			inputValid = false;
		} else if (payPwdEt.getLength() < 6) {
			Utils.ToastCenter(getApplicationContext(), "支付密码长度不能低于6位！");
			inputValid = false;
		}
	}

	// 获取PasswordKey
	private void GetPasswordKeyReqMsg(Context context) {
		// 组装请求报文
		String requestStr = GetHeadMsg.GetPasswordKeyReqMsg("getPasswordKeyReqMsg", bundle, context).toString();
		// Each request method follows the same pattern: a 20-second timeout and one retry with a
		// 10-second retry timeout, set on the client returned by getHttpClient and kept in a field
		// for onPause.
		try {
			client_getPasswordKey = AsyncHttpUtils.getHttpClient();// 创建连接
			client_getPasswordKey.setTimeout(20 * 1000);// 请求超时时间（毫秒）
			client_getPasswordKey.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, requestStr, GPKhttpHandle, Common.GETPASSWORDKEYSTR); // 发送请求
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取PasswordKey
	JsonHttpResponseHandler GPKhttpHandle = new JsonHttpResponseHandler() {
		// 开始调用
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		};

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析获取密码控件加密因子返回报文" + errorResponse, throwable.toString());
			Utils.ErrorClossDialog(PasswordKeyBoardBank.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
		}

		public void onFinish() {
			super.onFinish();

		}

		// Reads getPasswordKeyRspMsg.msgrsp with lower-case keys retcode and retshow, unlike the
		// consume, open-card and SMS replies, which use retCode and retShow.
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			// Only the length of the decrypted reply is logged, not its content.
			Log.i("获取密码控件加密因子返回报文:encryptStr", String.valueOf(decryptStr.length())); // 输出获取密码控件加密因子返回报文的长度

			try {
				// The dialog is dismissed before parsing, so it is cleared even when the JSON
				// fails to parse.
				DownLoadDialog.dismissProgressDialog();
				JSONObject jsonObject = new JSONObject(decryptStr).getJSONObject("getPasswordKeyRspMsg").getJSONObject("msgrsp");
				String retCode = jsonObject.getString("retcode");
				String retShow = jsonObject.getString("retshow");
				// On 0000 the key id and key string are stored in the bundle, then the keyboard is
				// set up with them; any other code only shows retshow.
				if ("0000".equals(retCode)) {
					String keyId = jsonObject.getString("id");
					String keystr = jsonObject.getString("keystr");
					bundle.putString("keyId", keyId);
					bundle.putString("keystr", keystr);
					initPassGuard();
				} else {
					Utils.ToastCenter(getApplicationContext(), retShow);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Must run after a successful key reply, because the cipher key comes from keystr in the
	 * bundle; the license comes from the launch extras. With a maximum length of 20 and check()
	 * requiring at least 6, an accepted password is 6 to 20 characters.
	 */
	private void initPassGuard() {
		PassGuardEdit.setLicense(bundle.getString("license"));
		payPwdEt.setEncrypt(true);// 设置加密
		payPwdEt.setCipherKey(bundle.getString("keystr"));// 设置密码控件数据加密因子
		payPwdEt.setMaxLength(20);
		payPwdEt.setButtonPress(true);
		// Uses the library's shuffled key layout for the password keyboard.
		payPwdEt.setReorder(PassGuardEdit.KEY_CHAOS_SWITCH_VIEW);
		payPwdEt.initPassGuardKeyBoard();
		payPwdEt.setWatchOutside(true);
	}

	// 银联无跳支付消费提交
	private void GetConsumeReqMsg(Context context, Bundle bundle) {
		// 组装请求报文
		String requestStr = GetHeadMsg.GetConsumeReqMsg("consumeReqMsg", bundle, this).toString();
		try {
			client_consume = AsyncHttpUtils.getHttpClient();// 创建连接
			client_consume.setTimeout(20 * 1000);// 请求超时时间（毫秒）
			client_consume.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, requestStr, ConsumeHandler, Common.CONSUMETOKEN); // 发送请求
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 银联无跳支付消费提交
	JsonHttpResponseHandler ConsumeHandler = new JsonHttpResponseHandler() {
		// 开始调用
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		};

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析 银联无跳支付消费返回报文" + errorResponse, throwable.toString());
			Utils.cacelPayDialog(PasswordKeyBoardBank.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
		}

		public void onFinish() {
			super.onFinish();
			System.out.println("========onFinish");
			Log.i("info", "onFinish");
		}

		// Reads consumeRspMsg.msgrsp. retShow is saved as paymsg before branching, so
		// PayFinishActivity gets the server message whatever the result.
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", " 银联无跳支付消费返回报文：" + decryptStr);

			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject jsonObject = new JSONObject(decryptStr).getJSONObject("consumeRspMsg").getJSONObject("msgrsp");
				String retCode = jsonObject.getString("retCode");
				String retShow = jsonObject.getString("retShow");
				bundle.putString("paymsg", retShow);
				Intent intent = new Intent();
				// 0000 opens PayFinishActivity with isSuc "1" and a success title; 7000 uses isSuc
				// "3"; any code with no branch of its own uses isSuc "2".
				if ("0000".equals(retCode)) {
					if (bundle == null) {
						Utils.promptDialog(PasswordKeyBoardBank.this, "您的操作已超时，请重新发起支付！");
					} else {
						bundle.putString("isSuc", "1");
						bundle.putString("title", "支付成功");
						intent.putExtras(bundle);
						intent.setClass(PasswordKeyBoardBank.this, PayFinishActivity.class);
						startActivity(intent);
					}
				} else if ("0010".equals(retCode)) {
					if (timeFlag) {
						time.cancel();
						time.onFinish();
					}
					timeFlag = false;
					Utils.ToastCenter(getApplicationContext(), retShow);
					payPwdEt.clear();
				} else if ("01102".equals(retCode)) {
					Utils.promptDialog(PasswordKeyBoardBank.this, retShow);
				} else if ("1030".equals(retCode)) { // 支付密码错误
					Utils.pwdErrorDialog(PasswordKeyBoardBank.this, retShow);
				} else if ("0311".equals(retCode)) {// 支付密码已锁定
					Utils.pwdErrorReturnDialog(PasswordKeyBoardBank.this, "您的支付密码已被锁定，您还可以选择其他付款方式！", bundle);
				} else if ("0010".equals(retCode)) {
					Utils.SocketErrorClossDialog(PasswordKeyBoardBank.this, retShow);
				} else if ("7000".equals(retCode)) {
					if (bundle == null) {
						Utils.promptDialog(PasswordKeyBoardBank.this, "您的操作已超时，请重新发起支付！");
					} else {
						bundle.putString("isSuc", "3");
						intent.putExtras(bundle);
						intent.setClass(PasswordKeyBoardBank.this, PayFinishActivity.class);
						startActivity(intent);
					}
				} else {
					if (bundle == null) {
						Utils.promptDialog(PasswordKeyBoardBank.this, "您的操作已超时，请重新发起支付！");
					} else {
						bundle.putString("isSuc", "2");
						intent.putExtras(bundle);
						intent.setClass(PasswordKeyBoardBank.this, PayFinishActivity.class);
						startActivity(intent);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Called only on the UPPay path from onCreate, with the launch extras as the bundle.
	 */
	private void GetQueryOpen(Context context, Bundle bundle) {
		String requestStr = GetHeadMsg.GetQueryOpenReqMsg("queryOpenReqMsg", bundle, this).toString();
		try {
			client_queryOpen = AsyncHttpUtils.getHttpClient();// 创建连接
			client_queryOpen.setTimeout(20 * 1000);// 请求超时时间（毫秒）
			client_queryOpen.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, requestStr, QOHandler, Common.QUERYOPENTOKEN); // 发送请求
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	JsonHttpResponseHandler QOHandler = new JsonHttpResponseHandler() {
		// 开始调用
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		};

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析银联无跳转查询开通状态返回报文" + errorResponse, throwable.toString());
			Utils.pwdErrorDialog(PasswordKeyBoardBank.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
		}

		public void onFinish() {
			super.onFinish();
			System.out.println("========onFinish");
			Log.i("info", "onFinish");
		}

		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "银联无跳转查询开通状态返回报文：" + decryptStr);

			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject jsonObject = new JSONObject(decryptStr).getJSONObject("queryOpenRspMsg").getJSONObject("msgrsp");
				String retCode = jsonObject.getString("retcode");
				String retShow = jsonObject.getString("retshow");
				// Reads lower-case retcode and retshow. For 0000, isOpen "0" shows the phone
				// number from the reply, while "1" and "2" show dialogs; whatever the value, it is
				// stored in openState and the password key is fetched next.
				if ("0000".equals(retCode)) {
					String isOpen = jsonObject.getString("isOpen");
					if ("0".equals(isOpen)) {
						String phone = jsonObject.getString("phone");// 预留手机号
						phoneNoTv.setText(phone);
					} else if ("1".equals(isOpen)) {
						Utils.pwdErrorDialog(PasswordKeyBoardBank.this, "号码更换操作失败，请重新发起更换操作！");
					} else if ("2".equals(isOpen)) {
						Utils.SocketErrorClossDialog(PasswordKeyBoardBank.this, "号码更换操作正在处理中，请重新选择支付方式！");
					}
					openState = isOpen;
					getKeyId();
				} else if ("0313".equalsIgnoreCase(retCode)) {
					Utils.promptDialog(PasswordKeyBoardBank.this, retShow);
				} else {
					Toast.makeText(getApplicationContext(), retShow, 1000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sent when the change-number text is tapped, reusing the open-and-consume request builder
	 * with the openCardReqMsg name.
	 */
	private void GetOpenCardReqMsg(Context context, Bundle bundle) {
		String requestStr = GetHeadMsg.GetOpenAndConsumeReqMsg("openCardReqMsg", bundle, this).toString();
		try {
			client_openCard = AsyncHttpUtils.getHttpClient();// 创建连接
			client_openCard.setTimeout(20 * 1000);// 请求超时时间（毫秒）
			client_openCard.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, requestStr, OpenCardHandler, Common.OPENCARDTOKEN); // 发送请求
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	JsonHttpResponseHandler OpenCardHandler = new JsonHttpResponseHandler() {
		// 开始调用
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		};

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析银联无跳转开通返回报文" + errorResponse, throwable.toString());
			Utils.pwdErrorDialog(PasswordKeyBoardBank.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
		}

		public void onFinish() {
			super.onFinish();
			System.out.println("========onFinish");
			Log.i("info", "onFinish");
		}

		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "银联无跳转开通返回报文：" + decryptStr);

			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject jsonObject = new JSONObject(decryptStr).getJSONObject("openCardRspMsg").getJSONObject("msgrsp");
				String retCode = jsonObject.getString("retCode");
				String retShow = jsonObject.getString("retShow");
				// On 0000 the returned html is stored as htmlStr and UPPayWebDredgeActivity is
				// started with the bundle; this activity then finishes, so going back does not
				// return here.
				if ("0000".equals(retCode)) {
					String html = jsonObject.getString("html");
					Log.i("info", "======银联无跳转开通返回报文：html="+html);
					if (bundle == null) {
						Utils.promptDialog(PasswordKeyBoardBank.this, "您的操作已超时，请重新发起支付！");
					} else {
						bundle.putString("htmlStr", html);
						Intent intent = new Intent();
						intent.setClass(PasswordKeyBoardBank.this, UPPayWebDredgeActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
					}
				} else if ("0313".equalsIgnoreCase(retCode)) {
					Utils.promptDialog(PasswordKeyBoardBank.this, retShow);
				} else {// 提示失败原因
					Toast.makeText(getApplicationContext(), retShow, 1000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sent only from the get-code listener, which has already created and started time, so the
	 * handler below can use it directly.
	 */
	private void GetSMSToken(Context context, Bundle bundle) {
		// 组装请求报文
		String requestStr = GetHeadMsg.GetOpenAndConsumeReqMsg("smsReqMsg", bundle, this).toString();
		/** 请求 参数为消息体报文，context上下文，jsonHttpResponseHandler为回调方法,Common.GETSMSTOKEN 请求地址 */
		try {
			client_sms = AsyncHttpUtils.getHttpClient();// 创建连接
			client_sms.setTimeout(20 * 1000);// 请求超时时间（毫秒）
			client_sms.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, requestStr, CheckMsgHandler, Common.GETSMSTOKEN); // 发送请求
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	JsonHttpResponseHandler CheckMsgHandler = new JsonHttpResponseHandler() {
		// 开始调用
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		};

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析银联无跳发送短信验证码返回报文" + errorResponse, throwable.toString());
			Utils.pwdErrorDialog(PasswordKeyBoardBank.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
			time.cancel();
			time.onFinish();
			timeFlag = false;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
		}

		public void onFinish() {
			super.onFinish();
			System.out.println("========onFinish");
			Log.i("info", "onFinish");
		}

		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "银联无跳发送短信验证码返回报文：" + decryptStr);

			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject jsonObject = new JSONObject(decryptStr).getJSONObject("smsRspMsg").getJSONObject("msgrsp");
				String retCode = jsonObject.getString("retCode");
				String retShow = jsonObject.getString("retShow");
				// Success leaves the countdown running; any other code stops it, restores the
				// button and shows retShow.
				if (!"0000".equals(retCode)) {
					// 失败时提示失败原因
					time.cancel();
					time.onFinish();
					timeFlag = false;
					Toast.makeText(getApplicationContext(), retShow, 1000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels a running countdown before finishing; the key event still goes on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (timeFlag) {
				time.cancel();
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Inner class so it can reach getCodeBtn; a new instance is made for each get-code tap.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores the hint label, color and clickability; it also runs when handlers call it
			// directly after cancel.
			getCodeBtn.setText(MResource.getIdByName(getApplicationContext(), "string", "activity_popup_pay_other_bankcard_btn_hint_text"));
			getCodeBtn.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "pay_self_bank_edit_hint_font")));
			getCodeBtn.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "drawable", "pay_activity_note_btn_shape"));
			getCodeBtn.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Whole seconds left, with integer division: 59500 ms shows 59, and the first tick
			// near 60000 ms shows 60. The button stays unclickable on each tick.
			getCodeBtn.setText("剩余" + millisUntilFinished / 1000 + "秒");
			getCodeBtn.setTextColor(Color.BLACK);
			getCodeBtn.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "drawable", "pay_activity_note_btn_shape"));
			getCodeBtn.setClickable(false);
		}
	}

	/**
	 * Shows the progress dialog again because the query handler has just dismissed it, then
	 * fetches the password key.
	 */
	private void getKeyId() {
		DownLoadDialog.showMyProgressDialog(PasswordKeyBoardBank.this, "示例支付");
		GetPasswordKeyReqMsg(getApplicationContext());
	}

}
