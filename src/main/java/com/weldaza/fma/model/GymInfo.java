/*
 * Gathers, in one mutable bean, one gym's settings, the booking-API credentials (source name and
 * password with site and location ids), its contact details and its social links. Every field is
 * null until its setter runs. The raw JSON the fields came from is kept beside them, so the whole
 * object can be stored and later rebuilt.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * What the gym server tells of one gym: its settings, the booking-API credentials of its site and
 * location, and its contact data. The JSON it was read from is kept to store it.
 */
public class GymInfo {

	/**
	 * The unparsed text the other fields were filled from; nothing keeps the two in step if a
	 * setter changes a field later.
	 */
	private String json;
	private String gymId;
	private GymSettings settings;
	/**
	 * The source name and password identify the app to the booking API; together with siteId and
	 * locationId they make up the credentials sent in each request.
	 */
	private String sourceName;
	private String sourcePassword;
	private String siteId;
	private String locationId;
	private String businessName;
	private String address;
	private String phone;
	private String email;
	private String website;
	/**
	 * Null until set; setLinks keeps the list it is given, not a copy, so later changes to that
	 * list show here.
	 */
	private List<String> links;

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public String getGymId() {
		return gymId;
	}

	public void setGymId(String gymId) {
		this.gymId = gymId;
	}

	public GymSettings getSettings() {
		return settings;
	}

	public void setSettings(GymSettings settings) {
		this.settings = settings;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getSourcePassword() {
		return sourcePassword;
	}

	public void setSourcePassword(String sourcePassword) {
		this.sourcePassword = sourcePassword;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getBusinessName() {
		return businessName;
	}

	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	/**
	 * The gym's pages on social sites, as URLs.
	 */
	public List<String> getLinks() {
		return links;
	}

	public void setLinks(List<String> links) {
		this.links = links;
	}

	@Override
	public String toString() {
		// Gives the id and business name only, so the credentials never appear in a log line built
		// from it, and "null" shows for unset fields.
		return "GymInfo " + gymId + " " + businessName;
	}
}
