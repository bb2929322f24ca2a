/*
 * Collects a member's 11-character user name and a login password typed on a PassGuard secure
 * keyboard, verifies them with the server, and passes the payment flow on to a following screen.
 * onCreate copies the intent extras into a shared bundle, shows a progress dialog and requests a
 * password encryption key. When the key arrives, initPassGuard arms the password field with it.
 * The confirm button validates the input, then posts the user name and AES ciphertext. On a
 * success code, order and card data from the response go into the bundle and Common.list, and the
 * bundle is handed to an activity chosen by startInt, flag, jfIntent and payTypeCredit.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.passguard.PassGuardEdit;

import com.mirolio.pay.activity.MResource;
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

public class PopupLoginKeyBoardActivity extends Activity {
	private String totalFee;
	private String outTradeNo;
	private String pointAvailable;
	private String balanceAvailable;
	private String flag;
	private String isBalance;
	private String bodyStr;
	private String cardNo;
	private String bankName;
	private String cardType;
	/**
	 * The intent extras of this activity, changed in place at every step (key id, cipher key, user
	 * name, ciphertext, order and card fields) and passed whole to the next activity.
	 */
	private Bundle bundle;
	private Bundle bundleUrl;
	private SharedPreferences sp;
	private PassGuardEdit payPwdEt;
	private String payPassword;

	/**
	 * Result of the latest check(); the confirm handler posts only while it is true.
	 */
	private boolean payFlag;
	private EditText userEt;
	
	private String userName;
	/**
	 * Runs once when the class is initialised, so the native library is loaded before onCreate
	 * inflates the layout that holds the PassGuardEdit field.
	 */
	static
	 {
	  System.loadLibrary("PassGuard");
	 }
	private Button sureBtn;
	private String checkMemberAndBind;
	private String countStr;
	private String payServiceType;
	private String payServiceNo;
	private JSONObject memberaccObj;
	/**
	 * Cards parsed from the login response; recreated in the success handler before parsing and
	 * then published through Common.list.
	 */
	private ArrayList<BankCardEntity> list;
	private String mobile;
	private boolean cardFleg;
	private String retPhoneNo;
	/**
	 * Replaced in onCreate by the "payTypeCredit" extra, which is null if the extra is absent; the
	 * value "0008" selects the credit routing after login.
	 */
	private String payTypeCredit = "0";
	private ImageView cancel_img;
	private String isExemptPwd;
	private boolean loginFlag;
	private WebView mWebView;
	private ProgressBar pb;
	private ImageView ivTop;
	private AlertDialog dlg;
	private String url="";
	private String pointRate;
	private String pwdType;
	/**
	 * Stays 0 until the server accepts the login, then becomes 1 and is forwarded under
	 * "resultCode".
	 */
	private int resultCode = 0;
	
	/**
	 * Kept in a field so onPause can cancel its requests; the login post in GetcheckLoginPwd is
	 * not tracked by any field.
	 */
	private AsyncHttpClient client_getPasswordKey = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(MResource.getIdByName(getApplicationContext(),
				"layout", "activity_popup_login_pwd_keyboard"));
		Utils.addActivity(this);
		loginFlag=true;
		TextView title = (TextView) findViewById(MResource.getIdByName(getApplicationContext(),"id", "paymentdetails_popupwindow_title_tv"));
		title.setText(MResource.getIdByName(getApplicationContext(), "string", "pay_set_login_pwd_title"));
		// Every later step reads and writes this same Bundle object, so the extras must be read
		// here before the key request goes out.
		bundle = getIntent().getExtras();
		payTypeCredit = bundle.getString("payTypeCredit");
		flag = bundle.getString("flag");
		isBalance = bundle.getString("isBalance");
		checkMemberAndBind = bundle.getString("checkMemberAndBind");
		cardFleg = bundle.getBoolean("cardFleg");
		// The dialog stays up until GPKhttpHandle answers; the key request starts before
		// initViews, so the password field can exist before it has a cipher key.
		DownLoadDialog.showMyProgressDialog(this, "百合易付");
		GetPasswordKeyReqMsg(getApplicationContext());
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(client_getPasswordKey != null){
			System.out.println("========================client_getPasswordKey退出成功！");
			client_getPasswordKey.cancelAllRequests(true);
		}
	}

	private void initViews() {
		cancel_img = (ImageView) this.findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_cancel"));
		cancel_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		userEt = (EditText) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"bankcard_add_set_code_text_et2"));
		payPwdEt = (PassGuardEdit) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"bankcard_add_set_code_text_et3"));
		sureBtn = (Button) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_surepay_btn"));
		sureBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A rapid repeat tap returns here without validating or posting, so one tap sends
				// at most one login request.
				if(Utils.isFastClick()){
					return;
				}
				check();
				if (payFlag) {
					userName = userEt.getText().toString().trim();
					// The password leaves the field only as ciphertext made with the key set in
					// initPassGuard; the plain text is never read in this class.
					payPassword = payPwdEt.getAESCiphertext();
					// Stored in the bundle because the login request is built from the bundle in
					// GetcheckLoginPwd.
					bundle.putString("userName", userName);
					bundle.putString("loginpass", payPassword);
					DownLoadDialog.showMyProgressDialog(PopupLoginKeyBoardActivity.this, "百合易付");
					GetcheckLoginPwd(getApplicationContext(), bundle);
				}
			}
		});

	}

	/**
	 * Tests run in order and stop at the first failure with a toast: empty name, trimmed length
	 * not exactly 11 (for example "12345" fails here), empty password, password under 6
	 * characters.
	 */
	protected void check() {
		userName = userEt.getText().toString().trim();
		payFlag = true;
		if (TextUtils.isEmpty(userName)) {
			Utils.ToastCenter(getApplicationContext(), "用户名不能为空！");
			payFlag = false;
			return;
		}
		if(userName.length() != 11){
			Utils.ToastCenter(getApplicationContext(), "用户名格式 不正确！");
			payFlag = false;
			return;
		}
		if (payPwdEt.getLength() == 0) {
			Utils.ToastCenter(getApplicationContext(), "登录密码不能为空！");
			payFlag = false;
			return;
		}
		// A length of 0 is already caught above, so this test only covers 1 to 5 typed characters.
		if (payPwdEt.getLength() < 6) {
			Utils.ToastCenter(getApplicationContext(), "登录密码长度不能低于6位！");
			payFlag = false;
			return;
		}

	}
	
	/**
	 * 获取密码控件加密因子
	 * @param context
	 */
	private void GetPasswordKeyReqMsg(Context context) {
		String paramsMsg = GetHeadMsg.GetPasswordKeyReqMsg("getPasswordKeyReqMsg", bundle,context).toString();
		try {
			client_getPasswordKey = AsyncHttpUtils.getHttpClient();
			// Values are in milliseconds: 20 000 for the request, and 10 000 together with one
			// retry.
			client_getPasswordKey.setTimeout(20 * 1000);
			client_getPasswordKey.setMaxRetriesAndTimeout(1, 10 * 1000);
			AsyncHttpUtils.post(context, paramsMsg, GPKhttpHandle,Common.GETPASSWORDKEYSTR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles the key response: on success it decrypts the body and reads
	 * getPasswordKeyRspMsg.msgrsp; retcode "0000" stores id and keystr in the bundle and arms the
	 * field, while any other code shows retshow as a toast.
	 */
	JsonHttpResponseHandler GPKhttpHandle = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			// A failure with a JSON body shows an error dialog that closes the screen and removes
			// the progress dialog.
			Log.i("onfailure====解析获取密码控件加密因子返回报文"+ errorResponse, throwable.toString());
			Utils.ErrorClossDialog(PopupLoginKeyBoardActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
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
				JSONObject responseJson) {
			super.onSuccess(statusCode, headers, responseJson);
			// Dismissed before parsing, so the dialog closes even when the decrypted text fails to
			// parse.
			DownLoadDialog.dismissProgressDialog();
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(responseJson);
			// Only the length of the decrypted text is logged, not its content.
			Log.i("获取密码控件加密因子返回报文:encryptStr", String.valueOf(decryptStr.length()));
			JSONObject json_BODY;
			try {
				json_BODY = new JSONObject(decryptStr).getJSONObject("getPasswordKeyRspMsg").getJSONObject("msgrsp");
				String getPasswordKey_RSPCOD = json_BODY.getString("retcode");
				String getPasswordKey_RSPMSG=json_BODY.getString("retshow");
				if ("0000".equals(getPasswordKey_RSPCOD)) {
					String id=json_BODY.getString("id");
					String keystr=json_BODY.getString("keystr");
					bundle.putString("keyId", id);
					bundle.putString("keystr", keystr);
					initPassGuard();
				}else{
					Utils.ToastCenter(getApplicationContext(), getPasswordKey_RSPMSG);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};
	
	private void initPassGuard() {
		// The license comes from the incoming extras under "license"; this class never sets that
		// key.
		PassGuardEdit.setLicense(bundle.getString("license"));
		payPwdEt.setEncrypt(true);
		// Uses the keystr stored by GPKhttpHandle, so this method must run only after a "0000" key
		// response; passwords are capped at 20 characters.
		payPwdEt.setCipherKey(bundle.getString("keystr"));
		payPwdEt.setMaxLength(20);
		payPwdEt.setButtonPress(true);
		payPwdEt.setReorder(PassGuardEdit.KEY_CHAOS_SWITCH_VIEW);
		payPwdEt.initPassGuardKeyBoard();
		payPwdEt.setWatchOutside(true);
	}
	
	
	/**
	 * 提交会员登录校验
	 * @param context
	 * @param bundle
	 */
	private void GetcheckLoginPwd(Context context,Bundle bundle) {
		// The memberBindReqMsg request is built from the bundle, which now holds userName,
		// loginpass, keyId and keystr.
		String paramsMsg = GetHeadMsg.GetCrossMemberCheck("memberBindReqMsg", bundle,context).toString();
		try {
			AsyncHttpUtils.post(context, paramsMsg, CLPhttpHandle,Common.CROSSMEMBERCHECK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles the login response; only retcode "0000" leads on to another screen, and every other
	 * code shows a dialog or a toast and leaves this screen open.
	 */
	JsonHttpResponseHandler CLPhttpHandle = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析百合易付登录返回报文" + errorResponse,
					throwable.toString());
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("onfailure====" + responseString, throwable.toString());
		}

		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("info", "onFinish");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject responseJson) {
			super.onSuccess(statusCode, headers, responseJson);
			JSONObject json_BODY;
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(
					responseJson);
			
			
			if(TextUtils.isEmpty(decryptStr)) return;
			try {
				DownLoadDialog.dismissProgressDialog();
				json_BODY = new JSONObject(decryptStr).getJSONObject("memberBindRspMsg").getJSONObject("msgrsp");
				String retcode = json_BODY.getString("retcode");
				String retshow=json_BODY.getString("retshow");
				if ("0000".equals(retcode)) {// 登录成功
					resultCode = 1;
					// A new list, so parseJSON appends only the cards in this response.
					list = new ArrayList<BankCardEntity>();
					// Passing false skips the separate fee, trade number and body copy;
					// getQurChargeTrans still writes those fields to the bundle.
					getServiceMethod(json_BODY,false);
					// getInt gives 0 when "startInt" is absent; 1 sends the flow to
					// PopupEDaiActivity ahead of every other route.
					if (1 == bundle.getInt("startInt")) {
						Intent intent = new Intent();
						intent.setClass(PopupLoginKeyBoardActivity.this, PopupEDaiActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
						return;
					} else {
						// "flag" here is the value getQurChargeTrans just wrote, which may come
						// from the response rather than the original extra; with jfIntent also "0"
						// the flow goes to PopupPayPwdDetailsActivity.
						if ("0".equals(bundle.getString("flag")) && "0".equals(bundle.getString("jfIntent"))) {
							if(bundle == null){
								Utils.promptDialog(PopupLoginKeyBoardActivity.this, "您的操作已超时，请重新发起支付！");
							}else{
								Intent intent = new Intent();
								intent.setClass(PopupLoginKeyBoardActivity.this,PopupPayPwdDetailsActivity.class);
								bundle.putBoolean("loginFlag", false);
								bundle.putBoolean("touristFlag", true);
								bundle.putInt("resultCode", resultCode);
								intent.putExtras(bundle);
								startActivity(intent);
								finish();
							}
						} else {
							if(bundle == null){
								Utils.promptDialog(PopupLoginKeyBoardActivity.this, "您的操作已超时，请重新发起支付！");
							}else{
								// Common.list is reassigned only when the response has totalrecs,
								// so without it this size test sees the list from before; an empty
								// list opens the add-card screen with isCredit true.
								if("0008".equals(payTypeCredit)){
									if(Common.list.size() == 0){
										if(bundle == null){
											Utils.promptDialog(PopupLoginKeyBoardActivity.this, "您的操作已超时，请重新发起支付！");
										}else{
											bundle.putBoolean("isCredit", true);
											Intent intent = new Intent();
											intent.setClass(PopupLoginKeyBoardActivity.this,PopupAddBankCardNumberActivity.class);
											intent.putExtras(bundle);
											startActivity(intent);
										}
									}else{
										Intent intent = new Intent();
										intent.setClass(PopupLoginKeyBoardActivity.this, PopupSelectorPayWayActivity.class);
										bundle.putBoolean("loginFlag", false);
										bundle.putBoolean("touristFlag", true);
										bundle.putInt("resultCode", resultCode);
										intent.putExtras(bundle);
										startActivity(intent);
									}
								}else{
									Intent intent = new Intent();
									// jfIntent "0" opens the pay-way selector; any other value,
									// including null, opens the life-list screen.
									intent.setClass(PopupLoginKeyBoardActivity.this, "0".equals(bundle.getString("jfIntent")) ? PopupSelectorPayWayActivity.class : PopupPaySelectIModeLifeListActivity.class);
									bundle.putBoolean("loginFlag", false);
									bundle.putBoolean("touristFlag", true);
									bundle.putInt("resultCode", resultCode);
									intent.putExtras(bundle);
									startActivity(intent);
								}
								// Closes this screen after any of the three starts in the
								// non-details branch.
								finish();
							}	
						}
					}
			
				}else if("0001".equals(retcode)){
					// 0001 and 8999 show retshow in a dialog that closes the screen, 0002 shows it
					// as a toast, and 0006 passes the bundle to a lock dialog.
					Utils.ErrorClossDialog(PopupLoginKeyBoardActivity.this, retshow);
					
				} else if("0002".equals(retcode)){
					Utils.ToastCenter(PopupLoginKeyBoardActivity.this, retshow);
					
				}else if("0006".equals(retcode)){
					Utils.pwdErrorReturnDialog(PopupLoginKeyBoardActivity.this, "您的支付密码已被锁定，请去电脑端找回密码或者您还可以选择其他付款方式！", bundle);
				}else if("0480".equals(retcode)){
					// Codes 0480 to 0482 show fixed member-status messages instead of retshow.
					Utils.pwdErrorDialog(PopupLoginKeyBoardActivity.this, "会员不存在,请去PC端注册或者更换其他会员登录");
				}else if("0481".equals(retcode)){
					Utils.pwdErrorDialog(PopupLoginKeyBoardActivity.this, "，会员暂无登录密码，请去PC端设置或者更换其他会员登录");
				}else if("0482".equals(retcode)){
					Utils.pwdErrorDialog(PopupLoginKeyBoardActivity.this, "会员不可用，请去PC端注册或者更换其他会员登录");
				}else if("8999".equals(retcode)){
					Utils.ErrorClossDialog(PopupLoginKeyBoardActivity.this, retshow);
				}else{
					Utils.ToastCenter(getApplicationContext(), retshow);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 将登录返回的支付信息存入bundle
	 * @param json_BODY
	 * @param flag 是否单独保存订单金额、流水号和商品描述
	 * @throws JSONException
	 */
	private void getServiceMethod(JSONObject json_BODY,boolean flag) throws JSONException {
		// phoneNo is set to the entered user name, not to a number from the response.
		bundle.putString("phoneNo", bundle.getString("userName"));// 账户
		// The only call in this class passes false, so this block does not run here.
		if(flag){
			String totalFee = json_BODY.getString("total_fee");// 订单总金额
			String outTradeNo = json_BODY.getString("out_trade_no");// 外部流水号
			String body = json_BODY.getString("body");// 商品描述信息
			bundle.putString("totalFee", totalFee);
			bundle.putString("outTradeNo", outTradeNo);
			bundle.putString("bodyStr", body);
		}
		
		getQurChargeTrans(json_BODY);
	}

	/*****
	 * 解析订单信息及会员银行卡列表
	 * @param json_BODY
	 */
	protected void getQurChargeTrans(JSONObject json_BODY) {
		try {
			// total_fee, out_trade_no and body are required; if one is missing, the JSONException
			// ends the method before the bundle writes below.
			totalFee = json_BODY.getString("total_fee");
			outTradeNo = json_BODY.getString("out_trade_no");
			if(!json_BODY.isNull("pointAvailable")){
				pointAvailable = json_BODY.getString("pointAvailable");
			}
			if(!json_BODY.isNull("balanceAvailable")){
				balanceAvailable = json_BODY.getString("balanceAvailable");
			}
			// Optional fields keep their earlier values when absent, so flag and isBalance can
			// still hold what onCreate read from the extras.
			if(!json_BODY.isNull("flag")){
				flag = json_BODY.getString("flag");
			}
			if(!json_BODY.isNull("isBalance")){
				isBalance = json_BODY.getString("isBalance");
			}
			if(!json_BODY.isNull("isExemptPwd")){
				isExemptPwd = json_BODY.getString("isExemptPwd");
				bundle.putString("isExemptPwd", isExemptPwd);
			}
			
			bodyStr = json_BODY.getString("body");// 商品描述
			if (!json_BODY.isNull("memberNo")) {
				int buyerId = json_BODY.getInt("memberNo");
				bundle.putInt("buyerId", buyerId);
			}
			else {
				// A missing memberNo is written as buyerId 0, so the key always exists for later
				// screens.
				bundle.putInt("buyerId", 0);
			}
			

			bundle.putString("totalFee", totalFee);
			bundle.putString("outTradeNo", outTradeNo);
			bundle.putString("pointAvailable", pointAvailable);
			bundle.putString("balanceAvailable", balanceAvailable);
			bundle.putString("flag", flag);
			bundle.putString("isBalance", isBalance);
			bundle.putString("bodyStr", bodyStr);
			// Without totalrecs, identity and card data are skipped and Common.list is left
			// unchanged.
			if(json_BODY.isNull("totalrecs")){
				return;
			}
			String totalrecs = json_BODY.getString("totalrecs");
			String memberName = "";
			if(!json_BODY.isNull("memberName")){
				 memberName = json_BODY.getString("memberName");
			}
			bundle.putString("memberName", memberName);
			String idNo = "";
			boolean checkFlag = false;
			if(!json_BODY.isNull("idNo")){
				 idNo = json_BODY.getString("idNo");
				 checkFlag = true;
			}
			bundle.putString("idNo", idNo);
			bundle.putBoolean("checkFlag", checkFlag);
			String phoneNo = "";
			if(!json_BODY.isNull("phoneNo")){
				phoneNo= json_BODY.getString("phoneNo");
			}
			// Stored as "phoneNom", separate from "phoneNo", which holds the user name.
			bundle.putString("phoneNom", phoneNo);
			// With isBalance "1", cardNo, bankName and cardType must be present at the top level,
			// or the parse stops here.
			if("1".equals(isBalance)){
				cardNo = json_BODY.getString("cardNo");
				bankName = json_BODY.getString("bankName");
				cardType = json_BODY.getString("cardType");
				bundle.putString("cardNo", cardNo);
				bundle.putString("bankName", bankName);
				bundle.putString("cardType", cardType);
			}
			// 单张卡时为对象，多张卡时为数组
			if (!"0".equals(totalrecs)) {
				if ("1".equals(totalrecs)) {
					JSONObject memberBankInfoList = json_BODY.getJSONObject("memberAccList").getJSONObject("memberBankInfoList");
					parseJSON(memberBankInfoList);
				} else {
					JSONArray jsons = json_BODY.getJSONObject("memberAccList").getJSONArray("memberBankInfoList");
					for (int i = 0; i < jsons.length(); i++) {
						JSONObject payType = jsons.getJSONObject(i);
						parseJSON(payType);
					}
				}
			}
			// Publishes the parsed cards for other screens; the routing in CLPhttpHandle checks
			// this list's size.
			Common.list = list;
		}catch (JSONException e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * Builds one BankCardEntity from a card object and appends it to list; a JSON error is caught
	 * here, so that card is dropped and the loop in getQurChargeTrans goes on to the next.
	 */
	protected void parseJSON(JSONObject jsonpayType) {

		try {
			String cardName = "";
			String cardtype = "";
			int seqid;
			String expired = "";
			String isdefault;
			String status;
			int memberno;
			String isquickpay;
			String openbankno;

			String accountno = "";
			String idtype;
			String cvn2 = "";
			String bankcode;
			String acctype;
			
			BankCardEntity bankCardEntity = new BankCardEntity();
			if(!jsonpayType.isNull("bankName")){
				// Also overwrites the bankName field, though the bundle keeps the value stored
				// earlier under "bankName".
				bankName = jsonpayType.getString("bankName");// 银行名称
			}else{
				// A card without a bank name gets a fixed placeholder label.
				bankName = "**银行";
			}
			if (!jsonpayType.isNull("cardName"))
				cardName = jsonpayType.getString("cardName");
			
			// memberAccRes and its required fields (cardtype, seqid, isdefault, status, idtype,
			// memberno, isquickpay, openbankno, accountno, bankcode, acctype) must all be present
			// for the card to be added.
			memberaccObj = jsonpayType.getJSONObject("memberAccRes");
			cardtype = memberaccObj.getString("cardtype");// 卡类型
			seqid = memberaccObj.getInt("seqid");
			if(!memberaccObj.isNull("expired"))
				expired = memberaccObj.getString("expired");
			isdefault = memberaccObj.getString("isdefault");
			status = memberaccObj.getString("status");
			idtype = memberaccObj.getString("idtype");// 证件类型
			memberno = memberaccObj.getInt("memberno");// 会员号
			isquickpay = memberaccObj.getString("isquickpay");
			openbankno = memberaccObj.getString("openbankno");
			accountno = memberaccObj.getString("accountno");// 银行卡号
			if(!memberaccObj.isNull("cvn2"))
				cvn2 = memberaccObj.getString("cvn2");
			// mobile is a field that is not reset between cards, so a card without it keeps the
			// value from an earlier card.
			if(!memberaccObj.isNull("mobile")){
				mobile = memberaccObj.getString("mobile");
			}
			bankcode = memberaccObj.getString("bankcode");// 银行编码
			acctype = memberaccObj.getString("acctype");

			bankCardEntity.setCardName(cardName);
			bankCardEntity.setBankName(bankName);

			bankCardEntity.setCardtype(cardtype);
			bankCardEntity.setSeqid(seqid);
			bankCardEntity.setExpired(expired);
			bankCardEntity.setIsdefault(isdefault);
			bankCardEntity.setStatus(status);
			bankCardEntity.setIdtype(idtype);
			bankCardEntity.setMemberno(memberno);
			bankCardEntity.setIsquickpay(isquickpay);
			bankCardEntity.setOpenbankno(openbankno);
			bankCardEntity.setAccountno(accountno);
			bankCardEntity.setCvn2(cvn2);
			bankCardEntity.setBankcode(bankcode);
			bankCardEntity.setAcctype(acctype);
			bankCardEntity.setMobile(mobile);
			list.add(bankCardEntity);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}

}
