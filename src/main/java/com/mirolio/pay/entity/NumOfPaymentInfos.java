/*
 * Mirrors an instalment-plan record with twenty-two text fields, from the plan, product and term
 * codes to the per-period amounts, the fee settings and the return code. Every field starts as an
 * empty string rather than null, so a getter returns "" for anything never set, and string
 * operations on it do not throw. The setters accept null and store it as given, which undoes that
 * default for the field concerned.
 */
package com.mirolio.pay.entity;

import java.io.Serializable;

public class NumOfPaymentInfos implements Serializable{
	/**
	 * The empty-string initialisers run for every instance, because the class relies on its
	 * implicit no-argument constructor.
	 */
	private String agingPlanCd = "";					//计划号
	private String agingPrdctCd  = "";      			//产品号		
	/**
	 * The term count is text. A caller doing arithmetic must parse it and treat "" as not set
	 * rather than as zero.
	 */
	private String agingTrm = "";       				//分期期数
	private String aplyCardNo = "";    	 				//银联分期卡号
	private String bnkCd = "";    	 					//银行代码  
	private String branchId = "";     					//机构号	
	private String bsnSeqNo = "";                       //业务流水号
	private String cnsmSysId = "";                      //系统号                   
	private String intAmt = "";                         //分期利息
	/**
	 * This amount and the fee fields below are Strings, so their precision and units are whatever
	 * the sender supplied. Nothing in this class rounds or checks them.
	 */
	private String moRepymtAmt = "";                    //每期分期金额
	private String pcdFeeFixAmt = "";                   //固定分期手续金额                                     		
	private String pcdFeeFlg = "";                      //分期手续费计提标示		
	private String pcdFeeRate = "";                     //手续费固定比例
	/**
	 * The next field is a flag that records whether this per-period rate was entered. The class
	 * itself does not enforce any link between the two fields.
	 */
	private String perInstlPnpAmrzRate = "";            //每期分期本金摊销比率
	private String perInstlPnpRateEtrFlg = "";          //每期分期本金比例是否录入
	private String perInstlRpyPcdFee = "";        		//每期分期手续费
	/**
	 * Defaults to "" like every other field, so an empty value cannot be told apart from a return
	 * code that was explicitly set to "".
	 */
	private String retCd = "";         					//返回码
	private String rsrvFld = "";               			//保留域
	private String tlrNo = "";      					//操作员
	private String totPrdcFee = "";        				//手续费总金额
	private String trlOpt = "";      					//前台渠道   
	private String txnTp = ""; 			           		//交易类型
	
	public String getAgingPlanCd() {
		return agingPlanCd;
	}
	public void setAgingPlanCd(String agingPlanCd) {
		this.agingPlanCd = agingPlanCd;
	}
	public String getAgingPrdctCd() {
		return agingPrdctCd;
	}
	public void setAgingPrdctCd(String agingPrdctCd) {
		this.agingPrdctCd = agingPrdctCd;
	}
	public String getAgingTrm() {
		return agingTrm;
	}
	public void setAgingTrm(String agingTrm) {
		this.agingTrm = agingTrm;
	}
	public String getAplyCardNo() {
		return aplyCardNo;
	}
	public void setAplyCardNo(String aplyCardNo) {
		this.aplyCardNo = aplyCardNo;
	}
	public String getBnkCd() {
		return bnkCd;
	}
	public void setBnkCd(String bnkCd) {
		this.bnkCd = bnkCd;
	}
	public String getBranchId() {
		return branchId;
	}
	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}
	public String getBsnSeqNo() {
		return bsnSeqNo;
	}
	public void setBsnSeqNo(String bsnSeqNo) {
		this.bsnSeqNo = bsnSeqNo;
	}
	public String getCnsmSysId() {
		return cnsmSysId;
	}
	public void setCnsmSysId(String cnsmSysId) {
		this.cnsmSysId = cnsmSysId;
	}
	public String getIntAmt() {
		return intAmt;
	}
	public void setIntAmt(String intAmt) {
		this.intAmt = intAmt;
	}
	public String getMoRepymtAmt() {
		return moRepymtAmt;
	}
	public void setMoRepymtAmt(String moRepymtAmt) {
		this.moRepymtAmt = moRepymtAmt;
	}
	public String getPcdFeeFixAmt() {
		return pcdFeeFixAmt;
	}
	public void setPcdFeeFixAmt(String pcdFeeFixAmt) {
		this.pcdFeeFixAmt = pcdFeeFixAmt;
	}
	public String getPcdFeeFlg() {
		return pcdFeeFlg;
	}
	public void setPcdFeeFlg(String pcdFeeFlg) {
		this.pcdFeeFlg = pcdFeeFlg;
	}
	public String getPcdFeeRate() {
		return pcdFeeRate;
	}
	public void setPcdFeeRate(String pcdFeeRate) {
		this.pcdFeeRate = pcdFeeRate;
	}
	public String getPerInstlPnpAmrzRate() {
		return perInstlPnpAmrzRate;
	}
	public void setPerInstlPnpAmrzRate(String perInstlPnpAmrzRate) {
		this.perInstlPnpAmrzRate = perInstlPnpAmrzRate;
	}
	public String getPerInstlPnpRateEtrFlg() {
		return perInstlPnpRateEtrFlg;
	}
	public void setPerInstlPnpRateEtrFlg(String perInstlPnpRateEtrFlg) {
		this.perInstlPnpRateEtrFlg = perInstlPnpRateEtrFlg;
	}
	public String getPerInstlRpyPcdFee() {
		return perInstlRpyPcdFee;
	}
	public void setPerInstlRpyPcdFee(String perInstlRpyPcdFee) {
		this.perInstlRpyPcdFee = perInstlRpyPcdFee;
	}
	public String getRetCd() {
		return retCd;
	}
	public void setRetCd(String retCd) {
		this.retCd = retCd;
	}
	public String getRsrvFld() {
		return rsrvFld;
	}
	public void setRsrvFld(String rsrvFld) {
		this.rsrvFld = rsrvFld;
	}
	public String getTlrNo() {
		return tlrNo;
	}
	public void setTlrNo(String tlrNo) {
		this.tlrNo = tlrNo;
	}
	public String getTotPrdcFee() {
		return totPrdcFee;
	}
	public void setTotPrdcFee(String totPrdcFee) {
		this.totPrdcFee = totPrdcFee;
	}
	public String getTrlOpt() {
		return trlOpt;
	}
	public void setTrlOpt(String trlOpt) {
		this.trlOpt = trlOpt;
	}
	public String getTxnTp() {
		return txnTp;
	}
	public void setTxnTp(String txnTp) {
		this.txnTp = txnTp;
	}
	
}
