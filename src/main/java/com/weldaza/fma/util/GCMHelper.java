package com.weldaza.fma.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.server.AsyncJsonServerRequestTask;
import com.weldaza.fma.server.api.json.helpers.UriBuilder;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Registers the device for push messages with the gym server, and unregisters it.
 */
public class GCMHelper {

	private static final String TAG = GCMHelper.class.getSimpleName();

	/**
	 * The file and key of the flag that makes the next start offer to turn notifications back on.
	 */
	private static final String RESET_PREFERENCES_NAME = "FMAPref";
	private static final String RESET_NOTIFICATION_KEY = "com.weldaza.fma.APPLICATION_RESET_NOTIFICATION_KEY";

	/**
	 * Where the registration id sent to the gym server is kept, for unregistering.
	 */
	private static final String REGISTRATION_PREFERENCES_NAME = "GCMHelper";
	private static final String REGISTRATION_ID_KEY = "registrationId";

	private static final String PLATFORM = "android";

	/**
	 * One thread, so that a register and an unregister run in the order they were asked for. It
	 * does not keep the process alive.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Registers the device in the background and sends its registration id to the gym server.
	 * Unless the user asked for it, nothing happens while notifications are off in the settings.
	 * When registering fails, notifications are turned off and the next start offers to turn
	 * them back on.
	 */
	public static void registerDevice(Context context, final String clientId, boolean userAsked) {
		final Context appContext = context.getApplicationContext();
		if (!userAsked && !isNotificationEnabled(appContext)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String registrationId = GoogleCloudMessaging.getInstance(appContext)
							.register(ApplicationConstants.GCM_SENDER_ID);
					JSONObject body = createBody(appContext, registrationId);
					body.put("client_id", clientId != null ? clientId : "");
					AsyncJsonServerRequestTask.send(UriBuilder.buildRelativeGCMRegisterDeviceUri(), body);
					getRegistrationPreferences(appContext).edit()
							.putString(REGISTRATION_ID_KEY, registrationId).commit();
				} catch (Exception e) {
					Log.w(TAG, "Registering the device failed", e);
					onRegistrationFailed(appContext);
				}
			}
		});
	}

	/**
	 * Ends the device's registration in the background and tells the gym server.
	 */
	public static void unregisterDevice(Context context) {
		final Context appContext = context.getApplicationContext();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				SharedPreferences preferences = getRegistrationPreferences(appContext);
				String registrationId = preferences.getString(REGISTRATION_ID_KEY, null);
				// The gym server is told first, so that it stops sending even when the device
				// cannot end the registration itself.
				if (registrationId != null) {
					try {
						AsyncJsonServerRequestTask.send(UriBuilder.buildRelativeGCMUnRegisterDeviceUri(),
								createBody(appContext, registrationId));
						preferences.edit().remove(REGISTRATION_ID_KEY).commit();
					} catch (Exception e) {
						Log.w(TAG, "Unregistering the device with the gym server failed", e);
					}
				}
				try {
					GoogleCloudMessaging.getInstance(appContext).unregister();
				} catch (IOException e) {
					Log.w(TAG, "Unregistering the device failed", e);
				}
			}
		});
	}

	private static JSONObject createBody(Context context, String registrationId) throws JSONException {
		String gymId = CredentialsManager.getInstance(context).getGymId();
		JSONObject body = new JSONObject();
		body.put("registration_id", registrationId);
		body.put("gym_id", gymId != null ? gymId : JSONObject.NULL);
		body.put("platform", PLATFORM);
		return body;
	}

	private static boolean isNotificationEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(context.getString(R.string.preference_key_notification), true);
	}

	private static void onRegistrationFailed(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.preference_key_notification), false).commit();
		context.getSharedPreferences(RESET_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(RESET_NOTIFICATION_KEY, true).commit();
	}

	private static SharedPreferences getRegistrationPreferences(Context context) {
		return context.getSharedPreferences(REGISTRATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
