/*
 * Walks an XML pull parser through one API result and fills a response object. parse loops over
 * the result's children, keeps Status, ErrorCode and Message, and hands every other child to the
 * subclass's readResultChild; the subclass then builds records with the shared static readers. All
 * readers follow one rule: they start on an element's START_TAG and return on its matching
 * END_TAG, which lets nextChild step from sibling to sibling. Value readers return null for
 * missing or blank text, and the record readers ignore unknown children by skipping them whole.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.BaseResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.Program;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Staff;

import org.xmlpull.v1.XmlPullParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Base of the result parsers: reads Status, ErrorCode and Message, hands every other child of the
 * result to the subclass, and holds the readers of values and of the records several results
 * share. Elements are matched by local name; unknown ones are skipped, missing or empty ones give
 * null.
 */
public abstract class BaseResponseParser<T extends BaseResponse> implements XmlParser<T> {

	/**
	 * Local wall-clock time without zone, as the API sends it.
	 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * Its length, 10, is also the test readDate uses to tell a date-only text from a date-time.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Name of the result element this parser reads, fixed by each subclass's constructor and
	 * returned by getBaseTag.
	 */
	private final String baseTag;

	protected BaseResponseParser(String baseTag) {
		this.baseTag = baseTag;
	}

	@Override
	public String getBaseTag() {
		return baseTag;
	}

	protected abstract T newResponse();

	/**
	 * Reads the result's child named name; the parser is on its START_TAG and must be left on its
	 * END_TAG (skip() it when unknown).
	 */
	protected abstract void readResultChild(XmlPullParser parser, String name, T response) throws Exception;

	/**
	 * Expects the parser on the result element's START_TAG and returns on its END_TAG. Status,
	 * ErrorCode and Message are taken here, so readResultChild is never called with those names.
	 */
	@Override
	public T parse(XmlPullParser parser) throws Exception {
		// A new response on every call, so one parser object can read several answers without
		// values carrying over.
		T response = newResponse();
		while (nextChild(parser)) {
			String name = parser.getName();
			if ("Status".equals(name)) {
				response.setStatus(readText(parser));
			} else if ("ErrorCode".equals(name)) {
				Integer errorCode = readInteger(parser);
				// A missing or blank ErrorCode becomes 0; a non-numeric one fails in readInteger
				// with NumberFormatException.
				response.setErrorCode(errorCode == null ? 0 : errorCode);
			} else if ("Message".equals(name)) {
				response.setMessage(readText(parser));
			} else {
				readResultChild(parser, name, response);
			}
		}
		return response;
	}

	// Values

	/**
	 * Moves to the next child element of the current one. Returns false, on the current element's
	 * END_TAG, when there is none left.
	 */
	static boolean nextChild(XmlPullParser parser) throws Exception {
		// Whitespace text and other events between elements are stepped over. This only works if
		// every caller left the previous child on its END_TAG; a child left unread would make the
		// next call return that child's own first child instead of its sibling.
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				return true;
			}
			if (event == XmlPullParser.END_TAG) {
				return false;
			}
			if (event == XmlPullParser.END_DOCUMENT) {
				throw new IllegalStateException("The answer ends inside an element");
			}
		}
	}

	/**
	 * Skips the current element with all it holds.
	 */
	static void skip(XmlPullParser parser) throws Exception {
		// Depth starts at 1 because the parser sits on the START_TAG being skipped. For
		// <A><B/></A>: B's start gives 2, B's end 1, A's end 0, so the loop stops on A's END_TAG.
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				depth++;
			} else if (event == XmlPullParser.END_TAG) {
				depth--;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new IllegalStateException("The answer ends inside an element");
			}
		}
	}

	/**
	 * The trimmed text of the current element, null when empty.
	 */
	static String readText(XmlPullParser parser) throws Exception {
		// Only direct text is kept, and nested elements are skipped. For "<Name> Hot <b>x</b> Yoga
		// </Name>" this gives " Hot " plus " Yoga ", which trims to "Hot  Yoga" (the inner double
		// space stays).
		StringBuilder text = new StringBuilder();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.START_TAG) {
				skip(parser);
			} else if (event == XmlPullParser.END_TAG) {
				break;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new IllegalStateException("The answer ends inside an element");
			}
		}
		// Whitespace-only text becomes null, the same as a missing element, so callers can't tell
		// the two apart.
		String value = text.toString().trim();
		return value.length() == 0 ? null : value;
	}

	/**
	 * Text such as "12.5" or "abc" throws NumberFormatException, which ends the whole parse.
	 */
	protected static Integer readInteger(XmlPullParser parser) throws Exception {
		String text = readText(parser);
		return text == null ? null : Integer.valueOf(text);
	}

	protected static Long readLong(XmlPullParser parser) throws Exception {
		String text = readText(parser);
		return text == null ? null : Long.valueOf(text);
	}

	protected static Double readDouble(XmlPullParser parser) throws Exception {
		String text = readText(parser);
		return text == null ? null : Double.valueOf(text);
	}

	/**
	 * Boolean.valueOf gives true only for "true" in any case, so "1" or "yes" read as false, not
	 * null.
	 */
	protected static Boolean readBoolean(XmlPullParser parser) throws Exception {
		String text = readText(parser);
		return text == null ? null : Boolean.valueOf(text);
	}

	/**
	 * Reads "yyyy-MM-dd'T'HH:mm:ss" (a fraction of seconds is dropped) or "yyyy-MM-dd" as local
	 * time.
	 */
	protected static Date readDate(XmlPullParser parser) throws Exception {
		String text = readText(parser);
		if (text == null) {
			return null;
		}
		// For example "2014-03-05" is 10 long and becomes midnight of that day in the default time
		// zone.
		if (text.length() == DATE_FORMAT.length()) {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
		}
		// For example "2014-03-05T09:30:00.123" is cut to its first 19 characters, which drops the
		// fraction. Locale.US keeps the parsing independent of the device's default locale, and
		// the time is read in the default time zone.
		return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(text.substring(0, 19));
	}

	/**
	 * The texts of the string children of a list element such as Messages or CardTypes.
	 */
	protected static List<String> readStrings(XmlPullParser parser) throws Exception {
		// Blank children are dropped, so VISA, an empty string and AMEX give a list of two. An
		// element with no children gives an empty list, not null.
		List<String> strings = new ArrayList<String>();
		while (nextChild(parser)) {
			String text = readText(parser);
			if (text != null) {
				strings.add(text);
			}
		}
		return strings;
	}

	// Records

	/**
	 * The error of one item of a booking answer: its ErrorCode and Messages, when it failed.
	 */
	protected static class ItemError {
		/**
		 * Both stay null until read() meets the element. An empty ErrorCode also leaves null, and
		 * Messages holds only non-blank texts.
		 */
		Integer errorCode;
		List<String> messages;

		/**
		 * Reads the child if it is an error element; false when it is not.
		 */
		boolean read(XmlPullParser parser, String name) throws Exception {
			// Consumes the element only when it returns true; on false the caller must skip it to
			// stay aligned.
			if ("ErrorCode".equals(name)) {
				errorCode = readInteger(parser);
			} else if ("Messages".equals(name)) {
				messages = readStrings(parser);
			} else {
				return false;
			}
			return true;
		}
	}

	/**
	 * The staff ID is read as a Long, while location, program, session type and class IDs are read
	 * as Integer.
	 */
	protected static Staff readStaff(XmlPullParser parser) throws Exception {
		Staff staff = new Staff();
		while (nextChild(parser)) {
			String name = parser.getName();
			if ("ID".equals(name)) {
				staff.setId(readLong(parser));
			} else if ("Name".equals(name)) {
				staff.setName(readText(parser));
			} else if ("ImageURL".equals(name)) {
				staff.setImageUrl(readText(parser));
			} else if ("Bio".equals(name)) {
				staff.setBio(readText(parser));
			} else {
				skip(parser);
			}
		}
		return staff;
	}

	protected static Location readLocation(XmlPullParser parser) throws Exception {
		Location location = new Location();
		while (nextChild(parser)) {
			String name = parser.getName();
			if ("ID".equals(name)) {
				location.setId(readInteger(parser));
			} else if ("Name".equals(name)) {
				location.setName(readText(parser));
			} else if ("Address".equals(name)) {
				location.setAddress(readText(parser));
			} else if ("Address2".equals(name)) {
				location.setAddress2(readText(parser));
			} else {
				skip(parser);
			}
		}
		return location;
	}

	protected static Program readProgram(XmlPullParser parser) throws Exception {
		Program program = new Program();
		while (nextChild(parser)) {
			String name = parser.getName();
			if ("ID".equals(name)) {
				program.setId(readInteger(parser));
			} else if ("Name".equals(name)) {
				program.setName(readText(parser));
			} else if ("ScheduleType".equals(name)) {
				program.setScheduleType(readText(parser));
			} else if ("BookOnline".equals(name)) {
				program.setBookOnline(readBoolean(parser));
			} else {
				skip(parser);
			}
		}
		return program;
	}

	protected static SessionType readSessionType(XmlPullParser parser) throws Exception {
		SessionType sessionType = new SessionType();
		while (nextChild(parser)) {
			// Each child goes through readSessionTypeChild, so a standalone SessionType and any
			// other caller of that method accept the same names.
			readSessionTypeChild(parser, parser.getName(), sessionType);
		}
		return sessionType;
	}

	/**
	 * One child of a SessionType record or of a session type row.
	 */
	protected static void readSessionTypeChild(XmlPullParser parser, String name, SessionType sessionType)
			throws Exception {
		if ("ID".equals(name)) {
			sessionType.setId(readInteger(parser));
		} else if ("Name".equals(name)) {
			sessionType.setName(readText(parser));
		} else if ("DefaultTimeLength".equals(name)) {
			sessionType.setDefaultTimeLength(readInteger(parser));
		} else {
			skip(parser);
		}
	}

	protected static ClassDescription readClassDescription(XmlPullParser parser) throws Exception {
		ClassDescription description = new ClassDescription();
		while (nextChild(parser)) {
			String name = parser.getName();
			if ("ID".equals(name)) {
				description.setId(readInteger(parser));
			} else if ("Name".equals(name)) {
				description.setName(readText(parser));
			} else if ("Description".equals(name)) {
				description.setDescription(readText(parser));
			} else if ("Program".equals(name)) {
				description.setProgram(readProgram(parser));
			} else if ("SessionType".equals(name)) {
				description.setSessionType(readSessionType(parser));
			} else {
				skip(parser);
			}
		}
		return description;
	}

	/**
	 * Only the elements listed below are kept, and any other child of a client is skipped. Nested
	 * elements such as ClientCreditCard get their own reader, which also leaves the parser on
	 * their END_TAG.
	 */
	protected static Client readClient(XmlPullParser parser) throws Exception {
		Client client = new Client();
		while (nextChild(parser)) {
			String name = parser.getName();
			if ("ID".equals(name)) {
				// The client ID is kept as text, unlike the numeric IDs of the other records, so a
				// non-numeric ID doesn't fail the parse.
				client.setId(readText(parser));
			} else if ("FirstName".equals(name)) {
				client.setFirstName(readText(parser));
			} else if ("MiddleName".equals(name)) {
				client.setMiddleName(readText(parser));
			} else if ("LastName".equals(name)) {
				client.setLastName(readText(parser));
			} else if ("Email".equals(name)) {
				client.setEmail(readText(parser));
			} else if ("Gender".equals(name)) {
				client.setGender(readText(parser));
			} else if ("BirthDate".equals(name)) {
				client.setBirthDate(readDate(parser));
			} else if ("AddressLine1".equals(name)) {
				client.setAddressLine1(readText(parser));
			} else if ("City".equals(name)) {
				client.setCity(readText(parser));
			} else if ("State".equals(name)) {
				client.setState(readText(parser));
			} else if ("PostalCode".equals(name)) {
				client.setPostalCode(readText(parser));
			} else if ("Country".equals(name)) {
				client.setCountry(readText(parser));
			} else if ("MobilePhone".equals(name)) {
				client.setMobilePhone(readText(parser));
			} else if ("HomePhone".equals(name)) {
				client.setHomePhone(readText(parser));
			} else if ("WorkPhone".equals(name)) {
				client.setWorkPhone(readText(parser));
			} else if ("ReferredBy".equals(name)) {
				client.setReferredBy(readText(parser));
			} else if ("EmergencyContactInfoName".equals(name)) {
				client.setEmergencyContactInfoName(readText(parser));
			} else if ("EmergencyContactInfoPhone".equals(name)) {
				client.setEmergencyContactInfoPhone(readText(parser));
			} else if ("EmergencyContactInfoRelationship".equals(name)) {
				client.setEmergencyContactInfoRelationship(readText(parser));
			} else if ("AccountBalance".equals(name)) {
				client.setAccountBalance(readDouble(parser));
			} else if ("Inactive".equals(name)) {
				// A missing, blank or non-"true" Inactive makes the client active (false), never
				// null.
				client.setInactive(Boolean.TRUE.equals(readBoolean(parser)));
			} else if ("ClientCreditCard".equals(name)) {
				client.setClientCreditCard(readClientCreditCard(parser));
			} else {
				skip(parser);
			}
		}
		return client;
	}

	private static ClientCreditCard readClientCreditCard(XmlPullParser parser) throws Exception {
		ClientCreditCard card = new ClientCreditCard();
		while (nextChild(parser)) {
			String name = parser.getName();
			if ("CardType".equals(name)) {
				card.setCardType(readText(parser));
			} else if ("LastFour".equals(name)) {
				card.setLastFour(readText(parser));
			} else if ("ExpMonth".equals(name)) {
				card.setExpMonth(readText(parser));
			} else if ("ExpYear".equals(name)) {
				card.setExpYear(readText(parser));
			} else {
				skip(parser);
			}
		}
		return card;
	}

	/**
	 * Reads a Class record; its error, if any, goes to error (which may be null).
	 */
	protected static ClassData readClass(XmlPullParser parser, ItemError error) throws Exception {
		// IsCanceled, IsAvailable and IsWaitlistAvailable keep null when missing, while
		// IsEnrolled, IsWaitlisted and Substitute are reduced to true or false through
		// Boolean.TRUE.equals.
		ClassData classData = new ClassData();
		while (nextChild(parser)) {
			String name = parser.getName();
			if ("ID".equals(name)) {
				classData.setId(readInteger(parser));
			} else if ("ClassScheduleID".equals(name)) {
				classData.setClassScheduleId(readInteger(parser));
			} else if ("StartDateTime".equals(name)) {
				classData.setStartDateTime(readDate(parser));
			} else if ("EndDateTime".equals(name)) {
				classData.setEndDateTime(readDate(parser));
			} else if ("IsCanceled".equals(name)) {
				classData.setIsCanceled(readBoolean(parser));
			} else if ("IsAvailable".equals(name)) {
				classData.setIsAvailable(readBoolean(parser));
			} else if ("IsEnrolled".equals(name)) {
				// The IsEnrolled element is stored through setIsReservation.
				classData.setIsReservation(Boolean.TRUE.equals(readBoolean(parser)));
			} else if ("IsWaitlisted".equals(name)) {
				classData.setIsWaitlisted(Boolean.TRUE.equals(readBoolean(parser)));
			} else if ("IsWaitlistAvailable".equals(name)) {
				classData.setIsWaitlistAvailable(readBoolean(parser));
			} else if ("Substitute".equals(name)) {
				classData.setSubstitute(Boolean.TRUE.equals(readBoolean(parser)));
			} else if ("MaxCapacity".equals(name)) {
				classData.setMaxCapacity(readInteger(parser));
			} else if ("TotalBooked".equals(name)) {
				classData.setTotalBooked(readInteger(parser));
			} else if ("ClassDescription".equals(name)) {
				classData.setClassDescription(readClassDescription(parser));
			} else if ("Staff".equals(name)) {
				classData.setStaff(readStaff(parser));
			} else if ("Location".equals(name)) {
				classData.setLocation(readLocation(parser));
			} else if ("Clients".equals(name)) {
				// Every child of Clients is read as a client, whatever its element name, and
				// appended in document order.
				while (nextChild(parser)) {
					classData.getClients().add(readClient(parser));
				}
			} else if (error == null || !error.read(parser, name)) {
				skip(parser);
			}
		}
		return classData;
	}

	/**
	 * Reads a ClassSchedule record; its error, if any, goes to error (which may be null).
	 */
	protected static ClassSchedule readClassSchedule(XmlPullParser parser, ItemError error) throws Exception {
		ClassSchedule schedule = new ClassSchedule();
		while (nextChild(parser)) {
			String name = parser.getName();
			if ("ID".equals(name)) {
				schedule.setId(readInteger(parser));
			} else if ("IsAvailable".equals(name)) {
				schedule.setIsAvailable(readBoolean(parser));
			} else if ("ClassDescription".equals(name)) {
				schedule.setClassDescription(readClassDescription(parser));
			} else if ("Staff".equals(name)) {
				schedule.setStaff(readStaff(parser));
			} else if ("Location".equals(name)) {
				schedule.setLocation(readLocation(parser));
			} else if ("StartDate".equals(name)) {
				schedule.setStartDate(readDate(parser));
			} else if ("EndDate".equals(name)) {
				schedule.setEndDate(readDate(parser));
			} else if ("StartTime".equals(name)) {
				// StartTime and EndTime also go through readDate, so they are expected in the date
				// or date-time form that readDate accepts.
				schedule.setStartTime(readDate(parser));
			} else if ("EndTime".equals(name)) {
				schedule.setEndTime(readDate(parser));
			} else if ("DayMonday".equals(name)) {
				// A missing or non-"true" day flag reads as false, so a schedule with no day
				// elements runs on no day.
				schedule.setDayMonday(Boolean.TRUE.equals(readBoolean(parser)));
			} else if ("DayTuesday".equals(name)) {
				schedule.setDayTuesday(Boolean.TRUE.equals(readBoolean(parser)));
			} else if ("DayWednesday".equals(name)) {
				schedule.setDayWednesday(Boolean.TRUE.equals(readBoolean(parser)));
			} else if ("DayThursday".equals(name)) {
				schedule.setDayThursday(Boolean.TRUE.equals(readBoolean(parser)));
			} else if ("DayFriday".equals(name)) {
				schedule.setDayFriday(Boolean.TRUE.equals(readBoolean(parser)));
			} else if ("DaySaturday".equals(name)) {
				schedule.setDaySaturday(Boolean.TRUE.equals(readBoolean(parser)));
			} else if ("DaySunday".equals(name)) {
				schedule.setDaySunday(Boolean.TRUE.equals(readBoolean(parser)));
			} else if (error == null || !error.read(parser, name)) {
				skip(parser);
			}
		}
		return schedule;
	}

	/**
	 * Reads an Appointment record; its error, if any, goes to error (which may be null).
	 */
	protected static Appointment readAppointment(XmlPullParser parser, ItemError error) throws Exception {
		Appointment appointment = new Appointment();
		while (nextChild(parser)) {
			String name = parser.getName();
			if ("ID".equals(name)) {
				appointment.setId(readInteger(parser));
			} else if ("Status".equals(name)) {
				appointment.setStatus(readText(parser));
			} else if ("StartDateTime".equals(name)) {
				appointment.setStartDateTime(readDate(parser));
			} else if ("EndDateTime".equals(name)) {
				appointment.setEndDateTime(readDate(parser));
			} else if ("Notes".equals(name)) {
				appointment.setNotes(readText(parser));
			} else if ("Staff".equals(name)) {
				appointment.setStaff(readStaff(parser));
			} else if ("SessionType".equals(name)) {
				appointment.setSessionType(readSessionType(parser));
			} else if ("Location".equals(name)) {
				appointment.setLocation(readLocation(parser));
			} else if (error == null || !error.read(parser, name)) {
				skip(parser);
			}
		}
		return appointment;
	}
}
