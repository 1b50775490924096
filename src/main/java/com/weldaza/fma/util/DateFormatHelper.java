/*
 * Builds time formats of a predictable shape and maps a Monday-first day index to the locale's
 * short weekday names. getSupportedTimeFormatter looks at the pattern of the locale's short time
 * format and swaps it for a fixed 12 or 24 hour pattern when needed.
 */
package com.weldaza.fma.util;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date and time formats the lists and details share.
 */
public class DateFormatHelper {

	/**
	 * The short time format of the default locale in the device's 12 or 24 hour style (Android's
	 * short time format follows the device setting). A 12 hour time reads "9:30 PM", the marker
	 * after one plain space, so that callers can split it off; a 24 hour time has no space.
	 */
	public static DateFormat getSupportedTimeFormatter() {
		DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
		// Only a SimpleDateFormat exposes a pattern; any other format is returned unchanged.
		if (format instanceof SimpleDateFormat) {
			String pattern = ((SimpleDateFormat) format).toPattern();
			if (usesAmPm(pattern)) {
				// A locale pattern with the marker first, such as "a h:mm", still yields "h:mm a".
				return new SimpleDateFormat("h:mm a");
			}
			// A 24 hour pattern that contains any space, including no-break and narrow no-break
			// spaces, becomes "HH:mm"; "H:mm" has no space and is kept as is.
			if (!pattern.matches("[^\\s\\u00A0\\u202F]*")) {
				return new SimpleDateFormat("HH:mm");
			}
		}
		return format;
	}

	/**
	 * The default locale's short name of a weekday, 0 being Monday and 6 Sunday.
	 */
	public static String getShortDayName(int dayIndex) {
		if (dayIndex < 0 || dayIndex > 6) {
			throw new IllegalArgumentException("dayIndex " + dayIndex);
		}
		// getShortWeekdays is indexed by the Calendar constants, SUNDAY being 1 and MONDAY 2.
		// Index 0 maps to 2, index 5 to 7 (Saturday), and index 6 wraps round to 1.
		int calendarDay = dayIndex == 6 ? Calendar.SUNDAY : Calendar.MONDAY + dayIndex;
		return DateFormatSymbols.getInstance().getShortWeekdays()[calendarDay];
	}

	/**
	 * Whether the pattern has an AM/PM marker outside its quoted text.
	 */
	private static boolean usesAmPm(String pattern) {
		boolean quoted = false;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// A quote flips the quoted state, so in "h:mm 'at' a" the a inside at is skipped and
			// the final a counts. A doubled quote flips twice and leaves the state unchanged.
			if (c == '\'') {
				quoted = !quoted;
			} else if (c == 'a' && !quoted) {
				return true;
			}
		}
		return false;
	}
}
