/*
 * Collects the cardholder's name, ID number and bank-reserved phone to add a bank card, then runs
 * two chained requests. onCreate copies the launching intent's extras into bundle. setViews may
 * prefill and lock fields. The confirm button runs check(), then GetvalidateCardInfoReqMsg sends
 * the validation request. On retcode "0000", CheckMsgHandler calls GetSendCodeHttp. On its own
 * "0000", SendCodeHandler opens PopupAddBankCardSendCodeActivity. The shared bundle gains fields
 * at each step and is handed on as extras, and onPause cancels whichever request clients exist.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import org.json.JSONException;
import org.json.JSONObject;

public class PopupAddBankCardActivity extends Activity {

	private ImageView cancel_img;// 关闭
	private ImageView hint_img;// 提示
	private EditText name_et;// 姓名
	private EditText idcard_et;// 身份证号
	private EditText phone_et;// 银行预留手机号
	private LinearLayout nameLL;// 姓名布局
	private LinearLayout idcardLL;// 身份证布局
	private TextView termsTv;// 条款名称
	private CheckBox selectCb;// 协议checkBox
	private Button sureBtn;// 确认
	private String name;// 获取姓名
	private String idcard;// 获取身份证号
	private String phone;// 获取手机号
	/**
	 * xflag holds the result of the most recent check() call; the confirm handler reads it right
	 * after calling check().
	 */
	private boolean xflag=true,cflag=true,tflag=false;

	private String code;
	private JSONObject memberaccObj;
	private boolean loginFlag,nullFlag;

	private AsyncHttpClient client_memberAcc;// 四要素验证的http
	private AsyncHttpClient client_quickPaySendCode =null;// 获取验证码的http
	/**
	 * bundle is the launching intent's extras and is mutated along the flow: check() adds name and
	 * idCard, the confirm handler adds phone, CheckMsgHandler adds operate and reqWay, and
	 * SendCodeHandler adds seqid and seqToken before passing it on.
	 */
	private Bundle bundle,bundleUrl;
	private String url = "";
	private SharedPreferences sp;
	private String checkMemberAndBind;
	private String bankcard;
	private boolean checkFlag =false;
	private boolean validity_flag = false;
	private TextView code_tv;
	private EditText code_et;
	private AlertDialog dlg;
	private ArrayList<BankCardEntity> list = null;
	private BankCardEntity entity;
	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	public static PopupAddBankCardActivity instance;
	/**
	 * Starts true and follows the agreement checkbox; the confirm button will not submit while it
	 * is false.
	 */
	private boolean agreeFlag =true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
				"activity_popuppay_add_bankcard"));
		instance = this;
		Utils.addActivity(this);
		bundle = this.getIntent().getExtras();
		list = Common.list;
		// checkFlag selects the prefilled mode in setViews, where name and ID come from the extras
		// and cannot be edited.
		checkFlag = bundle.getBoolean("checkFlag");
		bankcard = bundle.getString("bankcard");
		validity_flag = bundle.getBoolean("validity_flag");
		checkMemberAndBind = bundle.getString("checkMemberAndBind");
		setViews();
		setListener();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each client field stays null until its request method first runs, so only clients that
		// were created get their pending requests cancelled.
		if (client_memberAcc != null) {
			System.out.println("========================client_memberAcc退出成功！");
			client_memberAcc.cancelAllRequests(true);
		}

		if (client_quickPaySendCode != null) {
			System.out.println("========================client_quickPaySendCode退出成功！");
			client_quickPaySendCode.cancelAllRequests(true);
		}
	}

	private void setViews() {
		cancel_img = (ImageView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_cancel"));
		hint_img = (ImageView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_cancel2"));
		name_et = (EditText) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_name_et"));

		idcard_et = (EditText) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_idcard_et"));
		phone_et = (EditText) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_phone_et"));
		nameLL = (LinearLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_rl2"));
		idcardLL = (LinearLayout) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_rl4"));
		termsTv = (TextView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_poster_text2"));
		selectCb = (CheckBox) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"pay_add_bankcard_popup_checkBox_cb"));
		sureBtn = (Button) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_surepay_btn"));
		Utils.phoneNoAddSpace(phone_et);
		// In prefilled mode, name and ID come from memberName and idNo, and an empty or missing
		// value leaves the field blank. The phone comes from phoneNom through
		// Utils.getMobileString. The confirm and delete-key handlers treat a phone value
		// containing '*' as this masked display.
		if(checkFlag){
			if(!TextUtils.isEmpty(bundle.getString("memberName"))){
				name_et.setText(bundle.getString("memberName"));
			}else{
				name_et.setText("");
			}
			
			if(!TextUtils.isEmpty(bundle.getString("idNo"))){
				idcard_et.setText(bundle.getString("idNo"));
			}else{
				idcard_et.setText("");
			}
			
			name_et.setTextColor(getResources().getColor(MResource.getIdByName(
					getApplicationContext(), "color",
					"pay_set_pwd_hint_text_color")));
			idcard_et.setTextColor(getResources().getColor(MResource.getIdByName(
					getApplicationContext(), "color",
					"pay_set_pwd_hint_text_color")));
			nameLL.setBackgroundResource(MResource.getIdByName(
					getApplicationContext(), "color",
					"paymentdetails_popupwindow_background"));
			idcardLL.setBackgroundResource(MResource.getIdByName(
					getApplicationContext(), "color",
					"paymentdetails_popupwindow_background"));
			if(!TextUtils.isEmpty(bundle.getString("phoneNom"))){
				phone_et.setText(Utils.getMobileString(bundle.getString("phoneNom")));
			}else{
				phone_et.setText("");
			}
			
			// Removing the key listeners blocks keyboard input, so the prefilled name and ID
			// cannot be edited.
			name_et.setKeyListener(null);
			idcard_et.setKeyListener(null);
		}
	}

	private void setListener() {
		cancel_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		hint_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.ToastCenter(getApplicationContext(), "持卡人姓名提示");
			}
		});
		
		sureBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A click that Utils.isFastClick reports as too quick is dropped before any
				// validation or request.
				if (Utils.isFastClick()) {
					return;
				}
				nullFlag = true;
				// check() must run first: it sets xflag and refreshes the phone field that the
				// next lines read.
				check();
				if(xflag){
				   if(agreeFlag){
					   // 手机号为掩码显示时使用原始号码
					   if(phone.contains("*")){
						   // check() has already required 11 characters, so a masked value of that
						   // length reaches here; the real number is then taken from phoneNom
						   // instead.
						   bundle.putString("phone", bundle.getString("phoneNom"));
					   }else{
						   bundle.putString("phone", phone.replace(" ", ""));
					   }
					   
					   // The progress dialog is dismissed in CheckMsgHandler's onSuccess or its
					   // JSON onFailure. On success, GetSendCodeHttp shows it again.
					   DownLoadDialog.showMyProgressDialog(PopupAddBankCardActivity.this, "百合易付");
					   GetvalidateCardInfoReqMsg(getApplicationContext(),
								bundle);
				   }else{
					   Utils.ToastCenter(getApplicationContext(), "您还未同意《服务协议》，请先同意《服务协议》");
				   }
				}
			}
		});
		
		termsTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Utils.isFastClick()){
					return;
				}
				// The terms text opens PopupWebAddBankCardActivity without passing any extras.
				Intent intent = new Intent();
				intent.setClass(PopupAddBankCardActivity.this, PopupWebAddBankCardActivity.class);
				startActivity(intent);
			}
		});
		
		selectCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
             	if(isChecked){
             		agreeFlag = true;
             	}else{
             		agreeFlag = false;
             	}
			}
		});
		
		phone_et.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			      // 删除掩码显示的手机号时清空整个输入
			      if(keyCode == KeyEvent.KEYCODE_DEL){
			    	  // On the delete key the field is read with spaces removed. If it is exactly
			    	  // 11 characters and contains '*', it is the masked prefill, so the whole
			    	  // field is cleared and the user retypes the number.
			    	  phone = phone_et.getText().toString().replace(" ", "");
						if(phone.length()==11){
							if(phone.contains("*")){
								phone_et.setText("");
							}
						}
			      }
				// Returning false lets the delete key still be handled normally after the check
				// above.
				return false;
			}
		});
	}

	/**
	 * Validates the name, then the ID, then the phone, stopping at the first failure with a toast
	 * and xflag false. Only when all three pass are name and idCard written into bundle. A trimmed
	 * all-space name counts as empty. The ID must be 15 or 18 characters after removing spaces, so
	 * 17 fails. "138 0013 8000" becomes 11 characters and passes.
	 */
	protected void check() {

		name = name_et.getText().toString().trim();
		idcard = idcard_et.getText().toString().replace(" ", "");
		phone = phone_et.getText().toString().replace(" ", "");

		// Reset to true on each call so an earlier failure does not block a corrected entry.
		xflag = true;
		if (TextUtils.isEmpty(name)) {
			xflag = false;
			Utils.ToastCenter(getApplicationContext(), "持卡人姓名不能为空！");
			return;
		}

		if (TextUtils.isEmpty(idcard)) {
			xflag = false;
			Utils.ToastCenter(getApplicationContext(), "身份证号不能为空！");
			return;
		}

		if (idcard.length() != 18 && idcard.length() != 15) {
			xflag = false;
			Utils.ToastCenter(getApplicationContext(), "身份证号格式不正确！");
			return;
		}

		if (TextUtils.isEmpty(phone)) {
			xflag = false;
			Utils.ToastCenter(getApplicationContext(), "手机号不能为空！");
			return;
		}

		if (11 != phone.length()) {
			xflag = false;
			Utils.ToastCenter(getApplicationContext(), "银行预留手机号为11位！");
			return;
		}
		
        bundle.putString("name", name);
        bundle.putString("idCard", idcard);
	}

	/**
	 * 根据绑卡信息生成请求报文并发送四要素验证请求
	 */
	private void GetvalidateCardInfoReqMsg(Context context, Bundle bundle) {
		// The request body is the string form of what GetHeadMsg builds from the bundle under
		// "memberAccReqMsg", so check() and the confirm handler must have filled name, idCard and
		// phone first.
		String reqMsg = GetHeadMsg.GetvalidateCardInfoReqMsg(
				"memberAccReqMsg", bundle, this).toString();

		try {
			// Kept in a field so onPause can cancel it; the timeout is 20000 and the retry
			// settings are (1, 10000).
			client_memberAcc = AsyncHttpUtils.getHttpClient();
			client_memberAcc.setTimeout(20000);
			client_memberAcc.setMaxRetriesAndTimeout(1,
					10000);
			AsyncHttpUtils.post(
					context,
					reqMsg,
					CheckMsgHandler,Common.VALIDATECARDINFO);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 获取验证码接口
	private void GetSendCodeHttp(Context context, Bundle bundle) {
		// Shown again here because CheckMsgHandler dismissed the first dialog before calling this
		// method.
		DownLoadDialog.showMyProgressDialog(this, "百合易付");
		String reqMsg = GetHeadMsg.GetSendCodeAgainReqMsg("quickPaySendCodeReqMsg", bundle, this).toString();
		
		try {
			client_quickPaySendCode = AsyncHttpUtils.getHttpClient();
			client_quickPaySendCode.setTimeout(20000);
			client_quickPaySendCode.setMaxRetriesAndTimeout(1, 10000);
			// The response is handled by SendCodeHandler, which opens the code-entry screen on
			// success.
			AsyncHttpUtils.post(context, reqMsg, SendCodeHandler, Common.SENDCODENO);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Handles the validation response: the body is decrypted with UXUNMSGEncrypt and read from
	 * memberAccRspMsg.msgrsp. A retcode of "0000" chains into the send-code request; any other
	 * retcode shows retshow in a toast.
	 */
	JsonHttpResponseHandler CheckMsgHandler = new JsonHttpResponseHandler() {
		
		public void onStart() {
			super.onStart();	
			Log.i("info","onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
	              Throwable throwable, JSONObject errorResponse) {		
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析验证四要素信息返回报文"+errorResponse,throwable.toString());
			// Only this JSON failure variant shows the network dialog and dismisses the progress
			// dialog; the string variant below just logs.
			Utils.pwdErrorDialog(PopupAddBankCardActivity.this, "连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {			
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info","onFailure");

		}

		@Override
		public void onFinish() {
			super.onFinish();		
			System.out.println("========onFinish");
			Log.i("info","onFinish");
			
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			DownLoadDialog.dismissProgressDialog();
			String json = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "身份验证返回报文："+json);
			try {
				JSONObject bodyObj = new JSONObject(json);
				// This local variable shadows the memberaccObj field, which stays unchanged.
				JSONObject memberaccObj = bodyObj.getJSONObject("memberAccRspMsg").getJSONObject("msgrsp");
				String retcode = memberaccObj.getString("retcode");
				String retshow = memberaccObj.getString("retshow");
				//获取验证码
				if("0000".equals(retcode)){
					// operate and reqWay are added to the shared bundle for GetSendCodeHttp's
					// request builder to read.
					bundle.putString("operate", "1");
					bundle.putString("reqWay", "0");
					GetSendCodeHttp(getApplicationContext(),bundle);
				}else{
					Toast.makeText(getApplicationContext(), retshow, 1000).show();
				}
				
				
			} catch (JSONException e) {
				// A malformed or missing key in the decrypted body is only printed; no toast or
				// dialog follows.
				e.printStackTrace();
			}
		}	};
		
		
	 /**
	  * Handles the send-code response under quickPaySendCodeRspMsg.msgrsp. A retcode of "0000"
	  * forwards the whole bundle to PopupAddBankCardSendCodeActivity; any other retcode shows
	  * retshow.
	  */
	 JsonHttpResponseHandler SendCodeHandler = new JsonHttpResponseHandler(){


		 public void onStart() {
				super.onStart();	
				Log.i("info","onStart");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
		              Throwable throwable, JSONObject errorResponse) {		
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Log.i("onfailure====解析获取验证码返回报文"+errorResponse,throwable.toString());
				Utils.pwdErrorDialog(PopupAddBankCardActivity.this, "连接超时\n请检查您的网络。");
				DownLoadDialog.dismissProgressDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Log.i("info","onFailure");
				
			}

			@Override
			public void onFinish() {
				super.onFinish();		
				Log.i("info","onFinish");
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				DownLoadDialog.dismissProgressDialog();
				String json = UXUNMSGEncrypt.getInstance().decrypt(response);
				// 返回报文含seqToken，不写入日志
				Log.i("TAG", "身份验证返回报文");
				try {
					JSONObject bodyObj = new JSONObject(json);
					JSONObject msgrsp = bodyObj.getJSONObject("quickPaySendCodeRspMsg").getJSONObject("msgrsp");
					String retcode = msgrsp.getString("retcode");
					String retshow = msgrsp.getString("retshow");
					// seqid is stored only when present and non-null. seqToken is read only inside
					// that branch, so a response without seqid never stores a token. This happens
					// before the retcode check, so a failed response can still update the bundle.
					if(!msgrsp.isNull("seqid")){
						String seqid = msgrsp.getString("seqid");
						bundle.putString("seqid", seqid);
						if(!msgrsp.isNull("seqToken")){
							String seqToken = msgrsp.getString("seqToken");
							bundle.putString("seqToken", seqToken);
						}
					}
					
					if("0000".equals(retcode)){
						if (bundle == null) {
							Utils.promptDialog(PopupAddBankCardActivity.this, "您的操作已超时，请重新发起支付！");
						} else {
							Intent intent = new Intent();
							intent.setClass(PopupAddBankCardActivity.this, PopupAddBankCardSendCodeActivity.class);
							// The next screen receives every key accumulated in bundle, including
							// name, idCard, phone, operate, reqWay, seqid and seqToken. This
							// activity is not finished here.
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}else{
						Toast.makeText(getApplicationContext(), retshow, 1000).show();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	};


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key finishes this popup, and the event then also goes to the default
			// handling.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
