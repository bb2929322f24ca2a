/*
 * Collects a bank card number, typed in or read by a camera card scan, checks it, and asks the
 * server what type of card it is before sending the user to the next step. The confirm button runs
 * check(), which fills bankcard and xflag; on success the number goes into the shared bundle as
 * accNo, and CardInfoReqMsg posts a card-info request. That request's handler decrypts the reply
 * and calls differentCardType. Depending on the card type and on unionFleg, payTypeCredit,
 * startInt and jfIntent from the launching intent, differentCardType opens a debit or credit card
 * form, or posts a second request whose HTML reply opens UPPayWebActivity. The intent's extras
 * bundle is one object shared by every step and collects accNo, cardType, bankno, validity_flag
 * and htmlStr along the way.
 */
package com.mirolio.pay.activity.popup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.intsig.ccrengine.CCREngine;
import com.intsig.ccrengine.ISCardScanActivity;
import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.UPPayWebActivity;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.mirolio.pay.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.AddBankcardCallback;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupAddBankCardNumberActivity extends Activity {
	protected String TAG = PopupAddBankCardNumberActivity.class.getSimpleName();
	/**
	 * Holds the most recently created instance; onCreate sets it and nothing in this class clears
	 * it.
	 */
	public static PopupAddBankCardNumberActivity instance;
	private ImageView cancel_img;// 取消图标
	private EditText bankcard_et;// 银行卡号
	private Button sureBtn;// 确定提交
	private String bankcard;// 卡号
	private Bundle bundle;// 传入参数
	private boolean validity_flag;
	private ImageView mScanCardIv;//银行卡扫描
	/**初始化HttpCLient*/
	private AsyncHttpClient client_cardInfo;
	private AsyncHttpClient client_openAndConsume = null;
	/**
	 * The default "0" is replaced in onCreate by the intent's value; differentCardType compares it
	 * with "0008" on the debit-card path.
	 */
	private String payTypeCredit = "0";	//交易类型
	/**
	 * Overwritten in onCreate, where Bundle.getInt yields 0 if the key is absent; a value of 1
	 * lets only card type "0" go on to differentCardType.
	 */
	private int startInt = 1;
	private String cardStr;
	private boolean unionFleg;
	public static AddBankcardCallback addCardCallback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
				"activity_popuppay_add_bankcard_number"));
		instance = this;
		Utils.addActivity(PopupAddBankCardNumberActivity.this);
		// This bundle is kept and changed in place by the click handler, both response handlers
		// and differentCardType, and is then passed whole to the next activity.
		bundle = getIntent().getExtras();
		unionFleg = bundle.getBoolean("unionFleg");
		payTypeCredit = bundle.getString("payTypeCredit");
		startInt = bundle.getInt("startInt");
		
		setViews();
		setListener();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Requests that are still running are cancelled whenever the activity pauses, which also
		// happens when the scan, the permission dialog or the next screen opens on top of it.
		if (client_cardInfo != null) {
			System.out.println("========================client_cardInfo退出成功！");
			client_cardInfo.cancelAllRequests(true);
		}
		if (client_openAndConsume != null) {
			System.out.println("========================client_openAndConsume退出成功！");
			client_openAndConsume.cancelAllRequests(true);
		}
	}

	/**
	 * @description :设置
	 */
	private void setViews() {
		cancel_img = (ImageView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_cancel"));
		bankcard_et = (EditText) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_bankcard_et"));
		sureBtn = (Button) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_surepay_btn"));

		// The field may show spaces between digit groups, so check() strips every space before it
		// measures the number.
		Utils.bankCardNumAddSpace(bankcard_et);
		
		mScanCardIv = (ImageView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"ac_popup_scan_card_iv"));
		
		// The scan icon is shown only when an OCR app key is configured, because startScan passes
		// that key to the scan activity.
		if (TextUtils.isEmpty(Common.APP_KEY_OCR)) {
			mScanCardIv.setVisibility(View.GONE);
		}else {
			mScanCardIv.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * @description：设置监听
	 */
	private void setListener() {
		cancel_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//判断是否快速点击
				if(Utils.isFastClick()){
					return;
				}
				
				check();
				// xflag was set by check() just above and is read at once, so it reflects only
				// this tap's input.
				if (xflag) {
					// 将页面跳转
					if (bundle == null) {
						Utils.promptDialog(PopupAddBankCardNumberActivity.this,
								"您的操作已超时，请重新发起支付！");
					} else {
						// accNo is stored before the request is built, because GetHeadMsg builds
						// the request body from this bundle; the progress dialog is closed later
						// by the handler.
						bundle.putString("accNo", bankcard);
						DownLoadDialog
								.showMyProgressDialog(
										PopupAddBankCardNumberActivity.this,"示例支付");

						CardInfoReqMsg(getApplicationContext(), bundle);
					}
				}
			}
		});
		
		mScanCardIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//判断是否快速点击
				if(Utils.isFastClick()){
					return;
				}
				checkPermission();
			}
		});

	}
	
	/**
	 * @description：开始扫描
	 */
	
	private void startScan (){
		// Request code 100 must match the check in onActivityResult; the trimmed and original card
		// images are written under the app's private files directory.
		Intent start = new Intent(this, ISCardScanActivity.class);
		start.putExtra("EXTRA_KEY_COLOR_MATCH", Color.RED);
		start.putExtra("EXTRA_KEY_COLOR_NORMAL",
		Color.GREEN);
		start.putExtra("EXTRA_KEY_TIPS", "请将银行卡放 在框内识别");
		start.putExtra("EXTRA_KEY_APP_KEY",Common.APP_KEY_OCR);

		start.putExtra("EXTRA_KEY_GET_NUMBER_IMG", false);
		start.putExtra("EXTRA_KEY_ORIENTATION",
		"ORIENTATION_HORIZONTAL");
		start.putExtra("EXTRA_KEY_GET_TRIMED_IMG",
				getFilesDir() + "/trimedcard.jpg");
		start.putExtra("EXTRA_KEY_GET_ORIGINAL_IMG",
				getFilesDir() + "/origianlcard.jpg");
		startActivityForResult(start, 100);
	}
	/*************************Android 6.0 权限问题处理***********************start*************************************/
	protected void checkPermission() {
		// Scanning needs both camera and phone-state permission; if either one is missing, both
		// are requested together with code 0x110 and startScan waits for the result callback.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			// 申请权限
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.CAMERA,Manifest.permission.READ_PHONE_STATE},
					0x110);
		}else{
			// 打开相机
			startScan();
		}
	
	}
	
	/**
	 * 获取权限结果的回调
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 0x110) {
			// Only grantResults[0], which is the camera entry because of the order in the request
			// array, decides whether scanning starts.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// 打开相机
				startScan();


			} else {
				Toast.makeText(this, "相机权限被禁止，请先开启权限！", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
	 /*******************************Android 6.0 权限问题使用处理****************************************end******************************/
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A recognised number is written into the field, where the same spacing logic as manual
		// typing applies; the user still has to tap confirm.
		if (resultCode == Activity.RESULT_OK && requestCode == 100) {
			CCREngine.ResultData resultData = (CCREngine.ResultData) data.getSerializableExtra("EXTRA_KEY_RESULT");
			
			String cardNum = resultData.getCardNumber();
			
			bankcard_et.setText(cardNum);
			
		} else if (resultCode == Activity.RESULT_CANCELED && requestCode == 100) {
			// 识别失败或取消
			Log.d(TAG, "识别失败或取消，请参考返回错误码说明");
			// resultCode is always RESULT_CANCELED in this branch, so the toast reads "Error >>>
			// 0".
			if (data != null) {
				Toast.makeText(
						this,
						"Error >>> " + resultCode,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	
	/**
	 * @description：信息校验
	 */
	private boolean xflag;

	/**
	 * Only emptiness and a minimum length are checked. For example, "6222 0000 1111 2222" becomes
	 * 16 characters and passes, while 15 digits show the format toast and leave xflag false.
	 */
	protected void check() {
		bankcard = bankcard_et.getText().toString().replace(" ", "");
		xflag = true;
		if (TextUtils.isEmpty(bankcard)) {
			xflag = false;
			Utils.ToastCenter(getApplicationContext(),
					"银行卡号不能为空！");
			return;
		}
		if (bankcard.length() < 16) {
			xflag = false;
			Utils.ToastCenter(getApplicationContext(),
					"请输入正确格式的卡号！");
			return;
		}
		
	}
	
	
	
	/**
	 * The request body comes from the shared bundle. The client gets a 20000 ms timeout and one
	 * retry after 10000 ms, and the reply goes to CardInfoHandler.
	 */
	private void CardInfoReqMsg(Context ctx, Bundle bundle) {
		String reqMsg = GetHeadMsg.CardInfoReqMsg("cardInfoReqMsg",
				bundle, this).toString();
		// 发送请求，并处理返回报文
		try {
			client_cardInfo = AsyncHttpUtils.getHttpClient();
			client_cardInfo.setTimeout(1000 * 20);// 设置20秒后超时
			client_cardInfo.setMaxRetriesAndTimeout(1, 1000 * 10);// 超时重试次数设置为1次
			
			AsyncHttpUtils.post(ctx, reqMsg, CardInfoHandler,
					Common.QUERYCARDTYPE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 卡信息识别Handler
	 */
	JsonHttpResponseHandler CardInfoHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			// 请求开始时调用
			Log.i("info", "onStart");
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable,
				JSONObject errorResponse) {
			// Only this overload shows the network dialog and closes the progress dialog; the
			// String overload below only calls super and logs.
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i(TAG, "onfailure====解析卡类型识别返回报文" + errorResponse+ throwable.toString());
			Utils.pwdErrorDialog(PopupAddBankCardNumberActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString,
				Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			// 请求失败
			Log.i("info", "onFailure");
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// 请求结束
			System.out.println("========onFinish");
			Log.i("info", "onFinish");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// The encrypted JSON reply is decrypted to a string, which is then parsed as
			// cardInfoRspMsg.msgrsp.
			String cardInfoRspMsg = UXUNMSGEncrypt.getInstance().decrypt(
					response);
			Log.i("TAG", "卡类型识别返回报文已接收");
			try {
				// The progress dialog is closed before parsing, so it closes even if a missing key
				// throws a JSONException below.
				DownLoadDialog.dismissProgressDialog();
				JSONObject cardInfoRspObj = new JSONObject(cardInfoRspMsg)
						.getJSONObject("cardInfoRspMsg");
				JSONObject msgrsp = cardInfoRspObj.getJSONObject("msgrsp");
				String retCode = msgrsp.getString("retcode");
				String retShow = msgrsp.getString("retshow");
				// Retcode "0000" continues with cardType, "1001" shows retshow in a dialog, and
				// any other code shows retshow as a long toast.
				if ("0000".equals(retCode)) {
					String cardType = msgrsp.getString("cardType");
					// cardType is stored in the bundle before routing, so the next activity
					// receives it.
					bundle.putString("cardType", cardType);
					
					// When startInt is 1, only card type "0" is routed. For example, startInt 1
					// with cardType "1" shows the debit-only toast and opens no credit form.
					if(startInt == 1){
					if ("0".equals(cardType)) {
							differentCardType(cardType, bundle);
					}else{
						Utils.ToastCenter(getApplicationContext(), "示例贷，暂时仅支持绑定本行借记卡！");
					}
					}else{
						differentCardType(cardType, bundle);
					}
				} else if ("1001".equalsIgnoreCase(retCode)) {
					Utils.pwdErrorDialog(PopupAddBankCardNumberActivity.this,retShow);
				} else  {
					Toast.makeText(getApplicationContext(), 
							retShow, Toast.LENGTH_LONG).show();
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	
	/**
	 * @description:按卡类型处理
	 */
	protected void differentCardType(String cardType, Bundle bundle) {
		// cardType is parsed as an integer; values other than 0 to 3 match no case and nothing
		// happens.
		switch (Integer.valueOf(cardType)) {
		case 0:
			// 借记卡
			if(!"0008".equals(payTypeCredit)){
				bundle.putBoolean("validity_flag", false);
				bundle.putString("bankno", bankcard);
				Intent intent = new Intent();
				intent.setClass(this, PopupAddBankCardActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}else{
				Utils.ToastCenter(getApplicationContext(), "信用卡分期支付暂不支持绑定本行借记卡！");
			}
			break;
		case 1:
			// 信用卡
			if("0".equals(bundle.getString("jfIntent"))){
				bundle.putBoolean("validity_flag", true);
				bundle.putString("bankno", bankcard);
				Intent intent = new Intent();
				intent.setClass(this,
						PopupAddCreditCardActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}else{
				Utils.ToastCenter(getApplicationContext(), "暂不支持信用卡绑定！");
			}
			break;
		case 2:
			// Types 2 and 3 follow the same path: if unionFleg allows it, a second request is
			// posted, and its reply leads to the web payment page.
			if(unionFleg){
				bundle.putString("accNo", bankcard);
				DownLoadDialog.showMyProgressDialog(PopupAddBankCardNumberActivity.this,"示例支付");
				GetOpenAndConsumeReqMsg(getApplicationContext(), bundle);
			}else{
				Utils.ToastCenter(getApplicationContext(), "暂不支持该卡绑定！");
			}
			break;
		case 3:
			if(unionFleg){
				bundle.putString("accNo", bankcard);
				DownLoadDialog.showMyProgressDialog(PopupAddBankCardNumberActivity.this,"示例支付");
				GetOpenAndConsumeReqMsg(getApplicationContext(), bundle);
			}else{
				Utils.ToastCenter(getApplicationContext(), "暂不支持该卡绑定！");
			}
			break;
		}
	}
	
	/**
	 * @description：请求银联开通并支付页面
	 */
	private void GetOpenAndConsumeReqMsg(Context ctx, Bundle bundle) {
		// This uses the same timeout and retry settings as the card-info request, but its reply
		// goes to CheckMsgHandler.
		String reqMsg = GetHeadMsg.GetOpenAndConsumeReqMsg("openAndConsumeReqMsg",
				bundle, this).toString();
		// 发送请求，并处理返回报文
		try {
			client_openAndConsume = AsyncHttpUtils.getHttpClient();
			client_openAndConsume.setTimeout(1000 * 20);// 设置20秒后超时
			client_openAndConsume.setMaxRetriesAndTimeout(1, 1000 * 10);// 超时重试次数设置为1次
			AsyncHttpUtils.post(ctx, reqMsg, CheckMsgHandler,
					Common.OPENANDCONSUMETOKEN);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 获取银联html页面的Handler
	 */
	JsonHttpResponseHandler CheckMsgHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			// 请求开始时调用
			Log.i("info", "onStart");
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i(TAG, "onfailure====解析获取银联html页面返回报文" + errorResponse
					+ throwable.toString());
			// This failure path uses a cancel-payment dialog instead of the password-error dialog
			// used by CardInfoHandler.
			Utils.cacelPayDialog(PopupAddBankCardNumberActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			// 请求失败
			Log.i("info", "onFailure");
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// 请求结束
			System.out.println("========onFinish");
			Log.i("info", "onFinish");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			String checkMsg = UXUNMSGEncrypt.getInstance().decrypt(
					response);
			Log.i("TAG", "获取银联html页面返回报文已接收");
			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject openAndConsumeRspMsg = new JSONObject(checkMsg)
						.getJSONObject("openAndConsumeRspMsg");
				JSONObject msgrsp = openAndConsumeRspMsg.getJSONObject("msgrsp");
				String retCode = msgrsp.getString("retcode");
				String retShow = msgrsp.getString("retshow");
				// On "0000" the returned HTML is stored as htmlStr and the whole bundle is passed
				// to UPPayWebActivity to render it.
				if ("0000".equals(retCode)) {

					String html = msgrsp.getString("html");
					Log.i("info", "======银联无跳转开通并支付返回报文已接收");
					if (bundle == null) {
						Utils.promptDialog(
								PopupAddBankCardNumberActivity.this,
								"您的操作已超时，请重新发起支付！");
					} else {
						bundle.putString("htmlStr", html);
						Intent intent = new Intent();
						intent.setClass(
								PopupAddBankCardNumberActivity.this,
								UPPayWebActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
 

				} else if ("0313".equalsIgnoreCase(retCode)) {
					Utils.promptDialog(PopupAddBankCardNumberActivity.this,retShow);
				} else{
					Toast.makeText(getApplicationContext(), retShow, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	
	/**
	 * @description：销毁popuwindow
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes the popup right away; the key event is still passed on to super
			// afterwards.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * @description：获取银行卡类型
	 */
	private String getBankCardType(int cardType) {
		// Card type codes 1 to 3 map to Chinese labels, some with a trailing space, and any other
		// code maps to the unknown label.
		switch (cardType) {
		case 1:
			return "贷记卡";
		case 2:
			return "借记卡 ";
		case 3:
			return "准贷记卡 ";
		default:
			return " 未知";
		}
	}

	/**
	 * @description：信用卡类型
	 */
	private String getCreditCardType(int cardType) {
		// Codes 4 to 11 map to card scheme names; any other code returns a single space, not an
		// empty string.
		switch (cardType) {
		case 4:
			return "Visa";
		case 5:
			return "MasterCard";
		case 6:
			return "Maestro";
		case 7:
			return "American Express";
		case 8:
			return "Diners Club";
		case 9:
			return "Discover";
		case 10:
			return "JCB";
		case 11:
			return "银联";
		default:
			return " ";
		}
	}

}
