/*
 * Describes a staff member by id, name, optional picture URL and bio.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A teacher of classes and workshops, or the staff member of an appointment. The name is HTML.
 */
public class Staff implements Serializable {

	private static final long serialVersionUID = 7025377634577662338L;

	private Long id;
	/**
	 * Contains markup, so it must be rendered as HTML or stripped before being shown as plain
	 * text.
	 */
	private String name;
	/**
	 * May be null when the staff member has no picture.
	 */
	private String imageUrl;
	/**
	 * Null when the answer gave none.
	 */
	private String bio;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getBio() {
		return bio;
	}

	public void setBio(String bio) {
		this.bio = bio;
	}
}
