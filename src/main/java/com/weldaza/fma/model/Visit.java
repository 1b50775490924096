/*
 * Records one booked class or appointment: what and when it is, who teaches it, where it takes
 * place, the client who booked it, and whether it is confirmed.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A class (or appointment) the client booked. It is confirmed when a client service pays for it.
 */
public class Visit implements Serializable {

	private static final long serialVersionUID = 2410813238213486262L;

	/**
	 * The id of the class the visit books; boxed, so it is null for a visit with no class id.
	 */
	private Integer classID;
	/**
	 * HTML.
	 */
	private String name;
	private Date startDateTime;
	private Date endDateTime;
	private Staff staff;
	private Location location;
	private Client client;
	/**
	 * Primitive, so a visit whose flag was never set reads as unconfirmed; the getter and setter
	 * are isConfirmed and setConfirmed, without a second "is".
	 */
	private boolean isConfirmed;

	public Integer getClassID() {
		return classID;
	}

	public void setClassID(Integer classID) {
		this.classID = classID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public Staff getStaff() {
		return staff;
	}

	public void setStaff(Staff staff) {
		this.staff = staff;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public boolean isConfirmed() {
		return isConfirmed;
	}

	public void setConfirmed(boolean isConfirmed) {
		this.isConfirmed = isConfirmed;
	}
}
