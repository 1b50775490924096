/*
 * A serializable gym member as the booking API gives it: names, email, address, phones, emergency
 * contact, balance, active state and, optionally, a stored card. CredentialsManager keeps the
 * signed-in client by serializing this object into the preferences. Its field types and
 * serialVersionUID therefore decide whether a stored client can be read back. Every field is a
 * plain value with a getter and setter, and this class checks none of them.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A client (member) of the gym, as the booking API gives it. The id is a decimal number.
 */
public class Client implements Serializable {

	/**
	 * Must stay fixed: CredentialsManager reads the stored client back with ObjectInputStream, and
	 * a mismatch makes that read fail. readObject turns the failure into null, which leaves the
	 * client signed out (isAnonymousUser returns true).
	 */
	private static final long serialVersionUID = 5675996353778408444L;

	/**
	 * Kept as the text the API gives; CredentialsManager.getClientId hands it out unchanged, or
	 * null when no client is cached.
	 */
	private String id;
	private String firstName;
	private String middleName;
	private String lastName;
	private String email;
	/**
	 * Only sent, never received.
	 */
	private String password;
	/**
	 * Free text as received; this class enforces no set of values.
	 */
	private String gender;
	private Date birthDate;
	private String addressLine1;
	private String city;
	private String state;
	private String postalCode;
	private String country;
	private String mobilePhone;
	private String homePhone;
	private String workPhone;
	private String referredBy;
	private String emergencyContactInfoName;
	private String emergencyContactInfoPhone;
	private String emergencyContactInfoRelationship;
	/**
	 * May be null when the answer did not give it.
	 */
	private Double accountBalance;
	/**
	 * Primitive, so a client whose data lacks this value reads as active.
	 */
	private boolean inactive;
	/**
	 * Only given when the stored card was asked for.
	 */
	private ClientCreditCard clientCreditCard;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public String getAddressLine1() {
		return addressLine1;
	}

	public void setAddressLine1(String addressLine1) {
		this.addressLine1 = addressLine1;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}

	public String getWorkPhone() {
		return workPhone;
	}

	public void setWorkPhone(String workPhone) {
		this.workPhone = workPhone;
	}

	public String getReferredBy() {
		return referredBy;
	}

	public void setReferredBy(String referredBy) {
		this.referredBy = referredBy;
	}

	public String getEmergencyContactInfoName() {
		return emergencyContactInfoName;
	}

	public void setEmergencyContactInfoName(String emergencyContactInfoName) {
		this.emergencyContactInfoName = emergencyContactInfoName;
	}

	public String getEmergencyContactInfoPhone() {
		return emergencyContactInfoPhone;
	}

	public void setEmergencyContactInfoPhone(String emergencyContactInfoPhone) {
		this.emergencyContactInfoPhone = emergencyContactInfoPhone;
	}

	public String getEmergencyContactInfoRelationship() {
		return emergencyContactInfoRelationship;
	}

	public void setEmergencyContactInfoRelationship(String emergencyContactInfoRelationship) {
		this.emergencyContactInfoRelationship = emergencyContactInfoRelationship;
	}

	public Double getAccountBalance() {
		return accountBalance;
	}

	public void setAccountBalance(Double accountBalance) {
		this.accountBalance = accountBalance;
	}

	public boolean getInactive() {
		return inactive;
	}

	public void setInactive(boolean inactive) {
		this.inactive = inactive;
	}

	public ClientCreditCard getClientCreditCard() {
		return clientCreditCard;
	}

	public void setClientCreditCard(ClientCreditCard clientCreditCard) {
		this.clientCreditCard = clientCreditCard;
	}
}
