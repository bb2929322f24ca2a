/*
 * Shows a form for binding a points account for the provider carried in the launching intent, and
 * requires an SMS code before it binds. It reads the provider entity and flags from the extras,
 * and pre-fills name, ID and phone as read-only fields. The get-code tap runs check(0), starts a
 * 60-second countdown and posts a send-code request. The bind tap runs check(1) to validate the
 * code and then posts the bind request. Both requests take their parameters from the shared extras
 * Bundle, which check() writes into, and both handlers decrypt the reply and read retcode under
 * unionPointRspMsg.msgrsp.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.adapter.OptionsAdapter;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.IntegralConvertSelectEntitiy;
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

public class PopupPayIntegralAccountBoundActivity extends Activity {
	private ImageView cancel_img, cust_img, lzImg, otherImg;
	private EditText nameEt, idEt, phoneEt, codeEt;
	private Button boundBtn;
	private TextView custName, idTv, otherNameTv, lzName, timeTv;
	private LinearLayout TypeLl, getCodeLl, nameLl, idTypeLl, idLl, phoneLl;
	private View lineV1, lineV2, lineV3;
	/**
	 * Created only when a code is requested, so it stays null until then; Tflag records that it
	 * exists, so the cancel and back paths don't call cancel() on null.
	 */
	private TimeCount time;
	private String id, custId, phone, code, name;
	/**
	 * xflag holds the result of the most recent check() call, and the click handlers read it right
	 * after calling check.
	 */
	private boolean Tflag, xflag;
	/**
	 * Set in onCreate so the bind handler can finish this screen; the other popup screens are
	 * finished through their own static instance fields in the same way.
	 */
	public static PopupPayIntegralAccountBoundActivity instance;
	/**
	 * Holds the launching intent's extras, which serve as request parameters for both calls and
	 * are forwarded to the next screen on a successful bind.
	 */
	private Bundle bundle;
	private IntegralConvertSelectEntitiy entityIntegral;
	/**
	 * Read from extras; when false, the name and ID rows are hidden whatever values the extras
	 * carry.
	 */
	private boolean checkFlag = false;
	private RelativeLayout phoneRl, nameRl, idRl;
	private boolean flag = false;
	/**
	 * Becomes true on the first get-code tap and is never reset, so bind is allowed after any code
	 * request, even one that failed.
	 */
	private boolean smsCodeTag = false;
	private ListView listView = null;
	private LinearLayout parent;
	private PopupWindow selectPopupWindow = null;
	private ArrayList<String> data_list = null;
	private OptionsAdapter optionsAdapter;

	/**
	 * Both clients stay null until their first request, hence the null checks; cancelling here
	 * stops replies from being handled after the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (client_sendPhoneCode != null) {
			System.out.println("========================client_sendPhoneCode退出成功！");
			client_sendPhoneCode.cancelAllRequests(true);
		}
		if (client_addUnionPointAcc != null) {
			System.out.println("========================client_addUnionPointAcc退出成功！");
			client_addUnionPointAcc.cancelAllRequests(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
				"activity_popup_pay_integral_account_bound"));
		instance = this;
		Utils.addActivity(this);
		bundle = new Bundle();
		// getExtras() returns null for an intent without extras, so this screen must be launched
		// with a Bundle that contains an entityIntegral Serializable.
		bundle = this.getIntent().getExtras();
		entityIntegral = (IntegralConvertSelectEntitiy) bundle.getSerializable("entityIntegral");
		// Copies the provider's customer id into the shared Bundle under uncustId, where the
		// request builders can read it from b.
		this.bundle.putString("uncustId", entityIntegral.getCustId());
		checkFlag = bundle.getBoolean("checkFlag");
		setviews();
		setListener();
	}

	/**
	 * Views are resolved by resource name through MResource.getIdByName rather than generated R
	 * constants; setDatas runs last because it fills these views.
	 */
	private void setviews() {
		cancel_img = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));
		cust_img = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_logo_iv0"));
		custName = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_logo_tv0"));
		idTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_id_tv1"));
		TypeLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_id_sp"));
		otherNameTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_logo_tv0"));
		lzName = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_logo_tv1"));
		timeTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_code_time_tv"));
		nameEt = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_name_edt"));
		idEt = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_idtype_edt"));
		phoneEt = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_phone_edt"));
		codeEt = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_code_edt"));
		boundBtn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_surepay_btn"));
		// 布局
		getCodeLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_code_time_ll"));
		nameLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_ll2"));
		idTypeLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_ll3"));
		idLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_ll4"));
		phoneLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_ll5"));
		lineV1 = findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_phone_hint_view2"));
		lineV2 = findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_phone_hint_view3"));
		lineV3 = findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_phone_hint_view4"));
		setDatas();
	}

	private void setDatas() {
		// 图片路径
		String logo = entityIntegral.getLogo();
		Picasso.with(getApplicationContext()).load(logo).into(cust_img);
		custName.setText(entityIntegral.getSimpleName());
		// The name row and its divider are shown only when checkFlag is true and memberName is
		// non-empty; otherwise nameEt stays empty, and check() later writes "" as memberName.
		if (checkFlag && !TextUtils.isEmpty(bundle.getString("memberName"))) {
			nameEt.setText(bundle.getString("memberName"));
		} else {
			nameLl.setVisibility(View.GONE);
			lineV1.setVisibility(View.GONE);
		}

		// Same rule for the ID, but two rows (type and number) and two dividers are hidden
		// together.
		if (checkFlag && !TextUtils.isEmpty(bundle.getString("idNo"))) {
			idEt.setText(bundle.getString("idNo"));
		} else {
			idTypeLl.setVisibility(View.GONE);
			idLl.setVisibility(View.GONE);
			lineV2.setVisibility(View.GONE);
			lineV3.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(bundle.getString("phoneNo"))) {
			// The phone is displayed through Utils.getMobileString; check() reads this text into
			// phone but never puts it into the Bundle, so phoneNo keeps the value from the extras.
			phoneEt.setText(Utils.getMobileString(bundle.getString("phoneNo")));
		}
		nameEt.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "pay_set_pwd_hint_text_color")));
		idEt.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "pay_set_pwd_hint_text_color")));
		phoneEt.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "pay_set_pwd_hint_text_color")));
		nameLl.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "color", "paymentdetails_popupwindow_background"));
		idLl.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "color", "paymentdetails_popupwindow_background"));
		phoneLl.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "color", "paymentdetails_popupwindow_background"));
		// 输入框只读
		nameEt.setKeyListener(null);
		idEt.setKeyListener(null);
		phoneEt.setKeyListener(null);
	}

	private void setListener() {
		cancel_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Tflag) {
					time.cancel();
				}
				finish();
			}
		});
		getCodeLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Utils.isFastClick is a debounce, so a quick double tap does not send two
				// requests.
				if (Utils.isFastClick()) {
					return;
				}
				smsCodeTag = true;
				// Clearing the code field first means a code from an earlier request can't be
				// submitted with the new one.
				codeEt.setText("");
				// check(0) validates nothing and always leaves xflag true, so the countdown and
				// request always follow a non-debounced tap.
				check(0);
				if (xflag) {
					Tflag = true;
					// Counts 60000 ms in 1000 ms steps; onTick shows whole seconds by integer
					// division, e.g. 59999 ms shows 59.
					time = new TimeCount(60000, 1000);
					time.start();
					GetSendPhoneCodeReqMsg(getApplicationContext(), bundle);
				}
			}
		});
		boundBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) {
					return;
				}
				// Binding waits until a code has been requested; check(1) then validates the typed
				// code before the request is sent.
				if (smsCodeTag) {
					check(1);
					if (xflag) {
						GetUncustIdReqMsg(getApplicationContext(), bundle);
					}
				} else {
					Utils.ToastCenter(getApplicationContext(), "请先获得验证码！");
				}
			}
		});
	}

	/**
	 * Refreshes name, id, phone and code from the fields and sets xflag true. For type 1, an empty
	 * code or one whose length is not 6 sets xflag false, shows a toast and returns before
	 * anything is written. For example, "12345" fails and "123456" passes; only the length is
	 * checked, not the digits.
	 */
	protected void check(int type) {
		name = nameEt.getText().toString().trim();
		id = idEt.getText().toString().trim();
		phone = phoneEt.getText().toString().trim();
		code = codeEt.getText().toString().trim();
		xflag = true;
		if (type == 1) {
			if (TextUtils.isEmpty(code)) {
				xflag = false;
				Utils.ToastCenter(getApplicationContext(), "短信验证码不能为空！");
				return;
			} else if (6 != code.length()) {
				xflag = false;
				Utils.ToastCenter(getApplicationContext(), "短信验证码格式不正确！");
				return;
			}
		}
		// These writes overwrite the memberName and idNo values that came with the extras, and
		// msgCode is what the bind request reads.
		bundle.putString("memberName", name);
		bundle.putString("idNo", id);
		bundle.putString("msgCode", code);
	}

	// 发送短信验证码
	private AsyncHttpClient client_sendPhoneCode;
	JsonHttpResponseHandler SPCHandler = new JsonHttpResponseHandler() {
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("TAG", "onfailure====解析-获取短信验证码返回报文" + errorResponse + throwable.toString());
			String message = "连接超时,请检查您的网络。请查看订单详情!";
			Utils.pwdErrorDialog(PopupPayIntegralAccountBoundActivity.this, message);
			time.cancel();
			time.onFinish();
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
			// This overload only logs, so the progress dialog and the countdown are left as they
			// were.
			super.onFailure(statusCode, headers, errorResponse, throwable);
			Log.i("info", "onFailure");
		}

		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("info", "onFinish");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject resp) {
			super.onSuccess(statusCode, headers, resp);
			// The reply is decrypted before parsing; on "0000" the countdown keeps running so the
			// user waits before asking again, and any other code shows retshow and resets the
			// timer.
			final String decrypt = UXUNMSGEncrypt.getInstance().decrypt(resp);
			Log.i("TAG", "获取短信验证码返回报文：" + decrypt);
			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject jsonObject = new JSONObject(decrypt).getJSONObject("unionPointRspMsg").getJSONObject("msgrsp");
				String retcode = jsonObject.getString("retcode");
				String retshow = jsonObject.getString("retshow");
				if ("0000".equals(retcode)) {
				} else {
					Toast.makeText(getApplicationContext(), retshow, Toast.LENGTH_LONG).show();
					time.cancel();
					time.onFinish();
				}
			} catch (JSONException e) {
				Utils.ToastCenter(instance, "短信验证码获取失败，请重新获取");
				System.out.println("========onFinish");
				time.cancel();
				time.onFinish();
				e.printStackTrace();
			}
		}
	};

	// 获取短信验证码
	private void GetSendPhoneCodeReqMsg(final Context context, final Bundle b) {
		// The progress dialog is dismissed only by the JSON-failure and success handlers.
		DownLoadDialog.showMyProgressDialog(this, "百合易付");
		String header = "unionPointReqMsg";
		String data = GetHeadMsg.GetSendPhoneCodeReqMsg(header, b, this).toString();
		try {
			// The client is kept in a field so onPause can cancel its pending requests.
			client_sendPhoneCode = AsyncHttpUtils.getHttpClient();
			client_sendPhoneCode.setTimeout(20000);
			client_sendPhoneCode.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, data, SPCHandler, Common.SENDPHONECODE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drives the resend label and keeps getCodeLl unclickable while the count runs.
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores the label from a string resource and re-enables the row; the send-code
			// handler also calls this directly after cancel().
			timeTv.setText(MResource.getIdByName(getApplicationContext(), "string",
					"activity_popup_pay_integral_account_bound_tiem_tv1"));
			getCodeLl.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			timeTv.setText(millisUntilFinished / 1000 + "秒后重新发送");
			getCodeLl.setClickable(false);
		}
	}

	// 绑定积分账户
	private AsyncHttpClient client_addUnionPointAcc = null;
	JsonHttpResponseHandler AUPHandler = new JsonHttpResponseHandler() {
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("TAG", "onfailure====解析-绑定积分账户返回报文" + errorResponse + throwable.toString());
			String message = "连接超时,请检查您的网络。请查看订单详情!";
			Utils.pwdErrorDialog(PopupPayIntegralAccountBoundActivity.this, message);
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
			super.onFailure(statusCode, headers, errorResponse, throwable);
			Log.i("info", "onFailure");
		}

		@Override
		public void onFinish() {
			super.onFinish();
			System.out.println("========onFinish");
			Log.i("info", "onFinish");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject resp) {
			super.onSuccess(statusCode, headers, resp);
			// The dialog is dismissed before parsing, so it closes even when parsing throws and
			// only the stack trace is printed.
			final String decrypt = UXUNMSGEncrypt.getInstance().decrypt(resp);
			Log.i("TAG", "绑定积分账户返回报文：" + decrypt);
			try {
				DownLoadDialog.dismissProgressDialog();
				JSONObject jsonObject = new JSONObject(decrypt).getJSONObject("unionPointRspMsg").getJSONObject("msgrsp");
				final String retcode = jsonObject.getString("retcode");
				final String retshow = jsonObject.getString("retshow");
				if ("0000".equals(retcode)) {
					Utils.ToastCenter(getApplicationContext(), "绑定成功！");
					Intent intent;
					// jfIntent "0" routes to PopupPaySelectIModeListActivity and any other value,
					// including a missing one, routes to the life-list variant; the Bundle passed
					// on now also holds memberName, idNo, msgCode and uncustId.
					if ("0".equals(bundle.getString("jfIntent"))) {
						intent = new Intent(PopupPayIntegralAccountBoundActivity.this, PopupPaySelectIModeListActivity.class);
					} else {
						intent = new Intent(PopupPayIntegralAccountBoundActivity.this, PopupPaySelectIModeLifeListActivity.class);
					}
					intent.putExtras(bundle);
					startActivity(intent);
					// Finishes this screen, the accredit list screen and the list screen type that
					// matches jfIntent through their static instance fields, so each of those must
					// be set when this runs.
					PopupPayIntegralAccountBoundActivity.instance.finish();
					PopupPaySelectIntegraAccreditListActivity.instance.finish();
					if ("0".equals(bundle.getString("jfIntent"))) {
						PopupPaySelectIModeListActivity.instance.finish();
					} else {
						PopupPaySelectIModeLifeListActivity.instance.finish();
					}
				} else {
					// Code 7001 gets a fixed already-bound message; any other non-"0000" code
					// shows the server's retshow text.
					if ("7001".equals(retcode)) {
						Utils.ToastCenter(getApplicationContext(), "积分账户已被绑定，请勿重复操作！");
					} else {
						Toast.makeText(getApplicationContext(), retshow, Toast.LENGTH_LONG).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	// 绑定积分账户
	private void GetUncustIdReqMsg(final Context context, final Bundle b) {
		// The shared Bundle must already hold msgCode from check(1) when this builds the bind
		// message.
		DownLoadDialog.showMyProgressDialog(this, "百合易付");
		String header = "unionPointReqMsg";
		String data = GetHeadMsg.GetUncustIdReqMsg(header, b, this).toString();
		try {
			// Kept in a field, like the send-code client, so onPause can cancel the bind request.
			client_addUnionPointAcc = AsyncHttpUtils.getHttpClient();
			client_addUnionPointAcc.setTimeout(20000);
			client_addUnionPointAcc.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(context, data, AUPHandler, Common.ADDUNIONPOINTACC);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops a running countdown before finishing, then passes the key event to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Tflag) {
				time.cancel();
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
