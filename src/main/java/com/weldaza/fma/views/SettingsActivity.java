/*
 * Builds the settings screen from its preference XML and wires each entry to its behaviour. The
 * ringtone entry shows the chosen sound's title as its summary. The notifications checkbox
 * registers or unregisters the device for push messages, and is disabled when Google Play services
 * is not available. The terms entry opens the terms screen, and the feedback entry opens an email
 * chooser only when the gym settings give a feedback address. Picking a language updates the
 * application language and restarts the activity so that every string reloads.
 */
package com.weldaza.fma.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.GCMHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Application app = (Application) getApplication(); 
		// Set the correct locale for this activity
		app.setApplicationLanguage();
		
		// The preference screen is inflated only after the locale is applied, so its titles and
		// summaries load in the chosen language.
		addPreferencesFromResource(R.xml.activity_settings);
		
	    RingtonePreference ringtonePref = (RingtonePreference) findPreference(getString(R.string.preference_key_notification_sound));
		// The saved value is read from the preference's own SharedPreferences, so the summary
		// matches what the ringtone picker stored; a missing value defaults to "" and shows the
		// no-sound text.
		SharedPreferences sp = ringtonePref.getSharedPreferences();
		String savedValue = sp.getString(getString(R.string.preference_key_notification_sound), "");
		setSummaryForRingtone(ringtonePref, savedValue);
	    // Play services availability is checked once, at creation; it is not checked again while
	    // the screen stays open.
	    final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

	    ringtonePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
        		// For a RingtonePreference the new value is the sound's URI string, or empty for
        		// silent; returning true lets the preference save it.
        		setSummaryForRingtone(preference, (String) newValue);
        		return true;
			}
        });

	    final CheckBoxPreference checkPref = (CheckBoxPreference) findPreference(getString(R.string.preference_key_notification));
		if (status != ConnectionResult.SUCCESS) {
			checkPref.setEnabled(false);
		}
	    checkPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

	           @Override
	           public boolean onPreferenceChange(Preference preference, Object newValue) {
	        	   
	        	   // Boolean.TRUE.equals treats a null new value as unchecked instead of failing
	        	   // on unboxing.
	        	   if (Boolean.TRUE.equals(newValue)) {
	        		   // With no signed-in client the device is still registered, with an empty
	        		   // client id.
	        		   String clientID = "";
	        		   CredentialsManager credentialsManager = ((Application)SettingsActivity.this.getApplication()).getCredentialsManager();
	        		   if (credentialsManager != null && credentialsManager.getClient() != null) {
	        			   clientID = credentialsManager.getClient().getId();
	        		   }

	        	       GCMHelper.registerDevice(
       				   				SettingsActivity.this, 
       				   				clientID, 
       				   				true);
	        	   }
	        	   else {
	        		   GCMHelper.unregisterDevice(SettingsActivity.this);
	        	   }

	        	   return true;
	           }
	       });

		Preference termsAndCond = findPreference(getString(R.string.preference_key_termsconditions));
		// Tapping the entry starts the terms screen through this intent; no click listener is
		// needed.
		termsAndCond.setIntent(new Intent(SettingsActivity.this, TermsAndConditionsActivity.class));
		
		Preference feedbackEmail = findPreference(getString(R.string.preference_key_feedback));
		
		Intent emailIntent = getSendEmailIntent();
		// A null intent means there is no feedback address, so the entry is disabled and cannot be
		// tapped.
		if (emailIntent != null) {
			feedbackEmail.setEnabled(true);
			feedbackEmail.setIntent(emailIntent);
		}
		else {
			feedbackEmail.setEnabled(false);
		}
		
		ListPreference languagePref = (ListPreference) findPreference(getString(R.string.preference_key_language));
	    languagePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
	    {
            @Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
            {
            	Application app = (Application) getApplication(); 
            	// The language is stored before the restart so that the recreated activity picks
            	// it up in onCreate.
            	app.updateLanguage((String)newValue);
        		
            	restartActivity();
				return true;
			}
        });
	}

	/**
	 * Returns a chooser for a mailto intent with a preset subject, or null when there is no gym
	 * info, the gym has no settings, or the feedback address is null or empty.
	 */
	private Intent getSendEmailIntent() {		
		Application app = (Application) getApplication();
		CredentialsManager credentialsManager = app.getCredentialsManager();
		GymInfo gymInfo = credentialsManager.getGymInfo(); 
		GymSettings settings = gymInfo != null ? gymInfo.getSettings() : null;
		
    	// Both a null and an empty address yield null; for example, getFeedbackEmail() returning
    	// "" makes feedbackEmail null and the method returns null.
    	String feedbackEmail = settings != null && !"".equals(settings.getFeedbackEmail()) ? settings.getFeedbackEmail() : null;
    	
		Intent intent = null;
		if (feedbackEmail != null) {
	        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
	        // addresses.
	        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + feedbackEmail));
	        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.preference_feedback_subject));
	        intent = Intent.createChooser(emailIntent, "Send Email");
		}
        
		return intent;
	}

	
	/**
	 * A null or empty URI string shows the no-sound text. Otherwise the summary is the ringtone's
	 * title as reported by RingtoneManager.
	 */
	private void setSummaryForRingtone(Preference preference, String ringtoneUriString) {
    	String ringtoneTitle = null;
		if (ringtoneUriString == null || "".equals(ringtoneUriString)) {
			ringtoneTitle = getString(R.string.preference_notification_no_sound);
		}
		else {
			Uri ringtoneUri = Uri.parse(ringtoneUriString);
			Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
			// A sound that can no longer be loaded leaves the summary empty.
			ringtoneTitle = ringtone == null ? null : ringtone.getTitle(this);
		}

		preference.setSummary(ringtoneTitle);
    }

	/**
	 * Restart this activity. It is used when we change the application language
	 * to force that the view update to the correct language.
	 */
	private void restartActivity(){
        // The same intent is reused, so the restarted activity gets the same extras. finish() is
        // called before startActivity so that only one instance remains.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
	
}
