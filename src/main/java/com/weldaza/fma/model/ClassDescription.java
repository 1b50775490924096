/*
 * A serializable description of a class or workshop: its name, HTML text, program and session
 * type. ClassData.getClassState reads its program's bookOnline flag to decide whether a class can
 * be booked in the app.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * What a class or workshop is: its name, HTML description and program.
 */
public class ClassDescription implements Serializable {

	private static final long serialVersionUID = 6800604428318735511L;

	private Integer id;
	private String name;
	/**
	 * HTML.
	 */
	private String description;
	/**
	 * May be null, in which case getClassState skips the bookable-online check.
	 */
	private Program program;
	private SessionType sessionType;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Program getProgram() {
		return program;
	}

	public void setProgram(Program program) {
		this.program = program;
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	public void setSessionType(SessionType sessionType) {
		this.sessionType = sessionType;
	}
}
