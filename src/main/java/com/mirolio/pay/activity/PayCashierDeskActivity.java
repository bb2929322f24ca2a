/*
 * Runs a payment checkout screen that reads an order and its allowed payment methods from the
 * launch extras, shows one row per method, and starts the chosen payment when the pay button is
 * pressed. The selected row is held in xflag, and affirmPzy uses it to pick one of six pay
 * methods. The UnionPay, WeChat and Alipay paths post a request to the server, decrypt the JSON
 * reply in a response handler, and pass the returned token or parameters to that vendor's SDK. The
 * lzbank, points and edai paths check status codes and open a popup activity, handing the shared
 * bundle to it. Outcomes are reported through the static mCallback, either directly or from
 * onActivityResult and the Alipay handler.
 */
package com.mirolio.pay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.pay.PayResult;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.mirolio.pay.activity.popup.PopupAddBankCardNumberActivity;
import com.mirolio.pay.activity.popup.PopupCheckpwdKeyBoardActivity;
import com.mirolio.pay.activity.popup.PopupEDaiActivity;
import com.mirolio.pay.activity.popup.PopupLoginKeyBoardActivity;
import com.mirolio.pay.activity.popup.PopupPayPwdDetailsActivity;
import com.mirolio.pay.activity.popup.PopupPaySelectIModeLifeListActivity;
import com.mirolio.pay.activity.popup.PopupPaySelectIntegraExchangeActivity;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayActivity;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.MD5;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.mirolio.pay.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.PayResultCallback;
import com.mirolio.pay.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be started with extras, because onCreate takes getIntent().getExtras() and calls methods on
 * it at once.
 */
public class PayCashierDeskActivity extends Activity {

	// 收银台页面
	private TextView titletv;
	private TextView oderTv;
	private TextView paySunTv;
	private ImageView unionpayIv, wechatIv, lzbankIv, alipayIv;
	private ImageView jifenpayIv,edaiIv;
	private Button payBtn;
	/**
	 * 银联支付路由
	 */
	private RelativeLayout unionpayRl;
	// 微信支付路由
	private RelativeLayout wechatRl;
	private RelativeLayout lzbankRl;
	private RelativeLayout alipayRl;
	private RelativeLayout jifenpayRl;
	private RelativeLayout creditRl,edaiRl;


	/** 控制画面按钮是否点击 0云闪付、1微信、2本行、3支付宝、4积分、5E代 */
	private int xflag = 2;
	private String countStr;

	/**
	 * Built during field initialisation with this activity as context. onCreate registers it with
	 * the "appId" extra, and sendPayReq registers it again with the server's APP_ID before
	 * sending.
	 */
	final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
	/**
	 * A single request object that genPayReq fills in and sendPayReq sends, so it holds the values
	 * from the latest WeChat order reply.
	 */
	private PayReq req;
	/**
	 * Collects debug text from genPayReq and genAppSign. Inside genAppSign a local sb shadows this
	 * field, so that method reaches it only as this.sb.
	 */
	private StringBuffer sb;
	/**
	 * Read from the "resultCode" extra. A non-zero value means this screen was reopened after an
	 * earlier step returned an error code.
	 */
	private int resultCode = 0;
	/**
	 * Set to "0" or "1" from isBalance in onCreate and written back into bundle. lzBankPay reads
	 * the copy in bundle, not this field.
	 */
	private String flag = "";
	/**
	 * After onCreate this is the launch extras object itself. The pay methods add keys to it and
	 * forward it whole to each popup through putExtras.
	 */
	private Bundle bundle;
	private String retPhoneNo;
	private boolean touristFlag = false; // 游客支付标识 默认非游客

	private String[] payTypeArray;
	/**
	 * The value "0008" switches the screen to the credit layout and sends lzBankPay down its
	 * credit-card branch.
	 */
	private String payTypeCredit = "0";

	private String outTradeNo;
	private String uuid, phoneNo, platTransNo, pointRate;
	/**
	 * 银联流水号
	 */
	private String pushno,isBalance,checkMemberAndBind,payServiceNo,bankName,balanceAvailable,
	pointAvailable,cardType,cardNo;
	private String modeType,totalFee;
	private String title,bodyStr;
	/**
	 * The method flags come straight from boolean extras and default to false when a key is
	 * missing. setways uses them to show or hide rows.
	 */
	private boolean cardFleg = false,unionPayFleg,wechatFleg,alipayFleg,jifenpayFleg,edaiFleg,balanceFleg;

	int tag1;

	/**
	 * Kept so onPause can cancel requests in flight. The Alipay client is assigned but onPause
	 * does not touch it.
	 */
	private AsyncHttpClient client_pushOrderWecat,client_pushOrderUpp,
	client_pushOrderAlipayt=null;
	
	/** handler 的标志 **/
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * Static, so the caller must assign it before any result is reported. Every result path here
	 * calls payResult on it directly.
	 */
	public static PayResultCallback mCallback;
	
	/** 支付宝支付handler回调 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// PayResult splits the raw SDK string into its parts, and only the status code
				// drives the branch below.
				PayResult payResult = new PayResult((String) msg.obj);
				
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				String resultInfo = payResult.getResult();
				
				String resultStatus = payResult.getResultStatus();
				
				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				String resultPay = "";
				// Maps "9000" to "success" and "8000" to "bing". Any other status, including a
				// user cancel, becomes "fail". The callback then receives that word and the screen
				// finishes.
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(PayCashierDeskActivity.this, "支付成功",
							Toast.LENGTH_SHORT).show();
					resultPay = "success";
				} else if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(PayCashierDeskActivity.this, "支付结果确认中",
							Toast.LENGTH_SHORT).show();
					resultPay = "bing";
				} else {
					// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
					Toast.makeText(PayCashierDeskActivity.this, "支付失败",
							Toast.LENGTH_SHORT).show();
					resultPay = "fail";
				}
				mCallback.payResult(resultPay);
				PayCashierDeskActivity.this.finish();

				break;
			}
			default:

				break;
			}
		};
	};
	
	AlertDialog alertDialog = null;

	/** 云闪付异步网络处理 ***/
	JsonHttpResponseHandler UPPhttpHandle = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			// On a network failure the user sees a timeout dialog and the progress dialog from
			// uPPay is closed.
			Log.i("onfailure====解析银联返回报文" + errorResponse, throwable.toString());
			Utils.ErrorClossDialog(PayCashierDeskActivity.this, "连接超时\n请检查您的网络。");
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
			Log.i("info", "onFinish");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);

			// The reply body is encrypted, and decrypt turns the whole JSON response into the
			// plain JSON text parsed below.
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("银联返回报文:encryptStr", decryptStr);

			try {

				// The dialog is dismissed before parsing, so even a malformed reply that throws
				// JSONException clears the spinner.
				DownLoadDialog.dismissProgressDialog();
				
				JSONObject ujson = new JSONObject(decryptStr);
				// The status sits at pushOrderRspMsg.msgrsp. If either level is missing,
				// getJSONObject throws, and the catch below only prints the stack trace.
				JSONObject pushOrderRspMsg = ujson.getJSONObject("pushOrderRspMsg");
				JSONObject msgrsp = pushOrderRspMsg.getJSONObject("msgrsp");

				String retcode = msgrsp.getString("retcode");
				String retshow = "";
				// retshow is optional here and defaults to the empty string.
				if (!msgrsp.isNull("retshow")) {
					retshow = msgrsp.getString("retshow");
				}
				// "0000" stores the number in pushno and launches the SDK. "7000" reports "cancel"
				// and closes the screen. Any other code leaves the user here with a toast.
				if ("0000".equals(retcode)) {
					PayCashierDeskActivity.this.pushno = msgrsp.getString("pushTranNo");
					Log.i("TAG", "银联流水号：" + PayCashierDeskActivity.this.pushno);
					bundle.getString("modeType");
					UPPay(pushno);
				} else if ("7000".equals(retcode)) {
					mCallback.payResult("cancel");
					PayCashierDeskActivity.this.finish();
				} else {
					// When the server sends no message text, the literal placeholder string is
					// shown instead.
					Toast.makeText(getApplicationContext(),TextUtils.isEmpty(retshow)?"retshow为空":retshow, Toast.LENGTH_LONG).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/*** 微信异步网络处理 ***/
	JsonHttpResponseHandler WeChttpHandle = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析微信支付返回报文" + errorResponse, throwable.toString());
			Utils.ErrorClossDialog(PayCashierDeskActivity.this, "连接超时\n请检查您的网络。");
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
			Log.i("info", "onFinish");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);

			// The decrypted text carries the key material described below, so only a fixed notice
			// is logged instead of its content.
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			// 报文中含有API_KEY，不输出内容
			Log.i("TAG", " 微信支付返回报文已接收");
			try {

				DownLoadDialog.dismissProgressDialog();
				JSONObject ujson = new JSONObject(decryptStr);
				JSONObject pushOrderRspMsg = ujson.getJSONObject("pushOrderRspMsg");
				JSONObject msgrsp = pushOrderRspMsg.getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retcode");
				// Unlike the UnionPay handler, retshow is fetched with getString here, so a reply
				// without it throws JSONException and nothing further happens.
				String retshow = msgrsp.getString("retshow");
				if ("0000".equals(retcode)) {
					String prepay_id = msgrsp.getString("pushTranNo");
					Log.i("TAG", "prepay_id：" + prepay_id);
					String sign = "";
					if (!msgrsp.isNull("sign")) {
						sign = msgrsp.getString("sign");
					}
					if (!msgrsp.isNull("retshow")) {
						// retshow is a '#'-joined list read by position: MCH_ID, APP_ID, SW,
						// nonceStr, timeStamp, API_KEY. For example "a#b#c#d#e#f" gives MCH_ID "a"
						// and API_KEY "f". Fewer than six fields throws
						// ArrayIndexOutOfBoundsException, which the JSONException catch does not
						// handle.
						String[] order = retshow.split("#");
						String MCH_ID = order[0];
						String APP_ID = order[1];
						String SW = order[2];
						String nonceStr = order[3];
						String timeStamp = order[4];
						String API_KEY = order[5];
						bundle.putString("MCH_ID", MCH_ID);
						bundle.putString("APP_ID", APP_ID);
						bundle.putString("SW", SW);
						bundle.putString("nonceStr", nonceStr);
						bundle.putString("timeStamp", timeStamp);
						bundle.putString("API_KEY", API_KEY);
					}
					// sign and prepayId go into bundle because genPayReq reads every request field
					// from bundle. That is why genPayReq must run before sendPayReq.
					bundle.putString("sign", sign);
					bundle.putString("prepayId", prepay_id);
					genPayReq();
					sendPayReq();
				} else if ("7000".equals(retcode)) {
					mCallback.payResult("cancel");
					PayCashierDeskActivity.this.finish();
				} else {
					Utils.ToastCenter(getApplicationContext(), retshow);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/*** 支付宝异步网络处理 ***/
	JsonHttpResponseHandler AliChttpHandle = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("TAG", "onfailure====解析获取支付宝支付相关参数返回报文"
					+ throwable.toString());
			Utils.ErrorClossDialog(PayCashierDeskActivity.this, "连接超时\n请检查您的网络。");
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
			Log.i("info", "onFinish");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);

			// Handles the server reply for an Alipay order, which carries a ready-made order
			// string and its signature for the Alipay SDK.
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", " 获取支付宝支付相关参数返回报文:" + decryptStr);

			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject ujson = new JSONObject(decryptStr);
				JSONObject pushOrderRspMsg = ujson.getJSONObject("pushOrderRspMsg");
				JSONObject msgrsp = pushOrderRspMsg.getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retcode");
				String retshow = msgrsp.getString("retshow");
				// Both stay null when the reply omits "sign" or "alipayStr", and are passed to
				// Alipay as they are.
				String sign = null;
				String body = null;//请求参数
				
				if ("0000".equals(retcode)) {
					if (!msgrsp.isNull("sign")) {
						 sign = msgrsp.getString("sign");
					}//签名
					
					if (!msgrsp.isNull("alipayStr")) {
						 body = msgrsp.getString("alipayStr");
					}//请求参数
					Alipay(sign,body);
				} else if ("7000".equals(retcode)) {
					mCallback.payResult("cancel");
					PayCashierDeskActivity.this.finish();
				} else {
					Utils.ToastCenter(getApplicationContext(), retshow);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};
	
	/**
	 * Reads all order data from the extras, works out the card flag, binds the views, picks the
	 * credit or normal layout, and installs the listeners, in that order.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(MResource.getIdByName(getApplicationContext(),
				"layout", "pay_activity_cashier_desk_pay"));

		Utils.addActivity(this);

		req = new PayReq();
		sb = new StringBuffer();
		// The empty Bundle is replaced at once by the extras, so later puts change the extras
		// object that popups receive.
		bundle = new Bundle();
		bundle = getIntent().getExtras();
		msgApi.registerApp(bundle.getString("appId"));

		uuid = bundle.getString("uuid");
		phoneNo = bundle.getString("phoneNo");
		modeType = bundle.getString("modeType");
		touristFlag = bundle.getBoolean("touristFlag");

		outTradeNo =  bundle.getString("outTradeNo");//商户订单号
		totalFee = bundle.getString("totalFee");//支付金额
		flag = bundle.getString("flag");//支付方式标识 0表示卡支付
		isBalance = bundle.getString("isBalance");//是否绑卡标识，0表示绑卡
		checkMemberAndBind = bundle.getString("checkMemberAndBind");
		countStr = bundle.getString("countStr");
		payTypeArray = bundle.getStringArray("payTypeArray");
		platTransNo = bundle.getString("platTransNo");
		pointRate = bundle.getString("pointRate");
		retPhoneNo = bundle.getString("retPhoneNo");
		payServiceNo = bundle.getString("payServiceNo");
		
		balanceFleg = bundle.getBoolean("balanceFleg");
		cardFleg = bundle.getBoolean("cardFleg");
		unionPayFleg = bundle.getBoolean("unionPayFleg");// 云闪付
		wechatFleg = bundle.getBoolean("wechatFleg");// 微信
		alipayFleg = bundle.getBoolean("alipayFleg");// 支付宝
		jifenpayFleg = bundle.getBoolean("jifenpayFleg");// 积分
		edaiFleg = bundle.getBoolean("edaiFleg");// E代
		
		payTypeCredit = bundle.getString("payTypeCredit");//信用卡标识
		
		// ----订单标识-----  flag和isBalance
		if (isBalance != null){
			if (isBalance.equals("0") && !balanceFleg) { // 0表示绑卡
				flag = "1";
				bundle.putString("flag", flag);
			}
			
			if (isBalance.equals("1") && !cardFleg) { // 1表示未绑卡
				flag = "0";
				bundle.putString("flag", flag);
			}
		}

		// The header back area and the hardware back key both open the same cancel-payment dialog.
		LinearLayout payselfgobacklay = (LinearLayout) findViewById(MResource
				.getIdByName(getApplicationContext(), "id",
						"pay_self_goback_lay"));

		payselfgobacklay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Utils.cacelPayDialog(
						PayCashierDeskActivity.this,
						MResource.getIdByName(getApplicationContext(),
								"string", "pay_is_cancel"));
			}
		});

		titletv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_self_title_name_tx"));
		titletv.setText(MResource.getIdByName(getApplicationContext(), "string",
				"pay_titile_cashier_desk"));
		oderTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_self_pay_orderno_tv"));
		paySunTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_self_pay_ordersum_tv"));

		/*****************************支付方式****************************************************************/
		unionpayIv = (ImageView) findViewById(MResource
				.getIdByName(getApplicationContext(), "id",
						"pay_cashier_desk_pay_unionpay_iv"));
		wechatIv = (ImageView)findViewById(MResource
				.getIdByName(getApplicationContext(), "id",
						"pay_cashier_desk_pay_wechat_iv"));
		lzbankIv = (ImageView) findViewById(MResource
				.getIdByName(getApplicationContext(), "id",
						"pay_cashier_desk_pay_lzbank_iv"));
		alipayIv = (ImageView) findViewById(MResource
				.getIdByName(getApplicationContext(), "id",
						"pay_cashier_desk_pay_alipay_iv"));
		
		jifenpayIv = (ImageView) findViewById(MResource
				.getIdByName(getApplicationContext(), "id",
						"pay_cashier_desk_pay_jifenpay_iv"));
		
		edaiIv = (ImageView) findViewById(MResource
				.getIdByName(getApplicationContext(), "id",
						"pay_cashier_desk_pay_edai_iv"));
		
		payBtn = (Button) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_cashier_desk_pay_btn"));
		
		// 银联支付路由
		unionpayRl = (RelativeLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_cashier_desk_pay_unionpay_ll"));
		
		// 微信支付路由
		wechatRl = (RelativeLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_cashier_desk_pay_unionpay_ll1"));
		
		lzbankRl = (RelativeLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_cashier_desk_pay_unionpay_ll2"));
		
		alipayRl = (RelativeLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_cashier_desk_pay_alipay_ll"));
		
		jifenpayRl = (RelativeLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_cashier_desk_pay_jifenpay_ll"));
		creditRl = (RelativeLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_cashier_desk_pay_credit_ll"));
		edaiRl = (RelativeLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_cashier_desk_pay_edai_ll"));

		
		resultCode = bundle.getInt("resultCode");//接收返回的非0错误码
		// A non-zero code means a progress dialog from an earlier step may still be showing, so it
		// is dismissed here. The order number and amount labels are set again just below in every
		// case.
		if (resultCode != 0) {
			DownLoadDialog.dismissProgressDialog();
			countStr = bundle.getString("countStr");
			outTradeNo = bundle.getString("outTradeNo");
			totalFee = bundle.getString("totalFee");
			touristFlag = bundle.getBoolean("touristFlag");
			oderTv.setText(outTradeNo);
			paySunTv.setText(totalFee + "元");
		}
		oderTv.setText(outTradeNo);
		paySunTv.setText(totalFee + "元");
		
		// With the credit marker only the credit row shows. Otherwise setways decides row by row.
		if("0008".equals(payTypeCredit)){
			setCreditView();
		}else{
			setways();
		}
	
		setlisteners();

	}

	/**
	 * Leaving the foreground, for example when a vendor app opens, cancels any pending WeChat and
	 * UnionPay order requests. Passing true lets running requests be interrupted.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(client_pushOrderWecat != null){
			System.out.println("========================client_pushOrderWecat退出成功！");
			client_pushOrderWecat.cancelAllRequests(true);
		}
		if(client_pushOrderUpp != null){
			System.out.println("========================client_pushOrderUpp退出成功！");
			client_pushOrderUpp.cancelAllRequests(true);
		}
	}

	/**
	 * Hides every method row, lzbank included, and shows only the credit row.
	 */
	private void setCreditView() {
		edaiRl.setVisibility(View.GONE);
		lzbankRl.setVisibility(View.GONE);
		unionpayRl.setVisibility(View.GONE);
		wechatRl.setVisibility(View.GONE);
		alipayRl.setVisibility(View.GONE);
		jifenpayRl.setVisibility(View.GONE);
		creditRl.setVisibility(View.VISIBLE);
	}

	/**
	 * setways never changes lzbankRl, so that row keeps whatever visibility the layout gives it.
	 */
	private void setways() {
		creditRl.setVisibility(View.GONE);
		/** 云闪付   **/
		if(unionPayFleg){
			unionpayRl.setVisibility(View.VISIBLE);
		}else{
			unionpayRl.setVisibility(View.GONE);
		}
		/** 微信支付 **/
		if(wechatFleg){
			wechatRl.setVisibility(View.VISIBLE);
		}else{
			wechatRl.setVisibility(View.GONE);
		}
		/** 支付宝   **/
		if(alipayFleg){
			alipayRl.setVisibility(View.VISIBLE);
		}else{
			alipayRl.setVisibility(View.GONE);
		}
		/** E代支付  **/
		if(edaiFleg){
			edaiRl.setVisibility(View.VISIBLE);
		}else{
			edaiRl.setVisibility(View.GONE);
		}
		/** 积分支付  **/
		if(jifenpayFleg){
			jifenpayRl.setVisibility(View.VISIBLE);
		}else{
			// When points are not allowed the row stays visible but gets the not-clickable
			// drawable. Its click handler then shows a toast instead of selecting it.
			jifenpayIv.setBackgroundResource(MResource.getIdByName(getApplicationContext(),"drawable","hx_pay_no_clickable_img"));
		}
	}

	/**
	 * Each row click stores its index in xflag and redraws the icons. The pay button then reads
	 * xflag at press time.
	 */
	private void setlisteners() {
		/** 银联支付   **/
		unionpayRl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View paramView) {
				xflag = 0;
				Log.i("info", "xflag=0");
				doRadioClick();
			}
		});
		/** 微信支付   **/
		wechatRl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View paramView) {
				xflag = 1;
				Log.i("info", "xflag=1");
				doRadioClick();
			}
		});
		/** 本行支付   **/
		lzbankRl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View paramView) {
				xflag = 2;
				Log.i("info", "xflag=2");
				doRadioClick();
			}
		});
		/** 支付宝支付   **/
		alipayRl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View paramView) {
				xflag = 3;
				Log.i("info", "xflag=3");
				doRadioClick();
			}
		});
		/** 积分支付   **/
		jifenpayRl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View paramView) {
				if (jifenpayFleg){
					xflag = 4;
					Log.i("info", "xflag=4");
					doRadioClick();
				}else{
					Utils.ToastCenter(getApplicationContext(), "该笔订单不支持积分支付，请选择其它支付方式！");
				}
			}
		});
		/** E代支付   **/
		edaiRl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View paramView) {
				xflag = 5;
				Log.i("info", "xflag=2");
				doRadioClick();
			}
		});
		
		/** 点击按钮   **/
		payBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View paramView) {
				
				// Repeated fast taps are dropped, so one press cannot start two payments.
				if(Utils.isFastClick()){
					return ;
				}
				
				affirmPzy();
			}
		});

	}

	/**
	 * 按所选支付方式发起支付
	 */
	protected void affirmPzy() {

		// Index to method: 0 UnionPay, 1 WeChat, 2 lzbank, 3 Alipay, 4 points, 5 edai. Any other
		// value does nothing.
		switch (xflag) {
		case 0:
			uPPay();
			break;
		case 1:
			wecatPay();
			break;
		case 2:
			lzBankPay();
			break;
		case 3:
			alipay();
			break;
		case 4:
			jifenpay();
			break;
		case 5:
			edaiPay();
			break;
		default:
			break;
		}
		
	}

	/**
	 * Setting startInt to 1 marks the edai route for the popups that receive bundle. It leaves
	 * jfIntent untouched, so after a points attempt it is still "1".
	 */
	private void edaiPay() {
		bundle.putInt("startInt", 1);
		// A countStr of 9995, 9996 or 9100 takes priority over every other check and shows the
		// no-password dialog.
		if ("9995".equals(countStr) || "9996".equals(countStr)
				|| "9100".equals(countStr)) {
			Utils.payLzBankDialog(
					this,
							"您还未设置支付密码，请前往电脑端设置支付密码，本次支付您可使用银行卡支付或者选择其它支付方式！", bundle);
		} else {
			// Guest buyers branch on checkMemberAndBind. Other buyers may only continue when
			// cardFleg is set.
			if (touristFlag) {
				// 9997 goes to LzBankPayActivity if cardFleg is set, 9200 to the password
				// keyboard, 9100 or 9300 to the no-password dialog, 0395 or 0399 to the login
				// keyboard. Any other code falls through to the card-list branch.
				if ("9997".equals(checkMemberAndBind)) {
                   if(cardFleg){
                	    if (bundle == null) {
							Utils.promptDialog(PayCashierDeskActivity.this,
									"您的操作已超时，请重新发起支付！");
						} else {
							Intent intent = new Intent();
							intent.setClass(PayCashierDeskActivity.this,LzBankPayActivity.class);
							platTransNo = bundle.getString("platTransNo");
							intent.putExtras(bundle);
							startActivity(intent);
						}
                   }else{
					Utils.ToastCenter(getApplicationContext(), "您未开通本行支付,请选择其它支付方式！");
                   }
				} else if ("9200".equals(checkMemberAndBind)) {
					if (bundle == null) {
						Utils.promptDialog(PayCashierDeskActivity.this,
								"您的操作已超时，请重新发起支付！");
					} else {
						Intent intent = new Intent();
						intent.setClass(PayCashierDeskActivity.this,
								PopupCheckpwdKeyBoardActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} else if ("9100".equals(checkMemberAndBind)
						|| "9300".equals(checkMemberAndBind)) {
					Utils.payLzBankDialog(
							this,
									"您还未设置支付密码，请前往电脑端设置支付密码，本次支付您可使用银行卡支付或者选择其它支付方式！",
									bundle);
				} else if ("0395".equals(checkMemberAndBind)
						|| "0399".equals(checkMemberAndBind)) {
					if (bundle == null) {
						Utils.promptDialog(PayCashierDeskActivity.this,
								"您的操作已超时，请重新发起支付！");
					} else {
						Intent intent = new Intent();
						intent.setClass(PayCashierDeskActivity.this,
								PopupLoginKeyBoardActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} else {
					if (bundle == null) {
						Utils.promptDialog(PayCashierDeskActivity.this,
								"您的操作已超时，请重新发起支付！");
					} else if (Common.oSSList != null
							&& Common.oSSList.size() > 0) {
						Intent intent = new Intent(PayCashierDeskActivity.this,
								PopupEDaiActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						Intent intent = new Intent(PayCashierDeskActivity.this,
								PopupAddBankCardNumberActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			} else {
               if (cardFleg){
				    if (bundle == null) {
				    Utils.promptDialog(PayCashierDeskActivity.this,
						"您的操作已超时，请重新发起支付！");
				   } else {
					Intent intent = new Intent();
					intent.setClass(PayCashierDeskActivity.this,LzBankPayActivity.class);
					Log.i("TAG", "platTransNo==="+platTransNo);
					platTransNo = bundle.getString("platTransNo");
					intent.putExtras(bundle);
					startActivity(intent);
				  }
               }else{
			    Utils.ToastCenter(getApplicationContext(), "您未开通本行支付,请选择其它支付方式！");
               }
		    }
		}
	}

	/**
	 * Shows a progress dialog that AliChttpHandle dismisses on success or failure.
	 */
	private void alipay() {
		DownLoadDialog.showMyProgressDialog(PayCashierDeskActivity.this, "百合易付");
		GetAlipayOrderNoReqMsg(getApplicationContext());
	}

	private void uPPay() {
		DownLoadDialog.showMyProgressDialog(PayCashierDeskActivity.this, "百合易付");
		// The first attempt requests a transaction number. Once pushno is cached, retries start
		// the SDK at once.
		if (TextUtils.isEmpty(pushno)) {
			GetUPPOrderNo(getApplicationContext());
		} else {
			UPPay(pushno);
		}
	}

	private void wecatPay() {
		// The install check runs first, so no progress dialog or request starts when WeChat is
		// missing or cannot take the API.
		if (isWXAppInstalledAndSupported()) {
			DownLoadDialog.showMyProgressDialog(PayCashierDeskActivity.this, "百合易付");
			GetPushOrderReqMsg(getApplicationContext());
		} else {
			Utils.pwdErrorDialog(PayCashierDeskActivity.this,
					"微信客户端未安装，请选择其他支付方式!");
		}
	}

	private void jifenpay() {
		// Setting jfIntent to "1" marks the points route. The code checks follow the same order
		// and the same targets as edaiPay, apart from the last fallback.
		bundle.putString("jfIntent", "1");
		if ("9995".equals(countStr) || "9996".equals(countStr)
				|| "9100".equals(countStr)) {
			Utils.payLzBankDialog(
					this,
							"您还未设置支付密码，请前往电脑端设置支付密码，本次支付您可使用银行卡支付或者选择其它支付方式！", bundle);
		} else {
			if (touristFlag) {
				if ("9997".equals(checkMemberAndBind)) {
                   if(cardFleg){
                	    if (bundle == null) {
							Utils.promptDialog(PayCashierDeskActivity.this,
									"您的操作已超时，请重新发起支付！");
						} else {
							Intent intent = new Intent();
							intent.setClass(PayCashierDeskActivity.this,LzBankPayActivity.class);
							platTransNo = bundle.getString("platTransNo");
							intent.putExtras(bundle);
							startActivity(intent);
						}
                   }else{
					Utils.ToastCenter(getApplicationContext(), "您未开通本行支付,请选择其它支付方式！");
                   }
				} else if ("9200".equals(checkMemberAndBind)) {
					if (bundle == null) {
						Utils.promptDialog(PayCashierDeskActivity.this,
								"您的操作已超时，请重新发起支付！");
					} else {
						Intent intent = new Intent();
						intent.setClass(PayCashierDeskActivity.this,
								PopupCheckpwdKeyBoardActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} else if ("9100".equals(checkMemberAndBind)
						|| "9300".equals(checkMemberAndBind)) {
					Utils.payLzBankDialog(
							this,
									"您还未设置支付密码，请前往电脑端设置支付密码，本次支付您可使用银行卡支付或者选择其它支付方式！",
									bundle);
				} else if ("0395".equals(checkMemberAndBind)
						|| "0399".equals(checkMemberAndBind)) {
					if (bundle == null) {
						Utils.promptDialog(PayCashierDeskActivity.this,
								"您的操作已超时，请重新发起支付！");
					} else {
						Intent intent = new Intent();
						intent.setClass(PayCashierDeskActivity.this,
								PopupLoginKeyBoardActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} else {
					if (bundle == null) {
						Utils.promptDialog(PayCashierDeskActivity.this,
								"您的操作已超时，请重新发起支付！");
					} else {
						// The second setClass replaces the first target, so the activity started
						// here is PopupPaySelectIModeLifeListActivity.
						Intent intent = new Intent();
						intent.setClass(PayCashierDeskActivity.this,PopupPaySelectIntegraExchangeActivity.class);
						intent.setClass(PayCashierDeskActivity.this,
								PopupPaySelectIModeLifeListActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			} else {
               if (cardFleg){
				    if (bundle == null) {
				    Utils.promptDialog(PayCashierDeskActivity.this,"您的操作已超时，请重新发起支付！");
				   } else {
					Intent intent = new Intent();
					intent.setClass(PayCashierDeskActivity.this,LzBankPayActivity.class);
					Log.i("TAG", "platTransNo==="+platTransNo);
					platTransNo = bundle.getString("platTransNo");
					intent.putExtras(bundle);
					startActivity(intent);
				  }
               }else{
			    Utils.ToastCenter(getApplicationContext(), "您未开通本行支付,请选择其它支付方式！");
               }
		    }
		}
	}

	/**
	 * Resets jfIntent to "0" and startInt to 0 in the shared bundle. After a points or edai
	 * attempt, later popups on this path therefore see the lzbank markers.
	 */
	private void lzBankPay() {
		bundle.putString("jfIntent", "0");
		bundle.putInt("startInt", 0);
		if ("9995".equals(countStr) || "9996".equals(countStr)
				|| "9100".equals(countStr)) {
			Utils.payLzBankDialog(
					this,
							"您还未设置支付密码，请前往电脑端设置支付密码，本次支付您可使用银行卡支付或者选择其它支付方式！", bundle);
		} else {
			if (touristFlag) {
				if ("9997".equals(checkMemberAndBind)) {
                   if(cardFleg){
                	    if (bundle == null) {
							Utils.promptDialog(PayCashierDeskActivity.this,
									"您的操作已超时，请重新发起支付！");
						} else {
							Intent intent = new Intent();
							intent.setClass(PayCashierDeskActivity.this,LzBankPayActivity.class);
							platTransNo = bundle.getString("platTransNo");
							intent.putExtras(bundle);
							startActivity(intent);
						}
                   }else{
					Utils.ToastCenter(getApplicationContext(), "您未开通本行支付,请选择其它支付方式！");
                   }
				} else if ("9200".equals(checkMemberAndBind)) {
					if (bundle == null) {
						Utils.promptDialog(PayCashierDeskActivity.this,
								"您的操作已超时，请重新发起支付！");
					} else {
						Intent intent = new Intent();
						intent.setClass(PayCashierDeskActivity.this,
								PopupCheckpwdKeyBoardActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} else if ("9100".equals(checkMemberAndBind)
						|| "9300".equals(checkMemberAndBind)) {
					Utils.payLzBankDialog(
							this,
									"您还未设置支付密码，请前往电脑端设置支付密码，本次支付您可使用银行卡支付或者选择其它支付方式！",
									bundle);
				} else if ("0395".equals(checkMemberAndBind)
						|| "0399".equals(checkMemberAndBind)) {
					if (bundle == null) {
						Utils.promptDialog(PayCashierDeskActivity.this,
								"您的操作已超时，请重新发起支付！");
					} else {
						Intent intent = new Intent();
						intent.setClass(PayCashierDeskActivity.this,
								PopupLoginKeyBoardActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} else {
					// Reads flag from bundle as written in onCreate. "0" opens the pay-password
					// details popup, and other values go to the card or pay-way selection.
					if ("0".equals(bundle.getString("flag"))) {
						if (bundle == null) {
							Utils.promptDialog(PayCashierDeskActivity.this,
									"您的操作已超时，请重新发起支付！");
						} else {
							Intent intent = new Intent();
							intent.setClass(PayCashierDeskActivity.this,
									PopupPayPwdDetailsActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					} else {
						if (bundle == null) {
							Utils.promptDialog(PayCashierDeskActivity.this,"您的操作已超时，请重新发起支付！");
						} else if ("0008".equals(payTypeCredit)) {//信用卡业务
							if (Common.list.size() == 0) {
								if (bundle == null) {
									Utils.promptDialog(PayCashierDeskActivity.this,"您的操作已超时，请重新发起支付！");
								} else {
									bundle.putBoolean("isCredit", true);
									Intent intent = new Intent();
									intent.setClass(PayCashierDeskActivity.this,PopupAddBankCardNumberActivity.class);
									intent.putExtras(bundle);
									startActivity(intent);
								}
							}else{
								//已有卡时进入支付方式选择
								Intent intent = new Intent();
								intent.setClass(PayCashierDeskActivity.this,PopupSelectorPayWayActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						} else {
							Intent intent = new Intent();
							intent.setClass(PayCashierDeskActivity.this,PopupSelectorPayWayActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						} 
					}
				}
			} else {
               if (cardFleg){
				    if (bundle == null) {
				    Utils.promptDialog(PayCashierDeskActivity.this,
						"您的操作已超时，请重新发起支付！");
				   } else {
					Intent intent = new Intent();
					intent.setClass(PayCashierDeskActivity.this,LzBankPayActivity.class);
					Log.i("TAG", "platTransNo==="+platTransNo);
					platTransNo = bundle.getString("platTransNo");
					intent.putExtras(bundle);
					startActivity(intent);
				  }
               }else{
			    Utils.ToastCenter(getApplicationContext(), "您未开通本行支付,请选择其它支付方式！");
               }
		    }
		}
	}

	/**
	 * Uses a fresh API instance registered with the "appId" extra. It returns true only when the
	 * app is installed and supports the API call.
	 */
	private boolean isWXAppInstalledAndSupported() {
		IWXAPI msgApi = WXAPIFactory.createWXAPI(
				PayCashierDeskActivity.this, null);
		msgApi.registerApp(bundle.getString("appId"));
		return msgApi.isWXAppInstalled()
				&& msgApi.isWXAppSupportAPI();
	}

	/**
	 * tn is the transaction number from the server and modeType comes from the extras. The SDK
	 * reports back through onActivityResult.
	 */
	private void UPPay(String tn) {
		UPPayAssistEx.startPay(PayCashierDeskActivity.this, null, null, tn,
				modeType);
	}

	// 请求微信后台获取APPID、MCH_ID、SW、nonceStr、timeStamp、指定参数值
	private void GetPushOrderReqMsg(Context context) {
		// The request body is built from bundle, so it reflects whatever keys the activity has
		// added so far.
		String WeiXinMsg = GetHeadMsg.GetPushOrderReqMsg("pushOrderReqMsg",
				bundle, context).toString();
		try {
			client_pushOrderWecat = AsyncHttpUtils.getHttpClient();
			// A 20000 ms timeout, plus one retry with a 10000 ms wait. The same values are used
			// for all three order requests.
			client_pushOrderWecat.setTimeout(20000);
			client_pushOrderWecat.setMaxRetriesAndTimeout(1, 10000);
			// All three vendor requests post to Common.UPPORDERNO. They differ only in the message
			// GetHeadMsg builds and in the handler that reads the reply.
			AsyncHttpUtils.post(context, WeiXinMsg, WeChttpHandle,
					Common.UPPORDERNO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 请求后台获取支付宝支付相关参数
	private void GetAlipayOrderNoReqMsg(Context context) {
		String alipayMsg = GetHeadMsg.GetAlipayOrderNoReqMsg("pushOrderReqMsg",
				bundle, context).toString();
		try {
			client_pushOrderAlipayt = AsyncHttpUtils.getHttpClient();
			client_pushOrderAlipayt.setTimeout(20000);
			client_pushOrderAlipayt.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, alipayMsg, AliChttpHandle,
					Common.UPPORDERNO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 银联网络请求
	 * 
	 * @param context
	 */
	private void GetUPPOrderNo(Context context) {
		String uPPayMsg = GetHeadMsg.GetUPPOrderNoReqMsg("pushOrderReqMsg",
				bundle, context).toString();
		try {
			client_pushOrderUpp = AsyncHttpUtils.getHttpClient();
			client_pushOrderUpp.setTimeout(20000);
			client_pushOrderUpp.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, uPPayMsg, UPPhttpHandle,
					Common.UPPORDERNO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the cancel-payment dialog and returns true, so the key never closes the
		// screen directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Utils.cacelPayDialog(
					this,
					MResource.getIdByName(getApplicationContext(), "string",
							"pay_is_cancel"));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null data intent is ignored. This also covers a null from startActivityForResult
		// callers.
		if (data == null) {
			return;
		}
		/*
		 * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
		 */
		if (resultCode != 20) {
			String result = data.getExtras().getString("pay_result");
			if (!TextUtils.isEmpty(result)) {
				String str = "";
				// For example "success" shows "支付成功！" and sends "success" to the callback. An
				// unknown non-empty word is still passed to the callback, with an empty toast.
				if (result.equalsIgnoreCase("success")) {
					str = "支付成功！";
				} else if (result.equalsIgnoreCase("fail")) {
					str = "支付失败！";
				} else if (result.equalsIgnoreCase("cancel")) {
					str = "您取消了支付";
				}
				mCallback.payResult(result);
				Utils.ToastCenter(getApplicationContext(), str);
				// After reporting, Utils.exitActivity closes the screens registered through
				// Utils.addActivity.
				Utils.exitActivity();
			}
		} else {
			DownLoadDialog.dismissProgressDialog();
			String content = data.getExtras().getString("content");
			titletv.setText(content);
		}
	}

	protected void doRadioClick() {

		// All six icons are reset first, then only the chosen one is marked. Reversing that order
		// would leave two rows looking selected.
		unionpayIv.setBackgroundResource(MResource.getIdByName(getApplicationContext(),"drawable","hx_pay_unselected_img"));
		wechatIv.setBackgroundResource(MResource.getIdByName(getApplicationContext(),"drawable","hx_pay_unselected_img"));
		lzbankIv.setBackgroundResource(MResource.getIdByName(getApplicationContext(),"drawable","hx_pay_unselected_img"));
		alipayIv.setBackgroundResource(MResource.getIdByName(getApplicationContext(),"drawable","hx_pay_unselected_img"));
		jifenpayIv.setBackgroundResource(MResource.getIdByName(getApplicationContext(),"drawable","hx_pay_unselected_img"));
		edaiIv.setBackgroundResource(MResource.getIdByName(getApplicationContext(),"drawable","hx_pay_unselected_img"));

		switch (xflag) {
		case 0:
			unionpayIv.setBackgroundResource(MResource.getIdByName(getApplicationContext(),"drawable","hx_pay_selected_img"));
			break;
		case 1:
			wechatIv.setBackgroundResource(MResource.getIdByName(getApplicationContext(),"drawable","hx_pay_selected_img"));
			break;
		case 2:
			lzbankIv.setBackgroundResource(MResource.getIdByName(getApplicationContext(),"drawable","hx_pay_selected_img"));
			break;
		case 3:
			alipayIv.setBackgroundResource(MResource.getIdByName(getApplicationContext(),"drawable","hx_pay_selected_img"));
			break;
		case 4:
			jifenpayIv.setBackgroundResource(MResource.getIdByName(getApplicationContext(),"drawable","hx_pay_selected_img"));
			break;
		case 5:
			edaiIv.setBackgroundResource(MResource.getIdByName(getApplicationContext(),"drawable","hx_pay_selected_img"));
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Joins the pairs as "name=value&", adds "key=" and the API_KEY from bundle, and returns the
	 * upper-case MD5 hex. For example [appid=a, noncestr=b] becomes "appid=a&noncestr=b&key=K"
	 * before hashing.
	 */
	private String genAppSign(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < params.size(); i++) {
			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}
		sb.append("key=");
		sb.append(bundle.getString("API_KEY"));

		this.sb.append("sign str\n" + sb.toString() + "\n\n");
		String appSign = MD5.getMessageDigest(sb.toString()
				.getBytes()).toUpperCase();
		Log.e("orion", appSign);
		return appSign;
	}

	private String genNonceStr() {
		Random random = new Random();
		// The MD5 of a random number from 0 to 9999 as decimal text, so only 10000 distinct values
		// are possible.
		return MD5.getMessageDigest(String.valueOf(random.nextInt(10000))
				.getBytes());
	}

	private long genTimeStamp() {
		// Whole seconds since the epoch, with the milliseconds dropped by integer division.
		return System.currentTimeMillis() / 1000;
	}

	private void genPayReq() {

		// Every field comes from bundle as stored by WeChttpHandle, so this must run after a
		// successful WeChat reply.
		req.appId = bundle.getString("APP_ID");
		req.partnerId = bundle.getString("MCH_ID");
		req.prepayId = bundle.getString("prepayId");
		req.packageValue = bundle.getString("SW");
		req.nonceStr = bundle.getString("nonceStr");
		req.timeStamp = bundle.getString("timeStamp");

		// The pairs are listed in the order appid, noncestr, package, partnerid, prepayid,
		// timestamp. They are only logged here, because the signature itself comes from the
		// server.
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", req.appId));
		signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
		signParams.add(new BasicNameValuePair("package", req.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

		req.sign = bundle.getString("sign");

		this.sb.append("sign\n" + req.sign + "\n\n");

		Log.e("orion", signParams.toString());

	}

	private void sendPayReq() {
		// Registers with the server's APP_ID before sending, in case it differs from the "appId"
		// extra used in onCreate.
		msgApi.registerApp(bundle.getString("APP_ID"));
		msgApi.sendReq(req);
	}
	

	/**************支付宝支付******************/
	
	private void Alipay(String sign,String body) {
		// 对签名做URL编码
		try {
			// If encoding fails, the exception is printed and the raw sign is used as it is.
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// For example body "a=1" and sign "x+y" give a=1&sign="x%2By"&sign_type="RSA".
		final String payInfo = body + "&sign=" + "\"" + sign + "\"" + "&"
				+ getSignType();
		 //完整的符合支付宝参数规范的订单信息
		Runnable payRunnable = new Runnable() {

			// PayTask.pay blocks until the Alipay flow ends, which is why it runs off the main
			// thread. Its result reaches mHandler as an SDK_PAY_FLAG message.
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(PayCashierDeskActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo,true);
				
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		// A new thread is started for each Alipay attempt.
		payThread.start();
	}
	
	/**
	 * get the sdk version. 获取SDK版本号
	 * 
	 */
	public void getSDKVersion() {
		// Reads the version from the Alipay SDK and shows it in a short toast.
		PayTask payTask = new PayTask(PayCashierDeskActivity.this);
		String version = payTask.getVersion();
		Toast.makeText(this, version, Toast.LENGTH_SHORT).show();

	}
	
	/**
	 * get the sign type we use. 获取签名方式 
	 *  RSA
	 */
	private String getSignType() {
		// Appended as the last parameter of the Alipay order string, with the value in double
		// quotes.
		return "sign_type=\"RSA\"";
	}

}
