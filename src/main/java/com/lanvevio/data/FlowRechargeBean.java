/*
 * Holds one data plan's name, pay amount, price and operator code, all kept as strings exactly as
 * set, with a getter and setter for each and no checks or conversions.
 */
package com.lanvevio.data;

/**
 * 流量套餐, 由 findFlow.act 返回的 JSON 填充
 */
public class FlowRechargeBean {
	private String flowPackageName;
	private String payMoney;
	private String price;
	private String operatorCode;

	public String getFlowPackageName() {
		return flowPackageName;
	}

	public void setFlowPackageName(String flowPackageName) {
		this.flowPackageName = flowPackageName;
	}

	public String getPayMoney() {
		return payMoney;
	}

	public void setPayMoney(String payMoney) {
		this.payMoney = payMoney;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getOperatorCode() {
		return operatorCode;
	}

	public void setOperatorCode(String operatorCode) {
		this.operatorCode = operatorCode;
	}
}
