/*
 * Opens the main tabs on the profile tab for signed-in and anonymous users of gym 101. The profile
 * fragment swaps its list adapter for each section. showSection presses a section button and waits
 * until the adapter has the expected class before rows are read. Rows are built straight from the
 * adapter with no view to reuse, so assertions can read child views without a laid-out list.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.FmaTestCase;
import com.weldaza.fma.R;
import com.weldaza.fma.model.GetLocationMBOSettingsResponse;
import com.weldaza.fma.server.api.xml.AsyncGetLocationMBOSettingsSQLRequest;
import com.weldaza.fma.views.LoginActivity;
import com.weldaza.fma.views.MainTabActivity;
import com.weldaza.fma.views.fragments.adapters.ProfileMyAccountAdapter;
import com.weldaza.fma.views.fragments.adapters.ProfileMyClassesAdapter;
import com.weldaza.fma.views.fragments.adapters.ProfileMyPurchasesAdapter;
import com.weldaza.fma.views.fragments.adapters.ProfileMyWaitlistAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The profile tab against the stand-in: the client's classes, waitlist, account and purchases,
 * the parts the gym hides, and the login offered to anonymous users.
 */
public class ProfileTest extends FmaTestCase {

	private MainTabActivity tabs;
	private ProfileFragment profile;

	/** Gym 101's tabs: classes, workshops, appointments, buy, profile, contact. */
	private void openProfile() throws Exception {
		tabs = Robolectric.setupActivity(MainTabActivity.class);
		// Index 4 is the profile tab in gym 101's order.
		tabs.getSupportActionBar().setSelectedNavigationItem(4);
		waitFor(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.main_tab_container) instanceof ProfileFragment);
		profile = (ProfileFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.main_tab_container);
	}

	private void showSection(int buttonId, final Class<?> adapter) throws Exception {
		// A button id of 0 presses nothing and only waits for the section the profile opens with.
		if (buttonId != 0) {
			profile.getView().findViewById(buttonId).performClick();
		}
		waitFor(() -> adapter.isInstance(profile.getListAdapter()));
	}

	private View row(int position) {
		// A null convertView makes the adapter inflate a fresh row on each call.
		return profile.getListAdapter().getView(position, null, profile.getListView());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void signedInClientSeesHerClassesWaitlistAccountAndPurchases() throws Exception {
		selectGym("101");
		signIn("alice", "alice123");
		// The location settings from AsyncGetLocationMBOSettingsSQLRequest are stored on the
		// credentials before the tabs open, so they are in place when the profile first loads.
		credentials().setMBOSettings(((GetLocationMBOSettingsResponse) call(
				new AsyncGetLocationMBOSettingsSQLRequest("test", credentials()))).getLocationSettings());
		openProfile();

		// Two past visits (the second unpaid), a class tomorrow and an appointment after it.
		showSection(0, ProfileMyClassesAdapter.class);
		// Only the second row shows the unconfirmed marker, and the first row shows its staff
		// line.
		assertEquals(4, profile.getListAdapter().getCount());
		assertEquals(View.GONE, row(0).findViewById(R.id.waitlist_unconfirmed).getVisibility());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.waitlist_unconfirmed).getVisibility());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.class_staff).getVisibility());

		showSection(R.id.profile_section_waitlist, ProfileMyWaitlistAdapter.class);
		assertEquals(1, profile.getListAdapter().getCount());
		assertEquals("Spin Express", text(row(0), R.id.class_name));

		showSection(R.id.profile_section_account, ProfileMyAccountAdapter.class);
		assertEquals(2, profile.getListAdapter().getCount());

		showSection(R.id.profile_section_purchases, ProfileMyPurchasesAdapter.class);
		assertEquals(2, profile.getListAdapter().getCount());
		assertEquals("Personal Training Session", text(row(0), R.id.item_name));
		assertTrue(text(row(0), R.id.item_price_total).startsWith("$"));
	}

	@Test
	public void hiddenAttendanceLeavesTheAccountWithExpiredServicesMarked() throws Exception {
		selectGym("101");
		signIn("dave", "dave123");
		// Hiding attendance is set on the gym settings before the tabs open. Both the classes and
		// waitlist buttons are gone, and the account section is the one shown first.
		credentials().getGymInfo().getSettings().setHideMyAttendance(true);
		openProfile();

		assertEquals(View.GONE, profile.getView().findViewById(R.id.profile_section_classes).getVisibility());
		assertEquals(View.GONE, profile.getView().findViewById(R.id.profile_section_waitlist).getVisibility());
		showSection(0, ProfileMyAccountAdapter.class);
		String expired = tabs.getString(R.string.profile_myaccount_item_not_available);
		int marked = 0;
		// Exactly one row may show the not-available text, and that row must be the Drop-in Class
		// service.
		for (int i = 0; i < profile.getListAdapter().getCount(); i++) {
			if (expired.equals(text(row(i), R.id.item_remaining))) {
				assertEquals("Drop-in Class", text(row(i), R.id.item_name));
				marked++;
			}
		}
		assertEquals(1, marked);
	}

	@Test
	public void anonymousUserIsOfferedLogin() throws Exception {
		selectGym("101");
		openProfile();

		assertEquals(View.VISIBLE, profile.getView().findViewById(R.id.profile_loggedout).getVisibility());
		assertEquals(View.GONE, profile.getView().findViewById(R.id.profile_loggedin).getVisibility());
		// The login is started for a result; the recorded request code must be the fragment's
		// LOGIN_REQUEST_CODE.
		profile.getView().findViewById(R.id.profile_login).performClick();
		ShadowActivity.IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(ProfileFragment.LOGIN_REQUEST_CODE, started.requestCode);
	}
}
