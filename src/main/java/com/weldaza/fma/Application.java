/*
 * Gives every screen one shared place for the credentials manager, the owner's gyms and the
 * display language. onCreate must run first, because getFlurryParameters and getSelectedGym read
 * the stored gym id through the manager it creates. The gym list lives only in memory, so it stays
 * null until setGyms is called. getSelectedGym matches the stored id against that list. The
 * language is kept in the default shared preferences and written into the resources'
 * configuration.
 */
package com.weldaza.fma;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Gym;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds what the screens share: the credentials manager, the gyms of the owner, the language the
 * user chose and the parameters every analytics event carries.
 */
public class Application extends android.app.Application {

	private CredentialsManager credentialsManager;
	private List<Gym> gyms;

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance keys the instance on the application context, so screens that call it with
		// any of their own contexts get this same manager.
		credentialsManager = CredentialsManager.getInstance(this);
	}

	public CredentialsManager getCredentialsManager() {
		return credentialsManager;
	}

	/**
	 * Applies the language stored in the settings, if one was chosen, to the app's resources.
	 */
	public void setApplicationLanguage() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String language = preferences.getString(getString(R.string.preference_key_language), null);
		// An empty stored value counts as no choice, which leaves the device language in place.
		if (language != null && language.length() > 0) {
			applyLanguage(language);
		}
	}

	/**
	 * Stores the language chosen in the settings and applies it.
	 */
	public void updateLanguage(String languageValue) {
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString(getString(R.string.preference_key_language), languageValue).commit();
		applyLanguage(languageValue);
	}

	private void applyLanguage(String language) {
		// Only the resources follow the choice; number and date formats keep the device's locale.
		Locale locale = new Locale(language);
		Resources resources = getResources();
		// The copy keeps every other setting of the current configuration; only its locale is
		// replaced.
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	/**
	 * A new map on each call, as callers add their own entries.
	 */
	public Map<String, String> getFlurryParameters() {
		Map<String, String> parameters = new HashMap<String, String>();
		// Before any gym is chosen the map stays empty; after setGymId("12") it is {"GymID"="12"}.
		String gymId = credentialsManager.getGymId();
		if (gymId != null) {
			parameters.put("GymID", gymId);
		}
		return parameters;
	}

	public void setGyms(List<Gym> gyms) {
		this.gyms = gyms;
	}

	public List<Gym> getGyms() {
		return gyms;
	}

	public boolean hasOneGym() {
		// A null list, meaning none loaded yet, counts as not exactly one gym.
		return gyms != null && gyms.size() == 1;
	}

	/**
	 * The owner's gym whose id is stored, or null.
	 */
	public Gym getSelectedGym() {
		String gymId = credentialsManager.getGymId();
		// The result is null before setGyms, before a gym id is stored, or when the stored id is
		// not in the list.
		if (gyms != null && gymId != null) {
			for (Gym gym : gyms) {
				if (gymId.equals(gym.getGymId())) {
					return gym;
				}
			}
		}
		return null;
	}
}
