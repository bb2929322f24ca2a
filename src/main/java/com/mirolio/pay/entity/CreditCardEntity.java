/*
 * Holds one installment choice as two display strings, set through setters only; no getters are
 * declared.
 */
package com.mirolio.pay.entity;

/**
 * 信用卡分期选项：name 为每期金额与期数（如“116.33元*3期”），type 为手续费与费率说明。
 */
public class CreditCardEntity {

	private String name;// 每期金额*期数
	private String type;// 手续费、费率说明

	public CreditCardEntity() {

	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

}
