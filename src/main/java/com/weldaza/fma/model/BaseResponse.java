/*
 * A booking API result's status, error code and message. Only the exact status "Success" counts as
 * success, so a missing status counts as failure. getHumanizedMessageResource picks the user
 * message from the code, and BookingResponse overrides it to look at its items as well.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.R;

/**
 * What every booking API result carries: its status, error code and message. The error code 602
 * means the client has no service that pays for what was to be booked.
 */
public class BaseResponse {

	public static final String STATUS_SUCCESS = "Success";
	public static final int ERROR_CODE_NO_PAYMENT_OPTION = 602;

	private String status;
	private int errorCode;
	private String message;

	public boolean isSuccess() {
		// The constant comes first, so a null status gives false instead of throwing.
		return STATUS_SUCCESS.equals(status);
	}

	/**
	 * The string resource that explains the failure to the user, or R.string.empty_message when
	 * none fits (the caller then shows the server's message).
	 */
	public int getHumanizedMessageResource() {
		// The code is only checked on failure, so a success carrying code 602 still gets the empty
		// message.
		if (!isSuccess() && errorCode == ERROR_CODE_NO_PAYMENT_OPTION) {
			return R.string.class_error_no_payment_options;
		}
		return R.string.empty_message;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [status=" + status + ", errorCode=" + errorCode
				+ ", message=" + message + "]";
	}
}
