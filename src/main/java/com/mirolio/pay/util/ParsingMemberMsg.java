/*
 * Turns a member-account query response into Bundle entries for the next screen and fills the
 * shared card lists in Common. The constructor empties and nulls Common.list and Common.oSSList.
 * parsingMemberMsg then reads order fields and calls getQurChargeTrans, which copies account
 * fields and card details and passes each bank record to parseJSON, which appends BankCardEntity
 * objects to list. The boolean "mPFlag" in the bundle is false when parsing fails.
 */
package com.mirolio.pay.util;

import android.app.Activity;
import android.os.Bundle;

import com.mirolio.pay.common.Common;
import com.mirolio.pay.entity.BankCardEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建解析实力对象
 */
public class ParsingMemberMsg{

	/**
	 * When true, parsingMemberMsg requires total_fee and out_trade_no before the main parse runs.
	 */
	private boolean pSFlag;												//是否点击外部收银台
	
	private Activity activity;
	private JSONObject msgrspObj;
	// 会员账户解析
	private JSONObject memberaccObj;

	private String isouterAccess;
	private String totalFee, outTradeNo, pointAvailable, 
			balanceAvailable,flag,isBalance, bodyStr;
	private String cardNo,cardType,
		bankName,cardName,mobilePhone;
	private String platTransNo;
	//快捷手机号
    private String mobile;
	/**
	 * mPFlag starts true and nothing here clears it, so it is what the success paths report;
	 * failure paths write false to the bundle directly.
	 */
	private boolean cardFleg, wechatFleg, alipayFleg, unionPayFleg, integralFleg,
		balanceFleg,jifenpayFleg,unionFleg,touristFlag, mPFlag = true;
	private String yhtAuthFlag;
	
	private ArrayList<BankCardEntity> list;
	
	/**
	 * 
	 * @param msgrsp 解析的数据
	 * @param flag 是否是外部收银台
	 * @param activity 调用解析数据类的当前类
	 */
	public ParsingMemberMsg(JSONObject msgrsp, boolean flag, Activity activity){
		this.msgrspObj = msgrsp;
		this.pSFlag = flag;
		this.activity = activity;
		// The old lists are cleared before being nulled, so any code still holding them sees them
		// empty.
		if (Common.list != null) {
			Common.list.clear();
		}
		Common.list = null;
		if (Common.oSSList != null) {
			Common.oSSList.clear();
		}
		Common.oSSList = null;
		list = new ArrayList<BankCardEntity>();
	}
	
	/**
	 * 解析会员账户查询的信息
	 */
	public Bundle parsingMemberMsg(Bundle bundle){
		try {
			// A missing total_fee or out_trade_no throws here, which shows an error dialog, sets
			// mPFlag false and skips getQurChargeTrans.
			if (pSFlag) {
				String totalFeeStr = msgrspObj.getString("total_fee");
				String outTradeNoStr = msgrspObj.getString("out_trade_no");
				if (!msgrspObj.isNull("body")) {
					bodyStr = msgrspObj.getString("body");
					bundle.putString("bodyStr", bodyStr);
				}
				bundle.putString("totalFee", totalFeeStr);
				bundle.putString("outTradeNo", outTradeNoStr);
			}
		} catch (Exception e) {
			Utils.pwdErrorDialog(activity, "数据解析异常");
			bundle.putBoolean("mPFlag", false);
			return bundle;
		}
		// Rereads total_fee, out_trade_no and body and writes them to the bundle again,
		// overwriting the values put above.
		getQurChargeTrans(msgrspObj,bundle);
		return bundle;
	}
	
    protected void getQurChargeTrans(JSONObject rspObj, Bundle bundle) {
        // 银信通支付：CheckMember 按 payserviceNo 放入 bundle
        unionFleg = bundle.getBoolean("unionFleg");
        try {
            // Required keys: if either is missing, a JSONException sends control to the catch,
            // leaving the entries already put and mPFlag false.
            totalFee = rspObj.getString("total_fee");
            outTradeNo = rspObj.getString("out_trade_no");
            if (!rspObj.isNull("pointAvailable")) {
                pointAvailable = rspObj.getString("pointAvailable");
            }
            if (!rspObj.isNull("balanceAvailable")) {
                balanceAvailable = rspObj.getString("balanceAvailable");
            }
            if (!rspObj.isNull("flag")) {
                flag = rspObj.getString("flag");
            }
            if (!rspObj.isNull("isBalance")) {
                isBalance = rspObj.getString("isBalance");
            }
            if (!rspObj.isNull("body")) {
                bodyStr = rspObj.getString("body");
            }
            // buyerId is 0 when the response has no memberNo.
            if (!rspObj.isNull("memberNo")) {
                int memberno = rspObj.getInt("memberNo");
                bundle.putInt("buyerId", memberno);
            }else{
                bundle.putInt("buyerId", 0);
            }
            
            // Optional fields missing from the response are still put, as null on a fresh
            // instance.
            bundle.putString("totalFee", totalFee);
            bundle.putString("outTradeNo", outTradeNo);
            bundle.putString("pointAvailable", pointAvailable);
            bundle.putString("balanceAvailable", balanceAvailable);
            bundle.putString("flag", flag);
            bundle.putString("isBalance", isBalance);
            bundle.putString("bodyStr", bodyStr);
            if (!rspObj.isNull("yhtAuthFlag")) {
                yhtAuthFlag = rspObj.getString("yhtAuthFlag");
            }
            
            bundle.putString("yhtAuthFlag", yhtAuthFlag);
            
            String accountNom = "";
            if (!rspObj.isNull("accountno")) {
                accountNom = rspObj.getString("accountno");
            }
            bundle.putString("accountNom", accountNom);
            if (!rspObj.isNull("memberName")) {
                bundle.putString("memberName", rspObj.getString("memberName"));
            }
            else{
                bundle.putString("memberName", "");
            }
            String idNo = "";
            // checkFlag is true exactly when the response carries idNo.
            boolean checkFlag = false;
            if (!rspObj.isNull("idNo")) {
                checkFlag = true;
                idNo = rspObj.getString("idNo");
            }
            bundle.putString("idNo", idNo);
            bundle.putBoolean("checkFlag", checkFlag);
            
            if (!rspObj.isNull("phoneNo")) {
                bundle.putString("phoneNom", rspObj.getString("phoneNo"));
            }
            else{
                bundle.putString("phoneNom","");
            }
            if (!rspObj.isNull("isouterAccess")) {
                isouterAccess = rspObj.getString("isouterAccess");
            }
            bundle.putString("isouterAccess", isouterAccess);
            // Card details are copied only when isBalance is "1" and flag is "0"; a missing
            // mobilePhone then overwrites the "flag" entry put above with "1".
            if (("1".equals(isBalance)) && ("0".equals(flag))) {
                if (!rspObj.isNull("cardNo")) {
                    cardNo = rspObj.getString("cardNo");
                }
                if (!rspObj.isNull("bankName")) {
                    bankName = rspObj.getString("bankName");
                }
                if (!rspObj.isNull("cardName")) {
                    cardName = rspObj.getString("cardName");
                }
                if (!rspObj.isNull("cardType")) {
                    cardType = rspObj.getString("cardType");
                }
                if (!rspObj.isNull("mobilePhone")) {
                    mobilePhone = rspObj.getString("mobilePhone");
                } else {
                    bundle.putString("flag", "1");
                }
                bundle.putString("cardNo", cardNo);
                bundle.putString("bankName", bankName);
                bundle.putString("cardName", cardName);
                bundle.putString("cardType", cardType);
                bundle.putString("mobilePhone", mobilePhone);
            }
            // 2.解析会员的信息
            if (!rspObj.isNull("totalrecs")) {
                String totalrecsStr = rspObj.getString("totalrecs");
                if (!"0".equals(totalrecsStr)) {// 存在会员
                    if ("1".equals(totalrecsStr)) {// 只有一条记录
                        JSONObject child = rspObj.getJSONObject("memberAccList").getJSONObject("memberBankInfoList");
                        parseJSON(child);
                    } else {
                        // 有多条会员记录
                        JSONArray memberBankInfoList = rspObj.getJSONObject("memberAccList").getJSONArray(
                                "memberBankInfoList");
                        for (int i = 0; i < memberBankInfoList.length(); i++) {
                            JSONObject obj = memberBankInfoList.getJSONObject(i);
                            parseJSON(obj);
                        }
                    }
                }
                // The lists are published only when totalrecs is present; without it, Common.list
                // and Common.oSSList remain null from the constructor.
                Common.list = list;
                Common.oSSList = Utils.getOneselfSavings(list);
                bundle.putBoolean("mPFlag", mPFlag);
                return;
            }
            bundle.putBoolean("mPFlag", mPFlag);
        } catch (JSONException e1) {
            e1.printStackTrace();
            Utils.pwdErrorDialog(activity, "数据解析异常");
            bundle.putBoolean("mPFlag", false);
        }
    }

		/**
		 * Builds one BankCardEntity from a record. A missing bankName falls back to a placeholder,
		 * and missing cardName, expired, cvn2 or mobile fall back to an empty string. Any other
		 * memberAccRes key that is missing throws, and that record is dropped without affecting
		 * the others.
		 */
		protected void parseJSON(JSONObject memberbank) {

			try {
				String bankName = "";
				String cardName = "";
				String mobile = "";

				BankCardEntity bankCard = new BankCardEntity();

				if (!memberbank.isNull("bankName")) {
					bankName = memberbank.getString("bankName");
				}else{
					bankName = "**银行";
				}
				if (!memberbank.isNull("cardName")) {
					cardName = memberbank.getString("cardName");
				}

				memberaccObj = memberbank.getJSONObject("memberAccRes");
				String cardtype = memberaccObj.getString("cardtype");
				int seqid = memberaccObj.getInt("seqid");
				String expired = "";
				if (!memberaccObj.isNull("expired")) {
					expired = memberaccObj.getString("expired");
				}
				String isdefault = memberaccObj.getString("isdefault");
				String status = memberaccObj.getString("status");
				String idtype = memberaccObj.getString("idtype");
				int memberno = memberaccObj.getInt("memberno");
				String isquickpay = memberaccObj.getString("isquickpay");
				String openbankno = memberaccObj.getString("openbankno");
				String accountno = memberaccObj.getString("accountno");
                String cvn2 = "";
                if(!memberaccObj.isNull("cvn2")){
                    cvn2 = memberaccObj.getString("cvn2");
                }
				
				if (!memberaccObj.isNull("mobile")) {
					mobile = memberaccObj.getString("mobile");
				}
				
				String bankcode = memberaccObj.getString("bankcode");
				String acctype = memberaccObj.getString("acctype");
				
				// Skipping happens after every field has been read, so a record with a missing
				// required key is dropped by the exception even when it would not be filtered
				// here.
				if(!unionFleg){// 未开启时跳过acctype为1的卡
					if("1".equals(acctype)){
						return;
					}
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
				// The card is appended only after every field has been read and set.
				list.add(bankCard);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

}
