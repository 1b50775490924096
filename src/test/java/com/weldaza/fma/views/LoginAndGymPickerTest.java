/*
 * Tests the gym picker and the login screen against the StubServer. The picker is given its
 * two-gym list directly through the Application. Each login test first selects gym 101 so the
 * request has a gym. The tests act as a user would, clicking a list row or filling the fields and
 * pressing the button. They then wait on the main looper until the screen finishes or a dialog
 * shows. Only after that do they check CredentialsManager and the next started activity.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.weldaza.fma.FmaTestCase;
import com.weldaza.fma.R;
import com.weldaza.fma.model.Gym;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The gym picker and the login screen.
 */
public class LoginAndGymPickerTest extends FmaTestCase {

	/**
	 * Builds a Gym with only its id and studio set.
	 */
	private Gym gym(String id, String studio) {
		Gym gym = new Gym();
		gym.setGymId(id);
		gym.setStudio(studio);
		return gym;
	}

	@Test
	public void pickingAGymStoresItAndFetchesItsInfo() throws Exception {
		List<Gym> gyms = new ArrayList<Gym>();
		gyms.add(gym("101", "Downtown"));
		gyms.add(gym("102", "Uptown"));
		app().setGyms(gyms);
		final InitLocationActivity picker = Robolectric.setupActivity(InitLocationActivity.class);
		assertEquals(2, picker.getListView().getCount());
		// Position 1 is the second gym, so 102 must be the id stored.
		shadowOf(picker.getListView()).performItemClick(1);
		// Finishing marks the end of picking; the stored id and the fetched info are checked only
		// after it.
		waitFor(() -> picker.isFinishing());
		assertEquals("102", credentials().getGymId());
		assertEquals("102", credentials().getGymInfo().getGymId());
	}

	/**
	 * The fields are filled after setup, because findViewById needs the created layout. The click
	 * only starts the request, so callers still have to wait for its answer.
	 */
	private LoginActivity login(ActivityController<LoginActivity> controller, String username, String password) {
		LoginActivity activity = controller.setup().get();
		((EditText) activity.findViewById(R.id.login_username)).setText(username);
		((EditText) activity.findViewById(R.id.login_password)).setText(password);
		activity.findViewById(R.id.login_button).performClick();
		return activity;
	}

	@Test
	public void signingInStoresTheClientAndOpensTheMainTabs() throws Exception {
		selectGym("101");
		final LoginActivity activity = login(Robolectric.buildActivity(LoginActivity.class), "alice", "alice123");
		waitFor(() -> activity.isFinishing());
		assertEquals("100001", credentials().getClientId());
		assertEquals("alice", credentials().getClientUsername());
		assertEquals(MainTabActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void screenThatAskedForLoginGetsOk() throws Exception {
		selectGym("101");
		Activity tabs = Robolectric.buildActivity(Activity.class).setup().get();
		// Request code 50 is recorded with the Intent. The app's started list is cleared so that
		// the later null check sees only starts made by the login screen.
		tabs.startActivityForResult(new Intent(tabs, LoginActivity.class), 50);
		Intent asked = shadowOf(tabs).getNextStartedActivityForResult().intent;
		shadowOf(app()).clearNextStartedActivities();
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, asked);
		// Robolectric sets no calling activity by itself. Setting one makes the login screen
		// behave as if it was started for a result.
		shadowOf(controller.get()).setCallingActivity(tabs.getComponentName());
		final LoginActivity activity = login(controller, "bob", "bob123");
		waitFor(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Started for a result, a successful login ends with RESULT_OK and opens no main tabs.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordShowsAnErrorAndStays() throws Exception {
		selectGym("101");
		final LoginActivity activity = login(Robolectric.buildActivity(LoginActivity.class), "alice", "wrong");
		// The latest dialog must be showing, not dismissed, and must carry the invalid-credentials
		// text, so a dialog left over from earlier doesn't satisfy the wait.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed()
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).isShowing()
				&& activity.getString(R.string.login_invalid_credentials).equals(
						shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
		assertTrue(!activity.isFinishing());
		// A refused login leaves the stored user anonymous.
		assertTrue(credentials().isAnonymousUser());
	}
}
