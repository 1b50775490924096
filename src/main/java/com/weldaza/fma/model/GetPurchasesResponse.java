/*
 * Keeps the purchase lines in a final list that starts empty and is filled through the getter.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's purchases of a period, newest first.
 */
public class GetPurchasesResponse extends BaseResponse {

	private final List<SaleItem> purchases = new ArrayList<SaleItem>();

	public List<SaleItem> getPurchases() {
		return purchases;
	}
}
