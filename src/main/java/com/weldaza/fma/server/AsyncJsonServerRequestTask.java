/*
 * Sends one HTTP request to the gym server at the base URL plus a relative path and parses the
 * reply as a JSON object. Parsing goes to the subclass's parseJson on the background thread. The
 * static send is also called on its own within a parse, to chain further calls on the same thread.
 */
package com.weldaza.fma.server;

import com.weldaza.fma.constants.ApplicationConstants;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A call of the studio's JSON server: a GET of the path, or a POST of a JSON body to it, whose
 * JSON answer the subclass turns into its result.
 */
public abstract class AsyncJsonServerRequestTask<R> extends AsyncServerRequestTask<R> {

	/**
	 * Applies to connecting and to each read separately: 30 seconds each.
	 */
	private static final int TIMEOUT_MILLIS = 30000;

	private final String relativeUri;
	private final JSONObject body;

	public AsyncJsonServerRequestTask(String tag, String relativeUri, JSONObject body) {
		super(tag);
		this.relativeUri = relativeUri;
		this.body = body;
	}

	protected abstract R parseJson(JSONObject json) throws Exception;

	@Override
	protected R doRequest() throws Exception {
		// A reply that is not a JSON object makes the JSONObject constructor throw, and the
		// listener gets that exception as an error.
		return parseJson(new JSONObject(send(relativeUri, body)));
	}

	/**
	 * Sends the body (or nothing, with GET when it is null) and returns the answer's text.
	 */
	public static String send(String relativeUri, JSONObject body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(
				ApplicationConstants.getGymServerBaseUrl() + relativeUri).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("Accept", "application/json");
			// With no body, nothing is written and the request keeps the default method, GET.
			if (body != null) {
				// Encoded first, so the fixed streaming length is the byte count; for non-ASCII
				// text that differs from the string's length.
				byte[] bytes = body.toString().getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = connection.getOutputStream();
				out.write(bytes);
				out.close();
			}
			int code = connection.getResponseCode();
			// Any 4xx or 5xx status becomes an IOException naming the code and path; the error
			// body is not read.
			if (code >= 400) {
				throw new IOException("HTTP " + code + " for " + relativeUri);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// Reads in 4 KB chunks until the stream ends, gathering the whole reply in memory.
			while ((read = in.read(buffer)) != -1) {
				text.write(buffer, 0, read);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the server declares.
			return text.toString("UTF-8");
		} finally {
			// Runs on success and on every exception, so the connection is always released.
			connection.disconnect();
		}
	}
}
