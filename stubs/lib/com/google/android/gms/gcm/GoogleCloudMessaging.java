/*
 * Stand-in for GoogleCloudMessaging of Google Play services' GCM (com.google.android.gms.gcm), which
 * is not served here. A small working replacement written for this project: registration hands out
 * an id for this device, app and sender (no messaging service is contacted), and getMessageType reads
 * the push intent the way the library does.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Push registration of this app on the device, and the type of a received push intent.
 */
public class GoogleCloudMessaging {

	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	public static final String ERROR_MAIN_THREAD = "MAIN_THREAD";

	/** A message sent by the app's server. */
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	/** Messages were deleted on the server before they could be delivered. */
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	/** An upstream message could not be sent. */
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
	private static final String MESSAGE_TYPE_EXTRA = "message_type";

	private static final String PREFERENCES_NAME = "com.google.android.gms.gcm";
	private static final String INSTALLATION_ID_KEY = "installationId";
	private static final String REGISTRATION_ID_KEY = "registrationId";

	private static GoogleCloudMessaging instance;

	private final Context context;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	/**
	 * Registers the app for messages of the senders and returns its registration id, the same
	 * for the same device, app and senders. Blocking: not to be called on the main thread.
	 *
	 * @throws IOException SERVICE_NOT_AVAILABLE when Play services are not usable,
	 *             MAIN_THREAD when called on the main thread
	 */
	public String register(String... senderIds) throws IOException {
		checkCall();
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		StringBuilder key = new StringBuilder();
		key.append(getDeviceId()).append('|').append(context.getPackageName());
		for (String senderId : senderIds) {
			key.append('|').append(senderId);
		}
		String registrationId = "APA91b" + Base64.encodeToString(sha256(key.toString()),
				Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		getPreferences().edit().putString(REGISTRATION_ID_KEY, registrationId).commit();
		return registrationId;
	}

	/**
	 * Ends the app's registration on this device.
	 *
	 * @throws IOException as for register
	 */
	public void unregister() throws IOException {
		checkCall();
		// Only the saved id is removed in this stub, and a later register with the same senders
		// gives the same id again, whereas GCM's unregister also goes to its servers.
		getPreferences().edit().remove(REGISTRATION_ID_KEY).commit();
	}

	/**
	 * The kind of a received push intent (one of the MESSAGE_TYPE_* values), or null when the
	 * intent is not a push intent.
	 */
	public String getMessageType(Intent intent) {
		if (intent == null || !RECEIVE_ACTION.equals(intent.getAction())) {
			return null;
		}
		String messageType = intent.getStringExtra(MESSAGE_TYPE_EXTRA);
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}

	private void checkCall() throws IOException {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IOException(ERROR_MAIN_THREAD);
		}
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
		}
	}

	/**
	 * The device's ANDROID_ID, or an id made once for this installation when there is none.
	 */
	private String getDeviceId() {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId != null && androidId.length() > 0) {
			return androidId;
		}
		SharedPreferences preferences = getPreferences();
		synchronized (GoogleCloudMessaging.class) {
			String installationId = preferences.getString(INSTALLATION_ID_KEY, null);
			if (installationId == null) {
				installationId = UUID.randomUUID().toString();
				preferences.edit().putString(INSTALLATION_ID_KEY, installationId).commit();
			}
			return installationId;
		}
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charset.forName("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
