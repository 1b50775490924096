/*
 * Tests SplashActivity start-up for each answer the StubServer gives and each state stored
 * beforehand. Most tests install Play services, then choose a server owner or a gym. They build
 * the splash screen and wait on the main looper for one outcome: the next started activity, a
 * showing dialog, a background drawable or a visible button. waitForNextActivity keeps the first
 * Intent it reads inside the wait. waitForDialog returns the latest dialog once it is showing.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.FmaTestCase;
import com.weldaza.fma.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start-up against the stand-in server, for each answer of the init call and each stored state.
 */
public class SplashActivityTest extends FmaTestCase {

	/**
	 * Set by startSplash and read by the helpers that look up views and strings.
	 */
	private SplashActivity splash;

	private SplashActivity startSplash(Intent intent) {
		splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		return splash;
	}

	private Intent waitForNextActivity() throws Exception {
		final Intent[] next = new Intent[1];
		// Assigned inside the condition because getNextStartedActivity removes the Intent it
		// returns, so a second call would return the next one or null.
		waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return next[0];
	}

	private AlertDialog waitForDialog() throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private boolean hasBackground(int drawableId) {
		View screen = splash.findViewById(R.id.splash_screen);
		// Compared by constant state, since getDrawable returns a new Drawable each time while
		// drawables from the same resource share their state.
		return screen.getBackground().getConstantState()
				== splash.getResources().getDrawable(drawableId).getConstantState();
	}

	/**
	 * Depth-first search for a TextView whose text matches exactly; used where the text sits in
	 * the dialog's layout rather than in its message.
	 */
	private static boolean showsText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		// The loop runs only for a ViewGroup; any other view ends after the first check.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (showsText(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void manyGymsAndNoneChosenOpensTheGymPickerAndRegistersTheDevice() throws Exception {
		installPlayServices();
		// A null Intent, as when the app is launched normally.
		startSplash(null);
		assertEquals(InitLocationActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
		// The default owner has two gyms, so both are stored and the picker opens; with Play
		// services present, the device is registered as well.
		assertEquals(2, app().getGyms().size());
		waitFor(() -> server.getRegisteredDevices().size() == 1);
	}

	@Test
	public void oneGymIsSelectedWithItsInfoAndSettingsThenLoginOpens() throws Exception {
		installPlayServices();
		// The one-gym owner's only gym is selected without the picker, and its info and locale are
		// stored.
		server.setOwner("one-gym");
		startSplash(null);
		assertEquals(LoginActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
		assertEquals("101", credentials().getGymId());
		assertEquals("101", credentials().getGymInfo().getGymId());
		assertNotNull(credentials().getLocaleCode());
	}

	@Test
	public void storedCredentialsAreCheckedAndOpenTheMainTabs() throws Exception {
		installPlayServices();
		selectGym("101");
		signIn("alice", "alice123");
		startSplash(null);
		assertEquals(MainTabActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
		assertEquals("100001", credentials().getClientId());
	}

	@Test
	public void inactiveOrRefusedStoredClientIsSentToLogin() throws Exception {
		installPlayServices();
		selectGym("101");
		// This stored client fails the start-up check, so the client is cleared and login opens.
		signIn("carol", "carol123");
		startSplash(null);
		assertEquals(LoginActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
		assertNull(credentials().getClient());

		signIn("alice", "alice123");
		// A changed stored password fails the check and also shows the credentials-expired toast.
		credentials().setClientCredentials("alice", "changed");
		startSplash(null);
		assertEquals(LoginActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
		assertEquals(splash.getString(R.string.user_credentials_expired), ShadowToast.getTextOfLatestToast());
		assertNull(credentials().getClient());
	}

	@Test
	public void noGymsShowsTheBlockedScreen() throws Exception {
		installPlayServices();
		server.setOwner("no-gyms");
		startSplash(null);
		// With no gyms, the splash keeps the blocked background and starts nothing.
		waitFor(() -> hasBackground(R.drawable.blocked_user));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void disabledApiUserEndsTheAppAfterTheDialog() throws Exception {
		installPlayServices();
		server.setOwner("api-user-disabled");
		startSplash(null);
		AlertDialog dialog = waitForDialog();
		assertEquals(splash.getString(R.string.dialog_api_user_disabled_message),
				shadowOf(dialog).getMessage().toString());
		// Dismissing the dialog finishes the splash once its callback runs on the idled looper.
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void androidDisabledGymShowsTheContinueButtonToTheGymPicker() throws Exception {
		installPlayServices();
		// For gym 102, start-up clears the stored gym and shows the continue button on the
		// android-disabled background.
		selectGym("102");
		startSplash(null);
		final View continueButton = splash.findViewById(R.id.continue_button);
		waitFor(() -> continueButton.getVisibility() == View.VISIBLE);
		assertTrue(hasBackground(R.drawable.android_disabled));
		assertNull(credentials().getGymId());
		continueButton.performClick();
		assertEquals(InitLocationActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
	}

	@Test
	public void unreachableServerShowsTheErrorDialog() throws Exception {
		installPlayServices();
		// Stopped before start-up, so the init call can't reach the server.
		server.stop();
		startSplash(null);
		AlertDialog dialog = waitForDialog();
		assertEquals(splash.getString(R.string.network_operation_error), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void pushMessageThatStartedTheAppIsShownFirst() throws Exception {
		installPlayServices();
		Intent intent = new Intent(app(), SplashActivity.class);
		intent.putExtra("com.weldaza.fma.GCM.EXTRA_MESSAGE", "Yoga moved to room 2");
		startSplash(intent);
		AlertDialog dialog = waitForDialog();
		assertEquals("Yoga moved to room 2", shadowOf(dialog).getMessage().toString());
		// Nothing starts while the message is showing; the positive button lets start-up continue
		// to the picker.
		assertNull(shadowOf(app()).getNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(InitLocationActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
	}

	@Test
	public void missingPlayServicesAreExplainedAndStartUpGoesOn() throws Exception {
		// Without Play services, a first dialog explains that notifications are off, and then a
		// second one shows. Cancelling the second lets start-up continue with no registration.
		startSplash(null);
		AlertDialog sorry = waitForDialog();
		assertTrue(showsText(sorry.getWindow().getDecorView(), splash.getString(R.string.gcm_disabled_notifications)));
		sorry.dismiss();
		Dialog recovery = waitForDialog();
		// Compared by reference, so the second dialog must be a new one.
		assertFalse(recovery == sorry);
		recovery.cancel();
		assertEquals(InitLocationActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
		assertTrue(server.getRegisteredDevices().isEmpty());
	}

	@Test
	public void resetNotificationsPromptTurnsThemBackOn() throws Exception {
		installPlayServices();
		// Notifications off and the reset flag set, as a registration without Play services leaves
		// them.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean(app().getString(R.string.preference_key_notification), false).commit();
		app().getSharedPreferences("FMAPref", Context.MODE_PRIVATE).edit()
				.putBoolean("com.weldaza.fma.APPLICATION_RESET_NOTIFICATION_KEY", true).commit();
		startSplash(null);
		AlertDialog prompt = waitForDialog();
		assertEquals(splash.getString(R.string.dialog_reset_notifications_message), shadowOf(prompt).getMessage().toString());
		// Accepting turns notifications back on, clears the flag and registers the device.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app())
				.getBoolean(app().getString(R.string.preference_key_notification), false));
		assertFalse(app().getSharedPreferences("FMAPref", Context.MODE_PRIVATE)
				.getBoolean("com.weldaza.fma.APPLICATION_RESET_NOTIFICATION_KEY", true));
		waitFor(() -> server.getRegisteredDevices().size() == 1);
	}
}
