/*
 * Shows a popup with a PassGuard secure keyboard for a password, checks that password with the
 * server and then opens the next payment screen. onCreate copies values from the launching
 * Intent's extras into the shared bundle, sets the title and password type, configures the
 * keyboard and requests an encryption key. GPKhttpHandle writes the returned key into bundle and
 * onto the input field. The confirm button validates the input and adds its AES ciphertext to
 * bundle before posting it, and CLPhttpHandle either shows an error dialog or hands bundle to
 * sendIntent, which chooses the next activity.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.passguard.PassGuardEdit;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.mirolio.pay.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.ParsingMemberMsg;
import com.mirolio.pay.util.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述: 输入登录密码弹窗界面
 */
public class PopupCheckpwdKeyBoardActivity extends Activity {
	private SharedPreferences sp;
	private WebView mWebView;
	private ProgressBar pb;
	private ImageView cancel_img;
	private ImageView ivTop;
	private PassGuardEdit payPwdEt;
	private Button sureBtn;
	/**
	 * Extras of the launching Intent; every request body is built from it and each later step adds
	 * keys to it before it is forwarded.
	 */
	private Bundle bundle;
	private Bundle bundleUrl;
	private String platTransNo;
	private String flag;
	private String isBalance;
	private String checkMemberAndBind;
	private String payPassword;
	/**
	 * Written by check() and read right after it in the confirm handler; true only when the
	 * entered length passes.
	 */
	private boolean payFlag;
	/**
	 * Stays 0 until the password check returns 0000, then becomes 1 and is put into the bundle by
	 * sendIntent.
	 */
	private int resultCode = 0;
	private boolean loginFlag = true;
	private String url = "";
	private String payTypeCredit = "0";
	/**
	 * Stays null when checkMemberAndBind is none of 9100, 9200 or 9300, and is then sent as a null
	 * loginTag.
	 */
	private String pwdType;
	private AlertDialog dlg;
	private String countStr;
	private String payServiceType;
	private boolean cardFleg;

	static {
		// Loads the native library used by PassGuardEdit once, when the class is first loaded,
		// before any layout can inflate the field.
		System.loadLibrary("PassGuard");
	}

	/**
	 * 初始化方法
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
				"activity_popup_check_pwd_keyboard"));
		Utils.addActivity(this);
		TextView textView = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_title_tv"));
		textView.setText(MResource.getIdByName(getApplicationContext(),
				"string", "pay_set_login_pwd_title"));

		// Assumes the launching Intent carries extras, since the reads below dereference bundle
		// directly.
		bundle = getIntent().getExtras();
		payTypeCredit = bundle.getString("payTypeCredit");
		platTransNo = bundle.getString("platTransNo");
		flag = bundle.getString("flag");
		isBalance = bundle.getString("isBalance");
		checkMemberAndBind = bundle.getString("checkMemberAndBind");
		cardFleg = bundle.getBoolean("cardFleg");
		// 9100 gives pwdType 1 and the first title; 9200 or 9300 give pwdType 2 and the second
		// title; any other code keeps the title set above.
		if ("9100".equals(checkMemberAndBind)) {
			pwdType = "1";
			textView.setText(MResource.getIdByName(getApplicationContext(),
					"string", "pay_set_login_pwd_title"));
		} else if ("9200".equals(checkMemberAndBind)
				|| "9300".equals(checkMemberAndBind)) {
			pwdType = "2";
			textView.setText(MResource.getIdByName(getApplicationContext(),
					"string", "pay_set_login_pwd_title1"));
		}

		// initViews must run before initPassGuard, because it is what looks up payPwdEt, which
		// initPassGuard then configures.
		initViews();

		initPassGuard();

		// The progress dialog opened here is dismissed by GPKhttpHandle, either on success or on a
		// failure.
		DownLoadDialog.showMyProgressDialog(PopupCheckpwdKeyBoardActivity.this,
				"百合易付");
		GetPasswordKeyReqMsg(getApplicationContext());

	}

	/**
	 * 获取密码控件加密因子的请求客户端，页面暂停时取消请求
	 */
	private AsyncHttpClient client_getPasswordKey = null;

	@Override
	protected void onPause() {
		super.onPause();
		// The field is null until GetPasswordKeyReqMsg has run; once the request is cancelled,
		// GPKhttpHandle may never store a key.
		if (client_getPasswordKey != null) {
			System.out
					.println("========================client_getPasswordKey退出成功！");
			client_getPasswordKey.cancelAllRequests(true);
		}

	}

	/**
	 * 初始化界面控件及点击事件
	 */
	private void initViews() {
		cancel_img = (ImageView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_cancel"));
		cancel_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Drops taps that arrive too soon after an earlier one, so a double tap cannot
				// finish twice.
				if (Utils.isFastClick()) {
					return;
				}
				finish();
			}
		});
		payPwdEt = (PassGuardEdit) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"bankcard_add_set_code_text_et2"));
		sureBtn = (Button) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_surepay_btn"));
		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastClick()) {

					// check() shows its own toast and clears payFlag when the input is rejected,
					// so the block below is skipped.
					check();
					if (payFlag) {
						payPassword = payPwdEt.getAESCiphertext();
						bundle.putString("loginpass", payPassword);
						bundle.putString("loginTag", pwdType);
						//如果是外部注册的会员没有被绑定，支付时需要注册绑定新会员
						if(!TextUtils.isEmpty(bundle.getString("isouterAccess"))&&"1".equals(bundle.getString("isouterAccess"))&&TextUtils.isEmpty(bundle.getString("bindMemberNo"))){
							Utils.ToastCenter(PopupCheckpwdKeyBoardActivity.this.getApplicationContext(),"注册新会员时，请求参数不完整，请更换其他支付方式！");
							return;
						}else{
							DownLoadDialog
							.showMyProgressDialog(
									PopupCheckpwdKeyBoardActivity.this,
									"百合易付");
							GetcheckLoginPwd(getApplicationContext(), bundle);
						}
						
					}
				}
			}
		});
	}

	/** 检查登录密码是否为空以及长度限制 */
	protected void check() {

		payFlag = true;
		// getLength counts the characters typed: 0 gives the empty message, 1 to 5 gives the
		// length message (for example 5 characters fails), and 6 up to the limit of 20 passes.
		if (payPwdEt.getLength() == 0) {
			Utils.ToastCenter(getApplicationContext(), "支付密码不能为空！");
			payFlag = false;
			return;
		} else if (payPwdEt.getLength() < 6) {
			Utils.ToastCenter(getApplicationContext(), "支付密码长度不能低于6位！");
			payFlag = false;
			return;
		}
	}

	/**
	 * 获得密码控件加密因子报文请求类
	 */
	private void GetPasswordKeyReqMsg(Context context) {

		// The request body is built from bundle and posted to Common.GETPASSWORDKEYSTR, with
		// GPKhttpHandle handling the reply.
		String msg = GetHeadMsg.GetPasswordKeyReqMsg(
				"getPasswordKeyReqMsg", bundle, context).toString();

		try {
			// Kept in client_getPasswordKey so that onPause can cancel its requests; timeout and
			// retry settings are applied to it here.
			client_getPasswordKey = AsyncHttpUtils.getHttpClient();
			// 设置等待时间
			client_getPasswordKey.setTimeout(20 * 1000);
			client_getPasswordKey.setMaxRetriesAndTimeout(1, 10 * 1000);

			AsyncHttpUtils.post(context, msg, GPKhttpHandle,
					Common.GETPASSWORDKEYSTR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化 secinput
	 */

	private void initPassGuard() {
		// The license is read from the extras and set on the class before this field is
		// configured.
		PassGuardEdit.setLicense(bundle.getString("license"));
		payPwdEt.setEncrypt(true);
		// Replaced by the server's keystr when GPKhttpHandle receives retcode 0000.
		payPwdEt.setCipherKey("");
		// Caps input at 20 characters; check() enforces the lower bound of 6.
		payPwdEt.setMaxLength(20);
		payPwdEt.setButtonPress(true);
		payPwdEt.setReorder(PassGuardEdit.KEY_CHAOS_SWITCH_VIEW);
		payPwdEt.initPassGuardKeyBoard();
		payPwdEt.setWatchOutside(true);
	}

	/**
	 * 登录密码校验请求
	 */
	private void GetcheckLoginPwd(Context context, Bundle bundle) {

		// By now bundle holds loginpass and loginTag, plus keyId and keystr if the key request
		// succeeded, and all of them go into the request.
		String msg = GetHeadMsg.GetcheckLoginPwd("memberBindReqMsg",
				bundle, context).toString();

		try {
			AsyncHttpUtils.post(context, msg, CLPhttpHandle,
					Common.CHECKLOGINPWD);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送请求 获得密码控件因子
	 */
	JsonHttpResponseHandler GPKhttpHandle = new JsonHttpResponseHandler() {
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		};

		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, org.json.JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析获取密码控件加密因子返回报文"
					+ errorResponse, throwable.toString());
			// A failure, with a JSON body or not, shows an error dialog and dismisses the progress dialog.
			Utils.ErrorClossDialog(PopupCheckpwdKeyBoardActivity.this,
					"连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		};

		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
		};

		public void onFinish() {
			super.onFinish();

		};

		public void onSuccess(int statusCode, Header[] headers,
				JSONObject jsonBaes) {
			super.onSuccess(statusCode, headers, jsonBaes);
			// The progress dialog is closed before decryption, so a parse failure below does not
			// leave it open.
			DownLoadDialog.dismissProgressDialog();
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(jsonBaes);
			// Only the length of the decrypted reply is logged.
			Log.i("获取密码控件加密因子返回报文:encryptStr", String.valueOf(decryptStr.length()));
			try {

				// 用于获取返回码和返回描述
				JSONObject memberBindRspMsg = new JSONObject(decryptStr)
						.getJSONObject("getPasswordKeyRspMsg").getJSONObject(
								"msgrsp");
				String retcode = memberBindRspMsg.getString("retcode");
				String retshow = memberBindRspMsg.getString("retshow");
				// On 0000 the id and keystr are stored in bundle as keyId and keystr, so the
				// password request can carry them, and keystr becomes the field's cipher key; any
				// other code shows retshow. Missing JSON keys throw a JSONException, which is
				// caught and printed.
				if ("0000".equals(retcode)) {

					String id = memberBindRspMsg.getString("id");
					String keystr = memberBindRspMsg.getString("keystr");
					bundle.putString("keyId", id);
					bundle.putString("keystr", keystr);
					payPwdEt.setCipherKey(keystr);
				} else {
					Utils.ToastCenter(getApplicationContext(), retshow);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * 发送校验登录密码请求
	 */
	JsonHttpResponseHandler CLPhttpHandle = new JsonHttpResponseHandler() {
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		};

		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, org.json.JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析会员验证返回报文" + errorResponse, throwable.toString());
			DownLoadDialog.dismissProgressDialog();
		};

		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("onfailure====" + responseString, throwable.toString());
		};

		public void onFinish() {
			super.onFinish();
			Log.i("info", "onFinish");
		};

		public void onSuccess(int statusCode, Header[] headers,
				JSONObject jsonBaes) {
			super.onSuccess(statusCode, headers, jsonBaes);
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(jsonBaes);
			Log.i("校验登录密码返回报文:encryptStr", decryptStr);
			// An empty decrypted reply returns here, before the dismiss call below, so the
			// progress dialog stays open.
			if (TextUtils.isEmpty(decryptStr)) {
				return;
			}
			try {
				DownLoadDialog.dismissProgressDialog();
				// 用于获取返回码和返回描述
				JSONObject memberBindRspMsg = new JSONObject(decryptStr)
						.getJSONObject("memberBindRspMsg").getJSONObject(
								"msgrsp");
				String retcode = memberBindRspMsg.getString("retcode");
				String retshow = memberBindRspMsg.getString("retshow");
				// 返回码是0000时，代表校验通过
				if ("0000".equals(retcode)) {
					resultCode = 1;
					// startInt 为 1 时跳转到 e贷界面
					int startInt = bundle.getInt("startInt");
					// getInt returns 0 when startInt is absent, so only an explicit 1 takes this
					// route.
					if (1 == startInt) {
						Intent intent = new Intent();
						intent.setClass(PopupCheckpwdKeyBoardActivity.this,
								PopupEDaiActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
						return;
					}

					// When the reply has balanceAvailable, ParsingMemberMsg builds the bundle that
					// is forwarded from the reply; otherwise the current bundle goes on as it is.
					if (!memberBindRspMsg.isNull("balanceAvailable")) {
						ParsingMemberMsg pmm = new ParsingMemberMsg(
								memberBindRspMsg, false,
								PopupCheckpwdKeyBoardActivity.this);
						sendIntent(pmm.parsingMemberMsg(bundle));
						return;
					}
					sendIntent(bundle);
				} else if ("0001".equals(retcode)) {
					Utils.ErrorClossDialog(PopupCheckpwdKeyBoardActivity.this,
							retshow);
					return;
				} else if ("0005".equals(retcode)) {
					Utils.pwdErrorDialog(PopupCheckpwdKeyBoardActivity.this,
							retshow);
					return;
				} else if ("0051".equals(retcode)) {
					Utils.pwdErrorReturnDialog(
							PopupCheckpwdKeyBoardActivity.this,
							"您的支付密码已被锁定，请去电脑端找回密码或者您还可以选择其他付款方式！", bundle);
					return;
				} else {
					Utils.ToastCenter(getApplicationContext(), retshow);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * 根据 jfIntent、flag 和 payTypeCredit 跳转到对应的界面
	 * 
	 * @param bundle
	 *            跳转时携带的参数
	 */
	protected void sendIntent(Bundle bundle) {
		// jfIntent 不为 "0" 时跳转到 IModeLife 列表界面
		if (!"0".equals(bundle.getString("jfIntent"))) {

			if (bundle == null) {
				Utils.promptDialog(this, "您的操作已超时，请重新发起支付！");
				return;
			}
			Intent intent = new Intent();
			intent.setClass(PopupCheckpwdKeyBoardActivity.this,
					PopupPaySelectIModeLifeListActivity.class);
			bundle.putBoolean("loginFlag", false);
			bundle.putBoolean("touristFlag", true);
			bundle.putInt("resultCode", resultCode);
			intent.putExtras(bundle);
			startActivity(intent);

			finish();

			return;
		}

		// Here flag is read from the parameter bundle, while payTypeCredit comes from the field.
		// For example, when flag is 1, payTypeCredit is 0008 and Common.list is empty, the
		// add-card screen opens with isCredit set on this.bundle. A non-empty list, or any other
		// payTypeCredit, leads to the pay-way selector.
		if (!"0".equals(bundle.getString("flag"))) {
			if (bundle == null) {
				Utils.promptDialog(this, "您的操作已超时，请重新发起支付！");
				return;
			} else if ("0008".equals(payTypeCredit)) {
				if (Common.list.size() == 0) {
					if (this.bundle == null) {
						Utils.promptDialog(this, "您的操作已超时，请重新发起支付！");
					} else {
						this.bundle.putBoolean("isCredit", true);
						Intent intent = new Intent();
						intent.setClass(PopupCheckpwdKeyBoardActivity.this,
								PopupAddBankCardNumberActivity.class);
						intent.putExtras(this.bundle);
						startActivity(intent);
					}
				} else {
					// Every forwarding route except the add-card one sets loginFlag false,
					// touristFlag true and resultCode before starting the next activity.
					Intent intent = new Intent();
					intent.setClass(PopupCheckpwdKeyBoardActivity.this,
							PopupSelectorPayWayActivity.class);
					bundle.putBoolean("loginFlag", false);
					bundle.putBoolean("touristFlag", true);
					bundle.putInt("resultCode", resultCode);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			} else {
				Intent intent = new Intent();
				intent.setClass(PopupCheckpwdKeyBoardActivity.this,
						PopupSelectorPayWayActivity.class);
				bundle.putBoolean("loginFlag", false);
				bundle.putBoolean("touristFlag", true);
				bundle.putInt("resultCode", resultCode);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			finish();

			return;
		} else  {
			// When flag is 0, the password-details screen is opened instead.
			if (bundle == null) {
				Utils.promptDialog(this, "您的操作已超时，请重新发起支付！");
				return;
			}
			Intent intent = new Intent();
			intent.setClass(PopupCheckpwdKeyBoardActivity.this,
					PopupPayPwdDetailsActivity.class);
			bundle.putBoolean("loginFlag", false);
			bundle.putBoolean("touristFlag", true);
			bundle.putInt("resultCode", resultCode);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();

		}

	}

}
