/*
 * Turns classes into calendar entries and writes them through the platform calendar provider. The
 * ClassData overload maps each class to a CalendarData, stripping HTML from the name and
 * description and reducing the location to one line of text. It then passes the list to the
 * CalendarData overload. That overload inserts every event into one calendar found by
 * findWritableCalendarId and then shows an alert with the count. Inserts run on the calling
 * thread, and a failed insert is logged and left out of the count rather than thrown.
 */
package com.weldaza.fma.util;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.Html;
import android.util.Log;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Adds booked classes, workshops and appointments to the device's calendar.
 */
public class CalendarHelper {

	/**
	 * Log tag used for failed calendar queries and inserts.
	 */
	private static final String TAG = CalendarHelper.class.getSimpleName();

	/**
	 * The calendar used when the device names no writable one.
	 */
	private static final long DEFAULT_CALENDAR_ID = 1;

	/**
	 * One event to add.
	 */
	public static class CalendarData {

		/**
		 * These fields have no getters; insertEvents reads them directly, which the enclosing
		 * class is allowed to do with a nested class's private members.
		 */
		private String title;
		private String location;
		private String description;
		/**
		 * insertEvents drops events without a start time; a null endTime gives an event that ends
		 * when it starts.
		 */
		private Date startTime;
		private Date endTime;

		public CalendarData() {
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setLocation(String location) {
			this.location = location;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public void setStartTime(Date startTime) {
			this.startTime = startTime;
		}

		public void setEndTime(Date endTime) {
			this.endTime = endTime;
		}
	}

	/**
	 * Adds the classes as events (name, description, location, start and end), then as the other
	 * overload.
	 */
	public static void addClassesToCalendar(Context context, List<ClassData> classes,
			DialogInterface.OnClickListener onDone) {
		List<CalendarData> events = new ArrayList<CalendarData>();
		for (ClassData classData : classes) {
			CalendarData event = new CalendarData();
			ClassDescription description = classData.getClassDescription();
			if (description != null) {
				if (description.getName() != null) {
					// Html.fromHtml parses the text as HTML and toString drops the styling, so
					// tags vanish and entities such as &amp; become plain characters.
					event.setTitle(Html.fromHtml(description.getName()).toString());
				}
				if (description.getDescription() != null) {
					event.setDescription(Html.fromHtml(description.getDescription()).toString());
				}
			}
			// A class without a location leaves the event location null.
			event.setLocation(getLocationText(classData.getLocation()));
			// Start and end are copied as given; a null start makes insertEvents skip this event.
			event.setStartTime(classData.getStartDateTime());
			event.setEndTime(classData.getEndDateTime());
			events.add(event);
		}
		addClassesToCalendar(events, onDone, context);
	}

	/**
	 * "address, address2" of the parts given, else the location's name; null without a location.
	 */
	private static String getLocationText(Location location) {
		if (location == null) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		// Worked example: address "A" and address2 "B" give "A, B". An empty address2 gives just
		// "A", with no trailing comma. When both are empty, the result falls back to getName,
		// which may itself be null.
		for (String part : new String[] { location.getAddress(), location.getAddress2() }) {
			if (!StringUtil.isEmpty(part)) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(part);
			}
		}
		return text.length() > 0 ? text.toString() : location.getName();
	}

	/**
	 * Inserts the events into the first writable calendar of the device, then shows how many
	 * were added; the alert's OK calls onDone.
	 */
	public static void addClassesToCalendar(List<CalendarData> events,
			DialogInterface.OnClickListener onDone, Context context) {
		// Runs before the alert is built; the count can be lower than events.size() when events
		// lack a start or inserts fail.
		int added = insertEvents(context.getContentResolver(), events);
		// getQuantityString gets added twice, once to pick the plural form and once as the format
		// argument. The alert is not cancelable, so it closes only through OK, which then calls
		// onDone.
		new AlertDialog.Builder(context)
				.setTitle(R.string.class_signup_add_event_calendar_title)
				.setMessage(context.getResources().getQuantityString(R.plurals.calendar_events_added, added, added))
				.setPositiveButton(R.string.dialog_ok_button_text, onDone)
				.setCancelable(false)
				.show();
	}

	/**
	 * Returns how many of the events were inserted; one without a start time is skipped.
	 */
	private static int insertEvents(ContentResolver resolver, List<CalendarData> events) {
		// Looked up once, so every event of the list goes to the same calendar.
		long calendarId = findWritableCalendarId(resolver);
		// The device's default zone ID is stored with every event.
		String timeZone = TimeZone.getDefault().getID();
		int added = 0;
		for (CalendarData event : events) {
			if (event.startTime == null) {
				continue;
			}
			long start = event.startTime.getTime();
			long end = event.endTime != null ? event.endTime.getTime() : start;
			ContentValues values = new ContentValues();
			values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
			values.put(CalendarContract.Events.TITLE, event.title);
			values.put(CalendarContract.Events.DESCRIPTION, event.description);
			values.put(CalendarContract.Events.EVENT_LOCATION, event.location);
			values.put(CalendarContract.Events.DTSTART, start);
			// Math.max keeps the end from preceding the start: a start of 10:00 and an end of 9:00
			// give an event from 10:00 to 10:00.
			values.put(CalendarContract.Events.DTEND, Math.max(start, end));
			values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
			try {
				Uri uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
				// insert can return null without throwing; only a returned URI counts as added.
				if (uri != null) {
					added++;
				}
			} catch (RuntimeException e) {
				// No calendar provider or no permission to write to it.
				Log.w(TAG, "Could not add the event " + event.title, e);
			}
		}
		return added;
	}

	private static long findWritableCalendarId(ContentResolver resolver) {
		Cursor cursor = null;
		try {
			// Asks for visible calendars whose access level is at least contributor, meaning they
			// accept new events, in ascending _ID order so the first row has the lowest ID.
			cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
					new String[] { CalendarContract.Calendars._ID },
					CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ? AND "
							+ CalendarContract.Calendars.VISIBLE + " = ?",
					new String[] { String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR), "1" },
					CalendarContract.Calendars._ID + " ASC");
			if (cursor != null && cursor.moveToFirst()) {
				// Returning here still runs the finally block, so the cursor is always closed.
				return cursor.getLong(0);
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "Could not read the calendars", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Reached when no calendar matches, the cursor is null or the query failed; insertEvents
		// then tries calendar 1, and any failure there is caught per event.
		return DEFAULT_CALENDAR_ID;
	}
}
