/*
 * Carries the init answer: a status telling start-up what to do, the owner's gyms, and, when there
 * is exactly one gym, that gym's full info; else the info is null.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * The init answer: the owner's gyms and what start-up does with them.
 */
public class InitResponse {

	/**
	 * HAS_EXACTLY_A_GYM is the only status for which the first gym of the list is used and its
	 * info fetched.
	 */
	public enum Status {
		API_USER_DISABLED, HAS_MANY_GYMS, HAS_EXACTLY_A_GYM, NO_GYMS_AVAILABLE
	}

	private Status status;
	private List<Gym> gyms;
	private GymInfo contact;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public List<Gym> getGyms() {
		return gyms;
	}

	public void setGyms(List<Gym> gyms) {
		this.gyms = gyms;
	}

	/**
	 * The info of the gym to use when there is exactly one, else null.
	 */
	public GymInfo getContact() {
		return contact;
	}

	public void setContact(GymInfo contact) {
		this.contact = contact;
	}

	@Override
	public String toString() {
		// Prints the status and the gym list, whose elements print as studio names.
		return status + " " + gyms;
	}
}
