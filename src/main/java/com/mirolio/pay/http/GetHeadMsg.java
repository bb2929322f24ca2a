/*
 * Builds the JSON request messages a payment client sends to its server, one static method per
 * service. Each builder reads its inputs from a Bundle, fills a flat body object with caller
 * values and fixed codes, and passes it to getHead. getHead adds a header and nests header and
 * body under the service name as {name: {msghead, msgreq}}. No state is kept between calls, so the
 * builders can run in any order. Android's JSONObject.put removes a key whose value is null, so a
 * missing Bundle string leaves its field out, while a missing int is sent as 0.
 */
package com.mirolio.pay.http;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.mirolio.pay.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 封装请求报文
 */

public class GetHeadMsg {

	/**
	 * 本行易付流水号请求
	 * 
	 * @param partner
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetCommonOrderNoReqMsg(String partner,
			String servicename, Bundle bundle, Context context) {

		// outTradeNo and totalFee are passed through as the strings the caller stored, with no
		// parsing or format check.
		String orderNo = bundle.getString("outTradeNo");
		String payAmt = bundle.getString("totalFee");
		String point_rate = bundle.getString("pointRate");

		// req collects the business fields and reqMsg holds the wrapped result; reqMsg starts as
		// an empty object so the method never returns null.
		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {

			// partner is the only body value here taken from a method argument rather than from
			// the bundle or a constant.
			req.put("partner", partner);
			req.put("outTradeNo", orderNo);
			req.put("subject", "milk");
			req.put("body", "商品描述");
			// getInt yields 0 when buyerId is absent, and the id is written as a JSON number,
			// whereas totalFee goes out as a string.
			req.put("buyerId", bundle.getInt("buyerId"));
			req.put("totalFee", payAmt);
			req.put("feeType", "1");
			req.put("spbillCreateIp", "2");
			// Empty strings are sent rather than left out, so these keys are present in the body
			// even though they carry no value.
			req.put("timeStart", "");
			req.put("timeExpire", "");
			req.put("attach", "1");
			req.put("notifyUrl", "http://www.baidu.com");
			req.put("deliveryaddr", "");
			req.put("tradeMode", "0001");
			req.put("orderFrom", "moble");
			req.put("pointRate", point_rate);
			req.put("subpartner", "1234567891");

			// 封装请求头、业务域
			reqMsg = getHead(req, servicename, context, bundle);

		} catch (JSONException e) {
			// On a JSONException the method falls through and returns whatever reqMsg holds at
			// that point, at worst the empty object created above.
			e.printStackTrace();
		}
		// The whole wrapped message, header included, is logged here; many other builders log only
		// the service name.
		Log.i("TAG", "本行易付流水号请求报文：" + reqMsg);
		return reqMsg;
	}

	/**
	 * 会员验证/会员绑定
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetcheckMemberAndBind(String servicename,
			Bundle bundle, Context context) {

		// The bundle's platTransNo is sent as plateTransNo in this body. Other builders send the
		// same bundle value as platTransNo, transNo, paytransno, plat_transno or orderId, so each
		// builder's field name is what its service receives, and renaming one changes the request.
		String tran_no = bundle.getString("platTransNo");
		String phone = bundle.getString("phoneNo");
		String uuid = bundle.getString("uuid");
		String memberNo = bundle.getString("memberNo");
		String pointRate = bundle.getString("pointRate");
		String bindMemberNo = bundle.getString("bindMemberNo");
		String payTypeCode = bundle.getString("payTypeCode");
		String loginTag = bundle.getString("loginTag");
		// payTypeCredit, not payTypeCode, fills the payType field below; payTypeCode is sent
		// separately under its own name.
		String payTypeCredit = bundle.getString("payTypeCredit");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {

			req.put("plateTransNo", tran_no);
			req.put("uuid", uuid);
			req.put("phoneNo", phone);
			req.put("memberNo", memberNo);
			// 不需要登录密码和支付密码
			req.put("loginpass", "");
			// The remaining credential and verification fields are sent as empty strings rather
			// than omitted.
			req.put("msgCode", "");
			req.put("oprate", "");
			req.put("payType", payTypeCredit);
			req.put("paypass", "");
			req.put("pointService", "");
			req.put("seqToken", "");
			req.put("seqid", "");
			req.put("loginTag", loginTag);
			// The body key is the snake_case point_rate here, while the order-number request sends
			// the same bundle value as pointRate.
			req.put("point_rate", pointRate);
			req.put("bindMemberNo", bindMemberNo);
			req.put("payTypeCode", payTypeCode);

			// 封装请求头、业务域
			reqMsg = getHead(req, servicename, context, bundle);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "测试会员验证请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 注册新会员
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetregisterNewMember(String servicename,
			Bundle bundle, Context context) {

		// loginpass is fixed to an empty string, so registration carries only the pay password
		// taken from the bundle.
		String loginpass = "";
		String phoneNo;

		String checkMemberAndBind = bundle.getString("checkMemberAndBind");
		// When checkMemberAndBind equals "9997" the phone is read from phoneNo, otherwise from
		// phone. For example, a bundle with checkMemberAndBind "9997", phoneNo "A" and phone "B"
		// sends "A". A null checkMemberAndBind takes the else branch because equals is called on
		// the literal.
		if ("9997".equals(checkMemberAndBind)) {
			// 生成用户
			phoneNo = bundle.getString("phoneNo");
		} else {
			// 注册新会员
			phoneNo = bundle.getString("phone");
		}
		String paypass = bundle.getString("paypass");
		String msgCode = bundle.getString("msgCode");
		String tran_no = bundle.getString("platTransNo");
		String seqToken = bundle.getString("seqToken");
		String seqid = bundle.getString("seqid");
		String uuid = bundle.getString("uuid");

		String keyId = bundle.getString("keyId");
		String isouterAccess = bundle.getString("isouterAccess");
		String bindMemberNo = bundle.getString("bindMemberNo");

		String question1 = bundle.getString("question1");
		String answer1 = bundle.getString("answer1");
		String question2 = bundle.getString("question2");
		String answer2 = bundle.getString("answer2");
		String question3 = bundle.getString("question3");
		String answer3 = bundle.getString("answer3");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			req.put("loginpass", loginpass);
			req.put("paypass", paypass);
			req.put("phoneNo", phoneNo);
			// The transaction number goes out as plateTransNo, the same spelling the member-check
			// and combined-login bodies use.
			req.put("plateTransNo", tran_no);
			req.put("msgCode", msgCode);
			req.put("seqToken", seqToken);
			req.put("payType", "0001");
			req.put("uuid", uuid);
			req.put("pointService", "0001");
			req.put("seqid", seqid);

			// 外部接入登录
			if ("1".equals(isouterAccess)) {
				// Only the exact string "1" adds these two fields; any other value, null included,
				// leaves both out of the body.
				req.put("isouterAccess", isouterAccess);
				req.put("bindMemberNo", bindMemberNo);
			}
			// 密保问题
			if (!TextUtils.isEmpty(answer1)) {
				// Only answer1 is tested. If it is non-empty, all six question and answer fields
				// are written, and any that is null in the bundle is then dropped by put. If
				// answer1 is null or empty, none of them are sent.
				req.put("question1", question1);
				req.put("answer1", answer1);
				req.put("question2", question2);
				req.put("answer2", answer2);
				req.put("question3", question3);
				req.put("answer3", answer3);
			}
			// 密码加密标志码
			req.put("pwdtype", "3");
			// keyId is copied from the bundle unchanged; if it is missing the field is dropped
			// while pwdtype is still sent.
			req.put("keyId", keyId);

			// 封装请求头、业务域
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "注册新会员：" + servicename);
		return reqMsg;
	}

	/**
	 * 设置密码
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetupdateMemberInfo(String servicename,
			Bundle bundle, Context context) {

		// Unlike registration, both passwords come from the bundle here, and plateTransNo, uuid
		// and the other verification fields are blanked, so the phone number is the only account
		// value in the body.
		String loginpass = bundle.getString("loginpass");
		String paypass = bundle.getString("paypass");
		String phoneNo = bundle.getString("phoneNo");
		String keyId = bundle.getString("keyId");
		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			req.put("loginpass", loginpass);
			req.put("paypass", paypass);
			req.put("phoneNo", phoneNo);
			req.put("plateTransNo", "");
			req.put("msgCode", "");
			req.put("oprate", "");
			req.put("payType", "");
			req.put("uuid", "");
			req.put("pointService", "");
			req.put("seqToken", "");
			req.put("seqid", "");
			// 密码加密标志码
			req.put("pwdtype", "3");
			req.put("keyId", keyId);

			// 封装请求头、业务域
			reqMsg = getHead(req, servicename, context, bundle);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "设置密码：" + servicename);
		return reqMsg;
	}

	/**
	 * 校验支付密码
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetcheckLoginPwd(String servicename,
			Bundle bundle, Context context) {

		// One bundle entry, loginpass, supplies the password for either kind of check; the branch
		// below decides which field name it is sent under.
		String pass = bundle.getString("loginpass");
		String uuid = bundle.getString("uuid");
		String username = bundle.getString("phoneNo");
		String loginTag = bundle.getString("loginTag");
		String tran_no = bundle.getString("platTransNo");
		String keyId = bundle.getString("keyId");
		String isouterAccess = bundle.getString("isouterAccess");
		String bindMemberNo = bundle.getString("bindMemberNo");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			// loginTag "1" sends the value as loginpass; any other value, null included, sends it
			// as paypass. loginTag itself is also echoed into the body.
			if ("1".equals(loginTag)) {
				req.put("loginpass", pass);
			} else {
				req.put("paypass", pass);
			}
			req.put("plateTransNo", tran_no);
			req.put("phoneNo", username);
			req.put("oprate", "");
			req.put("uuid", uuid);
			req.put("loginTag", loginTag);

			if ("1".equals(isouterAccess)) {
				req.put("isouterAccess", isouterAccess);
				req.put("bindMemberNo", bindMemberNo);
			}
			// 密码加密标志码
			req.put("pwdtype", "3");
			req.put("keyId", keyId);

			// 封装请求头、业务域
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "校验支付密码：" + servicename);
		return reqMsg;
	}

	/**
	 * (单笔)第三方流水查询
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetQurChargeTrans(String servicename,
			Bundle bundle, Context context) {

		String plat_transno = bundle.getString("platTransNo");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			// The transaction number is sent as paytransno and systransno is always empty, so only
			// the platform number is supplied.
			req.put("paytransno", plat_transno);
			req.put("systransno", "");

			// 封装请求头、业务域
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "测试单笔流水查询请求报文：" + reqMsg);
		return reqMsg;
	}

	/**
	 * 获取密码因子
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetPasswordKeyReqMsg(String servicename,
			Bundle bundle, Context context) {

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {

			// isLogin is the only body field and is fixed to "0"; from the bundle only tranchannel
			// reaches the message, through the header.
			req.put("isLogin", "0");

			// 封装请求头、业务域
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "获取密码因子请求报文：" + reqMsg);
		return reqMsg;
	}

	/**
	 * 银联报文三维流水请求
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetUPPOrderNoReqMsg(String servicename,
			Bundle bundle, Context context) {

		String tran_no = bundle.getString("platTransNo");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			req.put("platTransNo", tran_no);
			// pushType is a fixed code. GetPushOrderReqMsg and GetAlipayOrderNoReqMsg also send
			// platTransNo with a pushType, each with its own fixed value.
			req.put("pushType", "0001");
			req.put("spbillCreateIp", "2");

			// 封装请求头、业务域
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "测试银联报文三维流水请求报文：" + reqMsg);
		return reqMsg;
	}

	/**
	 * 验证卡号 手机号 姓名 获取验证码请求报文
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetCheckCardReqMsg(String servicename,
			Bundle bundle, Context context) {

		String tran_no = bundle.getString("platTransNo");
		String seqToken = bundle.getString("seqToken");
		String seqid = bundle.getString("seqid");
		String msgCode = bundle.getString("msgCode");
		String notifyTag = bundle.getString("notifyTag");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			// All verification inputs are passed through from the bundle; payType and pointService
			// are fixed codes rather than caller values.
			req.put("platTransNo", tran_no);
			req.put("payType", "0001");
			req.put("seqToken", seqToken);
			req.put("seqid", seqid);
			req.put("msgCode", msgCode);
			req.put("notifyTag", notifyTag);
			req.put("pointService", "0001");

			// 封装请求头、业务域
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "验证卡号 手机号 姓名 获取验证码请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 本行快付 获取手机验证码标志请求
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetSendCodeFlagReqMsg(String servicename,
			Bundle bundle, Context context) {

		String platTransNo = bundle.getString("platTransNo");
		// platTransNo is logged before the body is built, so it appears in the log even if
		// building stops later.
		Log.i("TAG", "本行快付用户信息认证请求报文platTransNo：" + platTransNo);
		String certNo = bundle.getString("idCard");
		String phoneNo = bundle.getString("phone");
		String debitCardNo = bundle.getString("bankno");
		String name = bundle.getString("name");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			// memberNo is always sent empty here, and cardtype and reqWay are fixed to "0".
			// GetSendCodeAgainReqMsg takes the last two from the bundle instead.
			req.put("platTransNo", platTransNo);
			req.put("token", "");
			req.put("memberNo", "");
			req.put("cardtype", "0");
			req.put("reqWay", "0");
			// The bundle keys bankno and phone feed debitCardNo and phone; idCard and name keep
			// their names.
			req.put("idCard", certNo);
			req.put("phone", phoneNo);
			req.put("debitCardNo", debitCardNo);
			req.put("name", name);

			// 封装请求头、业务域
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "本行快付用户信息认证请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 本行快付 获取手机验证码请求
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetSendCodeReqMsg(String servicename,
			Bundle bundle, Context context) {

		// buyerId is read as an int, so a missing entry becomes 0, which the check below treats
		// the same as no member.
		int memberNo = bundle.getInt("buyerId");
		String platTransNo = bundle.getString("platTransNo");
		Log.i("TAG", "本行快付用户信息认证请求报文platTransNo：" + platTransNo);
		String certNo = bundle.getString("idCard");
		String phoneNo = bundle.getString("phone");
		String debitCardNo = bundle.getString("bankno");
		String name = bundle.getString("name");

		boolean flag = bundle.getBoolean("loginFlag");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			req.put("platTransNo", platTransNo);
			req.put("token", "");
			// The member number is blanked when it is 0 or loginFlag is true. For example, buyerId
			// 1024 with loginFlag false sends the number 1024, while the same id with loginFlag
			// true sends "". The field's JSON type therefore switches between number and string.
			if (memberNo == 0 || flag) {
				req.put("memberNo", "");
			} else {
				req.put("memberNo", memberNo);
			}
			req.put("cardtype", "0");
			req.put("reqWay", "0");
			req.put("idCard", certNo);
			req.put("phone", phoneNo);
			req.put("debitCardNo", debitCardNo);
			req.put("name", name);

			// 封装请求头、业务域
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "本行快付用户信息认证请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 本行快付 获取手机验证码再次请求
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetSendCodeAgainReqMsg(String servicename,
			Bundle bundle, Context context) {

		// Here the member number is always written as a number, 0 when buyerId is missing, with no
		// loginFlag check.
		int memberNo = bundle.getInt("buyerId");
		String platTransNo = bundle.getString("platTransNo");
		Log.i("TAG", "重新获取验证码请求报文platTransNo：" + platTransNo);
		String certNo = bundle.getString("idCard");
		String phoneNo = bundle.getString("phone");
		String debitCardNo = bundle.getString("bankno");
		String name = bundle.getString("name");
		String operate = bundle.getString("operate");
		String reqway = bundle.getString("reqWay");
		// The bundle key is cardType with a capital T, while the body key below is the lower-case
		// cardtype.
		String cardTyep = bundle.getString("cardType");

		// 信用卡对应字段
		boolean validity_flag = bundle.getBoolean("validity_flag");
		// cvn2 and expired are read unconditionally but are only written when validity_flag is
		// true.
		String cvn2 = bundle.getString("cvn2");
		String expired = bundle.getString("expired");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			req.put("platTransNo", platTransNo);
			req.put("token", "");
			req.put("memberNo", memberNo);
			req.put("cardtype", cardTyep);// 0：借记卡；1：信用卡
			req.put("reqWay", reqway);// 请求方式：0 ：主账号获取短信码；1：原交易方式再次获取短信码
			req.put("idCard", certNo);
			req.put("phone", phoneNo);
			req.put("debitCardNo", debitCardNo);
			req.put("name", name);
			req.put("operate", operate);

			// getBoolean returns false for a missing validity_flag, so a bundle without the flag
			// sends none of idType, cvn2 or expired.
			if (validity_flag) {
				req.put("idType", "01");
				req.put("cvn2", cvn2);
				req.put("expired", expired);
			}
			// 封装请求头、业务域
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "重新获取验证码请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 账户积分余额认证请求
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetByTransReqMsg(String servicename,
			Bundle bundle, Context context) {

		String platTransNo = bundle.getString("platTransNo");
		Log.i("TAG", "账户积分余额认证请求报文platTransNo：" + platTransNo);

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			// The transaction number goes out as transNo, and balOrPoint is a fixed code.
			req.put("transNo", platTransNo);
			req.put("balOrPoint", "3");

			// 封装请求头、业务域
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "账户积分余额认证请求报文：" + reqMsg);
		return reqMsg;
	}

	/**
	 * 余额支付认证请求
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetPlugPayReqMsg(String servicename,
			Bundle bundle, Context context) {

		String platTransNo = bundle.getString("platTransNo");
		Log.i("TAG", "账户余额支付认证请求报文platTransNo：" + platTransNo);
		String payServiceType = bundle.getString("payservice");
		String passWord = bundle.getString("payPassword");
		String payTotalPoint = bundle.getString("payTotalPoint");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			// Only the number, the fixed pointService, the point total and the password are sent;
			// this body has no pwdtype or keyId, unlike GetPlugPayReq below.
			req.put("platTransNo", platTransNo);
			req.put("pointService", "0001");
			req.put("payTotalPoint", payTotalPoint);
			req.put("password", passWord);

			// 封装请求头、业务域
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "账户余额认证请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 付款详情 支付
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetPlugPayReq(String servicename, Bundle bundle,
			Context context) {

		String platTransNo = bundle.getString("platTransNo");
		// buyerId becomes 0 when absent and is sent as a JSON number.
		int buyerid = bundle.getInt("buyerId");

		String payServiceType = bundle.getString("payServiceType");
		String passWord = bundle.getString("payPassword");
		String keyId = bundle.getString("keyId");
		String notifyTag = bundle.getString("notifyTag");

		// These empty defaults are what the body carries for any field the chosen case below does
		// not set.
		String payType = "";
		String cardNo = "";
		String isCheckMsgCode = "";

		String msgCode = "";
		String payTotalPoint = "";
		String unionInfo = "";

		// payServiceType must be a decimal string. Integer.parseInt throws NumberFormatException
		// on null or non-numeric text, and this call sits outside the try, so the exception
		// reaches the caller. Values other than 1, 2, 4 and 5, such as 3, fall to default and
		// leave every optional field empty.
		switch (Integer.parseInt(payServiceType)) {
		case 1:// 本行借记卡无跳转
			// Cases 1 and 4 carry a card number and set isCheckMsgCode to "0" with a fixed
			// msgCode. Case 1 also reads the point total and unionInfo. Cases 2 and 5 read only
			// those two.
			cardNo = bundle.getString("cardNo");
			payTotalPoint = bundle.getString("payTotalPoint");
			unionInfo = bundle.getString("unionInfo");
			isCheckMsgCode  = "0";
			msgCode = "111111";
			break;

		case 2:// 余额支付

			payTotalPoint = bundle.getString("payTotalPoint");
			unionInfo = bundle.getString("unionInfo");
			break;
		case 4:// 银联无跳转
			// Case 4 is the only branch that reads payType, so the instalment check further down
			// can only pass on this path. Example: payServiceType "4" with payType "0008" leaves
			// payTotalPoint and unionInfo empty and adds numOfPayment.
			cardNo = bundle.getString("cardNo");
			payType = bundle.getString("payType");
			isCheckMsgCode  = "0";
			msgCode = "111111";
			break;
		case 5:// 积分联盟支付
			payTotalPoint = bundle.getString("payTotalPoint");
			unionInfo = bundle.getString("unionInfo");
			break;
		default:
			break;
		}

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			req.put("platTransNo", platTransNo);
			req.put("pointService", "0001");
			req.put("payTotalPoint", payTotalPoint);
			req.put("password", passWord);
			// These fields are written on every path. One the case left at its default goes out as
			// "", while one the case read from a missing bundle entry is dropped because its value
			// is null.
			req.put("buyerId", buyerid);
			req.put("payType", payType);
			req.put("cardNo", cardNo);
			// 是否验证短信码
			req.put("isCheckMsgCode", isCheckMsgCode);

			req.put("msgCode", msgCode);
			req.put("notifyTag", notifyTag);
			req.put("unionInfo", unionInfo);
			
			// 分期支付
			if ("0008".equals(payType)) {
				// numOfPayment is read only here, and only when payType is exactly "0008"; a
				// missing entry drops the field.
				req.put("numOfPayment", bundle.getString("numOfPayment"));
			}
			// 密码加密标志码
			req.put("pwdtype", "3");
			req.put("keyId", keyId);

			// 封装请求头、业务域
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "付款详情 支付请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 验证四要素
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetvalidateCardInfoReqMsg(String servicename,
			Bundle bundle, Context context) {

		// buyerId is read as an int and the three flags default to false when missing.
		int memberno = bundle.getInt("buyerId");
		String name = bundle.getString("name");
		String accountno = bundle.getString("bankno");
		String idno = bundle.getString("idCard");
		String mobile = bundle.getString("phone");
		boolean loginFlag = bundle.getBoolean("loginFlag");
		boolean check_flag = bundle.getBoolean("checkFlag");
		boolean validity_flag = bundle.getBoolean("validity_flag");
		String cvn2 = bundle.getString("cvn2");
		String expired = bundle.getString("expired");
		String cardType = bundle.getString("cardType");
		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			// checkFlag false, including when it is absent, sends memberno as ""; true sends the
			// int id, for example 0 if buyerId is missing. The key is lower-case memberno, unlike
			// memberNo in most other bodies.
			if (!check_flag) {
				req.put("memberno", "");
			} else {
				req.put("memberno", memberno);
			}
			if (validity_flag) {
				req.put("idType", "01");
				req.put("cvn2", cvn2);
				req.put("expired", expired);
			}

			// The bundle keys bankno, idCard and phone are renamed accountno, idno and mobile for
			// this service.
			req.put("name", name);
			req.put("accountno", accountno);
			req.put("idno", idno);
			req.put("mobile", mobile);
			req.put("cardtype", cardType);

			// 封装请求头、业务域
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "验证四要素信息请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 加挂银行卡
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */

	public static JSONObject GetmemberAccReqMsg(String servicename,
			Bundle bundle, Context context) {

		int memberno = bundle.getInt("buyerId");
		String name = bundle.getString("name");
		String accountno = bundle.getString("bankno");
		String idno = bundle.getString("idCard");
		String mobile = bundle.getString("phone");
		// The verification code is read from the bundle key code, not msgCode as in the other
		// builders.
		String msgCode = bundle.getString("code");
		String seqid = bundle.getString("seqid");
		String seqToken = bundle.getString("seqToken");
		String cardType = bundle.getString("cardType");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			// memberno is always the int id here, even 0, with no flag deciding whether to blank
			// it.
			req.put("memberno", memberno);
			req.put("name", name);
			req.put("accountno", accountno);
			req.put("idno", idno);
			req.put("mobile", mobile);
			req.put("msgCode", msgCode);
			req.put("seqid", seqid);
			req.put("seqToken", seqToken);
			// acctype, status, isquickpay and idtype are fixed codes; cardtype is the only
			// classification field taken from the bundle.
			req.put("acctype", "0");
			req.put("status", "0");
			req.put("cardtype", cardType);
			req.put("isquickpay", "1");
			req.put("idtype", "01");
			// 封装请求头、业务域
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "加挂银行卡请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 微信支付请求报文
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetPushOrderReqMsg(String servicename,
			Bundle bundle, Context context) {

		String tran_no = bundle.getString("platTransNo");
		Log.i("TAG", "微信支付认证请求报文platTransNo：" + tran_no);
		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			req.put("platTransNo", tran_no);
			req.put("pushType", "0002");
			// The app id comes from the bundle entry appId and is sent as appid; the trade type is
			// fixed to APP, and the product and open ids are always empty.
			req.put("appid",
					bundle.getString("appId"));
			req.put("wctradeType", "APP");
			req.put("wcproductId", "");
			req.put("wcopenid", "");

			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "微信支付认证请求报文：" + reqMsg);
		return reqMsg;
	}

	/**
	 * 易商平台打开并支付
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetOpenAndConsumeReqMsg(String servicename,
			Bundle bundle, Context context) {

		// The bundle's platTransNo becomes orderId and buyerId becomes memberNo in this body.
		String orderId = bundle.getString("platTransNo");
		String accNo = bundle.getString("accNo");
		String totalFee = bundle.getString("totalFee");
		int memberNo = bundle.getInt("buyerId");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			req.put("orderId", orderId);
			req.put("accNo", accNo);
			// txnTime is taken at build time by its own Utils.GetNowDateTime call, separate from
			// the header's trandatetime call inside getHead.
			req.put("txnTime", Utils.GetNowDateTime());
			req.put("txnAmt", totalFee);// 用户输入金额
			req.put("memberNo", memberNo);
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "获取银联html页面请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 银联无跳转支付消费
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetConsumeReqMsg(String servicename,
			Bundle bundle, Context context) {

		String orderId = bundle.getString("platTransNo");
		// The card number is read from cardNo here, whereas the open-and-pay builder above reads
		// accNo.
		String accNo = bundle.getString("cardNo");
		String totalFee = bundle.getString("totalFee");
		String smsCode = bundle.getString("smsCode");
		int memberNo = bundle.getInt("buyerId");
		String password = bundle.getString("payPassword");
		String keyId = bundle.getString("keyId");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			req.put("orderId", orderId);
			req.put("accNo", accNo);
			req.put("txnTime", Utils.GetNowDateTime());
			req.put("txnAmt", totalFee);// 用户输入金额
			req.put("smsCode", smsCode);
			req.put("memberNo", memberNo);
			// The payment password is sent under payPassword, while the other payment builders in
			// this class use password.
			req.put("payPassword", password);
			// 密码加密标志码
			req.put("pwdtype", "3");
			req.put("keyId", keyId);
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", " 银联无跳支付消费请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 银联无跳转查询交易状态
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetQueryTransStatusReqMsg(String servicename,
			Bundle bundle, Context context) {

		String orderId = bundle.getString("platTransNo");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			// Only the order number is sent, under the snake_case key plat_transno.
			req.put("plat_transno", orderId);
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", " 银联无跳转查询交易状态请求报文：" + reqMsg);
		return reqMsg;
	}

	// 查询开通状态
	public static JSONObject GetQueryOpenReqMsg(String servicename,
			Bundle bundle, Context context) {

		// The body holds only the card number and the int member id, which is 0 when buyerId is
		// missing.
		String accNo = bundle.getString("accNo");// 原来用户输入的卡号
		int memberNo = bundle.getInt("buyerId");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			req.put("accNo", accNo);
			req.put("memberNo", memberNo);
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", " 银联无跳转查询开通状态请求报文：" + servicename);
		return reqMsg;
	}

	// 百合易付综合登录

	public static JSONObject GetCrossMemberCheck(String servicename,
			Bundle bundle, Context context) {
		// The login name is read from userName and sent as phoneNo. loginTag and oprate are fixed
		// to "1", and the other fields shared with the member-check body are sent empty.
		String bindMemberNo = bundle.getString("bindMemberNo");
		String tran_no = bundle.getString("platTransNo");
		String loginpass = bundle.getString("loginpass");
		String userName = bundle.getString("userName");
		int memberNo = bundle.getInt("buyerId");
		String keyId = bundle.getString("keyId");
		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try {

			req.put("bindMemberNo", bindMemberNo);

			req.put("pwdtype", "3");
			req.put("keyId", keyId);

			req.put("loginTag", "1");
			req.put("loginpass", loginpass);

			req.put("memberNo", memberNo);

			req.put("msgCode", "");
			req.put("oprate", "1");
			req.put("payType", "");
			req.put("paypass", "");
			req.put("phoneNo", userName);
			req.put("pointService", "");
			req.put("point_rate", "");
			req.put("seqToken", "");
			req.put("seqid", "");
			req.put("uuid", "");
			req.put("plateTransNo", tran_no);
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", " 百合易付登录请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 卡类型识别
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject CardInfoReqMsg(String servicename, Bundle bundle,
			Context context) {

		String accNo = bundle.getString("accNo");// 用户输入的卡号

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			// The card number read from accNo is sent as accountNo, the only body field.
			req.put("accountNo", accNo);
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", " 卡类型识别 请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 支付宝支付请求报文
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetAlipayOrderNoReqMsg(String servicename,
			Bundle bundle, Context context) {

		String tran_no = bundle.getString("platTransNo");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			req.put("platTransNo", tran_no);
			req.put("pushType", "0003");
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "获取支付宝支付相关参数请求报文：" + reqMsg);
		return reqMsg;
	}

	/**
	 * 积分联盟支付--获取积分兑换列表
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetQueryUnionPointsReqMsg(String servicename,
			Bundle bundle, Context context) {

		int memberNo = bundle.getInt("buyerId");
		String phone = bundle.getString("phoneNo");
		// isBind is passed through as a string, and memberNo is the int id.
		String isBind = bundle.getString("isBind");
		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try {
			req.put("memberNo", memberNo);
			req.put("phoneNo", phone);
			req.put("isBind", isBind);
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "积分联盟支付--获取积分兑换列表请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 积分联盟支付--获取短信验证码
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetSendPhoneCodeReqMsg(String servicename,
			Bundle bundle, Context context) {

		int memberNo = bundle.getInt("buyerId");
		String phoneNo = bundle.getString("phoneNo");
		// This body carries the name and id number. The binding builder below sends the same
		// memberNo, phoneNo, uncustId and bindType, but adds msgCode in their place.
		String name = bundle.getString("memberName");
		String idNo = bundle.getString("idNo");
		String uncustId = bundle.getString("uncustId");
		String bindType = bundle.getString("bindType");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			req.put("memberNo", memberNo);
			req.put("phoneNo", phoneNo);
			req.put("memberName", name);
			req.put("idNo", idNo);
			req.put("uncustId", uncustId);
			req.put("bindType", bindType);
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "积分联盟支付--获取短信验证码请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 积分联盟支付--绑定积分账户
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetUncustIdReqMsg(String servicename,
			Bundle bundle, Context context) {

		int memberNo = bundle.getInt("buyerId");
		String phoneNo = bundle.getString("phoneNo");
		String name = bundle.getString("memberName");
		String idNo = bundle.getString("idNo");
		String uncustId = bundle.getString("uncustId");
		String msgCode = bundle.getString("msgCode");
		String bindType = bundle.getString("bindType");
		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			req.put("memberNo", memberNo);
			req.put("phoneNo", phoneNo);
			req.put("uncustId", uncustId);
			req.put("msgCode", msgCode);
			// bindState is a fixed code, so only the member, phone, account id, code and bind type
			// vary between calls.
			req.put("bindState", "1");
			req.put("bindType", bindType);
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "积分联盟支付--绑定积分账户请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 积分联盟支付--获取商户授权列表
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetQueryTgCustListReqMsg(String servicename,
			Bundle bundle, Context context) {

		int memberNo = bundle.getInt("buyerId");
		String queryflag = bundle.getString("queryflag");
		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			req.put("memberNo", memberNo);
			// queryflag is the only caller-chosen field besides the member id.
			req.put("queryflag", queryflag);
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "积分联盟支付--获取商户授权列表请求报文：" + reqMsg);
		return reqMsg;
	}

	/**
	 * 积分联盟支付--积分兑换
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetPointChargeReqMsg(String servicename,
			Bundle bundle, Context context) {

		int memberNo = bundle.getInt("buyerId");
		String uncustId = bundle.getString("uncustId");
		String pointsAmount = bundle.getString("pointsAmount");
		String flagType = bundle.getString("flagType");
		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			req.put("memberNo", memberNo);
			req.put("uncustId", uncustId);
			req.put("pointsAmount", pointsAmount);
			// flag and chargeAmount are fixed, so the body pairs the caller's points amount with a
			// charge amount of "0".
			req.put("flag", "1");
			req.put("chargeAmount", "0");
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "积分联盟支付--积分兑换请求报文：" + reqMsg);
		return reqMsg;
	}

	/**
	 * 积分联盟支付--判断运营商
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetCheckPhoneReqMsg(String servicename,
			Bundle bundle, Context context) {

		String phoneNo = bundle.getString("phoneNo");
		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		try {
			// The phone number is the only body field.
			req.put("phoneNo", phoneNo);
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "积分联盟支付--判断运营商请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 查询分期商户
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject CheckNumOfPaymentReqMsg(String servicename,
			Bundle bundle, Context context) {

		String tran_no = bundle.getString("platTransNo");
		String cardNo = bundle.getString("cardNo");
		String totalFee = bundle.getString("totalFee");
		int buyerId = bundle.getInt("buyerId");
		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try {
			req.put("transNo", tran_no);
			req.put("cardNo", cardNo);
			// totalFee is sent as fee exactly as stored, and buyerId goes out as a number under
			// lower-case memberno.
			req.put("fee", totalFee);// 单位：元
			req.put("memberno", buyerId);
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "积分联盟支付--判断运营商请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 固定额度与可用额度查询
	 * 
	 * @param servicekey
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */
	public static JSONObject GetQueryXyMarkReqMsg(String servicekey,
			String servicename, Bundle bundle, Context context) {

		String custName = bundle.getString("memberName");
		String identNo = bundle.getString("idNo");
		String totalFee = bundle.getString("totalFee");

		// This getString overload returns "" instead of null when payType is missing, so the field
		// is always present. custName, identNo and totalFee, by contrast, drop out when absent.
		String payType = bundle.getString("payType", "");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try {
			req.put("custName", custName);
			req.put("identNo", identNo);
			req.put("identType", "01");
			req.put("totalFee", totalFee);
			req.put("payType", payType);
			// This is the only builder that uses the five-argument getHead: servicekey becomes the
			// message's outer key, while servicename is still written into the header.
			reqMsg = getHead(req, servicekey, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "固定额度与可用额度查询请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 客户信贷信息查询
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */

	public static JSONObject GetQueryCreditCustInfoReqMsg(String servicename,
			Bundle bundle, Context context) {

		String custName = bundle.getString("memberName");
		String identNo = bundle.getString("idNo");
		String identType = bundle.getString("identType");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try {
			// Only the name and id number are sent; identType is not fixed into the body here,
			// unlike the quota query above.
			req.put("custName", custName);
			req.put("identNo", identNo);
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "客户信贷信息查询请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 查询客户本行借记卡信息
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */

	public static JSONObject GetCheckAccountReqMsg(String servicename,
			Bundle bundle, Context context) {

		int memberNo = bundle.getInt("buyerId");
		String mobile = bundle.getString("phoneNo");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try {
			// The member id goes out as a number, 0 when missing, next to the phone number.
			req.put("memberNo", memberNo);
			req.put("phoneNo", mobile);
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "查询客户本行借记卡信息请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 查询借款利率
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */

	public static JSONObject GetQueryLoanRateReqMsg(String servicename,
			Bundle bundle, Context context) {

		String platTransNo = bundle.getString("platTransNo");
		String trmMo = bundle.getString("trmMo");
		// The bundle entry creditSc is sent as intRate, the same mapping the loan-handling builder
		// below uses.
		String intRate = bundle.getString("creditSc");

		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try {
			req.put("platTransNo", platTransNo);
			req.put("trmMo", trmMo);
			req.put("intRate", intRate);
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "查询客户本行借记卡信息请求报文：" + reqMsg);
		return reqMsg;
	}

	/**
	 * 信用借款办理
	 * 
	 * @param servicename
	 * @param bundle
	 * @param context
	 * @return
	 */

	public static JSONObject GetEloanHandlingReq(String servicename,
			Bundle bundle, Context context) {

		int memberNo = bundle.getInt("buyerId");
		String orderId = bundle.getString("platTransNo");
		String totalFee = bundle.getString("totalFee");
		String idNo = bundle.getString("idNo");
		String memberName = bundle.getString("memberName");
		String cardNo = bundle.getString("cardNo");
		String trmMo = bundle.getString("trmMo");
		String intRate = bundle.getString("creditSc");
		String hpnDt = bundle.getString("hpnDt");
		String loanEndDt = bundle.getString("loanEndDt");
		String payTag = bundle.getString("payTag");

		// 支付
		String password = bundle.getString("payPassword");
		String keyId = bundle.getString("keyId");
		String notifyTag = bundle.getString("notifyTag");
		String bsnCcy = bundle.getString("bsnCcy");
		JSONObject req = new JSONObject();
		JSONObject reqMsg = new JSONObject();
		try {

			// buyerId goes out as a number, and the bundle's idNo and memberName are renamed idno
			// and name.
			req.put("buyerId", memberNo);
			req.put("platTransNo", orderId);
			req.put("totalFee", totalFee);
			req.put("idtype", "01");
			req.put("idno", idNo);
			req.put("name", memberName);
			req.put("cardNo", cardNo);
			// payType and trans_channel are fixed codes, while payTag, notifyTag and bsnCcy come
			// from the bundle.
			req.put("payType", "0001");
			req.put("trans_channel", "01");
			req.put("trmMo", trmMo);
			req.put("intRate", intRate);
			req.put("hpnDt", hpnDt);
			req.put("loanEndDt", loanEndDt);
			req.put("password", password);
			// 密码加密标志码
			req.put("pwdtype", "3");
			req.put("keyId", keyId);
			// devNo is derived from the context through Utils.getAndroidId, the only body value
			// here that is neither a bundle entry nor a constant.
			req.put("devNo", Utils.getAndroidId(context));
			req.put("payTag", payTag);
			req.put("notifyTag", notifyTag);
			req.put("bsnCcy", bsnCcy);
			reqMsg = getHead(req, servicename, context, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("TAG", "付款详情 支付请求报文：" + servicename);
		return reqMsg;
	}

	/**
	 * 封装请求头和服务域
	 * 
	 * @param req
	 * @param servicename
	 * @param context
	 * @param bundle
	 * @return
	 */
	public static JSONObject getHead(JSONObject req, String servicename,
			Context context, Bundle bundle) {

		String partner = bundle.getString("partner");
		// tranchannel is the only bundle value that reaches the header; a missing entry drops it.
		String tranchannel = bundle.getString("tranchannel");

		JSONObject reqhead = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		JSONObject request = new JSONObject();
		try {
			// trandatetime and reqsn come from Utils calls made on every build. The remaining
			// header fields are fixed strings, apart from servicename and tranchannel.
			reqhead.put("trandatetime",
					Utils.GetNowDateTime());
			reqhead.put("servicename", servicename);
			reqhead.put("version", "3.0");
			reqhead.put("tranchannel", tranchannel);
			reqhead.put("custNo", "YOUR_CUST_NO");
			reqhead.put("authcode", "YOUR_AUTH_CODE");
			reqhead.put("devno", "android");
			reqhead.put("reqsn", Utils.getReqsn());
			reqhead.put("signData", "3.0#0.0");

			// Header and body sit side by side as msghead and msgreq inside one object.
			reqMsg.put("msghead", reqhead);
			reqMsg.put("msgreq", req);

			// The pair is nested under the service name: servicename "s" yields
			// {"s":{"msghead":{...},"msgreq":{...}}}. A null servicename makes this put throw
			// JSONException, which is caught, so the method returns an empty object.
			request.put(servicename, reqMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request;
	}

	// 封装请求头和服务域
	public static JSONObject getHead(JSONObject req, String servicekey,
			String servicename, Context context, Bundle bundle) {

		String partner = bundle.getString("partner");
		String tranchannel = bundle.getString("tranchannel");

		// The header built here matches the other overload field for field; the only difference is
		// the outer key.
		JSONObject reqhead = new JSONObject();
		JSONObject reqMsg = new JSONObject();

		JSONObject request = new JSONObject();
		try {
			reqhead.put("trandatetime",
					Utils.GetNowDateTime());
			reqhead.put("servicename", servicename);
			reqhead.put("version", "3.0");
			reqhead.put("tranchannel", tranchannel);
			reqhead.put("custNo", "YOUR_CUST_NO");
			reqhead.put("authcode", "YOUR_AUTH_CODE");
			reqhead.put("devno", "android");
			reqhead.put("reqsn", Utils.getReqsn());
			reqhead.put("signData", "3.0#0.0");

			reqMsg.put("msghead", reqhead);
			reqMsg.put("msgreq", req);

			// With servicekey "k" and servicename "s", the result is
			// {"k":{"msghead":{...,"servicename":"s",...},"msgreq":{...}}}. A null servicekey is
			// caught the same way, leaving an empty result.
			request.put(servicekey, reqMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request;
	}
}
