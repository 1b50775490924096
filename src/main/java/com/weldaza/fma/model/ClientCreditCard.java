/*
 * Holds a stored card as plain strings: the card type, the last four digits, and the expiry month
 * and year, each read and written through its own getter and setter.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * The card a client has stored, shown by its type, last four digits and expiry.
 */
public class ClientCreditCard implements Serializable {

	/**
	 * Fixed so that serialized cards stay readable; changing it makes older serialized forms fail
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = 7949115231641475922L;

	private String cardType;
	/**
	 * Held as text, so leading zeros such as "0042" are kept.
	 */
	private String lastFour;
	/**
	 * Month and year are kept as given, with no check of range or format.
	 */
	private String expMonth;
	private String expYear;

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getLastFour() {
		return lastFour;
	}

	public void setLastFour(String lastFour) {
		this.lastFour = lastFour;
	}

	public String getExpMonth() {
		return expMonth;
	}

	public void setExpMonth(String expMonth) {
		this.expMonth = expMonth;
	}

	public String getExpYear() {
		return expYear;
	}

	public void setExpYear(String expYear) {
		this.expYear = expYear;
	}
}
