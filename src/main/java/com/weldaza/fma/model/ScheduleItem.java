/*
 * Holds one bookable slot: start and end times, the staff member, the session type and the
 * location.
 */
package com.weldaza.fma.model;

import java.util.Date;

/**
 * A bookable time of a staff member for an appointment of one session type.
 */
public class ScheduleItem {

	private Date startDateTime;
	/**
	 * The end time is given, not derived from the session type's default length.
	 */
	private Date endDateTime;
	private Staff staff;
	/**
	 * The kind of appointment the slot is for; its length in minutes may be null.
	 */
	private SessionType sessionType;
	private Location location;

	public Date getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(Date startDateTime) {
		this.startDateTime = startDateTime;
	}

	public Date getEndDateTime() {
		return endDateTime;
	}

	public void setEndDateTime(Date endDateTime) {
		this.endDateTime = endDateTime;
	}

	public Staff getStaff() {
		return staff;
	}

	public void setStaff(Staff staff) {
		this.staff = staff;
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	public void setSessionType(SessionType sessionType) {
		this.sessionType = sessionType;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}
