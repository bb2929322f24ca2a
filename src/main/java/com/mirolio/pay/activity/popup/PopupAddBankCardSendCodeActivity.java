/*
 * Runs the last step of adding a bank card: it shows the phone number, starts a 60-second resend
 * countdown at once, checks the six-character SMS code and posts a card-binding request. The
 * intent extras bundle is the shared state: a resend writes operate and reqWay into it, its reply
 * adds seqid and seqToken, and the binding request is built from the same bundle with the code
 * added. On a success reply the card is parsed into a BankCardEntity, handed either to the pay-way
 * chooser or to a callback, and the earlier add-card screens are closed through their static
 * instance fields.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.mirolio.pay.util.AddBankcardCallback;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  添加银行卡设置校验码activity 
 */
public class PopupAddBankCardSendCodeActivity extends Activity {
	
	/**
	 * Holds the most recently created screen; nothing here clears it when the activity finishes.
	 */
	public static PopupAddBankCardSendCodeActivity instance;
	
	/**
	 * Assigned Common.list itself, not a copy, so adding to this list also changes the shared
	 * list.
	 */
	private ArrayList<BankCardEntity> list = null;
	private Bundle bundle;
	private EditText bankcard_et ;
	private ImageView cancel_img ;
	private TextView hintTv ;
	private TextView sendCodeTv ;
	private EditText codeEt ;
	private Button sureBtn ;
	private String phone ;
	/**
	 * Replaced on each resend; only the latest countdown can be cancelled through this field.
	 */
	private TimeCount time;
	/**
	 * Set true whenever a countdown starts; close and back cancel the timer only when it is true.
	 */
	private boolean flag ;
	private String code;
	/**
	 * Result of check(); the sure button reads it right after calling check().
	 */
	private boolean xflag ;
	private boolean isCredit = false;
	/**
	 * Filled by parseJSON and read by the binding response handler.
	 */
	private BankCardEntity entity ;
	private JSONObject memberaccObj;
	private AsyncHttpClient client_memberAcc = null; // 加挂银行卡请求客户端
	private AsyncHttpClient client_quickPaySendCode = null; // 发送验证码请求客户端
	public static AddBankcardCallback addCardCallback;//加挂银行卡回调接口
	/**
	 * Chooses which entry screen is closed after binding: the credit-card screen when true,
	 * otherwise the debit-card screen.
	 */
	private boolean validity_flag;//信用卡验证的标志
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "activity_popup_add_bankcard_set_code"));
		instance = this;
		Utils.addActivity(this);
		bundle = getIntent().getExtras();
		// The launching intent must carry extras, since getExtras() is dereferenced at once;
		// absent booleans read as false.
		phone = bundle.getString("phone");
		validity_flag = bundle.getBoolean("validity_flag");
		isCredit = bundle.getBoolean("isCredit");
		list = Common.list;
		flag = true;
		// The countdown starts on open, so the resend link is disabled for the first 60 s and
		// updates once per second.
		time = new TimeCount(60000, 1000);
		time.start();
		setViews();
		setListener();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending requests are cancelled when the screen leaves the foreground, so their handlers
		// may not run afterwards.
		if(client_quickPaySendCode!=null){
			System.out.println("========================client_quickPaySendCode退出成功！");
			client_quickPaySendCode.cancelAllRequests(true);
		}
		if(client_memberAcc!=null){
			System.out.println("========================client_memberAcc退出成功！");
			client_memberAcc.cancelAllRequests(true);
		}
	}
 
	private void setViews() {
		cancel_img = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));
		bankcard_et = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_bankcard_et"));
		hintTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_set_code_hint_text_tv1"));
		sendCodeTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_set_code_btn_send"));
		codeEt = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_set_code_text_et"));
		sureBtn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_set_code_next_btn"));
		// The hint shows the phone number as formatted by Utils.getMobileString.
		String mobileString = Utils.getMobileString(bundle.getString("phone"));
		hintTv.setText("请输入手机号"+mobileString+"收到的短信校验码");
	}

	private void setListener() {
		cancel_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling before finish stops later ticks from writing to sendCodeTv after the
				// screen is gone.
				if(flag)
				   time.cancel();
				finish();
			}
		});
		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeated quick taps are dropped so one tap sends at most one binding request.
				if(Utils.isFastClick()){
					return;
				}
				check();
				if(xflag){
					// The code must be in the bundle before GetHeadMsg builds the binding request
					// from it.
					bundle.putString("code", code);
					DownLoadDialog.showMyProgressDialog(PopupAddBankCardSendCodeActivity.this,"百合易付");
					GetmemberAccReqMsg(getApplicationContext(),bundle);
				}
			}
		});
		sendCodeTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new timer is made each time; the link is only clickable after the previous
				// countdown has finished, because onTick disables it.
				flag = true;
				time = new TimeCount(60000, 1000);
				time.start();
				// These values go into the bundle that GetHeadMsg.GetSendCodeAgainReqMsg reads to
				// build the resend request.
				bundle.putString("operate", "1");
				bundle.putString("reqWay", "0");
				GetSendCodeHttp(PopupAddBankCardSendCodeActivity.this);
			}
		});
	}

	//检查短信校验码格式
	protected void check() {
		// Spaces are stripped before checking, so "123 456" becomes "123456" and passes, while
		// "12345" fails the length test.
		code = codeEt.getText().toString().replace(" ", "");
		xflag = true;
		// Emptiness is tested first, so blank input gets the empty-code toast rather than the
		// format toast.
		if(TextUtils.isEmpty(code)){
			xflag = false ;
			Utils.ToastCenter(getApplicationContext(), "短信校验码不能为空！");
			return ;
		}
		if(code.length()!=6){
			xflag = false ;
			Utils.ToastCenter(getApplicationContext(), "短信校验码格式不正确！");
			return ;
		}
	}

	@SuppressWarnings({ "deprecation", "static-access" })
	private void GetSendCodeHttp(Context context){
		// The dialog opened here is dismissed by the success handler and by the JSONObject failure
		// handler.
		DownLoadDialog.showMyProgressDialog(PopupAddBankCardSendCodeActivity.this,"百合易付");
		String requestMsg = GetHeadMsg.GetSendCodeAgainReqMsg("quickPaySendCodeReqMsg",bundle,this).toString();
		try {
			client_quickPaySendCode = AsyncHttpUtils.getHttpClient();
			// A 20000 ms timeout and one retry after 10000 ms.
			client_quickPaySendCode.setTimeout(20000);
			client_quickPaySendCode.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, requestMsg, SendCodeHandler,Common.SENDCODENO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings({ "static-access", "deprecation" })
	private void GetmemberAccReqMsg(Context context,Bundle bundle){
		// No progress dialog is shown here; the sure-button listener shows it before calling.
		String requestMsg = GetHeadMsg.GetmemberAccReqMsg("memberAccReqMsg",bundle,context).toString();
		try {
			client_memberAcc = AsyncHttpUtils.getHttpClient();
			client_memberAcc.setTimeout(20000);
			client_memberAcc.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, requestMsg, MAhttpHandle,Common.ADDMEMBERACCCARD);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	JsonHttpResponseHandler SendCodeHandler = new JsonHttpResponseHandler(){
		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("info", "onFinish");
		}
		
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}
		
		//请求成功  
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			DownLoadDialog.dismissProgressDialog();
			// The reply is decrypted first; the readable text is expected to nest
			// quickPaySendCodeRspMsg then msgrsp.
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("付款详情支付请求认证返回报文:encryptStr", "length=" + decryptStr.length());
			try {
				JSONObject obj = new JSONObject(decryptStr).getJSONObject("quickPaySendCodeRspMsg").getJSONObject("msgrsp");
				String retcode = obj.getString("retcode");
				String retshow = obj.getString("retshow");
				// seqToken is stored only when seqid is present; both stay in the bundle that the
				// later binding request is built from.
				if(!obj.isNull("seqid")){
					String seqid = obj.getString("seqid");
					bundle.putString("seqid", seqid);
					if(!obj.isNull("seqToken")){
						String seqToken = obj.getString("seqToken");
						bundle.putString("seqToken", seqToken);
					}
				}
				// A failing retcode only shows retshow; the countdown keeps running, so another
				// resend waits until it ends.
				if(!"0000".equals(retcode)){
					Toast.makeText(getApplicationContext(), retshow, 1000).show();
				}
			} catch (JSONException e) {
				// The dialog was already dismissed above, so a parse error only prints its stack
				// trace.
				e.printStackTrace();
			}
		} 
		//请求失败
		@Override
		public void onFailure(int statusCode, Header[] headers,
							  Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析获取验证码返回报文" + errorResponse , throwable.toString());
			// Both failure paths close the progress dialog; the String failure overload (an error
			// page) comes here.
			Utils.ErrorClossDialog(PopupAddBankCardSendCodeActivity.this, "连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		}
		
		//请求失败 (String)
		@Override
		public void onFailure(int statusCode, Header[] headers,
							  String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
		}
	};
	
	JsonHttpResponseHandler MAhttpHandle = new JsonHttpResponseHandler(){
		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("info", "onFinish");
		}
		
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("info", "加挂银行卡返回报文:encryptStr length=" + (decryptStr == null ? 0 : decryptStr.length()));
			try {
				// Dismissed before any JSON parsing, so a malformed reply still closes the dialog.
				DownLoadDialog.dismissProgressDialog();
				JSONObject memberAccRestMsgObj = new JSONObject(decryptStr).getJSONObject("memberAccRspMsg");
				JSONObject msgrspObj = memberAccRestMsgObj.getJSONObject("msgrsp");
				String retcode = msgrspObj.getString("retcode");
				// retshow is optional and defaults to "".
				String retshow = "";
				if(!msgrspObj.isNull("retshow")){
					retshow = msgrspObj.getString("retshow");
				}
				if("0000".equals(retcode)){
					// getInt gives 0 when startInt is absent; with 1 the card is not parsed, two
					// earlier screens close, name and idCard are copied into memberName and idNo,
					// and PopupEDaiActivity opens with the bundle.
					if(bundle.getInt("startInt")==1){
						PopupAddBankCardNumberActivity.instance.finish();
						PopupAddBankCardActivity.instance.finish();
						bundle.putString("memberName",bundle.getString("name"));
						bundle.putString("idNo",bundle.getString("idCard"));
						Intent intent = new Intent();
						intent.setClass(PopupAddBankCardSendCodeActivity.this, PopupEDaiActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
						return ;
					}
					// The new card sits at msgrsp.memberAccList.memberBankInfoList; parseJSON also
					// writes buyerId and card into the bundle.
					JSONObject memberAccListObj = msgrspObj.getJSONObject("memberAccList");
					JSONObject memberBankInfoListObj = memberAccListObj.getJSONObject("memberBankInfoList");
					parseJSON(memberBankInfoListObj);
					// Because list is Common.list, the add updates the shared list; oSSList is
					// then recomputed from it.
					list.add(entity);
					Common.list = list;
					Common.oSSList = Utils.getOneselfSavings(list);
					if(bundle!=null){
						Utils.showToastImg(PopupAddBankCardSendCodeActivity.this, "银行卡添加成功");
						bundle.putSerializable("list", list);
						// Credit flow opens the pay-way chooser with the bundle; otherwise the
						// result goes to the callback held by PopupAddBankCardNumberActivity.
						if(isCredit){
							Intent intent = new Intent();
							intent.setClass(PopupAddBankCardSendCodeActivity.this, PopupSelectorPayWayActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}else{
							PopupAddBankCardNumberActivity.addCardCallback.getAddResult(bundle);
						}
						PopupAddBankCardNumberActivity.instance.finish();
						if(validity_flag){//新增信用卡
							PopupAddCreditCardActivity.instance.finish();
						}else{//新增借记卡
							PopupAddBankCardActivity.instance.finish();
						}
						finish();
					} else {
						Utils.promptDialog(PopupAddBankCardSendCodeActivity.this, "您的操作已超时，请重新发起支付！");
					}
				} else if ("0101".equals(retcode)){
					JSONObject memberAccListObj = msgrspObj.getJSONObject("memberAccList");
					JSONObject memberBankInfoListObj = memberAccListObj.getJSONObject("memberBankInfoList");
					parseJSON(memberBankInfoListObj);
					if(bundle!=null){
						Utils.showToastImg(PopupAddBankCardSendCodeActivity.this, retshow);
						bundle.putSerializable("list", list);
						if(isCredit){
							Intent intent = new Intent();
							intent.setClass(PopupAddBankCardSendCodeActivity.this, PopupSelectorPayWayActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}else{
							PopupAddBankCardNumberActivity.addCardCallback.getAddResult(bundle);
						}
						PopupAddBankCardNumberActivity.instance.finish();
						if(validity_flag){//新增信用卡
							PopupAddCreditCardActivity.instance.finish();
						}else{//新增借记卡
							PopupAddBankCardActivity.instance.finish();
						}
						finish();
					} else {
						Utils.promptDialog(PopupAddBankCardSendCodeActivity.this, "您的操作已超时，请重新发起支付！");
					}
				} else if ("0102".equals(retcode)){
					JSONObject memberAccListObj = msgrspObj.getJSONObject("memberAccList");
					JSONObject memberBankInfoListObj = memberAccListObj.getJSONObject("memberBankInfoList");
					parseJSON(memberBankInfoListObj);
					list.add(entity);
					Common.list = list;
					Common.oSSList = Utils.getOneselfSavings(list);
					if(bundle!=null){
						Utils.showToastImg(PopupAddBankCardSendCodeActivity.this, "银行卡添加成功");
						bundle.putSerializable("list", list);
						if(isCredit){
							Intent intent = new Intent();
							intent.setClass(PopupAddBankCardSendCodeActivity.this, PopupSelectorPayWayActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}else{
							PopupAddBankCardNumberActivity.addCardCallback.getAddResult(bundle);
						}
						PopupAddBankCardNumberActivity.instance.finish();
						if(validity_flag){//新增信用卡
							PopupAddCreditCardActivity.instance.finish();
						}else{//新增借记卡
							PopupAddBankCardActivity.instance.finish();
						}
						finish();
					} else {
						Utils.promptDialog(PopupAddBankCardSendCodeActivity.this, "您的操作已超时，请重新发起支付！");
					}
				} else{
					// Any other retcode shows retshow, which may be "" when the reply omits it;
					// the screen stays open for another try.
					Utils.ToastCenter(getApplicationContext(), retshow);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure" + throwable.toString() + responseString.toString());
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析获加挂银行卡返回报文" + errorResponse , throwable.toString());
			// A JSONObject failure shows a network error dialog and closes the progress dialog.
			Utils.pwdErrorDialog(PopupAddBankCardSendCodeActivity.this, "连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		}
	};
	
	/**
	 * Builds a fresh entity from memberBankInfoList and its memberAccRes child; as side effects it
	 * stores memberno as buyerId and accountno as card in the bundle.
	 */
	protected void parseJSON(JSONObject memberBankInfoListObj) {
		try {
			entity = new BankCardEntity();
			// Optional fields fall back to defaults: bankName to "**银行", the others to "".
			String bankName="**银行";
			if(!memberBankInfoListObj.isNull("bankName")){
				bankName = memberBankInfoListObj.getString("bankName");
			}
			String cardName="";
			if(!memberBankInfoListObj.isNull("cardName")){
				cardName = memberBankInfoListObj.getString("cardName");
			}
			// memberAccRes and the fields read with plain getters are required; a missing one
			// throws JSONException, which is caught and printed.
			memberaccObj = memberBankInfoListObj.getJSONObject("memberAccRes");
			String cardtype = memberaccObj.getString("cardtype");
			int seqid = memberaccObj.getInt("seqid");
			String expired="";
			if(!memberaccObj.isNull("expired")){
				expired = memberaccObj.getString("expired");
			}
			String isdefault = memberaccObj.getString("isdefault");
			String status = memberaccObj.getString("status");
			String idtype = memberaccObj.getString("idtype");
			int memberno = memberaccObj.getInt("memberno");
			// The bundle is changed before the setters run, so these values stay even if a later
			// read throws.
			bundle.putInt("buyerId", memberno);
			String isquickpay = memberaccObj.getString("isquickpay");
			String openbankno="";
			if(!memberaccObj.isNull("openbankno")){
				openbankno = memberaccObj.getString("openbankno");
			}
			 String accountno = memberaccObj.getString("accountno");
			 bundle.putString("card", accountno);
			String cvn2="";
			if(!memberaccObj.isNull("cvn2")){
				cvn2=memberaccObj.getString("cvn2");
			}
			String bankcode="";
			if(!memberaccObj.isNull("bankcode")){
				bankcode = memberaccObj.getString("bankcode");
			}
			String acctype = memberaccObj.getString("acctype");
			// Setters run only after every read succeeds; on an exception entity is a new object
			// with none of these values set.
			entity.setCardName(cardName);
            entity.setBankName(bankName);
			entity.setCardtype(cardtype);
			entity.setSeqid(seqid);
			entity.setExpired(expired);
			entity.setIsdefault(isdefault);
			entity.setStatus(status);
			entity.setIdtype(idtype);
			entity.setMemberno(memberno);
			entity.setIsquickpay(isquickpay);
			entity.setOpenbankno(openbankno);
			entity.setAccountno(accountno);
			entity.setCvn2(cvn2);
			entity.setBankcode(bankcode);
			entity.setAcctype(acctype);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//定时器  
	class TimeCount extends CountDownTimer{   
		 public TimeCount(long millisInFuture, long countDownInterval) {   
			 super(millisInFuture, countDownInterval);   
		 }   
		    
		 @Override   
		 public void onFinish() {   
		     // When the countdown ends the link shows the pay_get_code_btn string in blue and
		     // becomes clickable again.
		     sendCodeTv.setText((MResource.getIdByName(getApplicationContext(), "string", "pay_get_code_btn")));  
		     sendCodeTv.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "bandcard_add_popupwindow_text_blue")));
		     sendCodeTv.setClickable(true);   
		 }   
		    
		 @Override   
		 public void onTick(long millisUntilFinished){  
		    // The remaining milliseconds are shown as whole seconds, for example 45500 shows
		    // "45秒后重发".
		    sendCodeTv.setText(millisUntilFinished /1000 + "秒后重发");
		    sendCodeTv.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "pay_set_pwd_hint_text_color")));
	        sendCodeTv.setClickable(false);   
		 }   
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back cancels the countdown and finishes, and the event is still passed to the
		// superclass.
		if( keyCode == KeyEvent.KEYCODE_BACK){
			if(flag){
				time.cancel();
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
