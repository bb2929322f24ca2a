/*
 * Shows a payment-details popup and starts the payment for the order it receives. onCreate copies
 * the launching intent's extras into fields and keeps that same Bundle, which every later step
 * fills in (payServiceType, payType, numOfPayment, paymsg, isSuc) and forwards to the next screen.
 * setViews fills the account, amount and pay-method views and sets bankFlag, which setListener's
 * confirm button then reads. On confirm, the code either posts the pay request itself, for
 * password-exempt payments, or passes the bundle to a password keyboard activity. PPhttpHandle
 * decrypts the reply and picks the next screen from its retcode.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PasswordKeyBoard;
import com.mirolio.pay.activity.PasswordKeyBoardBank;
import com.mirolio.pay.activity.PayFinishActivity;
import com.mirolio.pay.adapter.CreditCardAdapter;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.BankCardEntity;
import com.mirolio.pay.entity.CreditCardEntity;
import com.mirolio.pay.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.mirolio.pay.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.MyGridView;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupPayPwdDetailsActivity extends Activity {

	private ImageView cancel_img;
	private ImageView hint_img;
	private TextView account_tv;
	private TextView payWay_tv;
	private TextView orderSum_tv;
	private EditText passPwdEt;

	private RelativeLayout payWay_Rl;
	private Button sureBtn;
	private RelativeLayout totalRl;
	private LinearLayout creditLl;
	private RelativeLayout Rl;

	private String mobilePhone;
	private String phoneNo;
	private String totalFee;
	private String flag;
	private String isBalance;
	private String balanceAvailable;
	private String affirmPwd;
	private String payPwd;
	private String cardType;
	private String cardNo;
	private String bankName;
	private String cardName;
	private String payServiceType;
	/**
	 * True only when setViews takes the card branch and the bank name differs from the fixed bank
	 * literal; it keeps the default false for balance payments, which sends them down the confirm
	 * button's non-bankFlag path.
	 */
	private boolean bankFlag;
	private String checkMemberAndBind;
	private String payWayStr;
	private String isExemptPwd;
	/**
	 * Replaced in onCreate by the "payTypeCredit" extra, which can be null; the value "0008" turns
	 * on the instalment grid and the "0008" payType.
	 */
	private String payTypeCredit = "0";
	/**
	 * Read only when bankFlag is true: if false there, tapping confirm does nothing.
	 */
	private boolean unionFleg;

	private EditText affirm_et;
	private EditText payPwd_et;
	/**
	 * Set to false by the confirm button when the balance is short, and nothing in this class sets
	 * it back, so later taps stay on the toast.
	 */
	private boolean balanceEnough = true;
	/**
	 * The extras Bundle from the launching intent; it is mutated in place and passed on by every
	 * forward navigation and by GetPlugPayReq.
	 */
	private Bundle bundle;

	private MyGridView creditGv;
	private List<CreditCardEntity> creditList = null;
	private CreditCardAdapter mAdapter = null;
	private ArrayList<BankCardEntity> list;
	private int accountInt = -1;
	private AlertDialog dlg;
	private ScrollView sv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
				"activity_popup_pay_details"));

		Utils.addActivity(this);
		bundle = new Bundle();
		// Replaces the empty Bundle from the line above, so later putString calls write into the
		// launching intent's extras object.
		bundle = getIntent().getExtras();

		checkMemberAndBind = bundle.getString("checkMemberAndBind");
		phoneNo = bundle.getString("phoneNo");
		totalFee = bundle.getString("totalFee");
		flag = bundle.getString("flag");
		isBalance = bundle.getString("isBalance");
		balanceAvailable = bundle.getString("balanceAvailable");
		mobilePhone = bundle.getString("mobilePhone");
		unionFleg = bundle.getBoolean("unionFleg");
		isExemptPwd = bundle.getString("isExemptPwd");
		payTypeCredit = bundle.getString("payTypeCredit");

		// setViews must run first: it looks up the views that setListener attaches to and sets
		// bankFlag, which the confirm handler reads.
		setViews();
		setListener();
	}

	/**
	 * Handles the reply to the request posted by GetPlugPayReq; its outcomes all go through the
	 * shared bundle field, not the bundle argument of that method.
	 */
	JsonHttpResponseHandler PPhttpHandle = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			// called before request is started
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFinish() {

			super.onFinish();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {

			super.onSuccess(statusCode, headers, response);
			// The progress dialog opened before the request is closed before parsing, so a
			// JSONException leaves no spinner behind.
			DownLoadDialog.dismissProgressDialog();
			String decryptStr = UXUNMSGEncrypt.getInstance()
					.decrypt(response);
			Log.i("付款详情支付请求认证返回报文:encryptStr", decryptStr.toString());
			try {
				DownLoadDialog.dismissProgressDialog();
				// The reply is decrypted first, and the status fields sit under
				// plugPayRspMsg.msgrsp; a missing key throws JSONException, which is only printed.
				JSONObject jo = new JSONObject(decryptStr)
						.getJSONObject("plugPayRspMsg").getJSONObject(
								"msgrsp");
				String retcode = jo.getString("retcode");
				String retshow = jo.getString("retshow");

				// Stored before branching, so any screen started below receives the server's
				// message as paymsg.
				bundle.putString("paymsg", retshow);
				Intent intent = new Intent();
				// The message text is checked before any retcode, so this reply gets the
				// password-error dialog whatever its code.
				if ("非单一订单不能进行混合积分支付".equals(retshow)) {
					Utils.pwdErrorDialog(PopupPayPwdDetailsActivity.this,retshow);
				} else if ("0000".equals(retcode)) {
					//支付成功
					if(bundle==null){
						Utils.promptDialog(PopupPayPwdDetailsActivity.this,"您的操作已超时，请重新发起支付！");
					} else {
						// isSuc tells PayFinishActivity the result: "1" here, "3" for the
						// in-progress code 7000, "2" for any other code.
						bundle.putString("isSuc", "1");
						bundle.putString("title", "支付成功");
						intent.putExtras(bundle);
						intent.setClass(PopupPayPwdDetailsActivity.this, PayFinishActivity.class);
						startActivity(intent);
					}
				} else if ("0870".equals(retcode)) {
					// Code 0870 reopens the password keyboard with the same bundle, so the payment
					// can be retried there.
					intent.setClass(PopupPayPwdDetailsActivity.this,
							PasswordKeyBoard.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else if ("01102".equals(retcode)) {
					Utils.promptDialog(PopupPayPwdDetailsActivity.this,retshow);
				} else if ("1030".equals(retcode)) {
					Utils.pwdErrorDialog(PopupPayPwdDetailsActivity.this,retshow);
				} else if ("0311".equals(retcode)) {
					// Unlike the other dialogs, this one also receives the bundle, with a fixed
					// locked-password message instead of retshow.
					Utils.pwdErrorReturnDialog(PopupPayPwdDetailsActivity.this,
							"您的支付密码已被锁定，您还可以选择其他付款方式！",bundle);
				} else if("7000".equals(retcode)){
					//支付中
					if(bundle==null){
						Utils.promptDialog(PopupPayPwdDetailsActivity.this,"您的操作已超时，请重新发起支付！");
					} else {
						bundle.putString("isSuc","3");
						intent.putExtras(bundle);
						intent.setClass(PopupPayPwdDetailsActivity.this, PayFinishActivity.class);
						startActivity(intent);
					}
				} else { // 支付失败
					if (bundle == null) {
						Utils.promptDialog(PopupPayPwdDetailsActivity.this,"您的操作已超时，请重新发起支付！");
					} else {
						bundle.putString("isSuc", "2");
						intent.putExtras(bundle);
						intent.setClass(PopupPayPwdDetailsActivity.this,PayFinishActivity.class);
						startActivity(intent);
					}
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {

			super.onFailure(statusCode, headers, throwable, errorResponse);
			// On a failure, with a JSON body or not, a cancel-pay dialog asks the user to check the
			// network and the order details.
			Log.i("onfailure====解析付款详情支付返回报文" + errorResponse, throwable.toString());
			Utils.cacelPayDialog(PopupPayPwdDetailsActivity.this,
					"连接超时,请检查您的网络。请查看订单详情!");

			DownLoadDialog.dismissProgressDialog();
		}

		// Failures with a plain-string body only reach the superclass: no dialog is shown and the
		// progress dialog is not dismissed here.
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);

		}

	};

	/**
	 * Set by GetPlugPayReq and kept so onPause can cancel its pending requests; it stays null
	 * until a request is sent.
	 */
	private AsyncHttpClient client_plugPay = null;

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels only when a request was built, i.e. only after the password-exempt path has run
		// at least once.
		if (client_plugPay != null) {
			System.out
					.println("========================client_plugPay退出成功！");
			client_plugPay.cancelAllRequests(true);
		}
	}

	private void setViews() {

		sv = (ScrollView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "sv"));
		// Scrolls slightly down from the top once the layout is loaded.
		sv.smoothScrollTo(0, 20);

		Rl = (RelativeLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_rl0"));
		cancel_img = (ImageView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_cancel"));
		hint_img = (ImageView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_hint"));
		account_tv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "business_consumption_tv"));
		payWay_tv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_banktype_tv"));
		orderSum_tv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "business_consumption_tv1"));

		payWay_Rl = (RelativeLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_rl3"));
		sureBtn = (Button) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_surepay_btn"));
		totalRl = (RelativeLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_rl4"));
		creditLl = (LinearLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_details_credit_card_ll"));
		creditGv = (MyGridView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "pay_details_credit_card_gv"));

		if (!TextUtils.isEmpty(phoneNo)) {
				// Numbers of 11 or more characters go through Utils.getMobile; shorter ones are
				// shown as given, and null or empty shows blank.
				if(phoneNo.length()>=11){
					account_tv.setText(Utils.getMobile(phoneNo));
				} else {
					account_tv.setText(phoneNo);
				}
		} else {
			account_tv.setText("");
		}
		orderSum_tv.setText(totalFee + "元");
		// flag "0" with isBalance "0" shows the balance label with balanceAvailable; with
		// isBalance "1" the card fields are read from the bundle and combined.
		if ("0".equals(flag) && "0".equals(isBalance)) {
			payWay_tv.setText("百合易付余额（" + balanceAvailable + "）");
		} else if ("0".equals(flag) && "1".equals(isBalance)) {

			cardNo = bundle.getString("cardNo");
			bankName = bundle.getString("bankName");
			cardName = bundle.getString("cardName");
			mobilePhone = bundle.getString("mobilePhone");

			String bankCard = Utils.getBankCard(cardNo);

			// Example: with no cardName the label is bankName, a space, then the Utils.getBankCard
			// result in brackets; with a cardName it is inserted after the bank name.
			if (TextUtils.isEmpty(cardName)) {
				payWayStr = bankName + " ("
						+ bankCard + ")";
			} else {
				payWayStr = bankName + " " + cardName + "("
						+ bankCard + ")";

			}

			if ("兰州银行".trim().equals(bankName)) {
				bankFlag = false;
			} else {
				bankFlag = true;
			}

			payWay_tv.setText(payWayStr);
		}

		creditList = new ArrayList<CreditCardEntity>();
		CreditCardEntity entity = new CreditCardEntity();
		entity.setName("116.33元*3期");
		entity.setType("含手续费12.0元/期，费率0.25%");
		creditList.add(entity);
		CreditCardEntity entity1 = new CreditCardEntity();
		entity1.setName("116.33元*6期");
		entity1.setType("含手续费12.0元/期，费率0.25%");
		creditList.add(entity1);
		CreditCardEntity entity2 = new CreditCardEntity();
		entity2.setName("116.33元*9期");
		entity2.setType("含手续费12.0元/期，费率0.25%");
		creditList.add(entity2);
		CreditCardEntity entity3 = new CreditCardEntity();
		entity3.setName("116.33元*12期");
		entity3.setType("含手续费12.0元/期，费率0.25%");
		creditList.add(entity3);
		CreditCardEntity entity4 = new CreditCardEntity();
		entity4.setName("116.33元*18期");
		entity4.setType("含手续费12.0元/期，费率0.25%");
		creditList.add(entity4);
		CreditCardEntity entity5 = new CreditCardEntity();
		entity5.setName("116.33元*24期");
		entity5.setType("含手续费12.0元/期，费率0.25%");
		creditList.add(entity5);
		CreditCardEntity entity6 = new CreditCardEntity();
		entity6.setName("116.33元*24期");
		entity6.setType("含手续费12.0元/期，费率0.25%");
		creditList.add(entity6);
		CreditCardEntity entity7 = new CreditCardEntity();
		entity7.setName("116.33元*24期");
		entity7.setType("含手续费12.0元/期，费率0.25%");
		creditList.add(entity7);
		CreditCardEntity entity8 = new CreditCardEntity();
		entity8.setName("116.33元*24期");
		entity8.setType("含手续费12.0元/期，费率0.25%");
		creditList.add(entity8);
		CreditCardEntity entity9 = new CreditCardEntity();
		entity9.setName("116.33元*24期");
		entity9.setType("含手续费12.0元/期，费率0.25%");
		creditList.add(entity9);

		// With payTypeCredit "0008" the total row is hidden and the instalment grid shown; the
		// adapter comes from Common.infoList, not from creditList built above.
		if ("0008".equals(payTypeCredit)) {
			totalRl.setVisibility(View.GONE);
			creditLl.setVisibility(View.VISIBLE);
			// When Common.infoList is null or empty, mAdapter stays null and the grid gets a null
			// adapter, so it has no items to click.
			if (Common.infoList != null && Common.infoList.size() > 0) {
				mAdapter = new CreditCardAdapter(getApplicationContext(),
						Common.infoList);
			}
			creditGv.setAdapter(mAdapter);

		} else {
			totalRl.setVisibility(View.VISIBLE);
			creditLl.setVisibility(View.GONE);
		}
	}

	private void setListener() {
		creditGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Records the chosen entry's term count as numOfPayment; position indexes
				// Common.infoList, the list the adapter was built from.
				bundle.putString("numOfPayment",
						(Common.infoList).get(position).getAgingTrm());
				mAdapter.setSeclection(position);
				mAdapter.notifyDataSetChanged();
			}
		});

		cancel_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupPayPwdDetailsActivity.this.finish();
			}
		});

		hint_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.ToastCenter(getApplicationContext(), "付款详情说明");
			}
		});

		payWay_Rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Utils.isFastClick drops repeated taps, so a double tap does not open two
				// screens.
				if (Utils.isFastClick()) {
					return;
				}


				if(bundle==null){
					Utils.promptDialog(PopupPayPwdDetailsActivity.this,"您的操作已超时，请重新发起支付！");
				} else {
					Intent intent = new Intent();
					// Opens the pay-method selector with the shared bundle.
					intent.setClass(PopupPayPwdDetailsActivity.this,
							PopupSelectorPayWayActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) {
					return;
				}
				// Example: balance "50.00" and total "80.00" gives 50 < 80, so the toast shows and
				// the pay path is skipped; a null or non-numeric amount throws
				// NumberFormatException here.
				if ("0".equals(isBalance)
						&& (Double.parseDouble(balanceAvailable) < Double
								.parseDouble(totalFee))) {
					balanceEnough = false;
					Utils.ToastCenter(getApplicationContext(),
							"您的余额不足，请选择其他支付方式！");
				}
				if (balanceEnough) {

					// payServiceType is "3" for balance and "4" for card payments; for the fixed
					// bank, debit cardType "0" maps to payType "0001", credit "1" to "0008" or
					// "0002", and other banks keep their payType.
					if ("0".equals(isBalance)) {
						payServiceType = "3";
					} else {
						payServiceType = "4";
						if ("兰州银行".equals(bundle.getString("bankName")) && "0".equals(bundle.getString("cardType"))) {
									bundle.putString("payType", "0001");
						} else if ("兰州银行".equals(bundle.getString("bankName")) && "1".equals(bundle.getString("cardType"))) {
									if("0008".equals(payTypeCredit)){ 
										bundle.putString("payType", "0008");
									} else{
										bundle.putString("payType", "0002");
									}
						} 
					}
					bundle.putString("payServiceType", payServiceType);

					// For a balance payment bankFlag is false, so the flow goes to the else branch
					// and uses isExemptPwd.
					if (bankFlag) {

						if (unionFleg) {
							if(bundle==null){
								Utils.promptDialog(PopupPayPwdDetailsActivity.this,"您的操作已超时，请重新发起支付！");
							} else {
								// The mobile number from onCreate, or the bundle's card data when
								// setViews read it, is passed on under the key mobile.
								bundle.putString("mobile", mobilePhone);
								Intent intent = new Intent();
								intent.setClass(PopupPayPwdDetailsActivity.this,
										PasswordKeyBoardBank.class);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						}
					} else {
						if(bundle==null){
							Utils.promptDialog(PopupPayPwdDetailsActivity.this,"您的操作已超时，请重新发起支付！");
						} else {
							// isExemptPwd "0" skips password entry: empty password and keyId are
							// stored and the request is sent from here; any other value opens the
							// password keyboard.
							if ("0".equals(isExemptPwd)) {
								bundle.putString("payPassword", "");
								bundle.putString("keyId", "");

								DownLoadDialog.showMyProgressDialog(PopupPayPwdDetailsActivity.this, "百合易付");
								GetPlugPayReq(getApplicationContext(), bundle);
							} else{
								Intent intent = new Intent();
								intent.setClass(PopupPayPwdDetailsActivity.this,
										PasswordKeyBoard.class);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Builds the request text from the bundle via GetHeadMsg, then posts it to Common.PAYNUMBERNO
	 * with PPhttpHandle handling the reply; exceptions while sending are only printed.
	 */
	private void GetPlugPayReq(Context context, Bundle bundle) {
		String reqMsg = GetHeadMsg.GetPlugPayReq("plugPayReqMsg", bundle,
				context).toString();
		try {

			client_plugPay = AsyncHttpUtils.getHttpClient();
			// 20 s timeout, then one retry with a 10 s timeout.
			client_plugPay.setTimeout(20 * 1000);
			client_plugPay.setMaxRetriesAndTimeout(1, 10 * 1000);
			AsyncHttpUtils.post(context, reqMsg, PPhttpHandle, Common.PAYNUMBERNO);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}
}
