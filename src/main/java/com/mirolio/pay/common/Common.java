/*
 * Holds the plugin's shared static state. It keeps the API base address and OCR appKey written
 * when a payment starts, and the service names appended to that address for each request. It also
 * defines the codes used for Activity results and the card and installment lists shared between
 * pages. Each non-final field keeps its value until reassigned.
 */
package com.mirolio.pay.common;

import java.util.ArrayList;

import com.mirolio.pay.entity.BankCardEntity;
import com.mirolio.pay.entity.NumOfPaymentInfos;

/**
 * 公共常量：银行前置的服务名（AsyncHttpUtils.post 的第四个参数）、页面请求码，以及本次支付共用的数据
 */
public class Common {

	/** 插件接口地址，由 Utils.GoPayPlugin 从 UserParam 的 httpUrl 写入 */
	public static String TESTPAYAPI;
	/** 银行卡识别的 appKey，由 Utils.GoPayPlugin 从 UserParam 写入 */
	public static String APP_KEY_OCR;

	// 服务名
	public static final String CHECKMEMBERANDBIND = "checkMemberAndBind";
	/**
	 * Each service name becomes the last path segment of the request address; for example,
	 * PAYNUMBERNO posts to TESTPAYAPI + "/plugPay".
	 */
	public static final String UPPORDERNO = "pushOrder";
	public static final String GETPASSWORDKEYSTR = "getPasswordKey";
	public static final String PAYNUMBERNO = "plugPay";
	public static final String SENDCODENO = "quickPaySendCode";
	public static final String QUERYCARDTYPE = "cardInfo";
	public static final String OPENANDCONSUMETOKEN = "openAndConsume";
	public static final String VALIDATECARDINFO = "validateCardInfo";
	public static final String ADDMEMBERACCCARD = "addMemberAccCard";
	public static final String MEMBERREGSANDBIND = "memberRegsAndBind";
	public static final String CROSSMEMBERCHECK = "crossMemberCheck";
	public static final String CHECKLOGINPWD = "checkLoginPwd";
	public static final String CHECKNUMOFPAYMENT = "memberNumOfPayment";
	public static final String GETSMSTOKEN = "sms";
	public static final String CONSUMETOKEN = "consume";
	public static final String OPENCARDTOKEN = "openCard";
	public static final String QUERYOPENTOKEN = "queryOpen";
	public static final String QUERYUNIONPOINTS = "queryUnionPoints";
	public static final String QUERYTGCUSTLIST = "queryTgCustList";
	public static final String POINTCHARGE = "pointCharge";
	public static final String VALIDATEPHONENO = "checkPhone";
	public static final String SENDPHONECODE = "sendPhoneCode";
	public static final String ADDUNIONPOINTACC = "addUnionPointAcc";
	public static final String CHECKACCOUNTRES = "checkAccountRes";
	public static final String QUERYXYMARK = "queryXyMark";
	public static final String QUERYCREDITCUSTINFO = "queryCreditCustInfo";
	public static final String QUERYLOANRATE = "queryLoanRate";
	public static final String ELOANHANDLING = "eLoanHandling";

	// 页面请求码与结果码
	public static final int POPUPSELECTPAYWAYTOADDBANKCARD = 0x201;
	/**
	 * These codes are compared when results come back, so each must stay distinct from the others
	 * and from any other code the same pages use.
	 */
	public static final int ACTIVITY_FOR_RESULT_INTEGRAL_PAY = 0x202;
	public static final int ACTIVITY_FOR_RESULT_INTEGRAL_PAY_RESULT = 0x203;
	public static final int ACTIVITY_FOR_RESULT_INTEGRAL_TO_CASH_PAY = 0x204;
	public static final int ACTIVITY_FOR_RESULT_CASH_TO_INTEGRAL_PAY = 0x205;

	/** 会员绑定的银行卡 */
	public static ArrayList<BankCardEntity> list;
	/** 会员绑定的本行储蓄卡 */
	public static ArrayList<BankCardEntity> oSSList;
	/** 信用卡分期方式 */
	public static ArrayList<NumOfPaymentInfos> infoList;
}
