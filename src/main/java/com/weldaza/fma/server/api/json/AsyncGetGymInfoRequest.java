/*
 * Fetches one gym's info with a GET and parses it on the background thread. On success, the main
 * thread stores it in the credentials manager before the listener is told, so the listener can
 * read it from there.
 */
package com.weldaza.fma.server.api.json;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.server.AsyncJsonServerRequestTask;
import com.weldaza.fma.server.api.json.factories.GymInfoFactory;
import com.weldaza.fma.server.api.json.helpers.UriBuilder;

import org.json.JSONObject;

/**
 * Fetches one gym's info and keeps it in the credentials manager, where start-up reads it.
 */
public class AsyncGetGymInfoRequest extends AsyncJsonServerRequestTask<GymInfo> {

	private final CredentialsManager credentialsManager;

	public AsyncGetGymInfoRequest(String tag, String gymId, CredentialsManager credentialsManager) {
		// A null body makes the request a GET.
		super(tag, UriBuilder.buildRelativeGymUri(gymId), null);
		this.credentialsManager = credentialsManager;
	}

	@Override
	protected GymInfo parseJson(JSONObject json) {
		return GymInfoFactory.getFactory().create(json);
	}

	@Override
	protected void onPostExecute(GymInfo result) {
		// The result is null when the request or the parse failed, and then nothing is stored.
		if (result != null) {
			credentialsManager.setGymInfo(result);
		}
		// Called after storing, so the listener sees the new gym info already in place.
		super.onPostExecute(result);
	}
}
