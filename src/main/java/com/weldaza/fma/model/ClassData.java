/*
 * A serializable class occurrence: its times, capacity, booking count, the signed-in client's
 * reservation and waitlist flags, its description, staff, location, booked clients and visits.
 * getClassState folds these into one ClassRowState for the list row. It checks its rules in a
 * fixed order, so an earlier rule always wins. The Boolean flags may be null, and the state logic
 * treats null as not stated rather than as false. clients starts empty and has no setter, while
 * visits stays null until setVisits is called.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One class on one day, with its capacity and whether the signed-in client is booked in it or on
 * its waitlist.
 */
public class ClassData implements Serializable {

	private static final long serialVersionUID = 4660911406394571370L;

	/**
	 * How a class row is shown. The order is fixed: the list adapter uses the ordinals as view
	 * types.
	 */
	public enum ClassRowState {
		/**
		 * Adding a value anywhere but the end shifts the ordinals of the values after it.
		 */
		NotAvailable, NotBookable, Reserved, Waitlisted, FullyAllocated, FullyAllocatedWithWaitlist, Available
	}

	private Integer id;
	private Integer classScheduleId;
	private Date startDateTime;
	private Date endDateTime;
	private Boolean isCanceled;
	private Boolean isAvailable;
	/**
	 * Primitive, so a missing value reads as false, meaning not booked.
	 */
	private boolean isReservation;
	private boolean isWaitlisted;
	private Boolean isWaitlistAvailable;
	private boolean substitute;
	private Integer maxCapacity;
	private Integer totalBooked;
	private ClassDescription classDescription;
	private Staff staff;
	private Location location;
	/**
	 * Starts empty and is never replaced, so getClients never returns null.
	 */
	private List<Client> clients = new ArrayList<Client>();
	private List<Visit> visits;

	/**
	 * The first rule that matches: canceled or not available, booked by the client, on the
	 * client's waitlist, program not bookable online, full (with or without a waitlist), else
	 * available.
	 */
	public ClassRowState getClassState() {
		// Only an explicit true for canceled or an explicit false for available hides the class;
		// null in both passes on.
		if (Boolean.TRUE.equals(isCanceled) || Boolean.FALSE.equals(isAvailable)) {
			return ClassRowState.NotAvailable;
		}
		// The client's own booking and waitlist are checked before bookability and capacity, so a
		// reservation in a full class still shows as Reserved.
		if (isReservation) {
			return ClassRowState.Reserved;
		}
		if (isWaitlisted) {
			return ClassRowState.Waitlisted;
		}
		Program program = classDescription == null ? null : classDescription.getProgram();
		// A program whose bookOnline is null counts as bookable; only an explicit false blocks
		// booking.
		if (program != null && Boolean.FALSE.equals(program.getBookOnline())) {
			return ClassRowState.NotBookable;
		}
		// The class is full once bookings reach capacity: 20 or 21 of 20 is full, while 19 of 20
		// is available. If either count is null, the capacity check is skipped.
		if (maxCapacity != null && totalBooked != null && totalBooked >= maxCapacity) {
			// A null waitlist flag counts as no waitlist.
			return Boolean.TRUE.equals(isWaitlistAvailable) ? ClassRowState.FullyAllocatedWithWaitlist
					: ClassRowState.FullyAllocated;
		}
		return ClassRowState.Available;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getClassScheduleId() {
		return classScheduleId;
	}

	public void setClassScheduleId(Integer classScheduleId) {
		this.classScheduleId = classScheduleId;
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

	public Boolean getIsCanceled() {
		return isCanceled;
	}

	public void setIsCanceled(Boolean isCanceled) {
		this.isCanceled = isCanceled;
	}

	public Boolean getIsAvailable() {
		return isAvailable;
	}

	public void setIsAvailable(Boolean isAvailable) {
		this.isAvailable = isAvailable;
	}

	public boolean getIsReservation() {
		return isReservation;
	}

	public void setIsReservation(boolean isReservation) {
		this.isReservation = isReservation;
	}

	public boolean getIsWaitlisted() {
		return isWaitlisted;
	}

	public void setIsWaitlisted(boolean isWaitlisted) {
		this.isWaitlisted = isWaitlisted;
	}

	public Boolean getIsWaitlistAvailable() {
		return isWaitlistAvailable;
	}

	public void setIsWaitlistAvailable(Boolean isWaitlistAvailable) {
		this.isWaitlistAvailable = isWaitlistAvailable;
	}

	public boolean getSubstitute() {
		return substitute;
	}

	public void setSubstitute(boolean substitute) {
		this.substitute = substitute;
	}

	public Integer getMaxCapacity() {
		return maxCapacity;
	}

	public void setMaxCapacity(Integer maxCapacity) {
		this.maxCapacity = maxCapacity;
	}

	public Integer getTotalBooked() {
		return totalBooked;
	}

	public void setTotalBooked(Integer totalBooked) {
		this.totalBooked = totalBooked;
	}

	public ClassDescription getClassDescription() {
		return classDescription;
	}

	public void setClassDescription(ClassDescription classDescription) {
		this.classDescription = classDescription;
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

	/**
	 * The clients booked by the call that returned this class; empty for a schedule listing.
	 */
	public List<Client> getClients() {
		return clients;
	}

	public List<Visit> getVisits() {
		return visits;
	}

	public void setVisits(List<Visit> visits) {
		this.visits = visits;
	}
}
