/*
 * Tests SettingsActivity's preferences and the push receiver. Change listeners are called directly
 * instead of by clicking. Each test checks only the effects: device registration on the
 * StubServer, stored preferences, the applied locale and the restart Intent, and the enabled state
 * that depends on the selected gym. The push test hands a broadcast Intent straight to
 * GCMBroadcastReceiver and reads the notification Robolectric recorded.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.weldaza.fma.FmaTestCase;
import com.weldaza.fma.R;
import com.weldaza.fma.util.GCMBroadcastReceiver;
import com.weldaza.fma.util.GCMHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

/**
 * The settings screen and push messages.
 */
public class SettingsAndPushTest extends FmaTestCase {

	private SettingsActivity openSettings() {
		return Robolectric.setupActivity(SettingsActivity.class);
	}

	private Preference find(SettingsActivity settings, int keyId) {
		// Preference keys are string resources, so the id is resolved to its string first.
		return settings.findPreference(settings.getString(keyId));
	}

	@Test
	public void notificationsCheckboxRegistersAndUnregistersTheDevice() throws Exception {
		installPlayServices();
		selectGym("101");
		SettingsActivity settings = openSettings();
		CheckBoxPreference notifications = (CheckBoxPreference) find(settings, R.string.preference_key_notification);
		// Enabled because Play services were installed first; without them, the next test shows it
		// disabled.
		assertTrue(notifications.isEnabled());
		// Turning it on registers the device with the selected gym, and the server records gym_id
		// 101.
		notifications.getOnPreferenceChangeListener().onPreferenceChange(notifications, Boolean.TRUE);
		waitFor(() -> server.getRegisteredDevices().size() == 1);
		assertEquals("101", server.getRegisteredDevices().get(0).get("gym_id"));
		notifications.getOnPreferenceChangeListener().onPreferenceChange(notifications, Boolean.FALSE);
		// Turning it off removes the registration. This is a server request, so it is waited on.
		waitFor(() -> server.getRegisteredDevices().isEmpty());

		// a sound that can't be loaded leaves the summary empty
		Preference sound = find(settings, R.string.preference_key_notification_sound);
		sound.getOnPreferenceChangeListener().onPreferenceChange(sound, "content://media/internal/audio/media/424242");
		assertEquals(null, sound.getSummary());
	}

	@Test
	public void withoutPlayServicesNotificationsCantBeSwitchedAndRegisteringAsksForAReset() throws Exception {
		SettingsActivity settings = openSettings();
		assertFalse(find(settings, R.string.preference_key_notification).isEnabled());
		// Registering without Play services sets the reset flag in FMAPref and turns the
		// notification preference off; start-up later offers to undo this.
		GCMHelper.registerDevice(app(), "", false);
		waitFor(() -> app().getSharedPreferences("FMAPref", Context.MODE_PRIVATE)
				.getBoolean("com.weldaza.fma.APPLICATION_RESET_NOTIFICATION_KEY", false));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app())
				.getBoolean(app().getString(R.string.preference_key_notification), true));
	}

	@Test
	public void languageIsStoredAndAppliedAndTheScreenRestarts() {
		SettingsActivity settings = openSettings();
		ListPreference language = (ListPreference) find(settings, R.string.preference_key_language);
		// Choosing es stores it, sets the Application's locale and finishes settings, restarting
		// them through a new Intent.
		language.getOnPreferenceChangeListener().onPreferenceChange(language, "es");
		assertEquals("es", PreferenceManager.getDefaultSharedPreferences(app())
				.getString(app().getString(R.string.preference_key_language), null));
		assertEquals(new Locale("es"), app().getResources().getConfiguration().locale);
		assertTrue(settings.isFinishing());
		Intent restart = shadowOf(app()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
		// The restarted screen is built from the recorded Intent, and its titles now come from the
		// Spanish resources.
		SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
		language = (ListPreference) find(restarted, R.string.preference_key_language);
		assertEquals("Idioma", language.getTitle().toString());

		language.getOnPreferenceChangeListener().onPreferenceChange(language, "en");
		// Switching back to en restarts once more, with English titles.
		restarted = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
		assertEquals("Language", find(restarted, R.string.preference_key_language).getTitle().toString());
	}

	@Test
	public void termsOpenAndFeedbackIsMailedToTheGymOrDisabled() throws Exception {
		selectGym("101");
		SettingsActivity settings = openSettings();
		assertEquals(TermsAndConditionsActivity.class.getName(),
				find(settings, R.string.preference_key_termsconditions).getIntent().getComponent().getClassName());
		Preference feedback = find(settings, R.string.preference_key_feedback);
		assertTrue(feedback.isEnabled());
		// The feedback Intent wraps the mail Intent in EXTRA_INTENT, and its mailto address comes
		// from gym 101's info.
		Intent mail = feedback.getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:feedback@downtown.weldaza.com", mail.getData().toString());

		selectGym("102");
		// After gym 102 is selected, a freshly opened settings screen has feedback disabled.
		assertFalse(find(openSettings(), R.string.preference_key_feedback).isEnabled());
	}

	@Test
	public void pushMessagePostsANotificationThatOpensTheApp() {
		// A sound is stored before the message arrives, so the notification is built while a sound
		// is configured.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString(app().getString(R.string.preference_key_notification_sound), "content://media/internal/audio/media/7")
				.commit();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("message_type", "gcm");
		push.putExtra("message", "Spin class moved to 7pm");
		// The receiver is called directly, with message_type gcm and the text in the message
		// extra.
		new GCMBroadcastReceiver().onReceive(app(), push);

		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Spin class moved to 7pm", shadowOf(notification).getContentText().toString());
		// The notification's content Intent opens SplashActivity and carries the text in the GCM
		// extra, which start-up shows first.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Spin class moved to 7pm", opened.getStringExtra("com.weldaza.fma.GCM.EXTRA_MESSAGE"));
	}
}
