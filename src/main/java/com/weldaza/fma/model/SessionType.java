/*
 * Names a session type by id and name, with its default length in minutes.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A kind of session, e.g. the kind of an appointment.
 */
public class SessionType implements Serializable {

	private static final long serialVersionUID = 7419791814697910503L;

	private Integer id;
	private String name;
	/**
	 * Length of a session in minutes; may be null.
	 */
	private Integer defaultTimeLength;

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

	public Integer getDefaultTimeLength() {
		return defaultTimeLength;
	}

	public void setDefaultTimeLength(Integer defaultTimeLength) {
		this.defaultTimeLength = defaultTimeLength;
	}
}
