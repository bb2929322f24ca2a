/*
 * Holds one merchant's points-exchange settings as fourteen text fields. These cover identity,
 * balance and fee figures, plus points type, conversion scale and point limits. The object is
 * filled either through the all-argument constructor or through the setters, and the no-argument
 * constructor leaves every field null. Values that look numeric, such as the scale and the minimum
 * and maximum points, are Strings, so comparing or converting them needs parsing by the caller.
 */
package com.mirolio.pay.entity;

import java.io.Serializable;

public class TgBusinessEntity implements Serializable{
	private static final long serialVersionUID = 1L;
	private String custName; //商户名称
	private String balance; //可兑换管理
	private String feesrate; //手续费
	private String custId; //商户ID
	private String custNo; //商户编号
	private String logo; //商户LOGO
	private String custType; //二级商户类型
    private String consumeValue;
    private String pointsType;
    /**
     * Stored and returned unchanged; the class gives no meaning to its values.
     */
    private String exchangeFalg;
    /**
     * Held as text; this class does not apply the ratio to any value.
     */
    private String scale;//换算比例
    /**
     * This field and the next one are not checked against each other, so nothing here keeps the
     * minimum at or below the maximum.
     */
    private String minPoint; //可用积分值
    private String maxPoint; //积分额度
    private String simpleName;//积分名字简称
    
	public TgBusinessEntity(){
		
	}
	
	
	/**
	 * Assigns fourteen String arguments by position. Swapping, say, minPoint and maxPoint still
	 * compiles and silently reverses the limits.
	 */
	public TgBusinessEntity(String custName, String balance,
			String feesrate, String custId, String custNo, String logo,
			String custType, String consumeValue, String pointsType,String exchangeFalg,String scale,String minPoint,String maxPoint,String simpleName) {
		super();
		this.custName = custName;
		this.balance = balance;
		this.feesrate = feesrate;
		this.custId = custId;
		this.custNo = custNo;
		this.logo = logo;
		this.custType = custType;
		this.consumeValue = consumeValue;
		this.pointsType = pointsType;
		this.exchangeFalg = exchangeFalg;
		this.scale = scale;
		this.minPoint = minPoint;
		this.maxPoint = maxPoint;
		this.simpleName = simpleName;
		}
	
	public String getSimpleName() {
		return simpleName;
	}


	public void setSimpleName(String simpleName) {
		this.simpleName = simpleName;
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


	public String getExchangeFalg() {
		return exchangeFalg;
	}


	public void setExchangeFalg(String exchangeFalg) {
		this.exchangeFalg = exchangeFalg;
	}


	public String getScale() {
		return scale;
	}


	public void setScale(String scale) {
		this.scale = scale;
	}


	public String getMinPoint() {
		return minPoint;
	}


	public void setMinPoint(String minPoint) {
		this.minPoint = minPoint;
	}


	public String getMaxPoint() {
		return maxPoint;
	}


	public void setMaxPoint(String maxPoint) {
		this.maxPoint = maxPoint;
	}


	/**
	 * A static accessor for the serialization version constant. It returns 1 and does not depend
	 * on any instance.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	
}
