/*
 * Keeps the workshop schedules in a final list that starts empty and is filled through the getter.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The workshops (enrollments) of the coming year.
 */
public class GetEnrollmentsResponse extends BaseResponse {

	private final List<ClassSchedule> enrollments = new ArrayList<ClassSchedule>();

	public List<ClassSchedule> getEnrollments() {
		return enrollments;
	}
}
