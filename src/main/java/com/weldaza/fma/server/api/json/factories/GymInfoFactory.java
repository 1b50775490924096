/*
 * Maps one gym's JSON object onto a GymInfo. It reads the top-level identity and source fields
 * first, then passes the nested settings object to GymSettingsFactory, then reads the optional
 * contact object with its links array. Every string goes through optString, so a key that is
 * missing or holds JSON null becomes null rather than an empty string. The full JSON text is kept
 * alongside the parsed fields.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.GymInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds GymInfo from the gym server's answer for one gym. Absent keys stay null.
 */
public class GymInfoFactory implements ModelFactory<GymInfo> {

	private static final String GYM_ID_JSON_FIELD = "gym_id";
	private static final String SETTINGS_JSON_FIELD = "settings";
	private static final String SOURCE_NAME_JSON_FIELD = "source_name";
	private static final String SOURCE_PASSWORD_JSON_FIELD = "source_password";
	private static final String SITE_ID_JSON_FIELD = "site_id";
	private static final String LOCATION_ID_JSON_FIELD = "location_id";
	private static final String CONTACT_JSON_FIELD = "contact";
	private static final String BUSINESS_NAME_JSON_FIELD = "business_name";
	private static final String ADDRESS_JSON_FIELD = "address";
	private static final String PHONE_JSON_FIELD = "phone";
	private static final String EMAIL_JSON_FIELD = "email";
	private static final String WEBSITE_JSON_FIELD = "website";
	private static final String LINKS_JSON_FIELD = "links";

	/**
	 * One shared instance, and create keeps no state in fields, so every caller can reuse it.
	 */
	private static GymInfoFactory factory = new GymInfoFactory();

	public static GymInfoFactory getFactory() {
		return factory;
	}

	@Override
	public GymInfo create(JSONObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}
		GymInfo gymInfo = new GymInfo();
		// Stores the whole object's text, including keys this method does not map.
		gymInfo.setJson(jsonObject.toString());
		gymInfo.setGymId(optString(jsonObject, GYM_ID_JSON_FIELD));
		// A missing or non-object settings value hands null to GymSettingsFactory, and that
		// factory decides what null yields.
		gymInfo.setSettings(GymSettingsFactory.getFactory().create(jsonObject.optJSONObject(SETTINGS_JSON_FIELD)));
		gymInfo.setSourceName(optString(jsonObject, SOURCE_NAME_JSON_FIELD));
		gymInfo.setSourcePassword(optString(jsonObject, SOURCE_PASSWORD_JSON_FIELD));
		gymInfo.setSiteId(optString(jsonObject, SITE_ID_JSON_FIELD));
		gymInfo.setLocationId(optString(jsonObject, LOCATION_ID_JSON_FIELD));

		JSONObject contact = jsonObject.optJSONObject(CONTACT_JSON_FIELD);
		if (contact != null) {
			gymInfo.setBusinessName(optString(contact, BUSINESS_NAME_JSON_FIELD));
			gymInfo.setAddress(optString(contact, ADDRESS_JSON_FIELD));
			gymInfo.setPhone(optString(contact, PHONE_JSON_FIELD));
			gymInfo.setEmail(optString(contact, EMAIL_JSON_FIELD));
			gymInfo.setWebsite(optString(contact, WEBSITE_JSON_FIELD));
			// Links are set only inside this branch. With a contact object but no links array the
			// list is empty; without a contact object setLinks is never called.
			List<String> links = new ArrayList<String>();
			JSONArray array = contact.optJSONArray(LINKS_JSON_FIELD);
			for (int i = 0; array != null && i < array.length(); i++) {
				links.add(array.optString(i));
			}
			gymInfo.setLinks(links);
		}
		return gymInfo;
	}

	/**
	 * isNull is true both for an absent key and for JSON null, so {"phone": null} and a missing
	 * phone key both give null. A number such as {"gym_id": 7} comes back from optString as the
	 * string "7".
	 */
	private static String optString(JSONObject jsonObject, String name) {
		return jsonObject.isNull(name) ? null : jsonObject.optString(name);
	}
}
