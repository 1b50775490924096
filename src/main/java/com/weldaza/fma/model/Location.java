/*
 * Names a place: an id with a name and two address lines.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * Where a class, workshop, appointment or visit takes place.
 */
public class Location implements Serializable {

	private static final long serialVersionUID = 4152683818883219275L;

	/**
	 * Boxed, so it is null when the answer gave no id.
	 */
	private Integer id;
	private String name;
	private String address;
	/**
	 * The second address line; often null or empty.
	 */
	private String address2;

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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}
}
