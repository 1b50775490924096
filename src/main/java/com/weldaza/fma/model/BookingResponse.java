/*
 * Collects the items of a booking answer in arrival order, keeps a separate list of those refused
 * with code 602, and pools the error messages of all items. Subclasses expose the lists under
 * their own names. getMergedErrorMessages and getHumanizedMessageResource turn the collected
 * errors into what the user sees.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a booking call (classes, enrollments, appointments): the items the server sent back,
 * each of which may carry its own error code and messages when the booking failed.
 */
public class BookingResponse<T> extends BaseResponse {

	private final List<T> items = new ArrayList<T>();
	private final List<T> itemsNeedingPayment = new ArrayList<T>();
	private final List<String> errorMessages = new ArrayList<String>();

	/**
	 * Adds an item of the answer; errorCode is null for an item that was booked.
	 */
	public void addItem(T item, Integer errorCode, List<String> messages) {
		items.add(item);
		// The null check comes before unboxing, so a booked item with a null code never throws.
		// Code 602 puts the item in both lists; any other code puts it only in items.
		if (errorCode != null && errorCode == ERROR_CODE_NO_PAYMENT_OPTION) {
			itemsNeedingPayment.add(item);
		}
		if (messages != null) {
			errorMessages.addAll(messages);
		}
	}

	protected List<T> getItems() {
		return items;
	}

	protected List<T> getItemsNeedingPayment() {
		return itemsNeedingPayment;
	}

	/**
	 * The error messages of the failed items, one a line, or the result's message when the items
	 * carry none.
	 */
	public String getMergedErrorMessages() {
		if (errorMessages.isEmpty()) {
			// A result with no item messages and no message gives "" rather than null.
			return getMessage() == null ? "" : getMessage();
		}
		StringBuilder merged = new StringBuilder();
		for (String message : errorMessages) {
			// The separator goes before every message after the first, so ["A", "B"] gives "A\nB"
			// with no trailing newline.
			if (merged.length() > 0) {
				merged.append('\n');
			}
			merged.append(message);
		}
		return merged.toString();
	}

	@Override
	public int getHumanizedMessageResource() {
		// This item check catches answers where only the items carry code 602, not the result
		// itself.
		if (!isSuccess() && !itemsNeedingPayment.isEmpty()) {
			return R.string.class_error_no_payment_options;
		}
		return super.getHumanizedMessageResource();
	}
}
