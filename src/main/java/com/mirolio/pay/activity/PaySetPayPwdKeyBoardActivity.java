/*
 * Collects a new payment password twice through two PassGuardEdit fields and forwards the
 * ciphertext in a bundle to SetTheSecurityProblemActivity. onCreate reads the extras into bundle,
 * shows a progress dialog and posts a key request. On a "0000" reply, GPKhttpHandle stores keyId
 * and keystr in bundle, and initPassGuard configures both fields with keystr. The sure button runs
 * check, which sets payFlag, and forwards only for certain checkMemberAndBind codes. The static
 * instance lets other code call GetSendCodeHttp, whose handler opens PayCheckNoteActivity with the
 * same bundle on success, and onPause cancels requests on both clients.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

/**
 * 设置支付密码页面
 */
public class PaySetPayPwdKeyBoardActivity extends Activity {
	private LinearLayout goback;
	
	private PassGuardEdit payPwdEt;			//支付密码
	private PassGuardEdit paySurePwdEt;		//确认支付密码
	
	private Button sureBtn;					//确定
	private ProgressBar pb;
	private WebView mWebView;
	
	private SharedPreferences sp;
	private String checkMemberAndBind;		//首次绑卡返回码
	private String platTransNo;				//平台交易流水号
	private String url="";
	private String seqid;					//信息流水序号
	private String seqToken;
	
	private Bundle bundleUrl;
	private boolean flag = true;
	
	/**
	 * Shared state for the whole screen: it starts as the intent extras, gains keyId, keystr and
	 * paypass on this screen, and seqid and seqToken in SendCodeHandler; GetSendCodeHttp swaps in
	 * the caller's bundle.
	 */
	private Bundle bundle;
	/**
	 * Holds the result of the latest check call; the sure button reads it right after calling
	 * check.
	 */
	private boolean payFlag;
	private boolean agreeFlag;
	private boolean loginFlag;

	// 快捷支付发短信步骤
	private AsyncHttpClient client_quickPaySendCode = null;

	// 加密控见数据包
	private AsyncHttpClient client_getPasswordKey;

	/**
	 * Set in onCreate to the most recently created instance; no code in this class clears it.
	 */
	static PaySetPayPwdKeyBoardActivity instance;	//SetTheSecurityProblemActivity 经它获取验证码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "pay_set_pay_pwd"));
		Utils.addActivity(this);
		instance = this;
		
		bundle = new Bundle();
		// Replaces the Bundle just created; the intent must carry extras, because the following
		// getString calls have no null check.
		bundle = getIntent().getExtras();
		checkMemberAndBind = bundle.getString("checkMemberAndBind");
		platTransNo = bundle.getString("platTransNo");
		loginFlag = bundle.getBoolean("loginFlag");
		// Dismissed by GPKhttpHandle, either in onSuccess or in the JSONObject onFailure overload.
		DownLoadDialog.showMyProgressDialog(PaySetPayPwdKeyBoardActivity.this, "云帆支付");
		GetPasswordKeyReqMsg(getApplicationContext()); //加密控见数据包申请

		// The response handler reaches initPassGuard, which uses the two password fields that
		// setViews assigns.
		setViews();
		setListener();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, including when this screen starts another activity, so any request
		// still in flight at that moment is cancelled.
		if (client_getPasswordKey != null) {
			System.out.println("========================client_getPasswordKey退出成功！");
			client_getPasswordKey.cancelAllRequests(true);
		}
		if (client_quickPaySendCode != null) {
			System.out.println("========================client_quickPaySendCode退出成功！");
			client_quickPaySendCode.cancelAllRequests(true);
		}
	}
	
	private void setViews() {
		goback = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_goback_lay"));
		((TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_title_name_tx"))).setText(MResource.getIdByName(getApplicationContext(), "string", "pay_set_pay_pwd_title"));
		
		payPwdEt = (PassGuardEdit) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_set_pay_pwd_loginpassword_et"));
		paySurePwdEt = (PassGuardEdit) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_set_pay_pwd_password_again_et"));
		sureBtn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_set_pay_pwd_btn"));
	}

	private void setListener() {
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Utils.isFastClick()) return;
				finish();
			}
		});
		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Utils.isFastClick()) return;
				// check reports through the payFlag field rather than a return value, so it must
				// run before payFlag is read.
				check();
				if (payFlag) {
					//支付密码
					bundle.putString("paypass", payPwdEt.getAESCiphertext());
					//登录密码
					bundle.putString("loginpass", "");
					// Forwards for "9997" always, and for "9100", "9200" or "9300" only when
					// loginFlag is true. For example, "9100" with loginFlag false passes check and
					// writes paypass into bundle, then does nothing more.
					if("9997".equals(checkMemberAndBind) ||
							("9100".equals(checkMemberAndBind) && loginFlag) ||
								("9200".equals(checkMemberAndBind) && loginFlag) ||
									("9300".equals(checkMemberAndBind) && loginFlag)){
						Intent intent = new Intent(PaySetPayPwdKeyBoardActivity.this, SetTheSecurityProblemActivity.class);
						intent.putExtras(bundle);
						// bundle carries the original extras plus whatever the key response added,
						// such as keyId and keystr.
						startActivity(intent);
					}
				}
			}
		});
	}
	
	/**
	 * The tests run in a fixed order and stop at the first failure, which shows its message and
	 * leaves payFlag false. For example, a first field of "abc12" passes the empty test and fails
	 * the length-6 test before any pattern check.
	 */
	protected void check() {
		payFlag = true;
		if(payPwdEt.getLength()==0){
			Utils.ToastCenter(getApplicationContext(), "支付密码不能为空！");
			payFlag = false;
			return;
		}
		if(paySurePwdEt.getLength()==0){
			Utils.ToastCenter(getApplicationContext(), "确认支付密码不能为空！");
			payFlag = false;
			return;
		}
		if(payPwdEt.getLength()<6){
			Utils.ToastCenter(getApplicationContext(), "支付密码长度不能低于6位！");
			payFlag = false;
			return;
		}
		if(paySurePwdEt.getLength()<6){
			Utils.ToastCenter(getApplicationContext(), "确认支付密码长度不能低于6位！");
			payFlag = false;
			return;
		}
		// checkMatch applies the match pattern set in initPassGuard: 6 to 14 letters and digits,
		// with at least one of each.
		if(payPwdEt.checkMatch()==false){
			Utils.ToastCenter(getApplicationContext(), "支付密码请使用数字加字母的组合形式，长度为6-14位！");
			payFlag = false;
			return;
		}
		if(paySurePwdEt.checkMatch()==false){
			Utils.ToastCenter(getApplicationContext(), "确认支付密码请使用数字加字母的组合形式，长度为6-14位！");
			payFlag = false;
			return;
		}
		String paypass = payPwdEt.getAESCiphertext();
		String surePaypass = paySurePwdEt.getAESCiphertext();
		// The two entries are compared as the ciphertexts from getAESCiphertext, not as plain
		// text.
		if (!(paypass.equals(surePaypass))) {
			Utils.ToastCenter(getApplicationContext(), "两次输入密码不一致！");
			payFlag = false;
			return;
		}
	}
	
	// 加密控见初始化 JsonHttpResponseHandler
	JsonHttpResponseHandler GPKhttpHandle = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析获取密码控件加密因子返回报文" + errorResponse, throwable.toString());
			// Opens Utils.ErrorClossDialog with a timeout message, then removes the progress
			// dialog shown in onCreate.
			Utils.ErrorClossDialog(PaySetPayPwdKeyBoardActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			DownLoadDialog.dismissProgressDialog();
			// 解密报文数据
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			// 报文含加密因子，只记录长度
			Log.i("获取密码控件加密因子返回报文:encryptStr", String.valueOf(decryptStr.length()));
			try {
				// Expects getPasswordKeyRspMsg.msgrsp with retcode and retshow; a missing key
				// throws a JSONException, which is only printed and leaves the password fields
				// unconfigured.
				JSONObject jsonobjectvale = new JSONObject(decryptStr).getJSONObject("getPasswordKeyRspMsg").getJSONObject("msgrsp");
				String retcode = jsonobjectvale.getString("retcode");
				String retshow = jsonobjectvale.getString("retshow");
				// Only "0000" configures the fields; any other code shows retshow in a toast and
				// leaves the fields unconfigured.
				if ("0000".equals(retcode)) {
					// 密码控件加密因子
					String id = jsonobjectvale.getString("id");
					String keystr = jsonobjectvale.getString("keystr");
					// 压入bundle
					bundle.putString("keyId", id);
					bundle.putString("keystr", keystr);
					
					initPassGuard();
				} else {
					Utils.ToastCenter(getApplicationContext(), retshow);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 申请加密控见数据包
	 * 
	 * @param context
	 *            上下文
	 * */
	@SuppressWarnings("deprecation")
	private void GetPasswordKeyReqMsg(Context context) {
		// GetHeadMsg builds the request body from the extras held in bundle.
		String reqMsg = GetHeadMsg.GetPasswordKeyReqMsg("getPasswordKeyReqMsg", bundle, context).toString();
		try {
			client_getPasswordKey = AsyncHttpUtils.getHttpClient();
			// Sets a 20000 ms timeout, then one retry configured with 10000 ms as its second
			// argument.
			client_getPasswordKey.setTimeout(20 * 1000); // 设置链接超时
			client_getPasswordKey.setMaxRetriesAndTimeout(1, 10 * 1000);
			AsyncHttpUtils.post(context, reqMsg, GPKhttpHandle, Common.GETPASSWORDKEYSTR);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initPassGuard() {
		// The license comes from the intent extras; only keystr comes from the key response.
		PassGuardEdit.setLicense(bundle.getString("license")); // 控件license
		payPwdEt.setEncrypt(true); // 是否需要将密码加密
		paySurePwdEt.setEncrypt(true);
		payPwdEt.setCipherKey(bundle.getString("keystr")); // 随机因子
		paySurePwdEt.setCipherKey(bundle.getString("keystr"));
		payPwdEt.setMaxLength(20);
		paySurePwdEt.setMaxLength(20);
		payPwdEt.setButtonPress(true);
		paySurePwdEt.setButtonPress(true);
		payPwdEt.setReorder(cn.passguard.PassGuardEdit.KEY_CHAOS_SWITCH_VIEW);// 设置乱序
		paySurePwdEt.setReorder(cn.passguard.PassGuardEdit.KEY_CHAOS_SWITCH_VIEW);// 设置乱序
		// The input pattern filters each typed character to a letter or digit, while the match
		// pattern below judges the whole entry in check.
		payPwdEt.setInputRegex("[a-zA-Z0-9]"); // 内容过滤，只能输入数字和字母
		paySurePwdEt.setInputRegex("[a-zA-Z0-9]"); // 内容过滤，只能输入数字和字母
		// The lookaheads reject all-digit and all-letter entries, so "123456" and "abcdef" fail
		// and "abc123" passes. Input may reach 20 characters, but the {6,14} limit makes a
		// 15-character entry fail check.
		payPwdEt.setMatchRegex("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,14}$");// 设置长度6-14位 包括数字和大小写字母
		paySurePwdEt.setMatchRegex("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,14}$");// 设置长度6-14位 包括数字和大小写字母
		payPwdEt.initPassGuardKeyBoard(); // 启用密码控件键盘
		paySurePwdEt.initPassGuardKeyBoard();
		payPwdEt.setWatchOutside(true);
		paySurePwdEt.setWatchOutside(true);
	}
		
	/**
	 * 获取验证码
	 * @param context	上下文
	 * @param bundle	请求参数
	 * */
	void GetSendCodeHttp(Context context, Bundle bundle) {
		// Replaces the screen's bundle with the caller's, so SendCodeHandler adds seqid and
		// seqToken to that bundle and passes it to PayCheckNoteActivity.
		this.bundle = bundle;
		String reqMsg = GetHeadMsg.GetSendCodeReqMsg("quickPaySendCodeReqMsg", bundle, this).toString();
		try {
			client_quickPaySendCode = AsyncHttpUtils.getHttpClient();
			client_quickPaySendCode.setTimeout(20 * 1000); // 设置链接超时
			client_quickPaySendCode.setMaxRetriesAndTimeout(1, 10 * 1000);
			AsyncHttpUtils.post(context, reqMsg, SendCodeHandler, Common.SENDCODENO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	// SendCodeHandler(获取验证码)
	JsonHttpResponseHandler SendCodeHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析获取短信验证码返回报文" + errorResponse,
					throwable.toString());
			Utils.ErrorClossDialog(PaySetPayPwdKeyBoardActivity.this, "连接超时\n请检查您的网络。");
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
			System.out.println("========onFinish");
			Log.i("info", "onFinish");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			DownLoadDialog.dismissProgressDialog();

			// 解密报文数据
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "身份验证返回报文：" + decryptStr);
			
			try {
				// Expects quickPaySendCodeRspMsg.msgrsp; a JSONException is only printed, and no
				// message reaches the user.
				JSONObject jsonobjectvale = new JSONObject(decryptStr)
						.getJSONObject("quickPaySendCodeRspMsg").getJSONObject(
								"msgrsp");
				String retcode = jsonobjectvale.getString("retcode");
				String retshow = jsonobjectvale.getString("retshow");

				// seqid is stored before retcode is checked, so a failing reply still records it;
				// seqToken is stored only when seqid is present.
				if (!jsonobjectvale.isNull("seqid")) {
					bundle.putString("seqid", jsonobjectvale.getString("seqid"));
					if(!jsonobjectvale.isNull("seqToken")){
						bundle.putString("seqToken", jsonobjectvale.getString("seqToken"));
					}
				}
				if ("0000".equals(retcode)) {
					if (bundle == null) {
						Utils.promptDialog(PaySetPayPwdKeyBoardActivity.this, "您的操作已超时，请重新发起支付！");
					} else {
						// 调转页面到PayCheckNoteActivity
						Intent it = new Intent(PaySetPayPwdKeyBoardActivity.this, PayCheckNoteActivity.class);
						it.putExtras(bundle);
						startActivity(it);
					}
				} else {
					Toast.makeText(getApplicationContext(), retshow, 1000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};
		
}
