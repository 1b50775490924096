package com.weldaza.fma.util;

/**
 * Small string helpers.
 */
public class StringUtil {

	/**
	 * The parts with the separator between them; "" for null or no parts. A null part is written
	 * as "null".
	 */
	public static String join(String[] parts, String separator) {
		if (parts == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				builder.append(separator);
			}
			builder.append(parts[i]);
		}
		return builder.toString();
	}

	/**
	 * True for null and for "".
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}
}
