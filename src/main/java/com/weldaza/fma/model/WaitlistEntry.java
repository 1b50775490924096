/*
 * Holds one waitlist record as a plain serializable bean. Each private field has a getter that
 * returns it and a setter that replaces it, with no validation, defaults or links between fields,
 * and toString prints every field. All fields are wrapper or reference types, so any of them may
 * be null until set, and nothing here requires the setters to be called in a given order.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

public class WaitlistEntry implements Serializable {

	/**
	 * A fixed serialVersionUID stops Java serialization from computing one from the class shape,
	 * so serialized entries stay readable after changes Java treats as compatible, such as adding
	 * a field; removing or retyping a field still breaks older data.
	 */
	private static final long serialVersionUID = 1708609408737586315L;
	/**
	 * ID is a Long while the other numeric ids are Integer, and ClientID and RSSID are Strings, so
	 * ids held in different fields cannot be compared without converting them first.
	 */
	private Long ID;
	private Integer Position;
	private Integer ClassID;
	private String ClientID;
	private String RSSID;
	private String FirstName;
	private String LastName;
	private Integer ClassScheduleID;
	private Integer ClassDescriptionID;
	private String ClassName;
	private String ClassDescription;
	private Integer SessionTypeID;
	/**
	 * The five Date fields are stored and returned by reference, so a caller that mutates a Date
	 * after passing it in, or one it got from a getter, changes this entry too. StartTime/EndTime
	 * and StartDateTime/EndDateTime are set separately, and no setter keeps one pair consistent
	 * with the other.
	 */
	private Date ClassDate;
	private Date StartTime;
	private Date EndTime;
	private Date StartDateTime;
	private Date EndDateTime;
	private Integer TrainerID;
	private String TrFirstName;
	private String TrLastName;
	private String Bio;
	private Date EnrollmentDateForward;
	/**
	 * Unlike the other time fields, RequestDateTime is kept as text and is never parsed here, so
	 * its format is whatever the caller supplied.
	 */
	private String RequestDateTime;
	private String Web;
	private Integer LocationID;
	private String LocationName;

	/**
	 * Because the name begins with two capitals, JavaBeans introspection keeps the property name
	 * as ID rather than lowercasing it; the same applies to getRSSID.
	 */
	public Long getID() {
		return ID;
	}

	public void setID(Long iD) {
		ID = iD;
	}

	public Integer getPosition() {
		return Position;
	}

	public void setPosition(Integer position) {
		Position = position;
	}

	public Integer getClassID() {
		return ClassID;
	}

	public void setClassID(Integer classID) {
		ClassID = classID;
	}

	public String getClientID() {
		return ClientID;
	}

	public void setClientID(String clientID) {
		ClientID = clientID;
	}

	public String getRSSID() {
		return RSSID;
	}

	public void setRSSID(String rSSID) {
		RSSID = rSSID;
	}

	public String getFirstName() {
		return FirstName;
	}

	public void setFirstName(String firstName) {
		FirstName = firstName;
	}

	public String getLastName() {
		return LastName;
	}

	public void setLastName(String lastName) {
		LastName = lastName;
	}

	public Integer getClassScheduleID() {
		return ClassScheduleID;
	}

	public void setClassScheduleID(Integer classScheduleID) {
		ClassScheduleID = classScheduleID;
	}

	public Integer getClassDescriptionID() {
		return ClassDescriptionID;
	}

	public void setClassDescriptionID(Integer classDescriptionID) {
		ClassDescriptionID = classDescriptionID;
	}

	public String getClassName() {
		return ClassName;
	}

	public void setClassName(String className) {
		ClassName = className;
	}

	public String getClassDescription() {
		return ClassDescription;
	}

	public void setClassDescription(String classDescription) {
		ClassDescription = classDescription;
	}

	public Integer getSessionTypeID() {
		return SessionTypeID;
	}

	public void setSessionTypeID(Integer sessionTypeID) {
		SessionTypeID = sessionTypeID;
	}

	public Date getClassDate() {
		return ClassDate;
	}

	public void setClassDate(Date classDate) {
		ClassDate = classDate;
	}

	public Date getStartTime() {
		return StartTime;
	}

	public void setStartTime(Date startTime) {
		StartTime = startTime;
	}

	public Date getEndTime() {
		return EndTime;
	}

	public void setEndTime(Date endTime) {
		EndTime = endTime;
	}

	public Date getStartDateTime() {
		return StartDateTime;
	}

	public void setStartDateTime(Date startDateTime) {
		StartDateTime = startDateTime;
	}

	public Date getEndDateTime() {
		return EndDateTime;
	}

	public void setEndDateTime(Date endDateTime) {
		EndDateTime = endDateTime;
	}

	public Integer getTrainerID() {
		return TrainerID;
	}

	public void setTrainerID(Integer trainerID) {
		TrainerID = trainerID;
	}

	public String getTrFirstName() {
		return TrFirstName;
	}

	public void setTrFirstName(String trFirstName) {
		TrFirstName = trFirstName;
	}

	public String getTrLastName() {
		return TrLastName;
	}

	public void setTrLastName(String trLastName) {
		TrLastName = trLastName;
	}

	public String getBio() {
		return Bio;
	}

	public void setBio(String bio) {
		Bio = bio;
	}

	public Date getEnrollmentDateForward() {
		return EnrollmentDateForward;
	}

	public void setEnrollmentDateForward(Date enrollmentDateForward) {
		EnrollmentDateForward = enrollmentDateForward;
	}

	public String getRequestDateTime() {
		return RequestDateTime;
	}

	public void setRequestDateTime(String requestDateTime) {
		RequestDateTime = requestDateTime;
	}

	public String getWeb() {
		return Web;
	}

	public void setWeb(String web) {
		Web = web;
	}

	public Integer getLocationID() {
		return LocationID;
	}

	public void setLocationID(Integer locationID) {
		LocationID = locationID;
	}

	public String getLocationName() {
		return LocationName;
	}

	public void setLocationName(String locationName) {
		LocationName = locationName;
	}

	@Override
	public String toString() {
		// Null fields print as "null", and Dates print through Date.toString in the JVM's default
		// time zone; with names and Bio text included, the result can be long.
		return "WaitlistEntry [ID=" + ID + ", Position=" + Position
				+ ", ClassID=" + ClassID + ", ClientID=" + ClientID
				+ ", RSSID=" + RSSID + ", FirstName=" + FirstName
				+ ", LastName=" + LastName + ", ClassScheduleID="
				+ ClassScheduleID + ", ClassDescriptionID="
				+ ClassDescriptionID + ", ClassName=" + ClassName
				+ ", ClassDescription=" + ClassDescription + ", SessionTypeID="
				+ SessionTypeID + ", ClassDate=" + ClassDate + ", StartTime="
				+ StartTime + ", EndTime=" + EndTime + ", StartDateTime="
				+ StartDateTime + ", EndDateTime=" + EndDateTime
				+ ", TrainerID=" + TrainerID + ", TrFirstName=" + TrFirstName
				+ ", TrLastName=" + TrLastName + ", Bio=" + Bio
				+ ", EnrollmentDateForward=" + EnrollmentDateForward
				+ ", RequestDateTime=" + RequestDateTime + ", Web=" + Web
				+ ", LocationID=" + LocationID + ", LocationName="
				+ LocationName + "]";
	}

}
