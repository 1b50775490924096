/*
 * Turns a JSON settings object into a GymSettings instance through one shared factory obtained
 * from getFactory. create reads each known key only when it is present and not JSON null, so an
 * absent key leaves that setting untouched on the new object. Most keys are integer flags turned
 * into booleans; two are text codes mapped to a barcode format and a service sort order with
 * fallbacks, one is a comma-separated list and one is a plain count. A null JSON object yields
 * null, and a malformed integer throws from create instead of being skipped.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.enums.GetServicesSortOrder;
import com.google.zxing.BarcodeFormat;

import org.json.JSONObject;

public class GymSettingsFactory implements ModelFactory<GymSettings>{

	//========== gym setting constants ==========//
	private static final String ANDROID_ENABLED_JSON_FIELD = "android_enabled";
	/**
	 * Each constant is the literal JSON key read by create; matching is exact and case-sensitive,
	 * so changing a value changes which key the server data must use.
	 */
	private static final String GET_SERVICES_SORT_ORDER_JSON_FIELD = "get_services_sort_order";
	private static final String BARCODE_TYPE_JSON_FIELD = "barcode_type";
	private static final String INSTRUCTOR_NAME_JSON_FIELD = "instructor_name";
	private static final String ALLOW_MOBILE_SIGNUP_JSON_FIELD = "allow_mobile_signup";
	private static final String RECURRING_RESERVATION_JSON_FIELD = "recurring_reservation";
	private static final String SPACES_AVAILABLE_JSON_FIELD = "spaces_available";
	/**
	 * The key text is compared exactly as written, so the JSON must carry this same spelling for
	 * the class length flag to be read.
	 */
	private static final String CLASS_LENGHT_JSON_FIELD = "class_lenght";
	private static final String SERVICE_CATEGORIES_IDS_FILTER_JSON_FIELD = "service_categories_ids_filter";
	private static final String FEEDBACK_EMAIL = "feedback_email";
	private static final String ENABLE_WORKSHOPS_JSON_FIELD = "enable_workshops";
	private static final String ENABLE_APPOINTMENTS_JSON_FIELD = "enable_appointments";
	private static final String ENABLE_CLASSES_JSON_FIELD = "enable_classes";
	private static final String ENABLE_MY_INFO_APPOINTMENTS_JSON_FIELD = "enable_my_info_appointments";
	private static final String GROUP_APPOINTMENTS_PROGRAMS_JSON_FIELD = "group_appointments_programs";
	private static final String SORT_APPOINTMENTS_BY_DATE_JSON_FIELD = "sort_appointments_by_date";
	private static final String ENABLE_BUY_SERVICES_TAB_JSON_FIELD = "enable_buy_services_tab";
	private static final String ENABLE_WHATSHOT_TAB_JSON_FIELD = "enable_whatshot_tab";
	private static final String APPOINTMENTS_DESCRIPTION_LINES_JSON_FIELD = "appointments_description_lines";
	private static final String FORCE_API_PAYMENTS_JSON_FIELD = "force_api_payments";
	private static final String SHOW_WORKSHOPS_IN_CLASSES_TAB_JSON_FIELD = "show_workshops_in_classes_tab";
	private static final String HIDE_USER_PHOTO_JSON_FIELD = "hide_user_photo";
	private static final String HIDE_ID_CARD_JSON_FIELD = "hide_id_card";
	private static final String ALLOW_EDIT_PROFILE_JSON_FIELD = "allow_edit_profile";
	private static final String HIDE_MY_PURCHASES_JSON_FIELD = "hide_my_purchases";
	private static final String HIDE_MY_ACCOUNT_JSON_FIELD = "hide_my_account";
	private static final String HIDE_MY_ATTENDANCE_JSON_FIELD = "hide_my_attendance";
	private static final String ENABLE_CREATE_ACCOUNT_JSON_FIELD = "enable_create_account";
	private static final String ALLOW_WORKSHOPS_SIGN_UP_JSON_FIELD = "allow_workshops_sign_up";
	private static final String HIDE_MY_PROFILE_JSON_FIELD = "hide_my_profile";
	private static final String SEND_LOCATION_ID_ON_CHECKOUT_JSON_FIELD = "send_location_id_on_checkout";
	private static final String DISABLE_CC_PAYMENTS_JSON_FIELD = "disable_cc_payments";
	private static final String SHOW_QUICK_PICKER_JSON_FIELD = "show_quick_picker";
	private static final String HIDE_MAP_JSON_FIELD = "hide_map";

	/**
	 * Created once when the class is initialised; create keeps all working values in locals and
	 * never writes fields, so every caller can share this instance.
	 */
	private static GymSettingsFactory factory = new GymSettingsFactory();

	/**
	 * Returns the same instance on every call, though callers can still create others through the
	 * implicit public constructor.
	 */
	public static GymSettingsFactory getFactory() {
		return factory;
	}

	/**
	 * Creates GymSettings object based on the passed JSONObject.
	 * @param jsonObject Target json data for parsing.
	 * @return Gym Settings object.
	 */
	@Override
	public GymSettings create(final JSONObject jsonObject) {
		// Stays null when the input is null, and that null is what the caller receives.
		GymSettings gymSettings = null;
		// Both locals are reused by every block below; each block assigns them before reading, so
		// no value carries over from one key to the next.
		Boolean boolParam;
		int intParam;
		if (null != jsonObject) {
			gymSettings = new GymSettings();
			// Flag pattern used throughout: the value is read as text and parsed as an int, and
			// any value above zero means true. "2" gives true; "0" and "-1" give false. A JSON
			// boolean or non-integer text such as "yes" makes Integer.parseInt throw
			// NumberFormatException, which aborts the whole create() call.
			if(!jsonObject.isNull(INSTRUCTOR_NAME_JSON_FIELD)){
				// optString turns a JSON number into its text, so both 1 and "1" reach parseInt as
				// "1". isNull is also true for a missing key, so this block runs only for a key
				// that carries a value.
				intParam = Integer.parseInt(jsonObject.optString(INSTRUCTOR_NAME_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setInstructorNameAvailable(boolParam);
			}
			
			if(!jsonObject.isNull(SPACES_AVAILABLE_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(SPACES_AVAILABLE_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setSpaceInClassAvailable(boolParam);
			}
			
			if(!jsonObject.isNull(CLASS_LENGHT_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(CLASS_LENGHT_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setClassDurationAvailable(boolParam);
			}
			
			if(!jsonObject.isNull(ALLOW_MOBILE_SIGNUP_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(ALLOW_MOBILE_SIGNUP_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setAllowMobileSignup(boolParam);
			}
			
			if(!jsonObject.isNull(RECURRING_RESERVATION_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(RECURRING_RESERVATION_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setRecurringReservations(boolParam);
			}
			
			if(!jsonObject.isNull(ANDROID_ENABLED_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(ANDROID_ENABLED_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setAndroidEnabled(boolParam);
			}

			// The barcode key is read as plain text and never passed to parseInt, so any string
			// value is accepted here without throwing.
			if(!jsonObject.isNull(BARCODE_TYPE_JSON_FIELD)){
				String barcodeTypeString = jsonObject.optString(BARCODE_TYPE_JSON_FIELD);
				// Fallback for unrecognised text: "qr" or "CODE128" both end up as CODE_39,
				// because matching is case-sensitive and only the four lower-case names below are
				// recognised.
				BarcodeFormat format = BarcodeFormat.CODE_39;

				if("code39".equals(barcodeTypeString)) {
					format = BarcodeFormat.CODE_39;
				} else if("code128".equals(barcodeTypeString)) {
					format = BarcodeFormat.CODE_128;
				} else if("ean8".equals(barcodeTypeString)) {
					format = BarcodeFormat.EAN_8;
				} else if("ean13".equals(barcodeTypeString)) {
					format = BarcodeFormat.EAN_13;
				}

				gymSettings.setBarcodeType(format);
			}

			if(!jsonObject.isNull(GET_SERVICES_SORT_ORDER_JSON_FIELD)){
				String getServicesSortOrderString = jsonObject.optString(GET_SERVICES_SORT_ORDER_JSON_FIELD);
				// Fallback when the text is not one of the three lower-case names:
				// "Alphabetically" or "name" gives PRICE_ASC, whose comparator orders by online
				// price and breaks ties by case-insensitive name.
				GetServicesSortOrder sortOrder = GetServicesSortOrder.PRICE_ASC;


				if ("alphabetically".equals(getServicesSortOrderString)) {
					sortOrder = GetServicesSortOrder.ALPHABETICALLY;

				} else if ("price_asc".equals(getServicesSortOrderString)) {
					sortOrder = GetServicesSortOrder.PRICE_ASC;

				} else if ("price_desc".equals(getServicesSortOrderString)) {
					sortOrder = GetServicesSortOrder.PRICE_DESC;
				}

				gymSettings.setGetServicesSortOrder(sortOrder);
			}

			if(!jsonObject.isNull(SERVICE_CATEGORIES_IDS_FILTER_JSON_FIELD)){
				// split(",") does no trimming and drops trailing empty pieces: "3,7,12" gives
				// three ids, "3, 7" gives "3" and " 7", "3,7," gives two ids, and an empty string
				// gives a one-element array holding an empty string.
				gymSettings.setServiceCategoriesIdsFilter(jsonObject.optString(SERVICE_CATEGORIES_IDS_FILTER_JSON_FIELD).split(","));
			}
			
			if(!jsonObject.isNull(FEEDBACK_EMAIL)){
				// Stored exactly as sent; no format check is made, and an empty string is set
				// rather than skipped.
				gymSettings.setFeedbackEmail(jsonObject.optString(FEEDBACK_EMAIL));
			}
			
			// Each flag block calls a different setter once, so the blocks can be reordered
			// without changing the result.
			if(!jsonObject.isNull(ENABLE_WORKSHOPS_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(ENABLE_WORKSHOPS_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setEnableWorkshops(boolParam);
			}
			
			if(!jsonObject.isNull(ENABLE_APPOINTMENTS_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(ENABLE_APPOINTMENTS_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setEnableAppointments(boolParam);
			}
			
			if(!jsonObject.isNull(ENABLE_CLASSES_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(ENABLE_CLASSES_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setEnableClasses(boolParam);
			}
			
			if(!jsonObject.isNull(ENABLE_MY_INFO_APPOINTMENTS_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(ENABLE_MY_INFO_APPOINTMENTS_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setEnableMyInfoAppointments(boolParam);
			}
			
			if(!jsonObject.isNull(GROUP_APPOINTMENTS_PROGRAMS_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(GROUP_APPOINTMENTS_PROGRAMS_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setGroupAppointmentsPrograms(boolParam);
			}
			
			if(!jsonObject.isNull(SORT_APPOINTMENTS_BY_DATE_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(SORT_APPOINTMENTS_BY_DATE_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setSortAppointmentsByDate(boolParam);
			}
			
			if(!jsonObject.isNull(ENABLE_BUY_SERVICES_TAB_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(ENABLE_BUY_SERVICES_TAB_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setEnableBuyServicesTab(boolParam);
			}
			
			if(!jsonObject.isNull(ENABLE_WHATSHOT_TAB_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(ENABLE_WHATSHOT_TAB_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setEnableWhatshotTab(boolParam);
			}
			
			if(!jsonObject.isNull(APPOINTMENTS_DESCRIPTION_LINES_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(APPOINTMENTS_DESCRIPTION_LINES_JSON_FIELD));
				// Unlike the flags, this value is kept as a number: "3" stores 3, and zero or
				// negative values are stored unchanged rather than mapped to false.
				gymSettings.setAppointmentsDescriptionLines(intParam);
			}
			
			if(!jsonObject.isNull(FORCE_API_PAYMENTS_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(FORCE_API_PAYMENTS_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setForceAPIPayments(boolParam);
			}
			
			if(!jsonObject.isNull(SHOW_WORKSHOPS_IN_CLASSES_TAB_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(SHOW_WORKSHOPS_IN_CLASSES_TAB_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setShowWorkshopsInClassesTab(boolParam);
			}
			
			// Keys named hide_* use the same greater-than-zero test, so "1" sets the hide setting
			// to true and "0" sets it to false.
			if(!jsonObject.isNull(HIDE_USER_PHOTO_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(HIDE_USER_PHOTO_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setHideUserPhoto(boolParam);
			}
			
			if(!jsonObject.isNull(HIDE_ID_CARD_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(HIDE_ID_CARD_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setHideIdCard(boolParam);
			}
			
			if(!jsonObject.isNull(ALLOW_EDIT_PROFILE_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(ALLOW_EDIT_PROFILE_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setAllowEditProfile(boolParam);
			}
			
			if(!jsonObject.isNull(HIDE_MY_PURCHASES_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(HIDE_MY_PURCHASES_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setHideMyPurchases(boolParam);
			}
			
			if(!jsonObject.isNull(HIDE_MY_ACCOUNT_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(HIDE_MY_ACCOUNT_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setHideMyAccount(boolParam);
			}
			
			if(!jsonObject.isNull(HIDE_MY_ATTENDANCE_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(HIDE_MY_ATTENDANCE_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setHideMyAttendance(boolParam);
			}
			
			if(!jsonObject.isNull(ENABLE_CREATE_ACCOUNT_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(ENABLE_CREATE_ACCOUNT_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setEnableCreateAccount(boolParam);
			}
			
			if(!jsonObject.isNull(ALLOW_WORKSHOPS_SIGN_UP_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(ALLOW_WORKSHOPS_SIGN_UP_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setAllowWorkshopsSignUp(boolParam);
			}
			
			if(!jsonObject.isNull(HIDE_MY_PROFILE_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(HIDE_MY_PROFILE_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setHideMyProfile(boolParam);
			}

			if(!jsonObject.isNull(SEND_LOCATION_ID_ON_CHECKOUT_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(SEND_LOCATION_ID_ON_CHECKOUT_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setSendLocationIDOnCheckout(boolParam);
			}

			// Set only from this key; no other flag read here, such as force_api_payments, is
			// checked against it.
			if(!jsonObject.isNull(DISABLE_CC_PAYMENTS_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(DISABLE_CC_PAYMENTS_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setDisableCCPayments(boolParam);
			}

			if(!jsonObject.isNull(SHOW_QUICK_PICKER_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(SHOW_QUICK_PICKER_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setShowQuickPicker(boolParam);
			}

			if(!jsonObject.isNull(HIDE_MAP_JSON_FIELD)){
				intParam = Integer.parseInt(jsonObject.optString(HIDE_MAP_JSON_FIELD));
				boolParam = intParam > 0;
				gymSettings.setHideMap(boolParam);
			}
		}
		// Reached only if every present key parsed; a NumberFormatException in any block discards
		// the partly filled object, so callers never receive a half-read settings object. Absent
		// keys keep whatever value GymSettings starts with.
		return gymSettings;
	}

}
