/*
 * Checks the payer's member and card-binding status with the server. On a usable reply it opens
 * PayCashierDeskActivity, handing it a Bundle filled with the allowed payment ways, order data and
 * bound cards. The constructor clears the shared Common lists, shows a progress dialog and posts
 * the request built by GetHeadMsg; CMABhttpHandle then decrypts the reply and branches on its
 * retcode. Accepted codes go through getServiceMethod, which calls judgePayWay, then
 * getQurChargeTrans (with parseJSON and parseJosnInfos), and finally starts the activity. The
 * bundle passed to the constructor is changed in place throughout and becomes the activity's
 * extras.
 */
package com.mirolio.pay.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.BankCardEntity;
import com.mirolio.pay.entity.NumOfPaymentInfos;
import com.mirolio.pay.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.mirolio.pay.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckMember {

	/**
	 * Holds the memberAccRes object of the card last handled by parseJSON; each card overwrites
	 * it.
	 */
	private JSONObject memberaccObj;
	private String retPhoneNo;
	/**
	 * getQurChargeTrans sets this for the single bound-card case and writes it to the bundle
	 * before any card list is parsed. parseJSON then overwrites it for every card, so the field
	 * ends with the last card's bank while the bundle keeps the earlier value.
	 */
	private String bankName;
	private String cardName;

	private String yhtAuthFlag;
	private Activity activity;
	private Bundle bundle;
	private ArrayList<BankCardEntity> list;
	private ArrayList<NumOfPaymentInfos> infoList;
	/**
	 * These order and member fields are filled by getQurChargeTrans from the decrypted reply. A
	 * field whose key is absent stays null, and that null is still written to the bundle.
	 */
	private String totalFee;
	private String outTradeNo;
	private String pointAvailable;
	private String balanceAvailable;
	private String isGroupPay;
	private String pointLimit;
	private String isouterAccess;
	/**
	 * Set only inside the isBalance "1" / flag "0" branch of getQurChargeTrans.
	 */
	private String cardNo;
	private String flag;
	private String isBalance;
	private String bodyStr;
	private String license;
	private String cardType;
	private String pointRate;
	private String isExemptPwd;
	private String mobilePhone;

	/**
	 * Read back from the bundle just before the activity starts; nothing in this class writes that
	 * bundle key.
	 */
	private String platTransNo;
	private String payServiceNo;
	private String mobile;
	/**
	 * Each flag mirrors one character of the padded service code. judgePayWay sets the flag and
	 * writes it to the bundle under the field's own name.
	 */
	private boolean jifenpayFleg;// 判断是否支积分支付
	private boolean balanceFleg;// 判断余额支付
	private boolean cardFleg;// 判断绑卡直接支付
	private boolean alipayFleg;// 判断是否支支付宝
	private boolean wechatFleg;// 判断是否微信支付
	private boolean unionFleg;// 判断是否银信通支付
	/**
	 * Set from index 5 of the padded service code.
	 */
	private boolean unionPayFleg;
	private boolean edaiFleg;// 判断是否E袋宝支付

	/**
	 * Stays at its default false for failing retcodes, because those branches never assign it.
	 */
	private boolean touristFlag;

	/**
	 * Receives the reply to the single post made in the constructor and either starts the cashier
	 * desk or reports "fail" through PayCashierDeskActivity.mCallback.
	 */
	JsonHttpResponseHandler CMABhttpHandle = new JsonHttpResponseHandler() {// http开始

		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析会员验证返回报文" + errorResponse, throwable
					.toString());
			// Any failure (the other overloads pass null here) is shown as a network timeout.
			Utils.pwdErrorDialog(activity, "连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONArray errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String response, Throwable throwable) {
			super.onFailure(statusCode, headers, response, throwable);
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

			// On an empty decrypt result the method returns before the dialog dismissal below and
			// before any payResult call.
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("onSuccess====会员验证返回报文", String.valueOf(statusCode));
			if (TextUtils.isEmpty(decryptStr)) {
				return;
			}
			try {
				// Dismissed before parsing, so the dialog is gone on both the success path and the
				// parse-error path.
				DownLoadDialog.dismissProgressDialog();
				JSONObject resObj = new JSONObject(decryptStr);
				JSONObject jObj = resObj.getJSONObject("memberBindRspMsg")
						.getJSONObject("msgrsp");

				// retcode selects the branch. retshow is the server's text, shown in every failing
				// branch.
				String countStr = jObj.getString("retcode");
				String retshow = jObj.getString("retshow");
				// Stored for every code, before any branch is chosen.
				bundle.putString("countStr", countStr);
				// The codes lead to three outcomes. Eleven codes (0000, 0398, 9994–9997, 9100,
				// 9200, 9300, 0395, 0399) set touristFlag true, store the code under
				// checkMemberAndBind and call getServiceMethod with false. The codes 9998, 9600,
				// 0397 and 5200 set touristFlag false and pass true. Every other code, including
				// unlisted ones, shows retshow and reports "fail".
				if ("0000".equals(countStr) || "0398".equals(countStr)) {
					touristFlag = true;
					bundle.putString("checkMemberAndBind", countStr);
					bundle.putBoolean("touristFlag", touristFlag);// 游客标志
					// 获取服务码
					getServiceMethod(jObj, false);
				} else if ("0001".equals(countStr)) {
					Utils.pwdErrorDialog(activity, retshow);
					PayCashierDeskActivity.mCallback.payResult("fail");
				} else if ("0002".equals(countStr) || "2441".equals(countStr)
						|| "0392".equals(countStr) || "3808".equals(countStr)
						|| "3809".equals(countStr) || "9990".equals(countStr)
						|| "9111".equals(countStr) || "9999".equals(countStr)) {
					Utils.pwdErrorDialog(activity, retshow);
					PayCashierDeskActivity.mCallback.payResult("fail");
				} else if ("9996".equals(countStr) || "9995".equals(countStr)
						|| "9994".equals(countStr)) {
					touristFlag = true;
					bundle.putString("checkMemberAndBind", countStr);
					bundle.putBoolean("touristFlag", touristFlag);// 游客标志
					getServiceMethod(jObj, false);
				} else if ("9998".equals(countStr)
						|| "9600".equals(countStr)
						|| "0397".equals(countStr)) {
					// This branch does not write checkMemberAndBind, unlike the branches that set
					// touristFlag true.
					touristFlag = false;
					bundle.putBoolean("touristFlag", touristFlag);
					getServiceMethod(jObj, true);
				} else if ("9997".equals(countStr)) {
					touristFlag = true;
					bundle.putString("checkMemberAndBind", countStr);
					bundle.putBoolean("touristFlag", touristFlag);// 游客标志
					getServiceMethod(jObj, false);
				} else if ("9100".equals(countStr) || "9200".equals(countStr)
						|| "9300".equals(countStr)) {
					touristFlag = true;
					bundle.putString("checkMemberAndBind", countStr);
					bundle.putBoolean("touristFlag", touristFlag);// 游客标志
					getServiceMethod(jObj, false);
				} else if ("0395".equals(countStr) || "0399".equals(countStr)) {
					touristFlag = true;
					bundle.putString("checkMemberAndBind", countStr);
					bundle.putBoolean("touristFlag", touristFlag);// 游客标志
					getServiceMethod(jObj, false);
				} else if ("5200".equals(countStr)) {

					touristFlag = false;
					bundle.putBoolean("touristFlag", touristFlag);
					getServiceMethod(jObj, true);
				} else if ("9011".equals(countStr)) {
					Utils.pwdErrorDialog(activity, retshow);
					PayCashierDeskActivity.mCallback.payResult("fail");
				} else {
					Utils.pwdErrorDialog(activity, retshow);
					PayCashierDeskActivity.mCallback.payResult("fail");
				}
				// Written again after every branch; for failing codes this stores the field's
				// untouched value.
				bundle.putBoolean("touristFlag", touristFlag);
			} catch (JSONException e) {

				e.printStackTrace();
				Utils.pwdErrorDialog(activity, "数据解析异常");
				PayCashierDeskActivity.mCallback.payResult("fail");
			}
		}

		// The activity is started only when payserviceNo is present and not JSON null. judgePayWay
		// has to run before getQurChargeTrans, because parseJSON, which getQurChargeTrans calls,
		// reads unionFleg to decide whether to keep cards whose acctype is "1".
		private void getServiceMethod(JSONObject jObj, boolean loginFlag)
				throws JSONException {
			if (!jObj.isNull("payserviceNo")) {
				payServiceNo = jObj.getString("payserviceNo");
				if (!jObj.isNull("retPhoneNo")) {
					retPhoneNo = jObj.getString("retPhoneNo");
				}
				if (!jObj.isNull("license")) {
					license = jObj.getString("license");
				}
				
				if (!jObj.isNull("pointRate")) {
					pointRate = jObj.getString("pointRate");
					bundle.putString("pointRate", pointRate);
				}
				if(!jObj.isNull("isExemptPwd")){
					isExemptPwd = jObj.getString("isExemptPwd");
					bundle.putString("isExemptPwd", isExemptPwd);
				}
				if(!jObj.isNull("payType")){
					bundle.putString("payType", jObj.getString("payType"));
				}
				
				// Always written; when retPhoneNo or license is absent from the reply, the field's
				// current value (null on a fresh instance) goes into the bundle.
				bundle.putString("phoneNo", retPhoneNo);
				bundle.putString("license", license);
				bundle.putString("payServiceNo", payServiceNo);// 服务码
				String totalStr = "";
				String outStr = "";

				// Only the member codes pass true. They take total_fee and out_trade_no from the
				// reply; a missing one throws and is caught in onSuccess, which reports "fail" and
				// does not open the cashier desk. getQurChargeTrans writes both keys again.
				if (loginFlag) {
					totalStr = jObj.getString("total_fee");
					outStr = jObj.getString("out_trade_no");

					if (!jObj.isNull("body")) {
						bodyStr = jObj.getString("body");
						bundle.putString("bodyStr", bodyStr);
					}

					bundle.putString("totalFee", totalStr);
					bundle.putString("outTradeNo", outStr);
				}
				Log.i("info", "==补填前：===payServiceNo===" + payServiceNo);
				// 服务码不足位时在末尾补0
				if (payServiceNo.length() < 21) {
					for (int i = payServiceNo.length(); i < 22; i++) {
						payServiceNo += "0";
					}
					Log.i("info", "==补填后：===payServiceNo===" + payServiceNo);
				}
				judgePayWay(payServiceNo);// 判断支付方式
				// Runs after the flags are set and before the extras are copied, so the card list
				// it builds already respects unionFleg.
				getQurChargeTrans(jObj);
				Intent intent = new Intent();
				intent.setClass(activity, PayCashierDeskActivity.class);
				platTransNo = bundle.getString("platTransNo");
				// Copies the bundle as it stands now; keys written to the bundle after this line
				// do not reach the started activity.
				intent.putExtras(bundle);
				activity.startActivity(intent);
			} else {
				// Reached when payserviceNo is absent or JSON null; no flags or order data are
				// written.
				Utils.pwdErrorDialog(activity, "该商户不支持任何支付方式！");
				PayCashierDeskActivity.mCallback.payResult("fail");
			}
		}
	};// http结束

	/**
	 * 
	 * @param activity
	 * @param bundle
	 */
	public CheckMember(Activity activity,
			Bundle bundle) {
		this.bundle = bundle;
		this.activity = activity;
		// Clears and nulls the static lists left by an earlier check, so no old card or instalment
		// data stays in Common. A list that is already empty is left as it is, not nulled.
		// getQurChargeTrans and parseJosnInfos assign these lists again.
		if (Common.list != null && Common.list.size() > 0) {
			Common.list.clear();
			Common.list = null;
		}
		if (Common.oSSList != null && Common.oSSList.size() > 0) {
			Common.oSSList.clear();
			Common.oSSList = null;
		}
		if (Common.infoList != null && Common.infoList.size() > 0) {
			Common.infoList.clear();
			Common.infoList = null;
		}
		// Fresh per-instance lists that parseJSON and parseJosnInfos append to before they are
		// published to Common.
		list = new ArrayList<BankCardEntity>();
		infoList = new ArrayList<NumOfPaymentInfos>();
		// onSuccess or the JSONObject onFailure overload dismisses this dialog.
		DownLoadDialog.showMyProgressDialog(activity, "百合易付");
		// 解析提交
		JSONObject memberPro = GetHeadMsg.GetcheckMemberAndBind(
				"memberBindReqMsg", bundle, activity);
		String content = memberPro.toString();
		try {
			// 上送网络超时
			AsyncHttpClient client = AsyncHttpUtils.getHttpClient();
			// Requests use a 20000 ms timeout and allow at most one retry.
			client.setTimeout(20000);
			client.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils.post(activity, content, CMABhttpHandle,
					Common.CHECKMEMBERANDBIND);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * 根据服务码各位是否为"1"判断支持的支付方式
	 * 
	 * @param payServiceNo2
	 *            服务码
	 */
	private void judgePayWay(String payServiceNo2) {

		// 余额支付：
		if ("1".equals("" + payServiceNo2.charAt(0))) {
			balanceFleg = true;
		} else {
			balanceFleg = false;
		}

		// 绑卡直接支付：
		if ("1".equals("" + payServiceNo2.charAt(1))) {
			cardFleg = true;
		} else {
			cardFleg = false;
		}

		if ("1".equals("" + payServiceNo2.charAt(5))) {
			unionPayFleg = true;
		} else {
			unionPayFleg = false;
		}

		// 微信支付：
		if ("1".equals("" + payServiceNo2.charAt(11))) {
			wechatFleg = true;
		} else {
			wechatFleg = false;
		}

		// 银信通支付：
		if ("1".equals("" + payServiceNo2.charAt(14))) {
			unionFleg = true;
		} else {
			unionFleg = false;
		}

		// 支付宝支付：
		if ("1".equals("" + payServiceNo2.charAt(15))) {
			alipayFleg = true;
		} else {
			alipayFleg = false;
		}

		// 积分支付：
		if ("1".equals("" + payServiceNo2.charAt(18))) {
			jifenpayFleg = true;
		} else {
			jifenpayFleg = false;
		}

		// E袋保支付：
		if ("1".equals("" + payServiceNo2.charAt(20))) {
			edaiFleg = true;
		} else {
			edaiFleg = false;
		}

		// All eight flags are written every time, so a false flag is always present in the bundle,
		// never just missing.
		bundle.putBoolean("balanceFleg", balanceFleg);
		bundle.putBoolean("cardFleg", cardFleg);
		bundle.putBoolean("unionPayFleg", unionPayFleg);
		bundle.putBoolean("wechatFleg", wechatFleg);
		bundle.putBoolean("unionFleg", unionFleg);
		bundle.putBoolean("alipayFleg", alipayFleg);
		bundle.putBoolean("jifenpayFleg", jifenpayFleg);
		bundle.putBoolean("edaiFleg", edaiFleg);
	}

	/**
	 * 读取订单、会员及绑卡信息并放入bundle
	 * 
	 * @param jObj
	 */
	protected void getQurChargeTrans(JSONObject jObj) {
		try {
			totalFee = jObj.getString("total_fee");
			outTradeNo = jObj.getString("out_trade_no");

			if (!jObj.isNull("pointAvailable")) {
				pointAvailable = jObj.getString("pointAvailable");
			}
			if (!jObj.isNull("balanceAvailable")) {
				balanceAvailable = jObj.getString("balanceAvailable");
			}
			if (!jObj.isNull("isGroupPay")) {
				isGroupPay = jObj.getString("isGroupPay");
			}
			if (!jObj.isNull("pointLimit")) {
				pointLimit = jObj.getString("pointLimit");
			}
			if (!jObj.isNull("flag")) {
				flag = jObj.getString("flag");
			}
			if (!jObj.isNull("isBalance")) {
				isBalance = jObj.getString("isBalance");
			}

			if (!jObj.isNull("body")) {
				bodyStr = jObj.getString("body");
			}
			// memberNo is read as an int; when it is absent, buyerId is stored as 0.
			int buyerId = 0;
			if (!jObj.isNull("memberNo")) {
				buyerId = jObj.getInt("memberNo");
				bundle.putInt("buyerId", buyerId);
			} else {
				bundle.putInt("buyerId", 0);
			}
			bundle.putString("isGroupPay", isGroupPay);
			bundle.putString("pointLimit", pointLimit);
			bundle.putString("totalFee", totalFee);
			bundle.putString("outTradeNo", outTradeNo);
			bundle.putString("pointAvailable", pointAvailable);
			bundle.putString("balanceAvailable", balanceAvailable);
			bundle.putString("flag", flag);
			bundle.putString("isBalance", isBalance);
			bundle.putString("bodyStr", bodyStr);

			if (!jObj.isNull("yhtAuthFlag")) {
				yhtAuthFlag = jObj.getString("yhtAuthFlag");
			}
			bundle.putString("yhtAuthFlag", yhtAuthFlag);
			String accountNo = "";
			if (!jObj.isNull("accountno")) {
				accountNo = jObj.getString("accountno");
			}
			bundle.putString("accountNom", accountNo);
			String memberName = "";
			if (!jObj.isNull("memberName")) {
				memberName = jObj.getString("memberName");
			}
			bundle.putString("memberName", memberName);
			// checkFlag is true only when the reply carries idNo.
			boolean checkFlag = false;
			String idNo = "";
			if (!jObj.isNull("idNo")) {
				idNo = jObj.getString("idNo");
				checkFlag = true;
			}
			bundle.putString("idNo", idNo);
			bundle.putBoolean("checkFlag", checkFlag);
			String phoneNo = "";
			if (!jObj.isNull("phoneNo")) {
				phoneNo = jObj.getString("phoneNo");
			}
			bundle.putString("phoneNom", phoneNo);
			if (!jObj.isNull("isouterAccess")) {
				isouterAccess = jObj.getString("isouterAccess");
			}
			bundle.putString("isouterAccess", isouterAccess);
			// Single-card fields are copied only when isBalance is "1" and flag is "0".
			if ("1".equals(isBalance)) {
				if ("0".equals(flag)) {
					if (!jObj.isNull("cardNo")) {
						cardNo = jObj.getString("cardNo");
					}
					if (!jObj.isNull("bankName")) {
						bankName = jObj.getString("bankName");
					}
					if (!jObj.isNull("cardName")) {
						cardName = jObj.getString("cardName");
					}
					if (!jObj.isNull("cardType")) {
						cardType = jObj.getString("cardType");
					}
					if (!jObj.isNull("mobilePhone")) {
						mobilePhone = jObj.getString("mobilePhone");
					} else {
						// When mobilePhone is absent and bankName is set and does not contain the
						// given bank-name literal, the bundle's flag becomes "1". This overrides
						// the flag value put into the bundle above, while the field itself keeps
						// "0".
						if (bankName != null && !bankName.contains("兰州银行")) {
							// 快捷支付没有绑定手机号
							bundle.putString("flag", "1");
						}
					}
					bundle.putString("cardNo", cardNo);
					bundle.putString("bankName", bankName);
					bundle.putString("cardName", cardName);
					bundle.putString("cardType", cardType);
					bundle.putString("mobilePhone", mobilePhone);
				}
			}
			// Without totalrecs the method returns before Common.list is assigned and before any
			// instalment data is parsed.
			if (jObj.isNull("totalrecs")) {

				return;
			}
			String count = jObj.getString("totalrecs");
			// A count of "1" expects memberBankInfoList as a single object; any other non-zero
			// count expects an array. A shape mismatch throws and skips publishing the list. A
			// count of "0" goes straight to publishing the empty list.
			if (!"0".equals(count)) {
				if ("1".equals(count)) {// 有一条银行卡
					JSONObject oneObj = jObj.getJSONObject("memberAccList")
							.getJSONObject("memberBankInfoList");
					parseJSON(oneObj);
				} else {// 多条
					JSONArray array = jObj.getJSONObject("memberAccList")
							.getJSONArray("memberBankInfoList");
					for (int i = 0; i < array.length(); i++) {
						JSONObject oneBank = array.getJSONObject(i);
						parseJSON(oneBank);
					}
				}
			}
			// Published only after every card is parsed; oSSList is derived from the same filtered
			// list.
			Common.list = list;
			Common.oSSList = Utils.getOneselfSavings(list);
			// 分期信息
			if (!jObj.isNull("numOfPaymentInfos")) {
				parseJosnInfos(jObj);
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Accepts numOfPaymentInfos either as an array or as a single object. Each entry becomes one
	 * NumOfPaymentInfos, and absent keys stay unset on it. Any other value type fails the cast;
	 * the broad catch handles that, and Common.infoList is then left unassigned.
	 */
	private void parseJosnInfos(JSONObject jObj) {
		try {
			Object obj = jObj.get("numOfPaymentInfos");
			if (obj instanceof JSONArray) {
				JSONArray jsonInfos = (JSONArray) obj;
				for (int i = 0; i < jsonInfos.length(); i++) {
					JSONObject os = jsonInfos.getJSONObject(i);
					NumOfPaymentInfos infos = new NumOfPaymentInfos();

					if (!os.isNull("agingPlanCd")) {
						infos.setAgingPlanCd(os.getString("agingPlanCd"));
					}
					if (!os.isNull("agingPrdctCd")) {
						infos.setAgingPrdctCd(os.getString("agingPrdctCd"));
					}
					if (!os.isNull("agingTrm")) {
						infos.setAgingTrm(os.getString("agingTrm"));
					}
					if (!os.isNull("aplyCardNo")) {
						infos.setAplyCardNo(os.getString("aplyCardNo"));
					}
					if (!os.isNull("bnkCd")) {
						infos.setBnkCd(os.getString("bnkCd"));
					}
					if (!os.isNull("branchId")) {
						infos.setBranchId(os.getString("branchId"));
					}
					if (!os.isNull("bsnSeqNo")) {
						infos.setBsnSeqNo(os.getString("bsnSeqNo"));
					}
					if (!os.isNull("cnsmSysId")) {
						infos.setCnsmSysId(os.getString("cnsmSysId"));
					}
					if (!os.isNull("intAmt")) {
						infos.setIntAmt(os.getString("intAmt"));
					}
					if (!os.isNull("moRepymtAmt")) {
						infos.setMoRepymtAmt(os.getString("moRepymtAmt"));
					}
					if (!os.isNull("pcdFeeFixAmt")) {
						infos.setPcdFeeFixAmt(os.getString("pcdFeeFixAmt"));
					}
					if (!os.isNull("pcdFeeFlg")) {
						infos.setPcdFeeFlg(os.getString("pcdFeeFlg"));
					}
					if (!os.isNull("pcdFeeRate")) {
						infos.setPcdFeeRate(os.getString("pcdFeeRate"));
					}
					if (!os.isNull("perInstlPnpAmrzRate")) {
						infos.setPerInstlPnpAmrzRate(os
								.getString("perInstlPnpAmrzRate"));
					}
					if (!os.isNull("perInstlPnpRateEtrFlg")) {
						infos.setPerInstlPnpRateEtrFlg(os
								.getString("perInstlPnpRateEtrFlg"));
					}
					if (!os.isNull("perInstlRpyPcdFee")) {
						infos.setPerInstlRpyPcdFee(os
								.getString("perInstlRpyPcdFee"));
					}
					if (!os.isNull("retCd")) {
						infos.setRetCd(os.getString("retCd"));
					}
					if (!os.isNull("rsrvFld")) {
						infos.setRsrvFld(os.getString("rsrvFld"));
					}
					if (!os.isNull("tlrNo")) {
						infos.setTlrNo(os.getString("tlrNo"));
					}
					if (!os.isNull("totPrdcFee")) {
						infos.setTotPrdcFee(os.getString("totPrdcFee"));
					}
					if (!os.isNull("trlOpt")) {
						infos.setTrlOpt(os.getString("trlOpt"));
					}
					if (!os.isNull("txnTp")) {
						infos.setTxnTp(os.getString("txnTp"));
					}
					infoList.add(infos);
				}// for

			} else {
				JSONObject os = (JSONObject) obj;
				NumOfPaymentInfos infos = new NumOfPaymentInfos();

				if (!os.isNull("agingPlanCd")) {
					infos.setAgingPlanCd(os.getString("agingPlanCd"));
				}
				if (!os.isNull("agingPrdctCd")) {
					infos.setAgingPrdctCd(os.getString("agingPrdctCd"));
				}
				if (!os.isNull("agingTrm")) {
					infos.setAgingTrm(os.getString("agingTrm"));
				}
				if (!os.isNull("aplyCardNo")) {
					infos.setAplyCardNo(os.getString("aplyCardNo"));
				}
				if (!os.isNull("bnkCd")) {
					infos.setBnkCd(os.getString("bnkCd"));
				}
				if (!os.isNull("branchId")) {
					infos.setBranchId(os.getString("branchId"));
				}
				if (!os.isNull("bsnSeqNo")) {
					infos.setBsnSeqNo(os.getString("bsnSeqNo"));
				}
				if (!os.isNull("cnsmSysId")) {
					infos.setCnsmSysId(os.getString("cnsmSysId"));
				}
				if (!os.isNull("intAmt")) {
					infos.setIntAmt(os.getString("intAmt"));
				}
				if (!os.isNull("moRepymtAmt")) {
					infos.setMoRepymtAmt(os.getString("moRepymtAmt"));
				}
				if (!os.isNull("pcdFeeFixAmt")) {
					infos.setPcdFeeFixAmt(os.getString("pcdFeeFixAmt"));
				}
				if (!os.isNull("pcdFeeFlg")) {
					infos.setPcdFeeFlg(os.getString("pcdFeeFlg"));
				}
				if (!os.isNull("pcdFeeRate")) {
					infos.setPcdFeeRate(os.getString("pcdFeeRate"));
				}
				if (!os.isNull("perInstlPnpAmrzRate")) {
					infos.setPerInstlPnpAmrzRate(os
							.getString("perInstlPnpAmrzRate"));
				}
				if (!os.isNull("perInstlPnpRateEtrFlg")) {
					infos.setPerInstlPnpRateEtrFlg(os
							.getString("perInstlPnpRateEtrFlg"));
				}
				if (!os.isNull("perInstlRpyPcdFee")) {
					infos.setPerInstlRpyPcdFee(os
							.getString("perInstlRpyPcdFee"));
				}
				if (!os.isNull("retCd")) {
					infos.setRetCd(os.getString("retCd"));
				}
				if (!os.isNull("rsrvFld")) {
					infos.setRsrvFld(os.getString("rsrvFld"));
				}
				if (!os.isNull("tlrNo")) {
					infos.setTlrNo(os.getString("tlrNo"));
				}
				if (!os.isNull("totPrdcFee")) {
					infos.setTotPrdcFee(os.getString("totPrdcFee"));
				}
				if (!os.isNull("trlOpt")) {
					infos.setTrlOpt(os.getString("trlOpt"));
				}
				if (!os.isNull("txnTp")) {
					infos.setTxnTp(os.getString("txnTp"));
				}
				infoList.add(infos);

			}

			// Reached only when every entry parsed; an error partway leaves the entries added so
			// far in infoList but not published.
			Common.infoList = infoList;
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param value
	 *            会员银行卡信息
	 */
	protected void parseJSON(JSONObject value) {
		try {
			String cardName = "";
			String cardtype = "";
			int seqid = 0;
			String expired = "";
			String isdefault = "";
			String status = "";
			String idtype = "";
			int memberno = 0;
			String openbankno = "";
			String accountno = "";
			String cvn2 = "";
			String bankcode = "";
			String acctype = "";
			String mobile = "";
			BankCardEntity entity = new BankCardEntity();
			if (!value.isNull("bankName")) {
				bankName = value.getString("bankName");
			} else {
				// A card without bankName gets this placeholder, which also overwrites the
				// bankName field.
				bankName = "**银行";
			}
			if (!value.isNull("cardName")) {
				cardName = value.getString("cardName");
			}
			// Reuses the shared field rather than a local, so after the loop it holds the last
			// card's object.
			memberaccObj = value.getJSONObject("memberAccRes");
			cardtype = memberaccObj.getString("cardtype");
			seqid = memberaccObj.getInt("seqid");
			if (!memberaccObj.isNull("expired")) {
				expired = memberaccObj.getString("expired");
			}
			if (!memberaccObj.isNull("isdefault")) {
				isdefault = memberaccObj.getString("isdefault");
			}
			if (!memberaccObj.isNull("status")) {
				status = memberaccObj.getString("status");
			}
			if (!memberaccObj.isNull("idtype")) {
				idtype = memberaccObj.getString("idtype");
			}
			if (!memberaccObj.isNull("memberno")) {
				memberno = memberaccObj.getInt("memberno");
			}
			if (!memberaccObj.isNull("openbankno")) {
				openbankno = memberaccObj.getString("openbankno");
			}
			if (!memberaccObj.isNull("accountno")) {
				accountno = memberaccObj.getString("accountno");
			}
			if (!memberaccObj.isNull("cvn2")) {
				cvn2 = memberaccObj.getString("cvn2");
			}
			if (!memberaccObj.isNull("mobile")) {
				mobile = memberaccObj.getString("mobile");
			}
			if (!memberaccObj.isNull("bankcode")) {
				bankcode = memberaccObj.getString("bankcode");
			}
			if (!memberaccObj.isNull("acctype")) {
				acctype = memberaccObj.getString("acctype");
			}
			// 银信通支付
			if (!unionFleg) {
				if ("1".equals(acctype)) {
					return;
				}
			}

			entity.setCardName(cardName);
			entity.setBankName(bankName);
			entity.setCardtype(cardtype);
			entity.setSeqid(seqid);
			entity.setExpired(expired);
			entity.setIsdefault(isdefault);
			entity.setStatus(status);
			entity.setIdtype(idtype);
			entity.setMemberno(memberno);
			entity.setOpenbankno(openbankno);
			entity.setAccountno(accountno);
			entity.setCvn2(cvn2);
			entity.setBankcode(bankcode);
			entity.setAcctype(acctype);
			entity.setMobile(mobile);

			list.add(entity);
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

}
