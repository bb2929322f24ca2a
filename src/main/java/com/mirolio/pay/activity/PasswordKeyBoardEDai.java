/*
 * Runs a payment step that collects a password through a secure keyboard and submits it as a loan
 * payment. Tapping pay first requests a key factor from the server; on success the response
 * handler stores the key in the shared bundle and posts a message to mHandler. The handler
 * validates the password length, stores its AES ciphertext in the bundle, shows a hint dialog and
 * sends the payment request. The payment handler maps the return code to a prompt dialog or to
 * PayFinishActivity, and the isClose flag tells the hint dialog's listener whether closing should
 * also open the result page.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.passguard.PassGuardEdit;

import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.mirolio.pay.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.DialogEdaiHint;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密码控件
 */
public class PasswordKeyBoardEDai extends Activity {
	/**
	 * Log tag for the response handlers; the onStart logs use the literal tag "info" instead.
	 */
	protected String TAG = PasswordKeyBoardEDai.class.getSimpleName();
	private AlertDialog dlg;
	private PassGuardEdit payPwdEt;
	private Button payBtn;
	/**
	 * Written only by check(): true when the typed password passes both length checks.
	 */
	private boolean payFlag;
	private String payPassword;
	private DialogEdaiHint dialogEdaiHint;
	/**
	 * Kept as fields so onPause can cancel any request still pending when the activity leaves the
	 * foreground.
	 */
	private AsyncHttpClient client_getPasswordKey, client_plugPay = null;;

	/**
	 * Extras from the launching intent. It is filled with keyId, keystr, payPassword, paymsg and
	 * isSuc along the way and forwarded whole to PayFinishActivity.
	 */
	private Bundle bundle;
	// 支付是否关闭flag
	private boolean isClose;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
				"keyback_paypwd_dialog"));
		Utils.addActivity(this);
		// Must be read before initViews, because initPassGuard reads license and keystr from this
		// bundle.
		bundle = getIntent().getExtras();
		initViews();
		listener();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (client_getPasswordKey != null) {
			System.out.println("========================client_getPasswordKey退出成功！");
			// Cancelling means a late response no longer reaches a handler that would touch this
			// activity's views or start activities from it.
			client_getPasswordKey.cancelAllRequests(true);
		}
		if (client_plugPay != null) {
			System.out.println("========================client_plugPay退出成功！");
			client_plugPay.cancelAllRequests(true);
		}
	}

	/**
	 * 初始化界面控件和相关内容
	 * 
	 */
	private void initViews() {
		((TextView) findViewById(MResource.getIdByName(getApplicationContext(),
				"id", "pay_self_title_name_tx"))).setText("请输入支付密码");

		((LinearLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_self_goback_lay")))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ignores repeated taps that come too quickly, so one tap closes the page
						// once.
						if (Utils.isFastClick())return;
						finish();
					}
				});
		payPwdEt = ((PassGuardEdit) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"bankcard_add_set_code_text_et2")));
		payBtn = ((Button) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"bankcard_add_set_code_next_btn")));

		// Runs after payPwdEt is assigned, since it configures that view.
		initPassGuard();
	}

	/**
	 * 事件控制
	 */
	private void listener() {
		payBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards against double submission, which would open two progress dialogs and send
				// two key requests.
				if (Utils.isFastClick())return;
				// The progress dialog is dismissed by the key-factor response handler on both
				// success and failure.
				DownLoadDialog.showMyProgressDialog(PasswordKeyBoardEDai.this, "百合易付");
				//请求获取密码控件加密因子
				GetPasswordKeyReqMsg(getApplicationContext());
			}

		});
	}

	/**
	 * Empty input and input of 1 to 5 characters each show their own toast and leave payFlag
	 * false; for example, 4 characters fail the second test. Six or more, up to the keyboard's
	 * maximum of 20, pass.
	 */
	protected void check() {
		payFlag = true;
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
	 * 获取密码控件因子回调
	 */
	JsonHttpResponseHandler GPKhttpHandle = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i(TAG, "onfailure====解析获取密码控件加密因子返回报文"
					+ errorResponse);
			Utils.ErrorClossDialog(PasswordKeyBoardEDai.this,
					"连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
							  String responseBody, Throwable error) {
			super.onFailure(statusCode, headers, responseBody, error);
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}

		// Decrypts the body, then reads getPasswordKeyRspMsg.msgrsp. Only retcode "0000" stores id
		// and keystr and continues to mHandler; any other code just toasts retshow. A parse error
		// is only printed, so the user sees no message.
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			DownLoadDialog.dismissProgressDialog();
				String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
				// Logs only the length of the decrypted text, not its content.
				Log.i(TAG, "获取密码控件加密因子返回报文:encryptStr" + decryptStr.length());
				try {
					JSONObject jsonobj = new JSONObject(decryptStr).getJSONObject("getPasswordKeyRspMsg").getJSONObject("msgrsp");
					String retcode = jsonobj.getString("retcode");
					String retshow = jsonobj.getString("retshow");
					if ("0000".equals(retcode)) { // 根据返回码判断
						String idStr = jsonobj.getString("id");
						String keyStr = jsonobj.getString("keystr");
						bundle.putString("keyId", idStr);
						bundle.putString("keystr", keyStr);
						// what = 1 is the only case mHandler handles.
						Message message = new Message();
						message.what = 1;
						mHandler.sendMessage(message);
					} else {
						Utils.ToastCenter(getApplicationContext(), retshow);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
	};
	/**
	 * Built during construction without a Looper argument, so it runs callbacks on the thread that
	 * created the activity.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// An empty key factor stops the flow here with a toast, and no payment request is
				// sent.
				if(!TextUtils.isEmpty(bundle.getString("keystr"))){
					// The server key must be set before getAESCiphertext, so the ciphertext is
					// made with the key whose id travels as keyId.
					payPwdEt.setCipherKey(bundle.getString("keystr"));
					check();
					// A failed length check ends here, before the hint dialog and the payment
					// request.
					if (!payFlag) break;
					if (payFlag) {
						// 密码加密后的密文
						payPassword = payPwdEt.getAESCiphertext();
						// 支付密码
						bundle.putString("payPassword",payPassword);
					}
					dialogEdaiHint = new DialogEdaiHint(PasswordKeyBoardEDai.this);
					dialogEdaiHint.showDialogView(new DialogEdaiHint.DialogDissmissListener() {
						@Override
						public void resultListener() {
							// isClose is true only after the payment request failed, so in that
							// case closing the dialog opens the result page with isSuc "2".
							if (isClose) {
								Intent intent = new Intent();
								bundle.putString("isSuc", "2");
								intent.putExtras(bundle);
								intent.setClass(PasswordKeyBoardEDai.this,PayFinishActivity.class);
								startActivity(intent);
							}
						}
					});
					//支付请求
					GetEloanHandlingReq(getApplicationContext(),bundle);
				}else{
					Utils.ToastCenter(getApplicationContext(), "密码因子获取为空，请重新发起支付！");
				}
				break;
			}
			return false;
		}
	});
	/**
	 * 支付结果回调
	 */
	JsonHttpResponseHandler PPhttpHandle = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			// isClose is set before the dismiss, so the dialog listener reads true and routes to
			// the failure result page.
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i(TAG, "onfailure====解析百合e贷-贷款申请返回报文" + errorResponse
					+ throwable.toString());
			Utils.ToastCenter(getApplicationContext(), "连接超时,请检查您的网络。请查看订单详情!");
			isClose = true;
			if (dialogEdaiHint != null)
				dialogEdaiHint.dissmissDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
							  String responseBody, Throwable error) {
			super.onFailure(statusCode, headers, responseBody, error);

		}

		@Override
		public void onFinish() {
			super.onFinish();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i(TAG, "百合e贷-贷款申请返回报文:encryptStr" + decryptStr);
			try {
				// Cleared before the dismiss so the dialog listener does not open a second result
				// page; the return code below decides navigation.
				isClose = false;
				if (dialogEdaiHint != null)
					dialogEdaiHint.dissmissDialog();
				JSONObject jsonobj = new JSONObject(decryptStr)
						.getJSONObject("baiHeELoanPayRspMsg").getJSONObject(
								"msgrsp");
				String retcode = jsonobj.getString("retcode");
				String retshow = jsonobj.getString("retshow");
				// Stored before branching, so each PayFinishActivity launch below carries the
				// server's message.
				bundle.putString("paymsg",retshow);
				final Intent intent = new Intent();
				// 根据返回码判断
				if("非单一订单不能进行混合积分支付".equals(retshow)){
					Utils.pwdErrorDialog(PasswordKeyBoardEDai.this, retshow);
				}else if ("0000".equals(retcode)) {
					if(bundle == null){
						Utils.promptDialog(PasswordKeyBoardEDai.this, "您的操作已超时，请重新发起支付！");
					}else{
						bundle.putString("isSuc", "1");
						bundle.putString("title", "支付成功");
						intent.putExtras(bundle);
						intent.setClass(PasswordKeyBoardEDai.this,
								PayFinishActivity.class);
						startActivity(intent);
					}
				} else if ("01102".equals(retcode)) {
					Utils.promptDialog(PasswordKeyBoardEDai.this, retshow);
				} else if ("1030".equals(retcode)) { // 支付密码错误，直接提示用户
					Utils.pwdErrorDialog(PasswordKeyBoardEDai.this, retshow);
				} else if ("0311".equals(retcode)) {
					// The bundle is passed on with the locked-password notice.
					Utils.pwdErrorReturnDialog(PasswordKeyBoardEDai.this,
							"您的支付密码已被锁定，您还可以选择其他付款方式！",bundle);
				} else if ("7000".equals(retcode)) {
					if(bundle == null){
						Utils.promptDialog(PasswordKeyBoardEDai.this, "您的操作已超时，请重新发起支付！");
					}else{
						bundle.putString("isSuc", "3");
						intent.putExtras(bundle);
						intent.setClass(PasswordKeyBoardEDai.this,
								PayFinishActivity.class);
						startActivity(intent);
					}
				} else {// 其他返回码按支付失败处理
					if(bundle == null){
						Utils.promptDialog(PasswordKeyBoardEDai.this, "您的操作已超时，请重新发起支付！");
					}else{
						bundle.putString("isSuc", "2");
						intent.putExtras(bundle);
						intent.setClass(PasswordKeyBoardEDai.this,
								PayFinishActivity.class);
						startActivity(intent);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 请求获取密码控件加密因子
	 * @param context
	 */
	private void GetPasswordKeyReqMsg(Context context) {
		// The request body is built from the current bundle contents.
		String getPasswordKeyStr = GetHeadMsg.GetPasswordKeyReqMsg("getPasswordKeyReqMsg", bundle, context).toString();
		try {
			client_getPasswordKey = AsyncHttpUtils.getHttpClient();
			client_getPasswordKey.setTimeout(20000);
			// 设置重试次数
			client_getPasswordKey.setMaxRetriesAndTimeout(1, 10000);
			// The response is routed to GPKhttpHandle.
			AsyncHttpUtils.post(context, getPasswordKeyStr, GPKhttpHandle, Common.GETPASSWORDKEYSTR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 初始化密码控件
	 * 
	 */
	private void initPassGuard() {
		// License comes from the launching extras and is set on the class before this view is
		// configured.
		PassGuardEdit.setLicense(bundle.getString("license"));
		payPwdEt.setEncrypt(true);// 启用加密
		// The launching extras may hold no keystr yet; the handler replaces it with the server key
		// before encrypting.
		payPwdEt.setCipherKey(bundle.getString("keystr"));// 设置加密串
		// Twenty is the upper bound; check() enforces the lower bound of six.
		payPwdEt.setMaxLength(20);
		payPwdEt.setButtonPress(true);
		payPwdEt.setReorder(PassGuardEdit.KEY_CHAOS_SWITCH_VIEW);
		// Called after all the setters above, so the keyboard opens with that configuration.
		payPwdEt.initPassGuardKeyBoard();// 完成初始化调用此函数弹出密码键盘
		payPwdEt.setWatchOutside(true);// 监听外部view被touch
	}

	/**
	 * 百合e贷---支付申请
	 * 
	 * @param context
	 * @param bundle
	 */
	private void GetEloanHandlingReq(Context context,Bundle bundle) {
		String payStr = GetHeadMsg.GetEloanHandlingReq("baiHeELoanPayReqMsg",
				bundle, context).toString();
		try {
			client_plugPay = AsyncHttpUtils.getHttpClient();
			// No timeout or retry is set on this client, unlike the key-factor request; the
			// response goes to PPhttpHandle.
			AsyncHttpUtils.post(context,
					payStr, PPhttpHandle, Common.ELOANHANDLING);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a still-open hint dialog from outliving its activity window.
		if (dialogEdaiHint != null)
			dialogEdaiHint.dissmissDialog();
	}
}
