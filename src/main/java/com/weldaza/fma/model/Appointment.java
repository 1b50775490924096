/*
 * A serializable appointment with its times, status, notes and the staff member, session type and
 * location it belongs to. Every field is set through a plain setter, except that setNotes turns
 * null into "" to keep notes non-null.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * An appointment: a session of one session type with one staff member at a time.
 */
public class Appointment implements Serializable {

	private static final long serialVersionUID = 4377272267181357578L;

	/**
	 * Boxed, so it stays null until an id is set.
	 */
	private Integer id;
	/**
	 * "Booked" or "Cancelled".
	 */
	private String status;
	private Date startDateTime;
	private Date endDateTime;
	/**
	 * Never null: the booking message escapes it.
	 */
	private String notes = "";
	private Staff staff;
	private SessionType sessionType;
	private Location location;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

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

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		// Null becomes "", so getNotes never returns null, whatever callers pass.
		this.notes = notes == null ? "" : notes;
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
