/*
 * Carries the fields of one instalment-payment message, from the return code and the bank and
 * branch identifiers to the period count, the instalment amount and the fee and interest figures.
 * The class declares no constructor, so the implicit one leaves every field null until a setter
 * runs, and each getter returns only what was last set. All values are Strings, amounts and rates
 * included, so callers must parse them and handle null or non-numeric text themselves. Unlike the
 * other entity classes in this package, it does not implement Serializable.
 */
package com.mirolio.pay.entity;

public class NumOfPaymentInfoVo {
	private String retCode;//返回码
	private String bnkNbr;//银行代码
	private String source;//源代码
	private String brn_no;//机构号
	private String ope_no;//操作员
	private String seqno;//流水号
	private String cardNbr;//还贷卡号
	private String opt;//渠道
	private String credNo;//证件号码
	private String prodId;//产品代码
	/**
	 * Kept as text, so a caller that treats it as a count must parse it. The getter returns null
	 * while the field is unset.
	 */
	private String nbr_mths;//期数
	private String instal_amt;//分期金额
	/**
	 * This total is held as text. Nothing here checks it against the single-period fee and
	 * interest fields below.
	 */
	private String fee_amt;//手续费总额
	private String fee_flag;//是否手续费是否提前计算标识
	private String instl_flag;//是否新增分期标识
	private String instl_pcnt;//保留字段
	private String fee_fix;//固定分期手续费
	/**
	 * The rate is text as well, so this class does not fix whether it is written as a fraction or
	 * a percentage.
	 */
	private String fee_pcnt;//分期手续费率
	private String fee_instl;//单期分期手续费
	private String int_amt;//单期分期利息
	private String retain;//保留字段
	/**
	 * Stored and returned unchanged; nothing in the class restricts its values.
	 */
	private String trsType;
	
	
	public String getTrsType() {
		return trsType;
	}
	public void setTrsType(String trsType) {
		this.trsType = trsType;
	}
	public String getRetCode() {
		return retCode;
	}
	public void setRetCode(String retCode) {
		this.retCode = retCode;
	}
	public String getBnkNbr() {
		return bnkNbr;
	}
	public void setBnkNbr(String bnkNbr) {
		this.bnkNbr = bnkNbr;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getBrn_no() {
		return brn_no;
	}
	public void setBrn_no(String brn_no) {
		this.brn_no = brn_no;
	}
	public String getOpe_no() {
		return ope_no;
	}
	public void setOpe_no(String ope_no) {
		this.ope_no = ope_no;
	}
	public String getSeqno() {
		return seqno;
	}
	public void setSeqno(String seqno) {
		this.seqno = seqno;
	}
	public String getCardNbr() {
		return cardNbr;
	}
	public void setCardNbr(String cardNbr) {
		this.cardNbr = cardNbr;
	}
	public String getOpt() {
		return opt;
	}
	public void setOpt(String opt) {
		this.opt = opt;
	}
	public String getCredNo() {
		return credNo;
	}
	public void setCredNo(String credNo) {
		this.credNo = credNo;
	}
	public String getProdId() {
		return prodId;
	}
	public void setProdId(String prodId) {
		this.prodId = prodId;
	}
	public String getNbr_mths() {
		return nbr_mths;
	}
	public void setNbr_mths(String nbr_mths) {
		this.nbr_mths = nbr_mths;
	}
	public String getInstal_amt() {
		return instal_amt;
	}
	public void setInstal_amt(String instal_amt) {
		this.instal_amt = instal_amt;
	}
	public String getFee_amt() {
		return fee_amt;
	}
	public void setFee_amt(String fee_amt) {
		this.fee_amt = fee_amt;
	}
	public String getFee_flag() {
		return fee_flag;
	}
	public void setFee_flag(String fee_flag) {
		this.fee_flag = fee_flag;
	}
	public String getInstl_flag() {
		return instl_flag;
	}
	public void setInstl_flag(String instl_flag) {
		this.instl_flag = instl_flag;
	}
	public String getInstl_pcnt() {
		return instl_pcnt;
	}
	public void setInstl_pcnt(String instl_pcnt) {
		this.instl_pcnt = instl_pcnt;
	}
	public String getFee_fix() {
		return fee_fix;
	}
	public void setFee_fix(String fee_fix) {
		this.fee_fix = fee_fix;
	}
	public String getFee_pcnt() {
		return fee_pcnt;
	}
	public void setFee_pcnt(String fee_pcnt) {
		this.fee_pcnt = fee_pcnt;
	}
	public String getFee_instl() {
		return fee_instl;
	}
	public void setFee_instl(String fee_instl) {
		this.fee_instl = fee_instl;
	}
	public String getInt_amt() {
		return int_amt;
	}
	public void setInt_amt(String int_amt) {
		this.int_amt = int_amt;
	}
	public String getRetain() {
		return retain;
	}
	public void setRetain(String retain) {
		this.retain = retain;
	}
	
	
	
	
	
	
	

}
