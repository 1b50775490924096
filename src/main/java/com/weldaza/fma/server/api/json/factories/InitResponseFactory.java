/*
 * Turns the owner's init JSON into an InitResponse. It first collects every entry of the gyms
 * array as a Gym holding only its id and studio, then picks one status. The api_user_enabled flag
 * is checked before the gym count. A disabled user therefore gets API_USER_DISABLED even when gyms
 * were listed, and the gym list is still filled in.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.InitResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the init answer from the owner's gym list. A disabled API user wins over the gyms;
 * otherwise the number of gyms gives the status.
 */
public class InitResponseFactory implements ModelFactory<InitResponse> {

	private static final String API_USER_ENABLED_JSON_FIELD = "api_user_enabled";
	private static final String GYMS_JSON_FIELD = "gyms";
	private static final String GYM_ID_JSON_FIELD = "gym_id";
	private static final String STUDIO_JSON_FIELD = "studio";

	private static InitResponseFactory factory = new InitResponseFactory();

	public static InitResponseFactory getFactory() {
		return factory;
	}

	@Override
	public InitResponse create(JSONObject jsonObject) {
		InitResponse response = new InitResponse();
		List<Gym> gyms = new ArrayList<Gym>();
		JSONArray array = jsonObject.optJSONArray(GYMS_JSON_FIELD);
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject gymJson = array.optJSONObject(i);
			Gym gym = new Gym();
			// optString yields an empty string, not null, when gym_id or studio is missing.
			gym.setGymId(gymJson.optString(GYM_ID_JSON_FIELD));
			gym.setStudio(gymJson.optString(STUDIO_JSON_FIELD));
			gyms.add(gym);
		}
		response.setGyms(gyms);

		// The true default makes a missing flag count as enabled; for example, three gyms and no
		// flag give HAS_MANY_GYMS.
		if (!jsonObject.optBoolean(API_USER_ENABLED_JSON_FIELD, true)) {
			response.setStatus(InitResponse.Status.API_USER_DISABLED);
		} else if (gyms.isEmpty()) {
			response.setStatus(InitResponse.Status.NO_GYMS_AVAILABLE);
		} else if (gyms.size() == 1) {
			response.setStatus(InitResponse.Status.HAS_EXACTLY_A_GYM);
		} else {
			response.setStatus(InitResponse.Status.HAS_MANY_GYMS);
		}
		return response;
	}
}
