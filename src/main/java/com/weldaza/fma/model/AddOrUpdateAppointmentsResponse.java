/*
 * Names BookingResponse's item list for appointments, returning the parent's own list.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * The booked or cancelled appointment, or on failure the asked one with its error.
 */
public class AddOrUpdateAppointmentsResponse extends BookingResponse<Appointment> {

	public List<Appointment> getAppointments() {
		return getItems();
	}
}
