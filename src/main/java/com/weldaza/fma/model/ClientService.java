/*
 * Describes one purchased service: its name, payment and expiry dates, how many sessions were
 * bought and remain, and whether it is usable now.
 */
package com.weldaza.fma.model;

import java.util.Date;

/**
 * A service the client bought (e.g. a class pass) with its sessions and dates.
 */
public class ClientService {

	private String name;
	private Date paymentDate;
	/**
	 * Null when never set; no date is checked against the payment date.
	 */
	private Date expirationDate;
	/**
	 * Sessions bought.
	 */
	private Integer count;
	/**
	 * Sessions left.
	 */
	private Integer remaining;
	/**
	 * Usable now.
	 */
	private boolean current;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getPaymentDate() {
		return paymentDate;
	}

	public void setPaymentDate(Date paymentDate) {
		this.paymentDate = paymentDate;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public Integer getRemaining() {
		return remaining;
	}

	public void setRemaining(Integer remaining) {
		this.remaining = remaining;
	}

	/**
	 * The flag is a primitive, so a service whose flag was never set reads as not current, unlike
	 * count and remaining, which read as null.
	 */
	public boolean getCurrent() {
		return current;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}
}
