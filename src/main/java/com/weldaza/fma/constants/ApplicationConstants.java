/*
 * Holds fixed values for this build and two base URLs. Setting one system property overrides both
 * URLs, which points the gym server and the booking API at the same machine. The customization
 * flags are compile-time booleans that the rest of the app reads.
 */
package com.weldaza.fma.constants;

/**
 * Values that tell this build of the app apart: the owner whose gyms it shows, the analytics key,
 * the servers it talks to and the customizations it was built with.
 */
public class ApplicationConstants {

	/**
	 * The owner of the gyms, as the gym server knows it (the init call asks for all of its gyms).
	 */
	public static final String OWNER_ID = "owner@weldaza.com";

	public static final String FLURRY_API_KEY = "FMA-ANALYTICS-KEY";

	/**
	 * The sender id the device registers with for push messages.
	 */
	public static final String GCM_SENDER_ID = "419715633208";

	/**
	 * Set to a base URL (e.g. http://127.0.0.1:8080), it points both servers at that machine.
	 */
	public static final String SERVER_URL_PROPERTY = "fma.server.url";

	/**
	 * These defaults apply when the fma.server.url property is unset.
	 */
	private static final String GYM_SERVER_URL = "https://fma.weldaza.com";
	private static final String API_URL = "https://api.mindbodyonline.com";

	public static final boolean CUSTOMIZATION_SKIP_LOGIN_AT_STARTUP = false;
	public static final boolean CUSTOMIZATION_HIDE_CANCELLED_CLASSES = false;
	public static final boolean CUSTOMIZATION_APPOINTMENT_SEND_EMAIL = true;
	public static final boolean CUSTOMIZATIONS_SHOW_ADD_TO_CALENDAR_PROMPT = true;
	public static final boolean CUSTOMIZATIONS_DISABLE_CHECKOUT = false;

	/**
	 * Base URL of the studio's own JSON server.
	 */
	public static String getGymServerBaseUrl() {
		// With the property set, both getters return the same value, so one local server must
		// answer the gym requests as well as the booking requests.
		return System.getProperty(SERVER_URL_PROPERTY, GYM_SERVER_URL);
	}

	/**
	 * Base URL of the booking API; the service paths of the requests are added to it.
	 */
	public static String getApiBaseUrl() {
		return System.getProperty(SERVER_URL_PROPERTY, API_URL);
	}
}
