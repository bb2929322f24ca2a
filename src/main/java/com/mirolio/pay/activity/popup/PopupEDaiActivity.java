/*
 * Drives the loan payment popup: on creation it shows a progress dialog and posts an account
 * check, and that reply's handler fills mCardList with the bank cards it finds. If there are
 * cards, the handler then sends a credit score and limit query; if there are none, it opens the
 * add-card screen. The credit reply either fills the score and limit views, reports "cancel" to
 * the cashier desk and closes, or on "9999" sends a customer credit info query that opens the web
 * loan page or closes. The extras bundle from the launching intent feeds every request and every
 * screen started here, and the handlers add keys to it along the way.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirolio.pay.activity.AgreementMainFragmentActivity;
import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.WebEDaiPaysActivity;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.BankCardEntity;
import com.mirolio.pay.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.mirolio.pay.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupEDaiActivity extends Activity {
	protected String TAG = PopupEDaiActivity.class.getSimpleName();
	private ImageView mBackIv;
	private TextView mTitleTv;// 标题
	private TextView mOrderAmountTv;// 订单金额
	private TextView mCreditScoreTv;// 百合信用分
	private TextView mTotalAmountTv;// 最高可用额度
	private TextView mUsableAmountTv;// 可用额度
	private TextView mFixedAmountTv;// 固定额度
	private TextView mAggrementTv;// 授权协议
	private Button mNextBtn;// 下一步按钮
	/**
	 * Extras of the launching intent, read once in onCreate before any view or request uses it;
	 * the handlers add creditSc, eloanTrmMo and startInt to it so that the screens started
	 * afterwards receive them.
	 */
	private Bundle bundle;
	/**
	 * Assigned by both GetCheckAccount and GetQueryXyMark, each time from
	 * AsyncHttpUtils.getHttpClient(), with the same timeout settings applied.
	 */
	private AsyncHttpClient client_queryXyMark;
	/**
	 * These four hold the raw strings from a "0000" credit reply and stay empty until such a reply
	 * arrives.
	 */
	private String creditLevel = "";
	private String creditSc = "";
	private String cmprhCrLmt = "";
	private String lmtSc = "";
	// 保存bankCard的集合
	private ArrayList<BankCardEntity> mCardList = new ArrayList<BankCardEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
				"activity_popup_hint_edai"));
		// The order matters: bundle must be set before initView reads totalFee from it, and the
		// views must exist before setListener attaches handlers to them.
		Utils.addActivity(this);
		bundle = getIntent().getExtras();
		initView();
		setListener();
		// The dialog stays up until a handler dismisses it; on the account "0000" path it lasts
		// through the chained credit query, whose onFinish closes it.
		DownLoadDialog.showMyProgressDialog(this, "百合易付");
		GetCheckAccount(getApplicationContext());

	}

	// 加载控件
	private void initView() {
		mBackIv = (ImageView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_cancel"));
		mTitleTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_title_tv"));
		mTitleTv.setText("百合e贷");
		mOrderAmountTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "ac_edai_pay_order_amount_tv"));
		// The amount is shown exactly as the string passed in under totalFee, with no formatting.
		mOrderAmountTv.setText("订单金额：￥"
				+ bundle.getString("totalFee"));

		mCreditScoreTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "ac_edai_integral_tv"));
		mTotalAmountTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "ac_edai_total_amount_tv"));
		mUsableAmountTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "ac_edai_usable_amount_tv"));
		mFixedAmountTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "ac_edai_fixed_amount_tv"));

		mAggrementTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"ac_popup_hint_edai_aggrement_tv"));
		
		mNextBtn = (Button) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "bankcard_add_set_code_next_btn"));

	}

	// 设置监听
	private void setListener() {
		// 关闭
		mBackIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each of the three listeners starts with this check, so repeated quick taps are
				// ignored rather than finishing or starting a screen twice.
				if(Utils.isFastClick()){
					return;
				}
				//执行finish
				finish();
			}
		});
		// 用户授权协议
		mAggrementTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Utils.isFastClick()){
					return;
				}
				//跳转授权协议页面
				Intent intent = new Intent(PopupEDaiActivity.this,
						AgreementMainFragmentActivity.class);
				 // The agreement screen gets every launch extra plus flagInt 0.
				 intent.putExtras(bundle);
				intent.putExtra("flagInt", 0);
				startActivity(intent);
			}
		});
		//下一步
		mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Utils.isFastClick()){
					return;
				}
				//有银行卡时跳转支付详情页面
				if(mCardList!=null && mCardList.size()>0){
					Intent intent = new Intent(PopupEDaiActivity.this,
							PopupPayDetailsActivity.class);
					intent.putExtras(bundle);
					// The payment details screen receives the card list alongside the launch
					// extras, which include creditSc and eloanTrmMo once the credit reply has
					// stored them.
					intent.putExtra("mCardList", mCardList);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * 查询信用分或可用额度
	 */
	private void GetQueryXyMark(Context context) {
		// 获取参数
		String params = GetHeadMsg.GetQueryXyMarkReqMsg("creditMarkReqMsg",Common.QUERYXYMARK,
				bundle, context).toString();
		// The body is built from bundle before the try, so only client setup and posting errors
		// are caught, and those are only printed; the 20000 and (1, 10000) settings match the
		// other two requests.
		try {
			client_queryXyMark = AsyncHttpUtils.getHttpClient();
			client_queryXyMark.setTimeout(20000);
			client_queryXyMark.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, params, QMhttpHandle,Common.QUERYXYMARK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 查询信用分或可用额度
	 */
	JsonHttpResponseHandler QMhttpHandle = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i(TAG, "onfailure===="+"解析固定额度与可用额度查询返回报文"
					+throwable.toString());
			DownLoadDialog.dismissProgressDialog();
			// Only the JSON failure overload shows a dialog; a failure that arrives through the
			// String overload below just defers to the superclass.
			Utils.ErrorClossDialog(PopupEDaiActivity.this, "连接超时\n请检查您的网络。");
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
			// This runs after success or failure, so the dismiss calls in the success branches
			// repeat it.
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// The reply arrives encrypted as JSON, and decrypt turns it into the JSON text parsed
			// below.
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i(TAG, "固定额度与可用额度查询返回报文:encryptStr" + decryptStr);
			try {
				JSONObject jsonObject = new JSONObject(decryptStr);
				JSONObject json = jsonObject
						.getJSONObject("creditMarkRspMsg");
				JSONObject msgrsp = json.getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retcode");
				// retshow defaults to empty, so when the server gives none, the toast in the final
				// branch shows the fixed "retshow为空" text.
				String retshow = "";
				if (!msgrsp.isNull("retshow")) {
					retshow = msgrsp.getString("retshow");
				}
				// retcode picks the outcome: "0000" fills the views, "7000" cancels, "9999" chains
				// the customer credit info query, and any other code shows retshow and closes.
				if ("0000".equals(retcode)) {
					DownLoadDialog.dismissProgressDialog();
					// Each value updates its view only when the key is present and not null;
					// otherwise that view keeps its layout text.
					if (!msgrsp.isNull("creditLevel")) {
						creditLevel = msgrsp.getString("creditLevel");
						// 固定额度
						mFixedAmountTv.setText("固定额度 ："
								+ Utils.setMoneyStr(Double
										.parseDouble(creditLevel)));
					}
					if (!msgrsp.isNull("creditSc")) {
						creditSc = msgrsp.getString("creditSc");
						// 百合信用分
						mCreditScoreTv.setText("百合信用分 ："
								+ Utils.setMoneyStr(Double
										.parseDouble(creditSc)));
						// The bundle stores the formatted score string, not the raw one, so later
						// screens get the same text shown here.
						bundle.putString("creditSc", Utils.setMoneyStr(Double
										.parseDouble(creditSc)));
					}
					if (!msgrsp.isNull("cmprhCrLmt")) {
						cmprhCrLmt = msgrsp.getString("cmprhCrLmt");
						// 可用额度
						mUsableAmountTv.setText("可用额度 ："
								+ Utils.setMoneyStr(Double
										.parseDouble(cmprhCrLmt)));
					}
					if (!msgrsp.isNull("lmtSc")) {
						lmtSc = msgrsp.getString("lmtSc");
					}
					if (!msgrsp.isNull("eloanTrmMo")) {
						// The term value goes into the bundle unchanged and is not displayed on
						// this screen.
						bundle.putString("eloanTrmMo",
								msgrsp.getString("eloanTrmMo"));
					}
					//最高可用额度
					mTotalAmountTv.setText("百合e贷最高可用额度 ："
							+ Utils.setMoneyStr(100000.0));
				} else if ("7000".equals(retcode)) {
					DownLoadDialog.dismissProgressDialog();
					// Reports "cancel" through the cashier desk's static callback before closing,
					// so the caller learns the payment ended here.
					PayCashierDeskActivity.mCallback.payResult("cancel");
					//执行finish
					finish();
				}  else if ("9999".equals(retcode)) {
					//查询客户信贷信息
					GetQueryCreditCustInfo(getApplicationContext());
				}else {
					DownLoadDialog.dismissProgressDialog();
					Toast.makeText(
							getApplicationContext(),
							TextUtils.isEmpty(retshow) ? "retshow为空" : retshow,
							Toast.LENGTH_LONG).show();
					//执行finish
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DownLoadDialog.dismissProgressDialog();
				//执行finish
				finish();
			}
		}

	};
	// 查询客户信贷信息
	private AsyncHttpClient client_queryCreditCustInfo = null;
	/**
	 * Uses its own client field but the same timeout values; it is posted to
	 * Common.QUERYCREDITCUSTINFO.
	 */
	private void GetQueryCreditCustInfo(Context context) {
		// 获取参数
		String params = GetHeadMsg.GetQueryCreditCustInfoReqMsg("creditCustInfoReqMsg",
				bundle, context).toString();
		try {
			client_queryCreditCustInfo = AsyncHttpUtils.getHttpClient();
			client_queryCreditCustInfo.setTimeout(20000);
			client_queryCreditCustInfo.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, params, QCCIhttpHandle,Common.QUERYCREDITCUSTINFO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//查询客户信贷信息
	JsonHttpResponseHandler QCCIhttpHandle = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i(TAG, "onfailure===="+"解析客户信贷信息查询返回报文"
					+throwable.toString());
			// This failure shows pwdErrorDialog, unlike the credit query's failure, which uses
			// ErrorClossDialog.
			Utils.pwdErrorDialog(PopupEDaiActivity.this, "连接超时\n请检查您的网络。");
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
			// Unlike QMhttpHandle, this onFinish does not dismiss the dialog; onSuccess and
			// onFailure do it themselves.
			Log.i("info", "onFinish");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("客户信贷信息查询返回报文:encryptStr", decryptStr);
			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject jsonObject = new JSONObject(decryptStr);
				JSONObject json = jsonObject
						.getJSONObject("creditCustInfoRspMsg");
				JSONObject msgrsp = json.getJSONObject("msgrsp");
				// The value is discarded, but reading it still requires the key: if retcode is
				// missing, a JSONException is thrown and the catch closes the screen.
				msgrsp.getString("retcode");
				if (!msgrsp.isNull("retshow")) {
					msgrsp.getString("retshow");
				}
				// A missing or null infoFlag counts as false and leads to the web loan page; only
				// true shows the toast and closes.
				boolean infoFlag = false;
				if (!msgrsp.isNull("infoFlag")) {
					infoFlag = msgrsp.getBoolean("infoFlag");
				}
				if (infoFlag) {
					Toast.makeText(getApplicationContext(), "信用分或可用额度查询异常",
							Toast.LENGTH_LONG).show();
					//执行finish
					finish();
				} else {
					// This branch is reached only from a "9999" credit reply, so the bundle
					// carries the launch extras without creditSc or eloanTrmMo.
					Intent intent = new Intent(PopupEDaiActivity.this,
							WebEDaiPaysActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					//执行finish
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				//执行finish
				finish();
			}
		}

	};
	/**
	 * 用户账户信息查询 百合信用分信贷支付查询
	 */
	private void GetCheckAccount(Context context) {
		// 获取参数
		String params = GetHeadMsg.GetCheckAccountReqMsg("checkAccountResReqMsg",
				bundle, context).toString();
		try {
			// This reuses the client_queryXyMark field, so GetQueryXyMark later replaces it with
			// its own client.
			client_queryXyMark = AsyncHttpUtils.getHttpClient();
			client_queryXyMark.setTimeout(20000);
			client_queryXyMark.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, params, CAhttpHandle,Common.CHECKACCOUNTRES);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//查询用户账户信息
	JsonHttpResponseHandler CAhttpHandle = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i(TAG, "onfailure===="+"解析查询客户本行借记卡信息返回报文"
					+throwable.toString());
			Utils.pwdErrorDialog(PopupEDaiActivity.this, "连接超时\n请检查您的网络。");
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
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i(TAG, "查询客户本行借记卡信息返回报文:encryptStr" + decryptStr);
			try {
				JSONObject jsonObject = new JSONObject(decryptStr);
				JSONObject json = jsonObject
						.getJSONObject("checkAccountResRspMsg");
				JSONObject msgrsp = json.getJSONObject("msgrsp");
				String retcode = msgrsp.getString("retcode");
				String retshow = "";
				if (!msgrsp.isNull("retshow")) {
					retshow = msgrsp.getString("retshow");
				}
				// On "0000", memberAccList may be a single object or an array, and each shape is
				// parsed differently below.
				if("0000".equals(retcode)){
					if (!msgrsp.isNull("memberAccList")) {
						Object obj = msgrsp.get("memberAccList"); 
						// In the object form, cards sit under memberBankInfoList, which is itself
						// an array or a single object. For example,
						// {"memberBankInfoList":[{...},{...}]} yields two entities, and
						// {"memberBankInfoList":{...}} yields one.
						if(obj instanceof JSONObject ){
							JSONObject memberAccList = msgrsp
									.getJSONObject("memberAccList");
							if (!memberAccList.isNull("memberBankInfoList")) {
								Object bankInfoList = memberAccList.get("memberBankInfoList"); 
								// 数组时逐个保存数据实体，否则按单个对象保存
								if(bankInfoList instanceof JSONArray){
									JSONArray jsonArray = (JSONArray) bankInfoList;
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jsonObj = jsonArray.getJSONObject(i);
										// 数据实体
										BankCardEntity cardEntity = new BankCardEntity();
										// bankName, cardName and memberAccRes.accountno are each
										// copied only when present; any missing key leaves that
										// entity field unset.
										if (!jsonObj.isNull("bankName")) {
											cardEntity.setBankName(jsonObj.getString("bankName"));
										}
										if (!jsonObj.isNull("cardName")) {
											cardEntity.setCardName(jsonObj.getString("cardName"));
										}
										if(!jsonObj.isNull("memberAccRes")){
											JSONObject memberAccRes = jsonObj.getJSONObject("memberAccRes");
											if(!memberAccRes.isNull("accountno")){
												cardEntity.setAccountno(memberAccRes.getString("accountno"));
											}
										}
										mCardList.add(cardEntity);
									}
								}else{
									JSONObject  bankInfo = (JSONObject) bankInfoList;
									// 数据实体
									BankCardEntity cardEntity = new BankCardEntity();
									if (!bankInfo.isNull("bankName")) {
										cardEntity.setBankName(bankInfo.getString("bankName"));
									}
									if (!bankInfo.isNull("cardName")) {
										cardEntity.setCardName(bankInfo.getString("cardName"));
									}
									if(!bankInfo.isNull("memberAccRes")){
										JSONObject memberAccRes = bankInfo.getJSONObject("memberAccRes");
										if(!memberAccRes.isNull("accountno")){
											cardEntity.setAccountno(memberAccRes.getString("accountno"));
										}
									}
									mCardList.add(cardEntity);
								}
							}
						}else if(obj instanceof JSONArray){
							 // In the array form, each element is read directly as a card, with no
							 // memberBankInfoList level in between.
							 JSONArray jsonArray = msgrsp.getJSONArray("memberAccList");
							 for (int i = 0; i < jsonArray.length(); i++) {
								 JSONObject jsonObj = jsonArray.getJSONObject(i);
								// 数据实体
								BankCardEntity cardEntity = new BankCardEntity();
								if (!jsonObj.isNull("bankName")) {
									cardEntity.setBankName(jsonObj.getString("bankName"));
								}
								if (!jsonObj.isNull("cardName")) {
									cardEntity.setCardName(jsonObj.getString("cardName"));
								}
								if(!jsonObj.isNull("memberAccRes")){
									JSONObject memberAccRes = jsonObj.getJSONObject("memberAccRes");
									if(!memberAccRes.isNull("accountno")){
										cardEntity.setAccountno(memberAccRes.getString("accountno"));
									}
								}
								mCardList.add(cardEntity);
							}
						}
						//再次查询信用分
						GetQueryXyMark(getApplicationContext());
					}
					//集合为空的时候跳至添加银行卡页面
					if(mCardList.size()<=0){
						//跳转添加银行卡页面
						Intent intent = new Intent(PopupEDaiActivity.this,
								PopupAddBankCardNumberActivity.class);
						// startInt 1 is put into the shared bundle itself, so it stays there for
						// anything later launched with this bundle.
						bundle.putInt("startInt", 1);
						intent.putExtras(bundle);
						startActivity(intent);
						//执行finish
						finish();
					}
				}else if("1111".equals(retcode)){
					//用户银行账户信息不存在添加银行卡
					//跳转添加银行卡页面
					Intent intent = new Intent(PopupEDaiActivity.this,
							PopupAddBankCardNumberActivity.class);
					bundle.putInt("startInt", 1);
					intent.putExtras(bundle);
					startActivity(intent);
					//执行finish
					finish();
				}else if ("7000".equals(retcode)) {
					DownLoadDialog.dismissProgressDialog();
					PayCashierDeskActivity.mCallback.payResult("cancel");
					//执行finish
					finish();
				}else{
					DownLoadDialog.dismissProgressDialog();
					Toast.makeText(
							getApplicationContext(),
							TextUtils.isEmpty(retshow) ? "retshow为空" : retshow,
							Toast.LENGTH_LONG).show();
					//执行finish
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DownLoadDialog.dismissProgressDialog();
				//执行finish
				finish();
			}
		}

	};
	

}
