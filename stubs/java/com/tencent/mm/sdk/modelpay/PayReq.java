// Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelpay.PayReq (legacy package): the pay
// request; only the public fields that PayCashierDeskActivity sets.
package com.tencent.mm.sdk.modelpay;

public class PayReq {

	public String appId;
	public String partnerId;
	public String prepayId;
	public String packageValue;
	public String nonceStr;
	public String timeStamp;
	public String sign;
}
