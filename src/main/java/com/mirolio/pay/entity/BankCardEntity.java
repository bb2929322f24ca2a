/*
 * Carries one bound bank card between pages, and is Serializable so that lists of cards can go
 * into a Bundle or Intent. Every field has a setter, but only six also have getters. Among those
 * are acctype and cardtype, which Utils.getOneselfSavings compares with "0" to keep own-bank debit
 * cards.
 */
package com.mirolio.pay.entity;

import java.io.Serializable;

/**
 * 会员绑定的银行卡（会员检查、登录、绑卡应答中的 memberBankInfoList 项）。
 * acctype：0 本行卡，1 他行卡；cardtype：0 借记卡，1 信用卡。
 * 以 ArrayList 的形式放进 Bundle / Intent 传递，所以需要可序列化。
 */
public class BankCardEntity implements Serializable {

	/**
	 * A fixed serialVersionUID keeps a serialized card readable while the fields stay compatible;
	 * changing it breaks reading objects written with the old value.
	 */
	private static final long serialVersionUID = 1L;

	private String cardName;// 卡名称
	private String bankName;// 银行名称
	/**
	 * The code is a string, so a null or differently spelled value never equals "0" in
	 * Utils.getOneselfSavings.
	 */
	private String cardtype;// 卡类型 0：借记卡；1：信用卡
	private int seqid;
	private String expired;// 有效期
	private String isdefault;// 是否默认卡
	private String status;
	private String idtype;// 证件类型
	private int memberno;// 会员号
	private String openbankno;// 开户行号
	private String accountno;// 卡号
	private String cvn2;
	private String bankcode;
	private String acctype;// 账户类型 0：本行卡；1：他行卡
	private String mobile;// 预留手机号
	private String isquickpay;// 是否快捷支付

	public BankCardEntity() {

	}

	public String getCardName() {
		return cardName;
	}

	public void setCardName(String cardName) {
		this.cardName = cardName;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getCardtype() {
		return cardtype;
	}

	public void setCardtype(String cardtype) {
		this.cardtype = cardtype;
	}

	public void setSeqid(int seqid) {
		this.seqid = seqid;
	}

	public void setExpired(String expired) {
		this.expired = expired;
	}

	public void setIsdefault(String isdefault) {
		this.isdefault = isdefault;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setIdtype(String idtype) {
		this.idtype = idtype;
	}

	public void setMemberno(int memberno) {
		this.memberno = memberno;
	}

	public void setOpenbankno(String openbankno) {
		this.openbankno = openbankno;
	}

	public String getAccountno() {
		return accountno;
	}

	public void setAccountno(String accountno) {
		this.accountno = accountno;
	}

	public void setCvn2(String cvn2) {
		this.cvn2 = cvn2;
	}

	public void setBankcode(String bankcode) {
		this.bankcode = bankcode;
	}

	public String getAcctype() {
		return acctype;
	}

	public void setAcctype(String acctype) {
		this.acctype = acctype;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setIsquickpay(String isquickpay) {
		this.isquickpay = isquickpay;
	}

}
