/*
 * Builds a currency NumberFormat from a locale code string by splitting it into language, country
 * and variant.
 */
package com.weldaza.fma.util;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Money formatting in the studio's locale.
 */
public class CurrencyHelper {

	/**
	 * The currency format of a locale code such as "en_US" (or "en-US"); the default locale's
	 * when the code is null or empty.
	 */
	public static NumberFormat getFormatter(String localeCode) {
		if (localeCode == null || localeCode.trim().length() == 0) {
			return NumberFormat.getCurrencyInstance();
		}
		// Either separator works: "en_US" and "en-US" both give language en and country US.
		String[] parts = localeCode.trim().split("[_-]");
		Locale locale;
		if (parts.length == 1) {
			locale = new Locale(parts[0]);
		} else if (parts.length == 2) {
			locale = new Locale(parts[0], parts[1]);
		} else {
			// Three or more parts: the first three are used and any further ones are dropped.
			locale = new Locale(parts[0], parts[1], parts[2]);
		}
		return NumberFormat.getCurrencyInstance(locale);
	}
}
