/*
 * Pairs a gym's id with its studio name.
 */
package com.weldaza.fma.model;

/**
 * One gym (studio) of the owner, as the init call lists it.
 */
public class Gym {

	private String gymId;
	private String studio;

	public String getGymId() {
		return gymId;
	}

	public void setGymId(String gymId) {
		this.gymId = gymId;
	}

	public String getStudio() {
		return studio;
	}

	public void setStudio(String studio) {
		this.studio = studio;
	}

	@Override
	public String toString() {
		// The studio name alone, so a list of gyms prints as names; it is null when no studio is
		// set.
		return studio;
	}
}
