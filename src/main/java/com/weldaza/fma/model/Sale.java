/*
 * Carries the date and time of one sale.
 */
package com.weldaza.fma.model;

import java.util.Date;

/**
 * One sale of a client's purchases.
 */
public class Sale {

	private Date saleDateTime;

	public Date getSaleDateTime() {
		return saleDateTime;
	}

	public void setSaleDateTime(Date saleDateTime) {
		this.saleDateTime = saleDateTime;
	}
}
