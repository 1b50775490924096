/*
 * Keeps the waitlist entries in a final list that starts empty and is filled through the getter.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's waitlist entries.
 */
public class GetWaitlistEntriesResponse extends BaseResponse {

	private final List<WaitlistEntry> waitlistEntries = new ArrayList<WaitlistEntry>();

	public List<WaitlistEntry> getWaitlistEntries() {
		return waitlistEntries;
	}
}
