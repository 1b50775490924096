package com.weldaza.fma.server.api.json;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.InitResponse;
import com.weldaza.fma.server.AsyncJsonServerRequestTask;
import com.weldaza.fma.server.api.json.factories.InitResponseFactory;
import com.weldaza.fma.server.api.json.helpers.UriBuilder;

import org.json.JSONObject;

/**
 * Asks the gym server for all gyms of the owner.
 */
public class AsyncInitRequest extends AsyncJsonServerRequestTask<InitResponse> {

	public AsyncInitRequest(String tag, String ownerId, CredentialsManager credentialsManager) {
		super(tag, UriBuilder.buildRelativeAllGymUri(ownerId), null);
	}

	@Override
	protected InitResponse parseJson(JSONObject json) {
		return InitResponseFactory.getFactory().create(json);
	}
}
