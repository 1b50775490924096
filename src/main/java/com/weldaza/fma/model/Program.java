/*
 * Describes a program by id and name, with its schedule type and whether it can be booked online.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * The program a class description or service belongs to.
 */
public class Program implements Serializable {

	private static final long serialVersionUID = 4965455829927055868L;

	private Integer id;
	private String name;
	/**
	 * "Class" for regular classes, "Enrollment" for workshop programs.
	 */
	private String scheduleType;
	/**
	 * False when the program's classes can't be booked in the app; null counts as true.
	 */
	private Boolean bookOnline;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getScheduleType() {
		return scheduleType;
	}

	public void setScheduleType(String scheduleType) {
		this.scheduleType = scheduleType;
	}

	/**
	 * Boxed: a null must be treated as true, and unboxing it directly would throw
	 * NullPointerException, so compare with Boolean.FALSE.
	 */
	public Boolean getBookOnline() {
		return bookOnline;
	}

	public void setBookOnline(Boolean bookOnline) {
		this.bookOnline = bookOnline;
	}
}
