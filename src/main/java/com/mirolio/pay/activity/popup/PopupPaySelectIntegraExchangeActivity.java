/*
 * Shows a popup that lists merchants whose points the user can exchange, checks the amount entered
 * for the chosen merchant, and sends the exchange. onCreate adds query flags to the intent's
 * extras bundle and posts a merchant-list query. QTLHandler decrypts the reply, pullListDatas
 * turns "tgcustlist" into TgBusinessEntity items in mAlist, and setDatas binds them to the list.
 * The confirm button runs check() and posts the exchange, asking first in a dialog when the amount
 * is above the merchant's maxPoint. PCHandler decrypts that reply and may reopen a payment-method
 * screen; one shared bundle feeds both requests, and onPause cancels both clients.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.adapter.IntegralExchangeAlrealyListAdapter;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.TgBusinessEntity;
import com.mirolio.pay.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.mirolio.pay.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.MyListView;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupPaySelectIntegraExchangeActivity extends Activity {
	
	protected static final String TAG = "PopupPaySelectIntegraExchangeActivity2";
	private TgBusinessEntity mAentity;
	/**
	 * Set in onCreate; the exchange handler finishes this screen through it and passes it as the
	 * dialog's activity.
	 */
	public static PopupPaySelectIntegraExchangeActivity instance;
	private ImageView m_Cancel_img, mBoundImg;
	private MyListView m_AlreadyLv;
	private Button m_btn;
	private IntegralExchangeAlrealyListAdapter m_Aadapter;
	private HashMap<String, Boolean> mAMap;
	private List<TgBusinessEntity> mAlist = null;
	private Bundle bundle;
	private LinearLayout accreditLl;
	/**
	 * Holds the result of the latest check() call; only the confirm button's listener reads it.
	 */
	private boolean inputValid = false;
	/**
	 * Amount text captured when the button is tapped; the dialog's "是" button sends this same
	 * value, so the amount sent matches the one compared with maxPoint.
	 */
	private String integral = "";
	/**
	 * Assigned as a side effect of checkRatio and then shown in check()'s "must be a multiple"
	 * toast.
	 */
	private int ratio;//积分比例分子
	private String flagType = "";
	/**
	 * Both clients are kept in fields only so onPause can cancel their requests; a null field
	 * means that request was never started.
	 */
	private AsyncHttpClient client_queryTgCustList;
	private AsyncHttpClient client_pointCharge = null;

	/**
	 * Cancels any merchant-list or exchange request still in flight whenever the screen leaves the
	 * foreground, passing true to cancelAllRequests.
	 */
	protected void onPause() {
		super.onPause();
		if (null != client_queryTgCustList) {
			System.out.println("========================client_queryTgCustList退出成功！");
			client_queryTgCustList.cancelAllRequests(true);
		}
		if (null != client_pointCharge) {
			System.out.println("========================client_pointCharge退出成功！");
			client_pointCharge.cancelAllRequests(true);
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout",
				"activity_popup_pay_integral_exchange"));
		instance = this;
		Utils.addActivity(this);
		bundle = new Bundle();
		
		
		// The intent's extras bundle replaces the empty one and is reused from here on: the query
		// flags, and later uncustId and pointsAmount, all go into it and reach both request
		// builders and the next screen.
		bundle = getIntent().getExtras();
		mAlist = new ArrayList<TgBusinessEntity>();
		// These two flags go into the bundle passed to GetQueryTgCustListReqMsg; they stay in it,
		// so the later exchange request and next screen also receive them.
		bundle.putString("isBind", "000");
		bundle.putString("queryflag", "001");
		// The query starts before the views are looked up; setDatas, which needs m_AlreadyLv, runs
		// only from the response callback.
		GetQueryUnionPointsReqMsg(getApplicationContext(), bundle);
		
		setviews();
		setListener();
	}

	private void setviews() {

		m_Cancel_img = (ImageView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_cancel"));
		m_AlreadyLv = (MyListView) findViewById(MResource.getIdByName(
				getApplicationContext(), "id", "already_accredit_list_lv0"));
		m_btn = (Button) findViewById(MResource.getIdByName(
				getApplicationContext(), "id",
				"paymentdetails_popupwindow_surepay_btn"));
		
	}

	private void setListener() {
		
		m_Cancel_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		m_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap that Utils.isFastClick() reports as too quick does nothing, so a double
				// tap does not run the checks and send twice.
				if (Utils.isFastClick()) {
					return;
				}
				
				check();

				// inputValid is set by check() just above, so it always reflects this click's input.
				if (inputValid) {
					integral = m_Aadapter.getEditInteger();
					// Selected merchant's maxPoint as a double; e.g. maxPoint "500": input "600"
					// opens the confirmation dialog, input "500" is not greater and is sent at
					// once.
					if (Double.parseDouble(integral) > Double.parseDouble(mAlist.get(m_Aadapter.getPosInt()).getMaxPoint())) {
						exchangeDialog(instance, "您所兑换的积分已超过限制，将接受人工审核，是否继续操作？");
					}else{
						// The adapter's selected position picks the merchant whose custId is sent
						// as uncustId.
						bundle.putString("uncustId", mAlist.get(m_Aadapter.getPosInt()).getCustId());
						bundle.putString("pointsAmount", integral);
						GetPointChargeReqMsg(getApplicationContext(), bundle);
					}
				}
				
			}
		});
		
	}

	/**
	 * Sets inputValid to the result: true only if a merchant is selected and the amount is non-empty,
	 * not "0", within the balance, a multiple of the ratio and at least minPoint, checked in that
	 * order with the first failure toasted.
	 */
	protected void check() {

		// The adapter exists only after a non-empty merchant list arrives, so the null test keeps
		// an early tap from throwing.
		String num = m_Aadapter == null ? null : m_Aadapter.getEditInteger();
		
		inputValid = true;
		// Before the list loads, or with no row chosen, this check fails first and the amount is
		// never read.
		if (m_Aadapter == null || !m_Aadapter.ifCheck()) {
			Utils.ToastCenter(getApplicationContext(), "您还未选择积分兑换商户！");
			inputValid = false;
			return;
		}
		if (TextUtils.isEmpty(num)) {
			Utils.ToastCenter(getApplicationContext(), "积分不能为空！");
			inputValid = false;
			return;
		}else if("0".equals(num)){
			Utils.ToastCenter(getApplicationContext(), "积分不能为0！");
			inputValid = false;
			return;
		}else if( Double.parseDouble(num) > Double.parseDouble(mAlist.get(m_Aadapter.getPosInt()).getBalance())){
			Utils.ToastCenter(getApplicationContext(), "您的积分余额不足！");
			inputValid = false;
			return;
		}else if (!checkRatio(Double.parseDouble(num))) {
			Utils.ToastCenter(getApplicationContext(), "输入积分必须是" + ratio
					+ "的倍数");
			inputValid = false;
			return;
		}else if (Double.parseDouble(num) < Double.parseDouble(mAlist.get(m_Aadapter.getPosInt()).getMinPoint())) {
			Utils.ToastCenter(getApplicationContext(), "兑换积分小于最小兑换积分（"+mAlist.get(m_Aadapter.getPosInt()).getMinPoint()+"分）");
			inputValid = false;
			return;
		}
	}

	// 判断是否是倍数
	private boolean checkRatio(double d) {

		// Numerator is the text before ":" in the merchant's scale; e.g. "100:1" gives 100, then
		// 300 % 100 == 0 passes and 250 % 100 == 50 fails.
		String ratios = mAlist.get(m_Aadapter.getPosInt()).getScale().split(":")[0];

		// Parsed as a double then truncated, so "1.5:1" gives a ratio of 1; a ratio of 0 makes d %
		// 0 NaN, so the check fails.
		ratio = (int) Double.parseDouble(ratios); // 获取比例分子

		return d % ratio == 0;
	}
	/**
	 * 对话框
	 */
	private void exchangeDialog(Activity activity, String msg) {
		// Labels sit on swapped roles: the positive button "否" has no listener and only dismisses,
		// while the negative button "是" sends the exchange.
		Dialog dialog = new AlertDialog.Builder(activity).setTitle("温馨提示")
				.setMessage(msg)
				.setPositiveButton("否", null)
				.setNegativeButton("是", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Uses the selected position and the amount captured at tap time, since
						// the dialog has no access to the click's locals.
						bundle.putString("uncustId", mAlist.get(m_Aadapter.getPosInt()).getCustId());
						bundle.putString("pointsAmount", integral);
						GetPointChargeReqMsg(getApplicationContext(), bundle);
					}
				}).create();
		dialog.show();
	}

	protected void setDatas() {
		// A new map and adapter are built on each call, with every merchant keyed by custId and
		// unselected; duplicate custIds share one map entry.
		mAMap = new HashMap<String, Boolean>();
		 for (int i = 0; i < mAlist.size(); i++) {
			 mAMap.put(mAlist.get(i).getCustId(), false);
		 }
		 
		m_Aadapter = new IntegralExchangeAlrealyListAdapter(
				this, mAlist, mAMap);
		m_AlreadyLv.setAdapter(m_Aadapter);
		m_Aadapter.setmListView(m_AlreadyLv);
	}
	
	/**
	 * Handles the merchant-list reply; its success path is the only caller of pullListDatas.
	 */
	JsonHttpResponseHandler QTLHandler = new JsonHttpResponseHandler(){
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			// This overload shows an error dialog; the string-body overload below (an error page)
			// calls it too.
			Log.i("onfailure====解析查询兑换商户列表报文返回报文"+ errorResponse, throwable.toString());
			// Network failure shows a closing error dialog and removes the progress dialog opened
			// by GetQueryUnionPointsReqMsg.
			Utils.ErrorClossDialog(PopupPaySelectIntegraExchangeActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();// 销毁加载框
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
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
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// The whole reply is decrypted to text before any JSON parsing.
			String decrypt = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "获取商户授权列表返回报文：" + decrypt);
			try {

				// Dismissed before parsing so the progress dialog also closes when parsing throws.
				DownLoadDialog.dismissProgressDialog();// 销毁加载框
				JSONObject object = new JSONObject(decrypt);
				// Expected shape is unionPointRspMsg.msgrsp carrying retcode, retshow and
				// tgcustlist; a missing level throws JSONException and goes to the catch.
				JSONObject jsonObject1 = object.getJSONObject("unionPointRspMsg");
				JSONObject jsonObject2 = jsonObject1.getJSONObject("msgrsp");
				String retcode = jsonObject2.getString("retcode");
				// getString throws when retshow is absent, so such a reply lands in the catch even
				// if retcode is "0000".
				jsonObject2.getString("retshow");

				// "0000" means success; any other code only shows the no-data toast when nothing
				// is loaded.
				if ("0000".equals(retcode)) {
					pullListDatas(jsonObject2);
					
				} else {
					if (mAlist == null || mAlist.size() == 0) {
						Utils.ToastCenter(getApplicationContext(),
								"暂无数据！");
					}
				} // else

			} catch (JSONException e) {
				if (mAlist == null || mAlist.size() == 0) {
					Utils.ToastCenter(getApplicationContext(), "暂无数据！");
				}
				e.printStackTrace();
			}
		}
		
	};
	/**
	 * Opens a progress dialog, builds the request text from the bundle and posts it to
	 * Common.QUERYTGCUSTLIST with QTLHandler; the client gets a 20 000 ms timeout and one retry
	 * with a 10 000 ms value.
	 */
	private void GetQueryUnionPointsReqMsg(Context context, Bundle bundle) {
		DownLoadDialog.showMyProgressDialog(PopupPaySelectIntegraExchangeActivity.this,
				"演示钱包");
		String reqMsg = GetHeadMsg.GetQueryTgCustListReqMsg("unionPointReqMsg",
				bundle, PopupPaySelectIntegraExchangeActivity.this).toString();

		
		try {
			client_queryTgCustList = AsyncHttpUtils.getHttpClient();
			client_queryTgCustList.setTimeout(20 * 1000);
			client_queryTgCustList.setMaxRetriesAndTimeout(1, 10 * 1000);
			AsyncHttpUtils.post(context, reqMsg, QTLHandler, Common.QUERYTGCUSTLIST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void pullListDatas(JSONObject jsonObject2) throws JSONException {
		// tgcustlist may be an array or a single object; a missing key throws to the handler's
		// catch, and any other type adds nothing.
		Object object = jsonObject2.get("tgcustlist");
		
		if (object instanceof JSONArray) {
			
			JSONArray custlist = jsonObject2.getJSONArray("tgcustlist");//custNo、custName、custType
			
			// values carry over to later entries that lack a field
			String custName = null;
			String balance = null;
			String feesrate = null;
			String maxPoint = null;
			String custId = null;
			String custNo = null;
			String logo = null;
			String custType = null;
			String consumeValue = null;
			String pointsType = null;
			String exchangeFalg = null;
			String scale = null;
			String minPoint = null;
			String simpleName = null;
			
			for (int i = 0; i < custlist.length(); i++) {
				// Entries are appended to mAlist, which is never cleared, in reply order.
				JSONObject jsonObject3 = custlist.getJSONObject(i);
				
				if (!jsonObject3.isNull("custName")) {
					custName = jsonObject3.getString("custName");
				}
				if (!jsonObject3.isNull("balance")) {
					balance = jsonObject3.getString("balance");
				}
				if (!jsonObject3.isNull("feesrate")) {
					feesrate = jsonObject3.getString("feesrate");
				}

				if (!jsonObject3.isNull("custId")) {
					custId = jsonObject3.getString("custId");
				}
				if (!jsonObject3.isNull("custNo")) {
					custNo = jsonObject3.getString("custNo");
				}
				if (!jsonObject3.isNull("logo")) {
					logo = jsonObject3.getString("logo");
				}
				if (!jsonObject3.isNull("custType")) {
					custType = jsonObject3.getString("custType");
				}
				if (!jsonObject3.isNull("consumeValue")) {
					consumeValue = jsonObject3.getString("consumeValue");
				}
				if (!jsonObject3.isNull("pointsType")) {
					pointsType = jsonObject3.getString("pointsType");
				}
				if (!jsonObject3.isNull("exchangeFalg")) {
					exchangeFalg = jsonObject3.getString("exchangeFalg");
				}
				if (!jsonObject3.isNull("scale")) {
					scale = jsonObject3.getString("scale");
				}
				if (!jsonObject3.isNull("minPoint")) {
					minPoint = jsonObject3.getString("minPoint");
				}
				if (!jsonObject3.isNull("maxPoint")) {
					maxPoint = jsonObject3.getString("maxPoint");
				}
				if (!jsonObject3.isNull("simpleName")) {
					simpleName = jsonObject3.getString("simpleName");
				}

				mAentity = new TgBusinessEntity(custName, balance, feesrate, custId, custNo, logo, custType,
						consumeValue, pointsType, exchangeFalg, scale, minPoint, maxPoint, simpleName);
				mAlist.add(mAentity);
			} // for
				
		}else if (object instanceof JSONObject) {
			
			// Single-object branch: each field starts null, so a missing or null field stays null
			// in the entity.
			JSONObject jsonObject3 = jsonObject2.getJSONObject("tgcustlist");
			
			String custName = null;
			String balance = null;
			String feesrate = null;
			String maxPoint = null;
			String custId = null;
			String custNo = null;
			String logo = null;
			String custType = null;
			String consumeValue = null;
			String pointsType = null;
			String exchangeFalg = null;
			String scale = null;
			String minPoint = null;
			String simpleName = null;
			
			if (!jsonObject3.isNull("custName")) {
				custName = jsonObject3.getString("custName");
			}
			if (!jsonObject3.isNull("balance")) {
				balance = jsonObject3.getString("balance");
			}
			if (!jsonObject3.isNull("feesrate")) {
				feesrate = jsonObject3.getString("feesrate");
			}

			if (!jsonObject3.isNull("custId")) {
				custId = jsonObject3.getString("custId");
			}
			if (!jsonObject3.isNull("custNo")) {
				custNo = jsonObject3.getString("custNo");
			}
			if (!jsonObject3.isNull("logo")) {
				logo = jsonObject3.getString("logo");
			}
			if (!jsonObject3.isNull("custType")) {
				custType = jsonObject3.getString("custType");
			}
			if (!jsonObject3.isNull("consumeValue")) {
				consumeValue = jsonObject3.getString("consumeValue");
			}
			if (!jsonObject3.isNull("pointsType")) {
				pointsType = jsonObject3.getString("pointsType");
			}
			if (!jsonObject3.isNull("exchangeFalg")) {
				exchangeFalg = jsonObject3.getString("exchangeFalg");
			}
			if (!jsonObject3.isNull("scale")) {
				scale = jsonObject3.getString("scale");
			}
			if (!jsonObject3.isNull("minPoint")) {
				minPoint = jsonObject3.getString("minPoint");
			}
			if (!jsonObject3.isNull("maxPoint")) {
				maxPoint = jsonObject3.getString("maxPoint");
			}
			if (!jsonObject3.isNull("simpleName")) {
				simpleName = jsonObject3.getString("simpleName");
			}

			mAentity = new TgBusinessEntity(custName, balance, feesrate, custId, custNo, logo, custType,
					consumeValue, pointsType, exchangeFalg, scale, minPoint, maxPoint, simpleName);
			mAlist.add(mAentity);
			
		}
		
		// Whatever the tgcustlist shape, the list is shown only when at least one merchant was
		// read; otherwise the no-data toast appears.
		if (mAlist != null && mAlist.size() > 0) {
			setDatas();//展示数据
		}else{
			Utils.ToastCenter(getApplicationContext(), "暂无数据！");
		}
	}
	/**
	 * Handles the exchange reply; success and "1201" both leave this screen, other codes keep it
	 * open.
	 */
	JsonHttpResponseHandler PCHandler = new JsonHttpResponseHandler(){
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析积分兑换报文返回报文"+ errorResponse, throwable.toString());
			// Network failure shows a dialog through Utils.pwdErrorDialog and removes the progress
			// dialog.
			Utils.pwdErrorDialog(PopupPaySelectIntegraExchangeActivity.this, "连接超时,请检查您的网络。请查看订单详情!");
			DownLoadDialog.dismissProgressDialog();// 销毁加载框
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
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
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			String decrypt = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("TAG", "积分兑换返回报文：" + decrypt);
			try {

				DownLoadDialog.dismissProgressDialog();// 销毁加载框
				JSONObject object = new JSONObject(decrypt);
				JSONObject jsonObject1 = object.getJSONObject("unionPointRspMsg");
				JSONObject jsonObject2 = jsonObject1.getJSONObject("msgrsp");
				String retcode = jsonObject2.getString("retcode");
				// optString yields "" when retshow is missing, so unlike the list reply a missing
				// message does not throw.
				String retshow = jsonObject2.optString("retshow");

				if ("0000".equals(retcode)) {
					
					Toast.makeText(getApplicationContext(), "兑换成功", 1000).show();
					
					// "jfIntent" "0" returns to PopupPaySelectIModeListActivity; any other value,
					// or none, returns to PopupPaySelectIModeLifeListActivity.
					if ("0".equals(bundle.getString("jfIntent"))) {
						
						// The existing payment-method screen is finished through its static
						// instance and started again with the bundle, now holding uncustId and
						// pointsAmount; then this popup closes.
						PopupPaySelectIModeListActivity.instance.finish();
						Intent i = new Intent(PopupPaySelectIntegraExchangeActivity.this, PopupPaySelectIModeListActivity.class);
						i.putExtras(bundle);
						startActivity(i);//新开支付方式页面
						PopupPaySelectIntegraExchangeActivity.instance.finish();
					}else {
						
						PopupPaySelectIModeLifeListActivity.instance.finish();
						Intent i = new Intent(PopupPaySelectIntegraExchangeActivity.this, PopupPaySelectIModeLifeListActivity.class);
						i.putExtras(bundle);
						startActivity(i);//新开支付方式页面
						PopupPaySelectIntegraExchangeActivity.instance.finish();
						
					}
				} else if ("1201".equals(retcode)) {
					// Code "1201" shows a limit toast but navigates exactly as on success.
					Utils.ToastCenter(getApplicationContext(), "您所兑换的积分已超过限制，请联系管理员！");
					if ("0".equals(bundle.getString("jfIntent"))) {
						
						PopupPaySelectIModeListActivity.instance.finish();
						
						Intent i = new Intent(PopupPaySelectIntegraExchangeActivity.this, PopupPaySelectIModeListActivity.class);
						i.putExtras(bundle);
						startActivity(i);//新开支付方式页面
						
						PopupPaySelectIntegraExchangeActivity.instance.finish();
					
					}else {
						
						PopupPaySelectIModeLifeListActivity.instance.finish();
						
						Intent i = new Intent(PopupPaySelectIntegraExchangeActivity.this, PopupPaySelectIModeLifeListActivity.class);
						i.putExtras(bundle);
						startActivity(i);//新开支付方式页面
						
						PopupPaySelectIntegraExchangeActivity.instance.finish();
						
					}
				}else {
					// Any other code shows the server's retshow text and leaves the popup open so
					// the user can try again.
					Toast.makeText(getApplicationContext(), retshow, 1000).show();
				} // else

			} catch (JSONException e) {
				// The progress dialog was already dismissed, so a parse failure only prints the
				// trace and the screen stays as it is.
				e.printStackTrace();
			}
		}
		
	};
	/**
	 * Mirrors the list query but posts to Common.POINTCHARGE with PCHandler; the bundle must
	 * already hold uncustId and pointsAmount, set just before each call.
	 */
	private void GetPointChargeReqMsg(Context context, Bundle bundle) {
		DownLoadDialog.showMyProgressDialog(PopupPaySelectIntegraExchangeActivity.this,
				"演示钱包");
		String reqMsg = GetHeadMsg.GetPointChargeReqMsg("unionPointReqMsg",
				bundle, PopupPaySelectIntegraExchangeActivity.this).toString();

		
		try {
			client_pointCharge = AsyncHttpUtils.getHttpClient();
			client_pointCharge.setTimeout(20 * 1000);
			client_pointCharge.setMaxRetriesAndTimeout(1, 10 * 1000);
			AsyncHttpUtils.post(context, reqMsg, PCHandler, Common.POINTCHARGE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
