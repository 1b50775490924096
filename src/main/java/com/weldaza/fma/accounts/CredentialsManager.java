/*
 * Persists the chosen gym, its info, its location settings and the signed-in client in a private
 * preferences file so they survive a restart, and builds the booking credentials from them. The
 * gym id, username and password are read from the preferences on every call. The gym info,
 * settings and client are loaded once in the constructor and then cached in fields, and each
 * setter updates the field and the stored copy together. Gym info is stored as its JSON; settings
 * and client are stored as Java-serialized bytes in Base64. Store the new gym id before the new
 * gym's settings and client, because changing the gym clears them.
 */
package com.weldaza.fma.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.server.api.json.factories.GymInfoFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps the chosen gym, its info and location settings, and the signed-in client with the
 * username and password, in the app's private preferences so that they survive a restart.
 */
public class CredentialsManager {

	private static final String PREFERENCES_NAME = "CredentialsManager";
	private static final String GYM_ID_KEY = "gymId";
	private static final String GYM_INFO_KEY = "gymInfo";
	private static final String MBO_SETTINGS_KEY = "mboSettings";
	private static final String CLIENT_KEY = "client";
	private static final String CLIENT_USERNAME_KEY = "clientUsername";
	private static final String CLIENT_PASSWORD_KEY = "clientPassword";

	/**
	 * The shared instance; it is replaced when a call comes from a different application context.
	 */
	private static CredentialsManager instance;

	private final Context applicationContext;
	private final SharedPreferences preferences;
	private GymInfo gymInfo;
	private LocationMBOSettings mboSettings;
	private Client client;

	/**
	 * One instance for the application that the context belongs to.
	 */
	public static synchronized CredentialsManager getInstance(Context context) {
		Context applicationContext = context.getApplicationContext();
		// A different application context gets a fresh instance, which reloads every stored value.
		if (instance == null || instance.applicationContext != applicationContext) {
			instance = new CredentialsManager(applicationContext);
		}
		return instance;
	}

	private CredentialsManager(Context context) {
		applicationContext = context;
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String gymInfoJson = preferences.getString(GYM_INFO_KEY, null);
		// Stored JSON that fails to parse leaves the gym info null instead of failing the
		// constructor.
		if (gymInfoJson != null) {
			try {
				gymInfo = GymInfoFactory.getFactory().create(new JSONObject(gymInfoJson));
			} catch (JSONException e) {
				gymInfo = null;
			}
		}
		// readObject gives null for a missing or unreadable value, and the cast passes that null
		// through.
		mboSettings = (LocationMBOSettings) readObject(MBO_SETTINGS_KEY);
		client = (Client) readObject(CLIENT_KEY);
	}

	public String getGymId() {
		return preferences.getString(GYM_ID_KEY, null);
	}

	/**
	 * Choosing another gym drops the location settings and the client of the one before, as
	 * they belong to that gym.
	 */
	public void setGymId(String gymId) {
		String oldGymId = getGymId();
		// Nothing is cleared on the first choice (no old id), when the id is set to null, or when
		// the same gym is chosen again. For example, "12" to "15" clears, while "12" to "12" keeps
		// everything.
		if (gymId != null && oldGymId != null && !gymId.equals(oldGymId)) {
			setMBOSettings(null);
			setClient(null);
			setClientCredentials(null, null);
		}
		// The id is written in every case; putting null removes the key, so getGymId then returns
		// null.
		preferences.edit().putString(GYM_ID_KEY, gymId).commit();
	}

	public GymInfo getGymInfo() {
		return gymInfo;
	}

	public void setGymInfo(GymInfo gymInfo) {
		this.gymInfo = gymInfo;
		// A null gym info stores null, which removes the key, so the next start finds no info.
		preferences.edit().putString(GYM_INFO_KEY, gymInfo == null ? null : gymInfo.getJson()).commit();
	}

	public LocationMBOSettings getMBOSettings() {
		return mboSettings;
	}

	public void setMBOSettings(LocationMBOSettings mboSettings) {
		this.mboSettings = mboSettings;
		writeObject(MBO_SETTINGS_KEY, mboSettings);
	}

	/**
	 * The studio's locale (e.g. "en_US") from the location settings, or null before they are
	 * fetched.
	 */
	public String getLocaleCode() {
		return mboSettings == null ? null : mboSettings.getStudioLocale();
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
		writeObject(CLIENT_KEY, client);
	}

	public String getClientId() {
		return client == null ? null : client.getId();
	}

	public String getClientUsername() {
		return preferences.getString(CLIENT_USERNAME_KEY, null);
	}

	public String getClientPassword() {
		return preferences.getString(CLIENT_PASSWORD_KEY, null);
	}

	public void setClientCredentials(String username, String password) {
		preferences.edit().putString(CLIENT_USERNAME_KEY, username)
				.putString(CLIENT_PASSWORD_KEY, password).commit();
	}

	/**
	 * No client is signed in: nobody signed in on this device for the chosen gym, or the client
	 * was dropped when the stored credentials failed.
	 */
	public boolean isAnonymousUser() {
		// Both the cached client and the stored username must exist, so a client with no stored
		// credentials still counts as anonymous.
		return client == null || getClientUsername() == null;
	}

	/**
	 * The credentials the booking API calls send, from the gym info and the signed-in client.
	 */
	public GymCredentials getGymCredentials() {
		// The field is read once, so all four gym values come from the same object.
		GymInfo info = gymInfo;
		// Client credentials are sent only while a client is cached, even if a username is still
		// stored.
		boolean signedIn = client != null;
		return new GymCredentials(
				info == null ? null : info.getSourceName(),
				info == null ? null : info.getSourcePassword(),
				info == null ? null : info.getSiteId(),
				info == null ? null : info.getLocationId(),
				signedIn ? getClientUsername() : null,
				signedIn ? getClientPassword() : null);
	}

	private Object readObject(String key) {
		String value = preferences.getString(key, null);
		if (value == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(
					new ByteArrayInputStream(Base64.decode(value, Base64.DEFAULT)));
			return in.readObject();
		} catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
			return null;
		}
	}

	private void writeObject(String key, Serializable value) {
		String encoded = null;
		// A null value and a failed serialization both store null, which removes the key, so the
		// next readObject returns null.
		if (value != null) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(value);
				// Closing flushes the buffered bytes before toByteArray reads them.
				out.close();
				encoded = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
			} catch (IOException e) {
				encoded = null;
			}
		}
		preferences.edit().putString(key, encoded).commit();
	}
}
