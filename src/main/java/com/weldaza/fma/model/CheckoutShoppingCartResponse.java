/*
 * A checkout result whose lists are created on the first add of each kind. A getter therefore
 * returns null, not an empty list, when nothing of that kind was booked. Items keep the order in
 * which they were added.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A checkout's result with what the cart booked. Each list is null when the cart booked nothing of
 * its kind (callers test for null only).
 */
public class CheckoutShoppingCartResponse extends BaseResponse {

	private List<ClassData> classes;
	private List<Appointment> appointments;
	private List<ClassSchedule> enrollments;

	public List<ClassData> getClasses() {
		return classes;
	}

	public void addClass(ClassData classData) {
		// The list is created lazily to keep the rule that null means none booked.
		if (classes == null) {
			classes = new ArrayList<ClassData>();
		}
		classes.add(classData);
	}

	public List<Appointment> getAppointments() {
		return appointments;
	}

	public void addAppointment(Appointment appointment) {
		if (appointments == null) {
			appointments = new ArrayList<Appointment>();
		}
		appointments.add(appointment);
	}

	public List<ClassSchedule> getEnrollments() {
		return enrollments;
	}

	public void addEnrollment(ClassSchedule enrollment) {
		if (enrollments == null) {
			enrollments = new ArrayList<ClassSchedule>();
		}
		enrollments.add(enrollment);
	}
}
