/*
 * Bundles per-request platform and channel settings in one Serializable object. These include the
 * transaction number, points rate, bank, phone number, endpoint address, application identifiers
 * and pay-type options. The object is filled through the twenty-argument constructor or the
 * setters, and the no-argument constructor leaves every field null. Every value is a String except
 * the pay-type array, and nothing in the class validates, trims or converts what it stores.
 */
package com.mirolio.pay.entity;

import java.io.Serializable;

public class UserParam implements Serializable {
	private String platTransNo;
    private String pointRate;//获取积分比例
    private String bankName;
    private String phoneNo;
    private String uuid;
    private String iv;
    /**
     * This field's name starts with a capital letter, unlike the other fields. Its accessors are
     * still getSecretKey and setSecretKey, so JavaBeans introspection reports the property as
     * secretKey.
     */
    private String SecretKey;
    private String modeType;
    /**
     * The brackets come after the name, C-style, but this is still an ordinary String[] and it may
     * be null.
     */
    private String payTypeArray[];
    private String httpUrl;
    private String tranchannel;
    private String appId;
    private String apiKey;
    private String memberNo;
    private String bindMemberNo;
    private String payTypeCode;
    private String notifyTag;
    private String loginTag;
    private String payType;
    private String appKeyOCR;
    
    public UserParam(){
    	
    }
    
	/**
	 * Assigns twenty arguments by position. Nineteen of them are Strings, so two swapped String
	 * arguments compile and land in each other's fields.
	 */
	public UserParam(String platTransNo, String pointRate, String bankName,
			String phoneNo, String uuid, String iv, String secretKey,
			String modeType, String[] payTypeArray, 
			String httpUrl, String tranchannel, String appId, String apiKey, String memberNo, String bindMemberNo,
			String payTypeCode,String notifyTag,String loginTag,String payType,String appKeyOCR) {
		this.platTransNo = platTransNo;
		this.pointRate = pointRate;
		this.bankName = bankName;
		this.phoneNo = phoneNo;
		this.uuid = uuid;
		this.iv = iv;
		// No "this." prefix is needed here, because the parameter secretKey differs from the field
		// SecretKey in case.
		SecretKey = secretKey;
		this.modeType = modeType;
		// Stores the caller's array reference itself, so later changes to that array's elements
		// show through getPayTypeArray.
		this.payTypeArray = payTypeArray;
		this.httpUrl = httpUrl;
		this.tranchannel = tranchannel;
		this.appId = appId;
		this.apiKey = apiKey;
		this.memberNo = memberNo;
		this.bindMemberNo = bindMemberNo;
		this.payTypeCode = payTypeCode;
		this.notifyTag = notifyTag;
		this.loginTag = loginTag;
		this.payType = payType;
		this.appKeyOCR = appKeyOCR;
	}

	public String getAppKeyOCR() {
		return appKeyOCR;
	}

	public void setAppKeyOCR(String appKeyOCR) {
		this.appKeyOCR = appKeyOCR;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getLoginTag() {
		return loginTag;
	}

	public void setLoginTag(String loginTag) {
		this.loginTag = loginTag;
	}

	public String getNotifyTag() {
		return notifyTag;
	}

	public void setNotifyTag(String notifyTag) {
		this.notifyTag = notifyTag;
	}

	public String getPayTypeCode() {
		return payTypeCode;
	}

	public void setPayTypeCode(String payTypeCode) {
		this.payTypeCode = payTypeCode;
	}

	public String getBindMemberNo() {
		return bindMemberNo;
	}
	
	public void setBindMemberNo(String bindMemberNo) {
		this.bindMemberNo = bindMemberNo;
	}

	public String getPlatTransNo() {
		return platTransNo;
	}
	
	public void setPlatTransNo(String platTransNo) {
		this.platTransNo = platTransNo;
	}
	
	public String getPointRate() {
		return pointRate;
	}
	
	public void setPointRate(String pointRate) {
		this.pointRate = pointRate;
	}
	
	public String getBankName() {
		return bankName;
	}
	
	public void setBankName(String bankName) {
		this.bankName = bankName;
	}
	
	public String getPhoneNo() {
		return phoneNo;
	}
	
	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}
	
	public String getUuid() {
		return uuid;
	}
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public String getIv() {
		return iv;
	}
	
	public void setIv(String iv) {
		this.iv = iv;
	}
	
	public String getSecretKey() {
		return SecretKey;
	}
	
	public void setSecretKey(String secretKey) {
		SecretKey = secretKey;
	}
	
	public String getModeType() {
		return modeType;
	}
	
	public void setModeType(String modeType) {
		this.modeType = modeType;
	}
	
	/**
	 * Returns the stored array reference, so a caller that writes into it also changes this
	 * object's contents.
	 */
	public String[] getPayTypeArray() {
		return payTypeArray;
	}
	
	/**
	 * Keeps the given reference as it is; passing null clears the pay types.
	 */
	public void setPayTypeArray(String[] payTypeArray) {
		this.payTypeArray = payTypeArray;
	}
	
	public String getHttpUrl() {
		return httpUrl;
	}
	
	public void setHttpUrl(String httpUrl) {
		this.httpUrl = httpUrl;
	}
	
	public String getTranchannel() {
		return tranchannel;
	}
	
	public void setTranchannel(String tranchannel) {
		this.tranchannel = tranchannel;
	}
	
	public String getAppId() {
		return appId;
	}
	
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public String getApiKey() {
		return apiKey;
	}
	
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	public String getMemberNo() {
		return memberNo;
	}


	public void setMemberNo(String memberNo) {
		this.memberNo = memberNo;
	}
    

}
