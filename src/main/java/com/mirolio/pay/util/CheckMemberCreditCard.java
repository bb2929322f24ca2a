/*
 * Starts a member check request as soon as it is constructed, and turns the reply into the extras
 * of the cashier screen. The constructor clears the shared card lists in Common, shows a progress
 * dialog and posts the request with CMABhttpHandle. onSuccess decrypts the reply and reads its
 * code, then either reports "fail" through PayCashierDeskActivity.mCallback or calls
 * getServiceMethod. getServiceMethod pads the service string and calls judgePayWay to set the
 * payment-way flags. It then calls getQurChargeTrans, which fills the bundle and uses parseJSON to
 * build the card list published to Common.list, and last starts PayCashierDeskActivity. Every step
 * writes into the one Bundle passed to the constructor, so the caller's bundle is changed in
 * place.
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
import com.mirolio.pay.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.mirolio.pay.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员鉴权
 */
public class CheckMemberCreditCard {


    /**
     * Overwritten by each parseJSON call, so it holds the memberAccRes object of the last card
     * read.
     */
    private JSONObject memberaccObj;
    /**
     * Set from the reply in getServiceMethod; a key absent from the reply leaves the field as it
     * was (null on first use), and that null is then put into the bundle.
     */
    private String retPhoneNo, license, payServiceNo, mobilePhone;
    /**
     * Cards collected by parseJSON; getQurChargeTrans publishes this same list object as
     * Common.list.
     */
    private ArrayList<BankCardEntity> list;
    /**
     * Shared by getQurChargeTrans, which reads it from the top-level reply, and parseJSON, which
     * overwrites it for each card; the bundle receives the top-level value before any card is
     * parsed.
     */
    private String bankName;
    private String balanceAvailable, isouterAccess,
            mobile, totalFee, outTradeNo;
    private String bodyStr, isGroupPay, pointLimit, flag, isExemptPwd,
            isBalance, cardNo, cardType, cardName, yhtAuthFlag;
    private Bundle bundle;
    private Activity activity;
    private String pointAvailable;
    /**
     * True for the reply codes handled without login data, false for 9998, 9600, 0397 and 5200;
     * also put into the bundle under the same name.
     */
    private boolean touristFlag;
    /**
     * Payment-way flags set by judgePayWay from fixed positions of payServiceNo; unionFleg also
     * decides in parseJSON whether entries with acctype "1" are kept.
     */
    private boolean balanceFleg = false, cardFleg = false, unionPayFleg = false, wechatFleg = false;
    private boolean unionFleg = false, alipayFleg = false, jifenpayFleg = false;
    private String platTransNo, pointRate;

    /**
     * The request is posted at the end of the constructor, so creating the object sends it;
     * CMABhttpHandle is a field initializer and is therefore already set when post receives it.
     */
    public CheckMemberCreditCard(Activity context, Bundle bundleTmp) {
        bundle = bundleTmp;
        activity = context;
        // Each shared list is cleared and set to null only if it holds items, and an empty list is
        // left as it is; clear() empties the list object itself, so any other holder of that
        // object sees it empty too.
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
        list = new ArrayList<>();
        DownLoadDialog.showMyProgressDialog(activity, "示例支付");
        JSONObject reqMsgTmp = GetHeadMsg.GetcheckMemberAndBind("memberBindReqMsg", bundleTmp, context);
        String reqMsg = reqMsgTmp.toString();
        try {
            AsyncHttpClient asyncHttpClient = AsyncHttpUtils.getHttpClient();
            asyncHttpClient.setTimeout(20000);
            asyncHttpClient.setMaxRetriesAndTimeout(1, 10000);
            AsyncHttpUtils.post(context, reqMsg, CMABhttpHandle, Common.CHECKMEMBERANDBIND);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads single characters of serviceNo as switches, '1' meaning on, at positions 0, 1, 5, 11,
     * 14, 15 and 18, so serviceNo needs at least 19 characters, which the padding in
     * getServiceMethod provides. Example: "01" padded with zeros gives cardFleg true, balanceFleg
     * true and every other flag false.
     */
    private void judgePayWay(String serviceNo) {
        if ("1".equals("" + serviceNo.charAt(0))) {
            balanceFleg = true;
        } else {
            balanceFleg = true;// 余额支付固定为支持
        }
        if ("1".equals("" + serviceNo.charAt(1))) {
            cardFleg = true;
        } else {
            cardFleg = false;
        }
        if ("1".equals("" + serviceNo.charAt(5))) {
            unionPayFleg = true;
        } else {
            unionPayFleg = false;
        }
        if ("1".equals("" + serviceNo.charAt(11))) {
            wechatFleg = true;
        } else {
            wechatFleg = false;
        }
        if ("1".equals("" + serviceNo.charAt(14))) {
            unionFleg = true;
        } else {
            unionFleg = false;
        }
        if ("1".equals("" + serviceNo.charAt(15))) {
            alipayFleg = true;
        } else {
            alipayFleg = false;
        }
        if ("1".equals("" + serviceNo.charAt(18))) {
            jifenpayFleg = true;
        } else {
            jifenpayFleg = false;
        }
        // Runs before getServiceMethod copies the bundle into the Intent, so the cashier screen
        // receives these flags under their field names.
        bundle.putBoolean("balanceFleg",balanceFleg);
        bundle.putBoolean("cardFleg",cardFleg);
        bundle.putBoolean("unionPayFleg",unionPayFleg);
        bundle.putBoolean("wechatFleg",wechatFleg);
        bundle.putBoolean("unionFleg",unionFleg);
        bundle.putBoolean("alipayFleg",alipayFleg);
        bundle.putBoolean("jifenpayFleg",jifenpayFleg);
    }


    /**
     * Handles the member check response. The other failure overloads pass on to the JSONObject one,
     * which shows an error and dismisses the progress dialog.
     */
    JsonHttpResponseHandler CMABhttpHandle = new JsonHttpResponseHandler() {

        @Override
        public void onStart() {
            // called before request is started
            super.onStart();
            Log.i("info", "onStart");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            Log.i("onfailure====解析会员验证返回报文" + errorResponse, throwable.toString());
            Utils.pwdErrorDialog(activity, "连接超时\n请检查您的网络。");
            DownLoadDialog.dismissProgressDialog();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
            super.onFailure(statusCode, headers, res, throwable);

        }

        @Override
        public void onFinish() {
            super.onFinish();
            Log.i("info", "onFinish");
        }


        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            // An empty decryption result returns before the progress dialog is dismissed, so the
            // dialog stays shown and mCallback is not called.
            String res = UXUNMSGEncrypt.getInstance().decrypt(response);
            Log.i("onSuccess====会员验证返回报文", String.valueOf(statusCode));
            if (TextUtils.isEmpty(res)) {
                return;
            }
            try {
                // Dismissed before parsing, so every path below, success or error, runs with the
                // dialog already closed.
                DownLoadDialog.dismissProgressDialog();
                JSONObject json = new JSONObject(res);
                JSONObject rspMsg = json.getJSONObject("memberBindRspMsg");
                JSONObject member = rspMsg.getJSONObject("msgrsp");
                String retcode = member.getString("retcode");
                String retshow = member.getString("retshow");
                // countStr gets the code for every reply that parses this far, failures included.
                bundle.putString("countStr", retcode);
                // Branches that call getServiceMethod with loginFlag false also store the code
                // under checkMemberAndBind; the branches with touristFlag false do not write that
                // key, so it keeps any earlier value in the bundle.
                if ("0000".equals(retcode) || "0398".equals(retcode)) {// 会员存在
                    touristFlag = true;
                    bundle.putString("checkMemberAndBind", retcode);
                    bundle.putBoolean("touristFlag", touristFlag);
                    getServiceMethod(member, false);
                } else if ("0001".equals(retcode)) {    // 升级引导--会员验证出错
                    Utils.pwdErrorDialog(activity, retshow);
                    PayCashierDeskActivity.mCallback.payResult("fail");
                } else if ("0002".equals(retcode)       // 升级引导--银行获取手机号码接口不可用或者获取不到手机号
                        || "2441".equals(retcode)       // 银行手机号码错误
                        || "0392".equals(retcode)       // 会员查询接口异常(连接超时)
                        || "3808".equals(retcode)       // 升级引导--会员生成异常
                        || "3809".equals(retcode)       // 会员主密钥传送异常
                        || "9990".equals(retcode)
                        || "9111".equals(retcode)       // 获取不到会员号
                        || "9999".equals(retcode)) {    // 系统异常，请稍后再试或者咨询相关工作人员
                    Utils.pwdErrorDialog(activity, retshow);
                    PayCashierDeskActivity.mCallback.payResult("fail");
                } else if ("9996".equals(retcode)       // 非APP支付
                        || "9995".equals(retcode)       // 无支付密钥
                        || "9994".equals(retcode)) {    // 参数为空
                    touristFlag = true;
                    bundle.putString("checkMemberAndBind", retcode);
                    bundle.putBoolean("touristFlag", touristFlag);
                    getServiceMethod(member, false);
                } else if ("9998".equals(retcode)       // 交易密码未设置(置标志位)
                        || "9600".equals(retcode)       // 未绑定手机号
                        || "0397".equals(retcode)) {    // 会员不存在
                    // loginFlag true makes getServiceMethod require total_fee and out_trade_no in
                    // msgrsp and also copy body.
                    touristFlag = false;
                    bundle.putBoolean("touristFlag", touristFlag);
                    getServiceMethod(member, true);
                } else if ("9997".equals(retcode)       // 商户非快捷支付
                        || "9100".equals(retcode)       // 该商户不支持任何支付方式!(置标志位)
                        || "9200".equals(retcode)       // 该功能暂未开通！(置标志位)
                        || "9300".equals(retcode)) {    // 商户没有开通app支付权限(置标志位)
                    touristFlag = true;
                    bundle.putString("checkMemberAndBind", retcode);
                    bundle.putBoolean("touristFlag", touristFlag);
                    getServiceMethod(member, false);
                } else if ("0395".equals(retcode)       // 手机号码已注册
                        || "0399".equals(retcode)) {    // 会员被冻结
                    touristFlag = true;
                    bundle.putString("checkMemberAndBind", retcode);
                    bundle.putBoolean("touristFlag", touristFlag);
                    getServiceMethod(member, false);
                } else if ("5200".equals(retcode)) {    // 未绑定邮箱
                    touristFlag = false;
                    bundle.putBoolean("touristFlag", touristFlag);
                    getServiceMethod(member, true);
                } else if ("9011".equals(retcode)) {
                    Utils.pwdErrorDialog(activity, retshow);
                    PayCashierDeskActivity.mCallback.payResult("fail");
                } else {
                    // Any code not listed ends the payment the same way as the listed failure
                    // codes: retshow is shown and "fail" is reported.
                    Utils.pwdErrorDialog(activity, retshow);
                    PayCashierDeskActivity.mCallback.payResult("fail");
                }
                // Runs after getServiceMethod has already copied the bundle into the Intent, so it
                // only changes the caller's bundle; on failure branches it writes the field's
                // earlier value, false unless set before.
                bundle.putBoolean("touristFlag", touristFlag);
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing memberBindRspMsg, msgrsp, retcode or retshow, or a required key read
                // in getServiceMethod, ends here.
                Utils.pwdErrorDialog(activity, "数据解析异常");
                PayCashierDeskActivity.mCallback.payResult("fail");
            }
        }

        // Copies the service fields into the bundle and opens the cashier. A missing payserviceNo
        // ends the payment with "fail" and opens no screen. A JSONException here, such as
        // total_fee missing when loginFlag is true, goes to onSuccess, which also ends the payment
        // with "fail", so no screen opens.
        private void getServiceMethod(JSONObject msgrsp, boolean loginFlag) throws JSONException {
            if (!msgrsp.isNull("payserviceNo")) {
                payServiceNo = msgrsp.getString("payserviceNo");
            } else {
                Utils.pwdErrorDialog(activity, "该商户不支持任何支付方式！");
                PayCashierDeskActivity.mCallback.payResult("fail");
                return;
            }
            // Optional keys: when absent the fields keep their previous values, null on the first
            // call, and the puts below store that value.
            if (!msgrsp.isNull("retPhoneNo")) {
                retPhoneNo = msgrsp.getString("retPhoneNo");
            }
            if (!msgrsp.isNull("license")) {
                license = msgrsp.getString("license");
            }
            if (!msgrsp.isNull("pointRate")) {
                pointRate = msgrsp.getString("pointRate");
                bundle.putString("pointRate", pointRate);
            }
            if (!msgrsp.isNull("isExemptPwd")) {
                isExemptPwd = msgrsp.getString("isExemptPwd");
                bundle.putString("isExemptPwd", isExemptPwd);
            }
            bundle.putString("phoneNo", retPhoneNo);
            bundle.putString("license", license);
            bundle.putString("payServiceNo", payServiceNo);
            if (loginFlag) {
                String total_fee = msgrsp.getString("total_fee");
                String out_trade_no = msgrsp.getString("out_trade_no");
                if (!msgrsp.isNull("body")) {
                    bodyStr = msgrsp.getString("body");
                    bundle.putString("bodyStr", bodyStr);
                }
                bundle.putString("totalFee", total_fee);
                bundle.putString("outTradeNo", out_trade_no);
            }
            //可支持的支付方式
            Log.i("info", "==补填前：===payServiceNo===" + payServiceNo);
            // Pads with '0' to 21 characters when shorter than 20; for example, length 15 gets 6
            // zeros. Length 20 or more is left alone, and either way judgePayWay can read index
            // 18.
            if (payServiceNo.length() < 20) {
                for (int i = payServiceNo.length(); i < 21; i++) {
                    payServiceNo = payServiceNo + "0";
                }
                Log.i("info", "==补填后：===payServiceNo===" + payServiceNo);
            }
            // Must run before getQurChargeTrans, because parseJSON filters cards by unionFleg,
            // which is set here.
            judgePayWay(payServiceNo);
            // Sets Common.list before the screen starts; its own JSONException is caught inside,
            // so a reply missing one of its keys still opens the cashier with whatever keys were
            // written before the failure.
            getQurChargeTrans(msgrsp);
            Intent i = new Intent();
            i.setClass(activity, PayCashierDeskActivity.class);// 界面跳转在此控制
            platTransNo = bundle.getString("platTransNo");
            // putExtras copies the bundle's current entries, so later writes to bundle do not
            // reach the started screen.
            i.putExtras(bundle);
            activity.startActivity(i);
        }
    };

    /**
     * 解析交易信息及会员银行卡列表
     */
    protected void getQurChargeTrans(JSONObject msgrsp) {
        // total_fee and out_trade_no are required; if either is missing, the catch ends the method
        // before any bundle key is written, and Common.list is left as the constructor left it.
        try {
            // 商户单号，订单号
            totalFee = msgrsp.getString("total_fee");
            outTradeNo = msgrsp.getString("out_trade_no");
            // Absent keys leave these fields unchanged (null on first use), and that value is put
            // into the bundle below.
            if (!msgrsp.isNull("pointAvailable")) {// 积分
                pointAvailable = msgrsp.getString("pointAvailable");
            }
            if (!msgrsp.isNull("balanceAvailable")) {// 余额
                balanceAvailable = msgrsp.getString("balanceAvailable");
            }
            if (!msgrsp.isNull("isGroupPay")) {// 是否集团分享
                isGroupPay = msgrsp.getString("isGroupPay");
            }
            if (!msgrsp.isNull("pointLimit")) {// 每笔积分抵扣上限
                pointLimit = msgrsp.getString("pointLimit");
            }
            if (!msgrsp.isNull("flag")) {// 是否产品专属账户，0否，1是
                flag = msgrsp.getString("flag");
            }
            if (!msgrsp.isNull("isBalance")) {// 是否支持用余额退款,0否，1是
                isBalance = msgrsp.getString("isBalance");
            }
            if (!msgrsp.isNull("body")) {// body
                bodyStr = msgrsp.getString("body");
            }
            if (!msgrsp.isNull("memberNo")) {// 会员号
                // memberNo is read with getInt, so a value that is not a number throws and ends
                // the method; when absent, buyerId is 0.
                int buyerId = msgrsp.getInt("memberNo");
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
            if (!msgrsp.isNull("yhtAuthFlag")) {// 点点付二维码支付
                yhtAuthFlag = msgrsp.getString("yhtAuthFlag");
            }
            bundle.putString("yhtAuthFlag", yhtAuthFlag);// 用于点点付

            // The identity fields below default to the empty string rather than null when absent.
            String accountNom = "";
            // 用于身份认证
            if (!msgrsp.isNull("accountno")) {// 银行卡号
                accountNom = msgrsp.getString("accountno");
            }
            bundle.putString("accountNom", accountNom);

            String memberName = "";
            if (!msgrsp.isNull("memberName")) {// 姓名
                memberName = msgrsp.getString("memberName");
            }
            bundle.putString("memberName", memberName);

            String idNom = "";
            // checkFlag is true only when idNo is present.
            boolean checkFlag = false;
            if (!msgrsp.isNull("idNo")) {// 身份证号码
                idNom = msgrsp.getString("idNo");
                checkFlag = true;
            }
            bundle.putString("idNo", idNom);
            bundle.putBoolean("checkFlag", checkFlag);

            String phoneNom = "";

            if (!msgrsp.isNull("phoneNo")) {// 手机号码
                phoneNom = msgrsp.getString("phoneNo");
            }
            bundle.putString("phoneNom", phoneNom);

            if (!msgrsp.isNull("isouterAccess")) {// 是否查询外围系统的网关数据1外围，0内
                isouterAccess = msgrsp.getString("isouterAccess");
            }
            bundle.putString("isouterAccess", isouterAccess);

            // Card details from the top level of the reply are copied only when isBalance is "1"
            // and flag is "0".
            if ("1".equals(isBalance) && "0".equals(flag)) {
                if (!msgrsp.isNull("cardNo")) {
                    cardNo = msgrsp.getString("cardNo");
                }
                if (!msgrsp.isNull("bankName")) {
                    bankName = msgrsp.getString("bankName");
                }
                if (!msgrsp.isNull("cardName")) {
                    cardName = msgrsp.getString("cardName");
                }
                if (!msgrsp.isNull("cardType")) {
                    cardType = msgrsp.getString("cardType");
                }
                if (!msgrsp.isNull("mobilePhone")) {
                    mobilePhone = msgrsp.getString("mobilePhone");// 此处拿的是银行卡的手机号
                } else {
                    // With no mobilePhone, the bundle's flag is overwritten to "1" unless bankName
                    // is null or contains the bank name in the condition; mobilePhone itself keeps
                    // its previous value.
                    if (bankName != null && !bankName.contains("兰州银行")) {
                        bundle.putString("flag", "1");
                    }
                }
                bundle.putString("cardNo", cardNo);// 银行卡号
                bundle.putString("bankName", bankName);// 银行名称
                bundle.putString("cardName", cardName);// 用户名称
                bundle.putString("cardType", cardType);// 卡类型
                bundle.putString("mobilePhone", mobilePhone);// 手机号
            }
            // Without totalrecs the method returns before Common.list and Common.oSSList are
            // assigned.
            if (msgrsp.isNull("totalrecs")) {
                return;
            }
            String count = msgrsp.getString("totalrecs");// 查询条数
            // A count of "0" parses nothing but still publishes the empty list. "1" means
            // memberBankInfoList is a single object; any other count means it is an array, and the
            // array's own length, not the count, drives the loop.
            if (!"0".equals(count)) {
                if ("1".equals(count)) {// 只有一条直接解析
                    JSONObject memberAccList = msgrsp.getJSONObject("memberAccList");
                    JSONObject BankList = memberAccList.getJSONObject("memberBankInfoList");
                    parseJSON(BankList);
                } else {// 多条解析数组
                    JSONObject memberAccList = msgrsp.getJSONObject("memberAccList");
                    JSONArray BankList = memberAccList.getJSONArray("memberBankInfoList");
                    for (int i = 0; i < BankList.length(); i++) {
                        JSONObject bobj = BankList.getJSONObject(i);
                        parseJSON(bobj);
                    }
                }
            }
            // Common.list refers to this object's list, and Common.oSSList is derived from it by
            // Utils.getOneselfSavings.
            Common.list = list;
            Common.oSSList = Utils.getOneselfSavings(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one card from a memberBankInfoList entry to list. If memberAccRes lacks any required
     * field (cardtype, seqid, isdefault, status, idtype, memberno, isquickpay, accountno, bankcode or
     * acctype), the card is dropped and the exception is only logged.
     */
    protected void parseJSON(JSONObject bobj) {
        try {
            // The card is added only after all of its keys are read, so a partial entry never
            // enters list.
            BankCardEntity bankCard = new BankCardEntity();
            String idtype = "",
                    openbankno = "", expired = "", cardtype = "", isdefault = "", status = "",
                    isquickpay = "", cardName = "", cvn2 = "", mobile = "";
            if (!bobj.isNull("bankName")) {// 银行名称
                // Writes the shared bankName field; each card overwrites it, and "**银行" is used
                // when the key is absent.
                bankName = bobj.getString("bankName");
            } else {
                bankName = "**银行";
            }
            if (!bobj.isNull("cardName")) {// 卡名称
                cardName = bobj.getString("cardName");
            }
            memberaccObj = bobj.getJSONObject("memberAccRes");// 循环添加到list列表里
            cardtype = memberaccObj.getString("cardtype");
            int seqid = memberaccObj.getInt("seqid");
            if (!memberaccObj.isNull("expired")) {
                expired = memberaccObj.getString("expired");
            }
            isdefault = memberaccObj.getString("isdefault");
            status = memberaccObj.getString("status");
            idtype = memberaccObj.getString("idtype");
            int memberno = memberaccObj.getInt("memberno");
            isquickpay = memberaccObj.getString("isquickpay");
            if (!memberaccObj.isNull("openbankno")) {// 联联没有开通银行号
                openbankno = memberaccObj.getString("openbankno");
            }
            String accountno = memberaccObj.getString("accountno");
            if (!memberaccObj.isNull("cvn2")) {
                cvn2 = memberaccObj.getString("cvn2");
            }
            if (!memberaccObj.isNull("mobile")) {
                mobile = memberaccObj.getString("mobile");
            }
            String bankcode = memberaccObj.getString("bankcode");

            String acctype = memberaccObj.getString("acctype");// 0、可用银行卡 acctype=1、可用存钱罐

            // Entries with acctype "1" are skipped when unionFleg is false; unionFleg comes from
            // position 14 of payServiceNo, set earlier by judgePayWay.
            if (!unionFleg && "1".equals(acctype)) {
                return;// 不打开则不添加卡券
            }

            bankCard.setCardName(cardName);
            bankCard.setBankName(bankName);
            bankCard.setCardtype(cardtype);
            bankCard.setSeqid(seqid);
            bankCard.setExpired(expired);
            bankCard.setIsdefault(isdefault);
            bankCard.setStatus(status);
            bankCard.setIdtype(idtype);
            bankCard.setMemberno(memberno);
            bankCard.setIsquickpay(isquickpay);
            bankCard.setOpenbankno(openbankno);
            bankCard.setAccountno(accountno);
            bankCard.setCvn2(cvn2);
            bankCard.setBankcode(bankcode);
            bankCard.setAcctype(acctype);
            bankCard.setMobile(mobile);
            // Cards are appended in the order they appear in the reply.
            list.add(bankCard);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
