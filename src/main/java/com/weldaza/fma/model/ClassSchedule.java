/*
 * A serializable weekly schedule: a date range, a time of day and seven weekday flags.
 * getDaysOfWeekString walks the Monday-first WEEK array and asks isDay about each flag. It names
 * each flagged day by formatting a Calendar moved to that weekday. The result is an ordered map
 * from the short name to the Calendar day number. Every other field is a plain value set through
 * its setter.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A weekly schedule: a workshop (enrollment), or the schedule a class comes from. It runs on the
 * flagged weekdays from its start date to its end date.
 */
public class ClassSchedule implements Serializable {

	private static final long serialVersionUID = 2377186329440128615L;

	/**
	 * Monday first, as the app lists weekdays.
	 */
	private static final int[] WEEK = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
			Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };

	private Integer id;
	private Boolean isAvailable;
	private ClassDescription classDescription;
	private Staff staff;
	private Location location;
	private Date startDate;
	private Date endDate;
	/**
	 * Only the time of day counts; null when not decided.
	 */
	private Date startTime;
	private Date endTime;
	/**
	 * Primitive, so a flag that is never set reads as false and leaves the day out of the map.
	 */
	private boolean dayMonday;
	private boolean dayTuesday;
	private boolean dayWednesday;
	private boolean dayThursday;
	private boolean dayFriday;
	private boolean daySaturday;
	private boolean daySunday;

	/**
	 * The flagged weekdays, Monday first: each key is the weekday's short name as
	 * String.format("%ta", date) gives it in the default locale, each value its
	 * Calendar.DAY_OF_WEEK number.
	 */
	public Map<String, Integer> getDaysOfWeekString() {
		// LinkedHashMap keeps insertion order, so the result follows WEEK; with no flag set it is
		// empty.
		Map<String, Integer> days = new LinkedHashMap<String, Integer>();
		// Starts at the current date and time; setting DAY_OF_WEEK moves it within the same week,
		// and only the weekday name of the result is used.
		Calendar calendar = Calendar.getInstance();
		for (int day : WEEK) {
			if (isDay(day)) {
				calendar.set(Calendar.DAY_OF_WEEK, day);
				// With Monday and Thursday flagged and an English default locale, the result is
				// {"Mon"=2, "Thu"=5}.
				days.put(String.format("%ta", calendar.getTime()), day);
			}
		}
		return days;
	}

	private boolean isDay(int dayOfWeek) {
		switch (dayOfWeek) {
		case Calendar.MONDAY:
			return dayMonday;
		case Calendar.TUESDAY:
			return dayTuesday;
		case Calendar.WEDNESDAY:
			return dayWednesday;
		case Calendar.THURSDAY:
			return dayThursday;
		case Calendar.FRIDAY:
			return dayFriday;
		case Calendar.SATURDAY:
			return daySaturday;
		// Every number not matched above, including Calendar.SUNDAY, reads the Sunday flag.
		default:
			return daySunday;
		}
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Boolean getIsAvailable() {
		return isAvailable;
	}

	public void setIsAvailable(Boolean isAvailable) {
		this.isAvailable = isAvailable;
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

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public boolean getDayMonday() {
		return dayMonday;
	}

	public void setDayMonday(boolean dayMonday) {
		this.dayMonday = dayMonday;
	}

	public boolean getDayTuesday() {
		return dayTuesday;
	}

	public void setDayTuesday(boolean dayTuesday) {
		this.dayTuesday = dayTuesday;
	}

	public boolean getDayWednesday() {
		return dayWednesday;
	}

	public void setDayWednesday(boolean dayWednesday) {
		this.dayWednesday = dayWednesday;
	}

	public boolean getDayThursday() {
		return dayThursday;
	}

	public void setDayThursday(boolean dayThursday) {
		this.dayThursday = dayThursday;
	}

	public boolean getDayFriday() {
		return dayFriday;
	}

	public void setDayFriday(boolean dayFriday) {
		this.dayFriday = dayFriday;
	}

	public boolean getDaySaturday() {
		return daySaturday;
	}

	public void setDaySaturday(boolean daySaturday) {
		this.daySaturday = daySaturday;
	}

	public boolean getDaySunday() {
		return daySunday;
	}

	public void setDaySunday(boolean daySunday) {
		this.daySunday = daySunday;
	}
}
