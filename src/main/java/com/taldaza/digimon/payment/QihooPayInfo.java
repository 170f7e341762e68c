/*
 * A mutable holder for the fields of one pay order, all kept as text, so a money amount or
 * exchange rate stays in whatever string form the caller set. Each setter stores its argument as
 * given, with no parsing or check, and any field never set reads as null. One instance can serve
 * several orders in turn, with reset between them.
 */
package com.taldaza.digimon.payment;

// One pay order, as the SDK's pay screen takes it.
public class QihooPayInfo {

	/**
	 * Every field starts as null, and only its setter or reset changes it afterwards.
	 */
	private String accessToken;
	private String qihooUserId;
	/**
	 * Held as a string, not a number, so the units and format are whatever the caller passes;
	 * nothing here rejects a null, empty or non-numeric amount.
	 */
	private String moneyAmount;
	private String appName;
	private String appUserName;
	private String appUserId;
	private String productName;
	private String productId;
	private String notifyUri;
	private String exchangeRate;
	private String appExt1;
	private String appExt2;
	private String appOrderId;

	// Clears every field, so that nothing of the last order carries over.
	public void reset() {
		// The order of these assignments does not matter; each field is cleared independently, so
		// a getter called after reset returns null until its setter runs again.
		accessToken = null;
		qihooUserId = null;
		moneyAmount = null;
		appName = null;
		appUserName = null;
		appUserId = null;
		productName = null;
		productId = null;
		notifyUri = null;
		exchangeRate = null;
		appExt1 = null;
		appExt2 = null;
		appOrderId = null;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setQihooUserId(String qihooUserId) {
		this.qihooUserId = qihooUserId;
	}

	public String getQihooUserId() {
		return qihooUserId;
	}

	public void setMoneyAmount(String moneyAmount) {
		this.moneyAmount = moneyAmount;
	}

	public String getMoneyAmount() {
		return moneyAmount;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppUserName(String appUserName) {
		this.appUserName = appUserName;
	}

	public String getAppUserName() {
		return appUserName;
	}

	public void setAppUserId(String appUserId) {
		this.appUserId = appUserId;
	}

	public String getAppUserId() {
		return appUserId;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}

	public void setNotifyUri(String notifyUri) {
		this.notifyUri = notifyUri;
	}

	public String getNotifyUri() {
		return notifyUri;
	}

	public void setExchangeRate(String exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public void setAppExt1(String appExt1) {
		this.appExt1 = appExt1;
	}

	public String getAppExt1() {
		return appExt1;
	}

	public void setAppExt2(String appExt2) {
		this.appExt2 = appExt2;
	}

	public String getAppExt2() {
		return appExt2;
	}

	public void setAppOrderId(String appOrderId) {
		this.appOrderId = appOrderId;
	}

	public String getAppOrderId() {
		return appOrderId;
	}
}
