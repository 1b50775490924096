/*
 * Posts a SOAP message to the booking API and parses the answer. The message is built from the
 * gym's credentials and the request's parameter; the answer is read through the subclass's parser.
 * When the parsed answer is a BaseResponse that reports failure, it is turned into an
 * ApplicationException, unless that is switched off, so the listener gets an error instead of a
 * result.
 */
package com.weldaza.fma.server;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.BaseResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A call of the booking API: the SOAP message built from the gym's credentials and the
 * request's parameter is posted to the service path, and the answer is parsed by the subclass.
 *
 * @param <P> the parameter the message is built from
 * @param <R> the parsed answer
 */
public abstract class AsyncSoapServerRequestTask<P, R> extends AsyncServerRequestTask<R> {

	private static final int TIMEOUT_MILLIS = 30000;

	private final String servicePath;
	private final String soapAction;
	private final CredentialsManager credManager;
	private final P param;
	/**
	 * True by default: a failed answer reaches the listener as an error.
	 */
	private boolean throwExceptionIfNoSuccess = true;

	public AsyncSoapServerRequestTask(String tag, String servicePath, String soapAction,
			CredentialsManager credManager, P param) {
		super(tag);
		this.servicePath = servicePath;
		this.soapAction = soapAction;
		this.credManager = credManager;
		this.param = param;
	}

	/**
	 * With true (the default) an answer whose status is not success reaches the listener as an
	 * {@link ApplicationException}; with false it reaches it as the answer.
	 */
	public void setThrowExceptionIfNoSuccess(boolean throwExceptionIfNoSuccess) {
		this.throwExceptionIfNoSuccess = throwExceptionIfNoSuccess;
	}

	protected abstract R parseResponse(Reader reader) throws Exception;

	protected abstract String buildSoapMessage(GymCredentials credentials, P param);

	@Override
	protected R doRequest() throws Exception {
		// Credentials are read when the request runs, on the background thread, so any change made
		// after construction is used. The message is built before any connection opens.
		byte[] message = buildSoapMessage(credManager.getGymCredentials(), param).getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(
				ApplicationConstants.getApiBaseUrl() + servicePath).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// The SOAPAction header names the operation the service performs; the path alone does
			// not pick it.
			connection.setRequestProperty("SOAPAction", soapAction);
			// The message was encoded to bytes above, so its exact length is known and sent as the
			// content length.
			connection.setFixedLengthStreamingMode(message.length);
			OutputStream out = connection.getOutputStream();
			out.write(message);
			out.close();

			int code = connection.getResponseCode();
			// A SOAP fault comes with status 500 and is read like any answer: its parser fails.
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			// getErrorStream is null when the error reply has no body; that case becomes an
			// IOException with the status code.
			if (in == null) {
				throw new IOException("HTTP " + code);
			}
			// Decoded as UTF-8, the same charset the request declares.
			Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			R result;
			try {
				result = parseResponse(reader);
			} finally {
				// Closed even when the parser throws.
				reader.close();
			}
			// For example, an answer whose status is not success with message "Invalid class"
			// reaches the listener as an ApplicationException carrying "Invalid class". When R is
			// not a BaseResponse, this check is skipped.
			if (throwExceptionIfNoSuccess && result instanceof BaseResponse
					&& !((BaseResponse) result).isSuccess()) {
				throw new ApplicationException(((BaseResponse) result).getMessage());
			}
			return result;
		} finally {
			// Releases the connection on success and on every exception.
			connection.disconnect();
		}
	}
}
