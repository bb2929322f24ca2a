/*
 * Collects the card number, holder name, ID number and phone for a debit-card payment, then drives
 * a chain of HTTP requests toward the next payment screen. onCreate copies the intent extras into
 * the bundle field, init binds the views, setData pre-fills the fields, and the submit click runs
 * check() and then CardInfoReqMsg. CardInfoHandler passes a debit card to differentCardType. That
 * method either validates the card (GetvalidateCardInfoReqMsg, then CheckMsgHandler, then
 * PaySetPayPwdKeyBoardActivity) or requests an SMS code (GetSendCodeHttp, then SendCodeHandler,
 * then PayCheckNoteActivity). The bundle field is the shared state: it feeds every request body,
 * gathers the server's answers, and is forwarded as extras to the next screen. An optional camera
 * scan fills the card field, and layouts, views, strings and colours are all looked up by name
 * through MResource.getIdByName.
 */
package com.mirolio.pay.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.intsig.ccrengine.CCREngine;
import com.intsig.ccrengine.ISCardScanActivity;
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
 * Acts as its own click listener for the back row, the terms link and the submit button; onClick
 * tells them apart by comparing view ids.
 */
public class LzBankPayActivity extends Activity implements View.OnClickListener{
	
	protected String TAG = LzBankPayActivity.class.getSimpleName();
	
	/**
	 * When yhtAuthFlag is "0", nameEdt and idCardEdt are made read-only and check() reads the name
	 * and ID from the bundle instead.
	 */
	private EditText bankEdt,nameEdt,idCardEdt,phoneEdt;
	private RelativeLayout termsLl;//服务条款LL
	/**
	 * inputValid holds the result of the last check(); agreeFlag mirrors the terms checkbox and starts
	 * true.
	 */
	private boolean  inputValid=true,agreeFlag=true,validity_flag,loginFlag;
	private CheckBox selectCb;//服务条款cb
	private Button subBtn;//确定支付按钮
	private TextView termsTv;//服务条款TextView
	/**
	 * bundle starts as the launching intent's extras and is then mutated in place: check() adds
	 * the typed values, and the handlers add cardType, seqid and seqToken.
	 */
	private Bundle bundle,bundleUrl;
	/**
	 * checkMemberAndBind is read from the extras. "9997" always shows the terms row and sends
	 * debit cards to card validation instead of the SMS-code request.
	 */
	private String yhtAuthFlag,checkMemberAndBind;
	private Dialog alertDialog;
	/**
	 * timeExpire is set in init to the current time and shown as the order time.
	 */
	private String outTradeNo,platTransNo,orderSum,title,bankName,timeExpire;
	/**
	 * check() fills these before each submit. The phone delete-key listener also overwrites phone,
	 * but check() re-reads it before any request uses it.
	 */
	private String bankno,name,idCard,phone,cardStr,url="";
	private SharedPreferences sp;
	private ImageView mScanCardIv;//拍照图标
	private LinearLayout nameLl,idNoLl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "pay_activity_bank_pay_name"));
		Utils.addActivity(this);
		bundle = new Bundle();
		// The activity must be started with extras: every later read goes through this Bundle, and
		// the empty Bundle created above is discarded.
		bundle = getIntent().getExtras();
		checkMemberAndBind=bundle.getString("checkMemberAndBind");
		platTransNo=bundle.getString("platTransNo");
		outTradeNo=bundle.getString("outTradeNo");
		Log.i("TAG", LzBankPayActivity.this.TAG+":platTransNo："+platTransNo);
		orderSum=bundle.getString("totalFee");
		bankName=bundle.getString("bankName");
		loginFlag = bundle.getBoolean("loginFlag");
		// validity_flag=false travels inside the bundle to each request builder and to the screens
		// started later.
		bundle.putBoolean("validity_flag", false);
		init();
	}
	
	/**用来结束Activity滞留的http及https连接**/
	@Override
	protected void onPause() {
		super.onPause();
		// Each client stays null until its request is first sent. Cancelling here stops pending
		// replies from reaching the handlers after this screen leaves the foreground, so their
		// progress dialog is closed here too.
		if(client_cardInfo!=null){
			System.out.println("========================client_cardInfo退出成功！");
			client_cardInfo.cancelAllRequests(true);
		}
		if(client_memberAcc!=null){
			System.out.println("========================client_memberAcc退出成功！");
			client_memberAcc.cancelAllRequests(true);
		}
		if(client_quickPaySendCode!=null){
			System.out.println("========================client_quickPaySendCode退出成功！");
			client_quickPaySendCode.cancelAllRequests(true);
		}
		DownLoadDialog.dismissProgressDialog();
	}
	
	/**
	 * Order matters: views are bound first, then setData writes into the edit texts, and
	 * setListener attaches to the checkbox, edit texts and scan icon.
	 */
	private void init() {
		LinearLayout backBtn = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_goback_lay"));
		backBtn.setOnClickListener(this);
		TextView titleTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_title_name_tx"));
		titleTv.setText("本行借记卡支付");
		termsLl=(RelativeLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_set_pay_pwd_rl1"));
		// Terms row visibility: "9997" shows it regardless of login; "9100", "9200" and "9300"
		// show it only when loginFlag is true; any other code, or null, hides it. agreeFlag stays
		// at its initial true unless the checkbox is toggled, so a hidden row never blocks
		// submission.
		if("9997".equals(checkMemberAndBind)){
			termsLl.setVisibility(View.VISIBLE);
		}else if("9100".equals(checkMemberAndBind)&&loginFlag){
			termsLl.setVisibility(View.VISIBLE);
		}else if("9200".equals(checkMemberAndBind)&&loginFlag){
			termsLl.setVisibility(View.VISIBLE);
		}else if("9300".equals(checkMemberAndBind)&&loginFlag){
			termsLl.setVisibility(View.VISIBLE);
		}else{
			termsLl.setVisibility(View.GONE);
		}
		subBtn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_activity_bank_pay_name_btn"));
		subBtn.setOnClickListener(this);
		TextView orderSumTv=(TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_pay_ordersum_tv"));
		TextView bankNameTv=(TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_bank_name_tv"));
		TextView timeOrderTv=(TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_time_order_tv"));
		TextView orderNoTv=(TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_pay_orderno_tv"));
		TextView posterTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_set_pay_pwd_poster_text2"));
		posterTv.setOnClickListener(this);
		nameLl= (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_bank_name_name_tv"));
		idNoLl= (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_bank_name_id_tv"));
		termsTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_pay_orderno_tv"));
		selectCb = (CheckBox) findViewById(MResource.getIdByName(getApplicationContext(),"id","pay_set_pay_pwd_checkBox_cb"));
		timeExpire = Utils.GetNowDateTime();
		orderSumTv.setText(orderSum+"元");
		bankNameTv.setText(bankName);
		timeOrderTv.setText(timeExpire);
		orderNoTv.setText(outTradeNo);
		bankEdt=(EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_bankno_edt"));
		nameEdt=(EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_name_edt"));
		idCardEdt=(EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_idcard_edt"));
		phoneEdt=(EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_phone_edt"));
		mScanCardIv = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "ac_scan_card_iv"));
		// The scan icon is offered only when an OCR key is configured, because startScan hands
		// Common.APP_KEY_OCR to the scanner.
		if(!TextUtils.isEmpty(Common.APP_KEY_OCR)){
			mScanCardIv.setVisibility(View.VISIBLE);
		}else{
			mScanCardIv.setVisibility(View.GONE);
		}
		setData();
		setListener();
	}

	/**
	 * Pre-fills the fields only when yhtAuthFlag is "0", showing the stored values through the
	 * Utils formatters. The space-formatting helpers are attached in every case.
	 */
	private void setData() {
		// check() later treats a '*' in the card or phone text as meaning the stored value should
		// be sent, so these displayed strings decide which source is used.
		if("0".equals(bundle.getString("yhtAuthFlag"))){
			String accountNom=bundle.getString("accountNom");
			if(!TextUtils.isEmpty(accountNom)){
				bankEdt.setText(Utils.getBankCardStr(accountNom));
			}else{
				bankEdt.setText("");
			}
			String memberName=bundle.getString("memberName");
			if(!TextUtils.isEmpty(memberName)){
				nameEdt.setText(Utils.getNameStr(memberName));
			}else{
				nameEdt.setText("");
			}
			String idNo=bundle.getString("idNo");
			if(!TextUtils.isEmpty(idNo)){
				idCardEdt.setText(Utils.getIdCardStr(idNo));
			}else{
				idCardEdt.setText("");
			}
			String phoneNom=bundle.getString("phoneNom");
			if(!TextUtils.isEmpty(phoneNom)){
				phoneEdt.setText(Utils.getMobileString(phoneNom));
			}else{
				phoneEdt.setText("");
			}
			nameEdt.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "pay_set_pwd_hint_text_color")));
			idCardEdt.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "pay_set_pwd_hint_text_color")));
			nameLl.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "color", "paymentdetails_popupwindow_background"));
			idNoLl.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "color", "paymentdetails_popupwindow_background"));
			// Removing the key listener stops keyboard edits to the name and ID fields; their
			// values are taken from the bundle at submit time anyway.
			nameEdt.setKeyListener(null);
			idCardEdt.setKeyListener(null);
		}
		// The display may contain spaces; check() and both delete-key listeners strip them with
		// replace(" ", "") before comparing lengths or sending.
		Utils.bankCardNumAddSpace(bankEdt);
		Utils.phoneNoAddSpace(phoneEdt);
	}

	private void setListener() {
		selectCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					agreeFlag=true;
				}else{
					agreeFlag=false;
				}
			}});
		// On the delete key, a pre-filled card number that still contains '*' is cleared as a
		// whole, so the user retypes it rather than editing a partly hidden number. Example:
		// accountNom has 16 characters and the field shows "1234 **** **** 5678", which strips to
		// 16 characters containing '*', so the field is emptied. Returning false lets the EditText
		// still handle the key.
		bankEdt.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_DEL){//如果是删除键：67，如果是回车键：66
					if(!TextUtils.isEmpty(bundle.getString("accountNom"))){
						int length=bundle.getString("accountNom").length();
						String s=bankEdt.getText().toString().replace(" ", "");
						if(s.length()==length){
							if(s.contains("*")){
								bankEdt.setText("");
							}
						}	
					}
				}
				return false;
			}
		});
		// Same clearing rule for the phone, but against a fixed length of 11 instead of the stored
		// value's length.
		phoneEdt.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_DEL){//如果是删除键：67，如果是回车键：66
					phone=phoneEdt.getText().toString().replace(" ", "");
					if(phone.length()==11){
						if(phone.contains("*")){
							phoneEdt.setText("");
						}
					}
				}
				return false;
			}
		});
		//启动拍照识别
		mScanCardIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap that Utils.isFastClick() reports as too soon after the previous one is
				// ignored.
				if(Utils.isFastClick()){
					return;
				}
				checkPermission();	
			}
		});
	}

	/**启动拍照识别，使用合作方的appKey接口**/
	private void startScan() {
		// Request code 100 is the one onActivityResult matches. The trimmed and original card
		// images are written under the app's private files directory.
		Intent intent = new Intent(this, ISCardScanActivity.class);
		intent.putExtra("EXTRA_KEY_COLOR_MATCH", Color.RED);
		intent.putExtra("EXTRA_KEY_COLOR_NORMAL", Color.GREEN);
		intent.putExtra("EXTRA_KEY_TIPS", "请将银行卡放 在框内识别");
		/**提供给商户的appKey**/
		intent.putExtra("EXTRA_KEY_APP_KEY", Common.APP_KEY_OCR);
		intent.putExtra("EXTRA_KEY_GET_NUMBER_IMG", false);//是否需要获取到卡号图片
		intent.putExtra("EXTRA_KEY_ORIENTATION", "ORIENTATION_HORIZONTAL");
		intent.putExtra("EXTRA_KEY_GET_TRIMED_IMG", getFilesDir() + "/trimedcard.jpg");
		intent.putExtra("EXTRA_KEY_GET_ORIGINAL_IMG", getFilesDir() + "/origianlcard.jpg");
		startActivityForResult(intent, 100);
	}
	
	/**
	 * android 6.0权限处理
	 */
	protected void checkPermission() {
        // Both CAMERA and READ_PHONE_STATE must be granted. If either is missing, both are
        // requested with code 0x110, and scanning then starts from onRequestPermissionsResult
        // instead of here.
        if((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED)) {
        	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_PHONE_STATE}, 0x110);
        }else{
        	startScan();//启动扫描
        }
      }

        /**
          * 回调方法
          */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			if(requestCode == 0x110) {
				// Only the first result decides; CAMERA is first in the request array, so a denied
				// READ_PHONE_STATE alone does not stop the scan.
				if(grantResults.length > 0&&grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startScan();//启动扫描
				} else{
					//用户拒绝权限
					Toast.makeText(LzBankPayActivity.this, "相机权限被禁止，请先开启权限！", Toast.LENGTH_SHORT).show();
				}
			}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// A successful scan returns a CCREngine.ResultData under EXTRA_KEY_RESULT, and its
			// card number replaces whatever the card field held.
			if (resultCode == RESULT_OK && requestCode == 100) {
				// 识别成功，显示扫描到的卡号
				String cardStr = ((CCREngine.ResultData)data.getSerializableExtra("EXTRA_KEY_RESULT")).getCardNumber();
				bankEdt.setText(cardStr);
			} else if (resultCode == RESULT_CANCELED && requestCode == 100) {
					Log.d(TAG,"识别失败或取消，请参考返回错误码说明");
				// On this branch resultCode is always RESULT_CANCELED (0), so the toast shows that
				// value, and only when the scanner returned an Intent.
				if (data != null) {
					Toast.makeText(LzBankPayActivity.this, "Error >>> " + resultCode, Toast.LENGTH_SHORT).show();
				}
			}
			
	}
	
	@Override
	public void onClick(View v) {
		if(Utils.isFastClick()){
			return;
		}
		// Ids are resolved by name on each click and compared with the clicked view's id.
		if(v.getId()==MResource.getIdByName(getApplicationContext(), "id", "pay_self_goback_lay")){
			finish();
		}else if(v.getId()==MResource.getIdByName(getApplicationContext(), "id", "pay_set_pay_pwd_poster_text2")){
			Intent intent = new Intent();
			intent.setClass(this, WebLoginTermsActivity.class);
			startActivity(intent);
		}else if(v.getId()==MResource.getIdByName(getApplicationContext(), "id", "pay_activity_bank_pay_name_btn")){
			// check() fills name, bankno, idCard and phone and sets inputValid. The values are written
			// to the bundle even when a check failed; inputValid alone gates the request.
			check();
			bundle.putString("name",name);
			bundle.putString("bankno",bankno);
			bundle.putString("idCard",idCard);
			bundle.putString("phone", phone);
			// The progress dialog shown here stays up until a handler dismisses it. accNo repeats
			// bankno under the key the card-type request builder reads.
			if(inputValid){
				if(agreeFlag){
					bundle.putString("accNo",bankno);
					DownLoadDialog.showMyProgressDialog(LzBankPayActivity.this,"百合易付");
					CardInfoReqMsg(getApplicationContext(), bundle);//根据卡号查询卡类型 
				}else{
					Utils.ToastCenter(getApplicationContext(), "您还未同意注册《百合易付绑定协议》，请先同意注册《百合易付绑定协议》");
				}
			}
		}
	}

	/**
	 * Source of each value: with yhtAuthFlag "0", name and ID always come from memberName and
	 * idNo. Card and phone come from accountNom and phoneNom when the field text contains '*', and
	 * from the typed text otherwise. Example: "123 **** 5678" in the phone field sends phoneNom.
	 * In all other cases every value comes from the fields, with spaces removed except in the
	 * name.
	 */
	private void check() {
		if("0".equals(bundle.getString("yhtAuthFlag"))){//需要绑定银行卡
			if(bankEdt.getText().toString().replace(" ", "").contains("*")){
				bankno=bundle.getString("accountNom");	
			}else{
				bankno=bankEdt.getText().toString().replace(" ", "");
			}
			name=bundle.getString("memberName");
			idCard=bundle.getString("idNo");
			if(phoneEdt.getText().toString().replace(" ", "").contains("*")){
				phone=bundle.getString("phoneNom");	
			}else{
				phone=phoneEdt.getText().toString().replace(" ", "");
			}
		}else{//不需要绑定银行卡
			bankno=bankEdt.getText().toString().replace(" ", "");
			name=nameEdt.getText().toString();
			idCard=idCardEdt.getText().toString().replace(" ", "");
			phone=phoneEdt.getText().toString().replace(" ", "");
		}
		// Checks run in order and stop at the first failure, which shows its toast and leaves
		// inputValid false.
		inputValid=true;
		if(TextUtils.isEmpty(bankno)){
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), getString(MResource.getIdByName(getApplicationContext(), "string", "pay_input_bank_null")));
			return;
		}else if (TextUtils.isEmpty(name)) {
			inputValid=false;
			Utils.ToastCenter(getApplicationContext(), getString(MResource.getIdByName(getApplicationContext(), "string", "pay_input_name_null")));
			return;
		}else if(TextUtils.isEmpty(idCard)){
			inputValid = false;
			Utils.ToastCenter(getApplicationContext(), getString(MResource.getIdByName(getApplicationContext(), "string", "pay_input_id_card_null")));
			return;
		}else if (idCard.length() != 18&&idCard.length() != 15) {// 验证身份证号长度
			inputValid = false;
			Utils.ToastCenter(getApplicationContext(),"身份证号格式不正确！");
			return;
		}else if(TextUtils.isEmpty(phone)){
			inputValid = false;
			Utils.ToastCenter(getApplicationContext(), getString(MResource.getIdByName(getApplicationContext(), "string", "pay_input_bank_phone_null")));
			return;
		}else if(phone.length() != 11){//手机号长度不正确
			inputValid = false;
			Utils.ToastCenter(getApplicationContext(), getString(MResource.getIdByName(getApplicationContext(), "string", "pay_phone_form_length_error")));
			return;
	
		}
	}
	
	/**按返回键关闭当前页面**/
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {  
	       finish();
	    }
	    return super.onKeyDown(keyCode, event);  
	}
	
	
	/*****************   提交查询卡类型 ***********/
	private AsyncHttpClient client_cardInfo;
	/**
	 * Builds the encrypted-style request body with GetHeadMsg under the "cardInfoReqMsg" tag from
	 * the bundle. The client is kept in client_cardInfo so onPause can cancel it. It uses a 20000
	 * ms timeout and one retry, with 10000 ms between attempts.
	 */
	private void CardInfoReqMsg(Context context,Bundle bundle_new) { 
		String reqMsg = GetHeadMsg.CardInfoReqMsg("cardInfoReqMsg",bundle_new,this).toString();
		try {
			client_cardInfo = AsyncHttpUtils.getHttpClient();
			client_cardInfo.setTimeout(20000);
			client_cardInfo.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, reqMsg, CardInfoHandler,Common.QUERYCARDTYPE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers the card-type query. The JSON failure overload shows a network dialog and closes the
	 * progress dialog; the String failure overload only logs.
	 */
	JsonHttpResponseHandler CardInfoHandler = new JsonHttpResponseHandler(){
		
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, e, errorResponse);
			Log.i("onfailure====解析卡类型识别返回报文"+errorResponse,e.toString());
			Utils.pwdErrorDialog(LzBankPayActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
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
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// The reply is decrypted with UXUNMSGEncrypt before parsing, and the result must
			// contain cardInfoRspMsg.msgrsp with retcode and retshow.
			String cardStr = UXUNMSGEncrypt.getInstance().decrypt(response);	
			Log.i("TAG", "卡类型识别返回报文："+cardStr);
			try {
				// The progress dialog is closed before parsing, so it also closes when the JSON is
				// malformed and the catch below only logs.
				DownLoadDialog.dismissProgressDialog();
				JSONObject cardobj = new JSONObject(cardStr).getJSONObject("cardInfoRspMsg").getJSONObject("msgrsp");
				String retcode = cardobj.getString("retcode");
				String retshow = cardobj.getString("retshow");
				// "0000" saves cardType in the bundle and moves on; "1001" shows retshow in a
				// dialog; any other code shows retshow as a toast.
				if("0000".equals(retcode)){
					final String cardType=cardobj.getString("cardType");//卡类型
					bundle.putString("cardType", cardType);
					differentCardType(cardType,bundle);
				}else if("1001".equalsIgnoreCase(retcode)){
					Utils.pwdErrorDialog(LzBankPayActivity.this, retshow);
				}else{
					Toast.makeText(getApplicationContext(), retshow, 1000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};
	
	protected void differentCardType(String cardType, Bundle bundle) {
		// cardType must be a decimal integer string. 0 (debit) continues the flow, 1 is rejected
		// as a credit card, 2 and 3 are rejected as unsupported, and any other value does nothing.
		switch (Integer.valueOf(cardType)) {
		case 0://借记卡
			// A new progress dialog is needed because CardInfoHandler already dismissed its own.
			// With "9997" the card is validated; otherwise operate is blanked and reqWay "0" asks
			// for an SMS code.
			if("9997".equals(checkMemberAndBind)){
				DownLoadDialog.showMyProgressDialog(this, "百合易付");
				GetvalidateCardInfoReqMsg(getApplicationContext(), bundle);
			}else{
				bundle.putString("operate", "");
				bundle.putString("reqWay", "0");//走快捷流程发短信
				DownLoadDialog.showMyProgressDialog(this, "百合易付");
				GetSendCodeHttp(this, bundle);//获取短信验证码 
			}
			break;
		case 1://暂不支持信用卡
			Utils.ToastCenter(getApplicationContext(), "暂不支持本行信用卡！");
			break;
		case 2:
			Utils.ToastCenter(getApplicationContext(), "暂不支持该卡！");
			break;
		case 3:
			Utils.ToastCenter(getApplicationContext(), "暂不支持该卡！");
			break;
		default:
			break;
		}
		
	}
	/*****************   借记卡绑卡鉴权 ***********/
	private AsyncHttpClient client_memberAcc;
	/**
	 * Same request pattern as CardInfoReqMsg, under the "memberAccReqMsg" tag to
	 * Common.VALIDATECARDINFO. The client is kept in client_memberAcc for onPause.
	 */
	private void GetvalidateCardInfoReqMsg(Context context,Bundle bundle_new) { 
		String reqMsg = GetHeadMsg.GetvalidateCardInfoReqMsg("memberAccReqMsg",bundle_new,this).toString();
		try {
			client_memberAcc = AsyncHttpUtils.getHttpClient();
			client_memberAcc.setTimeout(20000);
			client_memberAcc.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, reqMsg, CheckMsgHandler,Common.VALIDATECARDINFO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Answers card validation. "0000" opens the password screen with the bundle; "0018" and "0016"
	 * ask through showHintDialog whether to continue; other codes toast retshow.
	 */
	JsonHttpResponseHandler CheckMsgHandler = new JsonHttpResponseHandler(){
		
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, e, errorResponse);
			Log.i("onfailure====解析验证四要素信息返回报文"+errorResponse,e.toString());
			Utils.pwdErrorDialog(LzBankPayActivity.this, "连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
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
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			DownLoadDialog.dismissProgressDialog();
			String cardStr = UXUNMSGEncrypt.getInstance().decrypt(response);	
			Log.i("TAG","身份验证返回报文："+cardStr);
			try {
				JSONObject cardobj = new JSONObject(cardStr).getJSONObject("memberAccRspMsg").getJSONObject("msgrsp");
				String retcode = cardobj.getString("retcode");
				String retshow = cardobj.getString("retshow");
				if("0000".equals(retcode)){
					// bundle here is the activity field. If it is null, a timeout prompt is shown
					// instead of starting the next screen.
					if(bundle==null){
						Utils.promptDialog(LzBankPayActivity.this, "您的操作已超时，请重新发起支付！");	
					}else{
						Intent intent=new Intent(LzBankPayActivity.this, PaySetPayPwdKeyBoardActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}else if("0018".equals(retcode)) {//该卡相关信息已被使用
					showHintDialog("该卡相关信息已被使用，继续操作，将不会添加到您的卡列表中！");
				}else if("0016".equals(retcode)){
					showHintDialog("该卡相关信息已被使用，继续操作，将不会添加到您的卡列表中！");
				}else{
					Toast.makeText(getApplicationContext(), retshow, 1000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};
	/**显示提示框**/
	protected void showHintDialog(String hint) {
		// The dialog is kept in alertDialog so the "否" listener can dismiss it. "否" is wired as
		// the positive button and only closes the dialog. "是" is the negative button and continues
		// to the password screen with the same bundle-null guard used in CheckMsgHandler.
		alertDialog = new AlertDialog.Builder(this).setTitle("温馨提示")
				.setMessage(hint)
				.setPositiveButton("否",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								alertDialog.dismiss();
							}
						}).setNegativeButton("是", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(bundle==null){
									Utils.promptDialog(LzBankPayActivity.this, "您的操作已超时，请重新发起支付！");	
								}else{
									Intent intent=new Intent(LzBankPayActivity.this, PaySetPayPwdKeyBoardActivity.class);
									intent.putExtras(bundle);
									startActivity(intent);
								}
							}
						}).create();

		alertDialog.show();
	}
	/*****************   提交支付获取短信验证码 ***********/
	private AsyncHttpClient client_quickPaySendCode=null;
	/**
	 * The bundle parameter hides the field, but differentCardType passes the field object, so the
	 * request reads the same Bundle the handler later writes into.
	 */
	private void GetSendCodeHttp(Context context,Bundle bundle) { 
		String reqMsg = GetHeadMsg.GetSendCodeFlagReqMsg("quickPaySendCodeReqMsg",bundle,this).toString();
		try {
			client_quickPaySendCode = AsyncHttpUtils.getHttpClient();
			client_quickPaySendCode.setTimeout(20000);
			client_quickPaySendCode.setMaxRetriesAndTimeout(1, 10000);
			// The client is kept in client_quickPaySendCode so onPause can cancel it; timeouts
			// match the other two requests.
			AsyncHttpUtils.post(context, reqMsg, SendCodeHandler,Common.SENDCODENO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Answers the SMS-code request. On "0000" it opens PayCheckNoteActivity, which receives the
	 * bundle with any seqid and seqToken returned.
	 */
	JsonHttpResponseHandler SendCodeHandler = new JsonHttpResponseHandler(){
		
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, e, errorResponse);
			Log.i("onfailure====解析获取短信验证码返回报文"+errorResponse,e.toString());
			Utils.pwdErrorDialog(LzBankPayActivity.this, "连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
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
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			DownLoadDialog.dismissProgressDialog();
			String cardStr = UXUNMSGEncrypt.getInstance().decrypt(response);	
			Log.i("TAG","身份验证返回报文已接收");
			try {
				JSONObject cardobj = new JSONObject(cardStr).getJSONObject("quickPaySendCodeRspMsg").getJSONObject("msgrsp");
				String retcode = cardobj.getString("retcode");
				String retshow = cardobj.getString("retshow");
				// seqid is copied into the bundle before retcode is checked, so a failed reply
				// that carries one still updates it. seqToken is copied only when seqid is present
				// too.
				if(!cardobj.isNull("seqid")){
					bundle.putString("seqid", cardobj.getString("seqid"));
					/**给bundle里存放交易流水号seqToken**/
					if(!cardobj.isNull("seqToken")){
						bundle.putString("seqToken", cardobj.getString("seqToken"));
					}
				}
				if("0000".equals(retcode)){
					if(bundle==null){
						Utils.promptDialog(LzBankPayActivity.this, "您的操作已超时，请重新发起支付！");	
					}else{
						Intent intent=new Intent(LzBankPayActivity.this, PayCheckNoteActivity.class);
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
	
	/*****************     获取卡类型 ***********/
	private String getBankCardType(int cardType) { 
				// Maps 1, 2 and 3 to card-kind labels and anything else to " 未知"; the labels for 2
				// and 3 end with a space.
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
	/*****************     获取卡组织 ***********/
	private String getCreditCardType(int issuer) { 
		// Maps issuer codes 4 to 11 to card network names; any other code yields a single space.
		switch (issuer) {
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
