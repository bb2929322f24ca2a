/*
 * Takes a payment password on a PassGuardEdit secure keypad and submits it in two network round
 * trips. Tapping pay first posts a request for an encryption key. On success the key id and key
 * string go into the shared extras bundle, and a what=1 message to mHandler sets the key on the
 * field, checks the length, stores the encrypted password and posts the payment request. The
 * payment reply's retcode then picks either a dialog or a launch of PayFinishActivity carrying the
 * bundle and an "isSuc" marker. onPause cancels the requests of both HTTP clients.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordKeyBoard extends Activity {
	private String platTransNo;
	private String payServiceType;
	private String isBalance;
	private String payPassword;
	private String url = "";
	/**
	 * Reference to the payment client, kept so onPause can cancel its requests.
	 */
	private AsyncHttpClient client_plugPay = null;
	private Bundle bundle = null;
	private SharedPreferences sp;
	private String flag;
	private AlertDialog dlg;
	private PassGuardEdit payPwdEt;
	private Button payBtn;
	/**
	 * Written only by check(): true when the entered password is 6 to 20 characters long.
	 */
	private boolean payFlag;
	private String UPPayStr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MResource.getIdByName(getApplicationContext(),"layout","keyback_paypwd_dialog"));
		Utils.addActivity(this);
		// The extras bundle is the state every step shares: later steps add keyId, keystr,
		// payPassword, paymsg, isSuc and title to it, send it with the payment request and pass it
		// on to PayFinishActivity.
		bundle = getIntent().getExtras();
		platTransNo = bundle.getString("platTransNo");
		flag = bundle.getString("flag");
		isBalance = bundle.getString("isBalance");
		UPPayStr = bundle.getString("UPPayStr");
		initViews();
		listener();
	}
	
	@Override  
	protected void onPause() {
		super.onPause();
		 // 停止网络访问
		 if(client_getPasswordKey != null){
	 		    System.out.println("========================client_getPasswordKey退出成功！");
	 		    client_getPasswordKey.cancelAllRequests(true); 
		 }
		 
		 if(client_plugPay != null){
		 		    System.out.println("========================client_plugPay退出成功！");
		 		   client_plugPay.cancelAllRequests(true); 
			 }
	}

	private void initViews(){
		TextView pay_self_title_name_tx = (TextView) findViewById(MResource
				.getIdByName(getApplicationContext(), "id", "pay_self_title_name_tx"));
		pay_self_title_name_tx.setText("请输入支付密码");

		LinearLayout pay_self_goback_lay = (LinearLayout) findViewById(MResource
				.getIdByName(getApplicationContext(), "id", "pay_self_goback_lay"));
		pay_self_goback_lay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) {
					return;
				}
				finish();
			}
		});
		
		payPwdEt = (PassGuardEdit) findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_set_code_text_et2"));
		payBtn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_set_code_next_btn"));
		// Has to run after payPwdEt is found and after the bundle is read, because it reads
		// "license" and "keystr" from the bundle.
		initPassGuard(); // 密码控件初始化
	
	}
	
	private void listener(){
		payBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) {
					return;
				}
				DownLoadDialog.showMyProgressDialog(PasswordKeyBoard.this, "百合易付");
				// No length check happens here; the key is fetched first, and check() runs only
				// once the key arrives in mHandler.
				GetPasswordKeyReqMsg(getApplicationContext());
			}
		});
	}
	
	// 参数校验
	protected void check() {
		// Reset to true on each call so an earlier rejection does not block a later try. For
		// example, length 0 gives the empty-password toast, length 4 the too-short toast, and
		// length 6 passes; 20 is the upper limit set in initPassGuard.
		payFlag = true;
		if (payPwdEt.getLength() == 0) {
			Utils.ToastCenter(getApplicationContext(), "支付密码不能为空！");
			payFlag = false;
			return;
		}
		if (payPwdEt.getLength() < 6) {
			Utils.ToastCenter(getApplicationContext(), "支付密码长度不能低于6位！");
			payFlag = false;
			return;
		}

	}
	
	/**
	 * Built during construction on the main thread, so it uses that thread's looper. It acts only
	 * on what == 1 and returns false either way.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			if (msg.what == 1) {
				
				// "keystr" was just overwritten from the key response, so an empty value here
				// means the server sent an empty key.
				if(!TextUtils.isEmpty(bundle.getString("keystr"))){
					// 设置密码控件加密因子
					payPwdEt.setCipherKey(bundle.getString("keystr"));
					check();
					if (payFlag) {
						// 获取密码控件加密密码
						payPassword = payPwdEt.getAESCiphertext();
						bundle.putString("payPassword", payPassword);
						// Second progress dialog, for the payment request; PPhttpHandle dismisses
						// it.
						DownLoadDialog.showMyProgressDialog(PasswordKeyBoard.this, "百合易付");
						GetPlugPayReq(getApplicationContext(),bundle);
					}
				 }else{
					 Utils.ToastCenter(getApplicationContext(), "密码因子获取为空，请重新发起支付！");
				 }
				
			}
			return false;
		}
	});
	
	
	private AsyncHttpClient client_getPasswordKey;  
	private void GetPasswordKeyReqMsg(Context context) {
		String passwordKeyReqMsg = GetHeadMsg.GetPasswordKeyReqMsg(
				"getPasswordKeyReqMsg", bundle, context).toString();
		
		try {
			// These settings go on the client from AsyncHttpUtils.getHttpClient(), and this
			// reference is the one onPause cancels.
			client_getPasswordKey = AsyncHttpUtils.getHttpClient();
			client_getPasswordKey.setTimeout(20*1000);
			client_getPasswordKey.setMaxRetriesAndTimeout(1,10*1000);
			AsyncHttpUtils.post(context, passwordKeyReqMsg, GPKhttpHandle,Common.GETPASSWORDKEYSTR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 密码控件初始化
	 */
	private void initPassGuard() {
		// 密码控件初始化 传入license
		PassGuardEdit.setLicense(bundle.getString("license"));
		// 设置控件加密模式
		payPwdEt.setEncrypt(true);

		// 设置密码控件加密因子
		payPwdEt.setCipherKey(bundle.getString("keystr"));
		// 设置最大密码长度，此处设置20位
		payPwdEt.setMaxLength(20);
		payPwdEt.setButtonPress(true);
		// 设置开启乱序功能
		payPwdEt.setReorder(PassGuardEdit.KEY_CHAOS_SWITCH_VIEW);
		// 初始化点击弹出软键盘
		payPwdEt.initPassGuardKeyBoard();
		// 设置密码控件键盘外事件
		payPwdEt.setWatchOutside(true);
	}
	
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
			Utils.ErrorClossDialog(PasswordKeyBoard.this, "连接超时,请检查您的网络。请查看订单详情!");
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
			// The response body is decrypted before parsing; the log records only the length of
			// the decrypted text.
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("获取密码控件加密因子返回报文:encryptStr", String.valueOf(decryptStr.length()));
			try {
				JSONObject decryptStrJson = new JSONObject(decryptStr);
				// Expects getPasswordKeyRspMsg.msgrsp with retcode, retshow, id and keystr; a
				// missing key throws JSONException, which is only printed.
				JSONObject passwordKeyRspMsg = decryptStrJson.getJSONObject("getPasswordKeyRspMsg");
				JSONObject msgrsp = passwordKeyRspMsg.getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retcode");
				String retshow = msgrsp.getString("retshow");
				
				// Only "0000" goes on to payment; any other code shows retshow as a toast and
				// stops.
				if("0000".equals(retcode)){
					String id = msgrsp.getString("id");
					String keystr = msgrsp.getString("keystr");
					bundle.putString("keyId", id);
					bundle.putString("keystr", keystr);
					
					// Passing a message hands the payment step to mHandler instead of running it
					// inside this HTTP callback.
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
				}else {
					Utils.ToastCenter(getApplicationContext(), retshow);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	};


	private void GetPlugPayReq(Context context, Bundle bundle) {

		String plugPayReqMsg = GetHeadMsg.GetPlugPayReq(
				"plugPayReqMsg", bundle, context).toString();
		
		try {
			client_plugPay = AsyncHttpUtils.getHttpClient();
			client_plugPay.setTimeout(20*1000);
			client_plugPay.setMaxRetriesAndTimeout(1,10*1000);
			AsyncHttpUtils.post(context, plugPayReqMsg, PPhttpHandle,Common.PAYNUMBERNO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	JsonHttpResponseHandler PPhttpHandle = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析付款详情支付返回报文" + errorResponse, throwable.toString());
			Utils.cacelPayDialog(PasswordKeyBoard.this, "连接超时,请检查您的网络。请查看订单详情!");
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
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("付款详情支付请求认证返回报文:encryptStr", decryptStr);
			try {
				// The dialog is dismissed before parsing, so it closes even when the reply cannot
				// be parsed.
				DownLoadDialog.dismissProgressDialog();
				JSONObject decryptStrJson = new JSONObject(decryptStr);
				JSONObject plugPayRspMsg = decryptStrJson.getJSONObject("plugPayRspMsg");
				JSONObject msgrsp = plugPayRspMsg.getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retcode");
				String retshow = msgrsp.getString("retshow");
				// 把服务器返回的支付结果返回给付款详情
				bundle.putString("paymsg", retshow);
				Intent intent = new Intent();
				// This exact message text is checked before retcode, so it always shows
				// pwdErrorDialog, whatever the code.
				if("非单一订单不能进行混合积分支付".equals(retshow)){
					
					Utils.pwdErrorDialog(PasswordKeyBoard.this, retshow);
					
				}else{
						
						// "0000" opens PayFinishActivity with isSuc "1" and a title; "7000" opens
						// it with "3"; "01102", "1030" and "0311" show dialogs and stay on this
						// screen; any other code, for example "9999", opens it with "2".
						if ("0000".equals(retcode)) {
							if (bundle == null) {
								Utils.promptDialog(PasswordKeyBoard.this, "您的操作已超时，请重新发起支付！");
							} else {
								bundle.putString("isSuc", "1");
								bundle.putString("title", "支付成功");
								intent.putExtras(bundle);
								intent.setClass(PasswordKeyBoard.this, PayFinishActivity.class);
								startActivity(intent);
							}
						} else if ("01102".equals(retcode)) {
							Utils.promptDialog(PasswordKeyBoard.this, retshow);
		
						} else if ("1030".equals(retcode)) {
							Utils.pwdErrorDialog(PasswordKeyBoard.this, retshow);
		
						} else if ("0311".equals(retcode)) {
							// The bundle is passed to this dialog, so it receives the whole
							// payment context.
							Utils.pwdErrorReturnDialog(PasswordKeyBoard.this, "您的支付密码已被锁定，您还可以选择其他付款方式！", bundle);
		
						} else if ("7000".equals(retcode)) {
							if (bundle == null) {
								Utils.promptDialog(PasswordKeyBoard.this, "您的操作已超时，请重新发起支付！");
							} else {
								bundle.putString("isSuc", "3");
								intent.putExtras(bundle);
								intent.setClass(PasswordKeyBoard.this, PayFinishActivity.class);
								startActivity(intent);
							}
						} else {
							if (bundle == null) {
								Utils.promptDialog(PasswordKeyBoard.this, "您的操作已超时，请重新发起支付！");
							} else {
								bundle.putString("isSuc", "2");
								intent.putExtras(bundle);
								intent.setClass(PasswordKeyBoard.this, PayFinishActivity.class);
								startActivity(intent);
							}
						}
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	};
	
	
}
