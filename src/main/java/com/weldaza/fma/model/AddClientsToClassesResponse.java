/*
 * Names BookingResponse's two item lists for a class booking. The getters return the parent's own
 * lists, not copies.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * The classes the client was added to, or on failure the asked classes with their errors.
 */
public class AddClientsToClassesResponse extends BookingResponse<ClassData> {

	public List<ClassData> getClasses() {
		return getItems();
	}

	/**
	 * The classes that failed because the client has no service that pays for them.
	 */
	public List<ClassData> getClassesWithNeedsPaymentError() {
		return getItemsNeedingPayment();
	}
}
