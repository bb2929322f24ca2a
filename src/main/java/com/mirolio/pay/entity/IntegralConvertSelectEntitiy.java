/*
 * Holds one merchant's row of points-exchange data as eleven text fields. It is filled either
 * through the all-argument constructor or field by field through the setters. Every value is kept
 * as a String, amounts and rates included, so any caller that computes with them must parse them
 * first and handle text that is not a number.
 */
package com.mirolio.pay.entity;

import java.io.Serializable;

public class IntegralConvertSelectEntitiy implements Serializable {
	private static final long serialVersionUID = 1L;
	private String custName; //商户名称
	private String balance; //可兑换管理
	private String feesrate; //手续费
	private String custId; //商户ID
	private String custNo; //商户编号
	private String logo; //商户LOGO
	private String custType; //二级商户类型
    /**
     * This is a money amount, but it is held as text, so nothing here rounds or validates it.
     */
    private String money;//每100积分抵用券抵用的钱
    private String consumeValue;
    private String pointsType;
    private String simpleName;//积分名字简称
    
	/**
	 * Leaves every field null, so the setters must fill in whatever a reader needs.
	 */
	public IntegralConvertSelectEntitiy(){
		
	}
	
	/**
	 * Assigns the arguments by position. All eleven are Strings, so passing two of them in the
	 * wrong order still compiles and silently stores each value in the other's field.
	 */
	public IntegralConvertSelectEntitiy(String custName, String balance,
			String feesrate, String custId, String custNo, String logo,
			String custType,String money, String consumeValue,String pointsType,String simpleName) {
		super();
		this.custName = custName;
		this.balance = balance;
		this.feesrate = feesrate;
		this.custId = custId;
		this.custNo = custNo;
		this.logo = logo;
		this.custType = custType;
		this.money=money;
		this.consumeValue = consumeValue;
		this.pointsType = pointsType;
		this.simpleName=simpleName;
	}

	public String getSimpleName() {
		return simpleName;
	}

	public void setSimpleName(String simpleName) {
		this.simpleName = simpleName;
	}

	public String getConsumeValue() {
		return consumeValue;
	}
	public void setConsumeValue(String consumeValue) {
		this.consumeValue = consumeValue;
	}
	public String getPointsType() {
		return pointsType;
	}
	public void setPointsType(String pointsType) {
		this.pointsType = pointsType;
	}
	public String getMoney() {
		return money;
	}
	public void setMoney(String money) {
		this.money = money;
	}
	public String getCustName() {
		return custName;
	}
	public void setCustName(String custName) {
		this.custName = custName;
	}
	public String getBalance() {
		return balance;
	}
	public void setBalance(String balance) {
		this.balance = balance;
	}
	public String getFeesrate() {
		return feesrate;
	}
	public void setFeesrate(String feesrate) {
		this.feesrate = feesrate;
	}
	public String getCustId() {
		return custId;
	}
	public void setCustId(String custId) {
		this.custId = custId;
	}
	public String getCustNo() {
		return custNo;
	}
	public void setCustNo(String custNo) {
		this.custNo = custNo;
	}
	public String getLogo() {
		return logo;
	}
	public void setLogo(String logo) {
		this.logo = logo;
	}
	public String getCustType() {
		return custType;
	}
	public void setCustType(String custType) {
		this.custType = custType;
	}
	
	
}
