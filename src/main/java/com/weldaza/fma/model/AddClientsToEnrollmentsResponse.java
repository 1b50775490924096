/*
 * Names BookingResponse's item list for workshop enrollments, returning the parent's own list.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * The workshops the client was enrolled in, or on failure the asked ones with their errors.
 */
public class AddClientsToEnrollmentsResponse extends BookingResponse<ClassSchedule> {

	public List<ClassSchedule> getEnrollments() {
		return getItems();
	}
}
