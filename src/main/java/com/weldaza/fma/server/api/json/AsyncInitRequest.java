/*
 * Fetches the owner's gym list. When the answer says there is exactly one gym, a second GET for
 * that gym's info is made on the same background thread and attached to the answer. On the main
 * thread, that info is stored in the credentials manager before the listener hears of the result.
 */
package com.weldaza.fma.server.api.json;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.InitResponse;
import com.weldaza.fma.server.AsyncJsonServerRequestTask;
import com.weldaza.fma.server.api.json.factories.GymInfoFactory;
import com.weldaza.fma.server.api.json.factories.InitResponseFactory;
import com.weldaza.fma.server.api.json.helpers.UriBuilder;

import org.json.JSONObject;

/**
 * Asks the gym server for all gyms of the owner. When there is exactly one, its info is fetched
 * too and kept in the credentials manager, as start-up then goes on with that gym.
 */
public class AsyncInitRequest extends AsyncJsonServerRequestTask<InitResponse> {

	private final CredentialsManager credentialsManager;

	public AsyncInitRequest(String tag, String ownerId, CredentialsManager credentialsManager) {
		// A null body makes the request a GET.
		super(tag, UriBuilder.buildRelativeAllGymUri(ownerId), null);
		this.credentialsManager = credentialsManager;
	}

	@Override
	protected InitResponse parseJson(JSONObject json) throws Exception {
		InitResponse response = InitResponseFactory.getFactory().create(json);
		if (response.getStatus() == InitResponse.Status.HAS_EXACTLY_A_GYM) {
			// The status promises one gym, so index 0 is taken. The second call runs through the
			// static send, so if it fails, the whole init fails and the listener gets only the
			// error.
			String gymUri = UriBuilder.buildRelativeGymUri(response.getGyms().get(0).getGymId());
			response.setContact(GymInfoFactory.getFactory().create(new JSONObject(send(gymUri, null))));
		}
		return response;
	}

	@Override
	protected void onPostExecute(InitResponse result) {
		// Only a one-gym answer carries contact info; for any other status nothing is stored.
		if (result != null && result.getContact() != null) {
			credentialsManager.setGymInfo(result.getContact());
		}
		// Called after storing, so the listener finds the gym info already in the credentials
		// manager.
		super.onPostExecute(result);
	}
}
