/*
 * Shared contract of the JSON factories: one JSON object in, one model out.
 */
package com.weldaza.fma.server.api.json.factories;

import org.json.JSONObject;

/**
 * Turns one object of the gym server's JSON into a model.
 */
public interface ModelFactory<T> {

	T create(JSONObject jsonObject);
}
