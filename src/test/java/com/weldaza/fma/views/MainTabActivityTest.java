/*
 * Tests MainTabActivity's tab bar and per-tab fragment stacks for gyms 101 and 102. open selects a
 * gym, which fetches its info, and sets up the tabs. Passing null keeps the stored info, so a test
 * can change a setting on it and reopen. top idles the main looper before reading the container,
 * because fragment transactions wait on it. push adds a bare Fragment and checks that it became
 * the top. The tests drive selection, back, home and the switch and pop methods, and compare which
 * fragment instance or view ends up on top.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.weldaza.fma.FmaTestCase;
import com.weldaza.fma.R;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.AppointmentsFragment;
import com.weldaza.fma.views.fragments.ContactFragment;
import com.weldaza.fma.views.fragments.EnrollmentsFragment;
import com.weldaza.fma.views.fragments.GetClassesFragment;
import com.weldaza.fma.views.fragments.ProfileFragment;
import com.weldaza.fma.views.fragments.ScheduleEnrollmentDetail;
import com.weldaza.fma.views.fragments.ScheduleFragment;
import com.weldaza.fma.views.fragments.ShoppingCartFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The main tabs of gym 101 (every tab) and 102 (profile, workshops and appointments off): the
 * tabs, each tab's stack, the switches the screens call, home/up, back, login results, settings.
 */
public class MainTabActivityTest extends FmaTestCase {

	/**
	 * Set by open and read by every helper, so each test calls open first.
	 */
	private MainTabActivity tabs;

	/** The main tabs of the gym given (null: the chosen gym, as its settings stand). */
	private MainTabActivity open(String gymId) throws Exception {
		if (gymId != null) {
			selectGym(gymId);
		}
		tabs = Robolectric.setupActivity(MainTabActivity.class);
		return tabs;
	}

	private Fragment top() {
		// Committed fragment transactions run on the main looper, so it is idled before the
		// container is read.
		shadowOf(Looper.getMainLooper()).idle();
		return tabs.getSupportFragmentManager().findFragmentById(R.id.main_tab_container);
	}

	private Fragment push() {
		Fragment f = new Fragment();
		tabs.addFragmentToStack(f);
		assertSame(f, top());
		return f;
	}

	private ActionBar bar() {
		return tabs.getSupportActionBar();
	}

	private boolean showsUp() {
		// The up arrow shows only while the DISPLAY_HOME_AS_UP bit is set.
		return (bar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	@Test
	public void tabsFollowTheGymSettingsEachWithItsFirstScreen() throws Exception {
		open("102");
		// With three of gym 101's six tabs turned off, gym 102 keeps three.
		assertEquals(3, bar().getTabCount());
		assertEquals("Classes", bar().getTabAt(0).getText());
		assertEquals("Buy", bar().getTabAt(1).getText());
		assertEquals("Contact", bar().getTabAt(2).getText());

		open("101");
		Class<?>[] roots = { ScheduleFragment.class, EnrollmentsFragment.class, AppointmentsFragment.class,
				GetClassesFragment.class, ProfileFragment.class, ContactFragment.class };
		String[] titles = { "Classes", "Workshops", "Appointments", "Buy", "Profile", "Contact" };
		assertEquals(roots.length, bar().getTabCount());
		for (int i = 0; i < roots.length; i++) {
			assertEquals(titles[i], bar().getTabAt(i).getText());
			// Selecting each tab shows that tab's root fragment, in the same order as the titles.
			bar().setSelectedNavigationItem(i);
			assertEquals(roots[i], top().getClass());
		}
		// the buy tab's own services screen gets an empty Bundle: nothing to book
		bar().setSelectedNavigationItem(3);
		// Index 3 is Buy in gym 101's order.
		assertTrue(top().getArguments().isEmpty());

		// Changed on the stored info, then reopened with null so that no new fetch replaces it.
		// Hiding the profile leaves five tabs, and Contact moves to index 4.
		credentials().getGymInfo().getSettings().setHideMyProfile(true);
		open(null);
		assertEquals(5, bar().getTabCount());
		assertEquals("Contact", bar().getTabAt(4).getText());
	}

	@Test
	public void eachTabKeepsItsStackAndBackHomeAndReselectPop() throws Exception {
		open("101");
		Fragment root = top();
		assertFalse(showsUp());
		Fragment first = push();
		Fragment second = push();
		// The fragment below a push is detached, not removed, so back brings back the same
		// instance.
		assertTrue(first.isDetached());
		assertTrue(showsUp());

		// Index 5 is Contact. Leaving tab 0 detaches its top, and returning shows that same
		// instance again.
		bar().setSelectedNavigationItem(5);
		assertTrue(top() instanceof ContactFragment);
		assertTrue(second.isDetached());
		bar().setSelectedNavigationItem(0);
		assertSame(second, top());

		tabs.onBackPressed();
		assertSame(first, top());
		// Home returns to the root and hides the up arrow.
		assertTrue(shadowOf(tabs).clickMenuItem(android.R.id.home));
		assertSame(root, top());
		assertFalse(showsUp());

		push();
		push();
		// Reselecting the tab that is already showing pops its stack to the root.
		bar().selectTab(bar().getTabAt(0));
		assertSame(root, top());
		push();
		tabs.popFragmentStackToRoot();
		assertSame(root, top());
		// Popping at the root leaves the root in place.
		tabs.popFragmentStack();
		assertSame(root, top());

		// Back with only the root left finishes the activity.
		tabs.onBackPressed();
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void switchesOpenTheBuyTabWithItsArgumentsAndTheSchedule() throws Exception {
		open("101");
		Fragment root = top();
		push();
		Bundle args = new Bundle();
		args.putString("what", "to book");
		// The buy tab (index 3) is selected, and its screen holds this very Bundle, not a copy.
		tabs.switchToGetClassesFragment(args);
		assertEquals(3, bar().getSelectedNavigationIndex());
		Fragment buy = top();
		assertSame(args, buy.getArguments());

		// asked again while it shows: a new services screen with the new arguments
		push();
		Bundle again = new Bundle();
		tabs.switchToGetClassesFragment(again);
		assertTrue(top() instanceof GetClassesFragment);
		assertSame(again, top().getArguments());

		push();
		// Tab 0 is selected with its root on top; the fragment pushed there before the first
		// switch no longer shows.
		tabs.switchToScheduleFragment();
		assertEquals(0, bar().getSelectedNavigationIndex());
		assertSame(root, top());
		bar().setSelectedNavigationItem(3);
		// Returning to buy still shows the screen that has the latest arguments.
		assertSame(again, top().getArguments());

		// without a buy tab the services open on top of the current tab
		credentials().getGymInfo().getSettings().setEnableBuyServicesTab(false);
		open(null);
		// Buy is the tab removed, which leaves five.
		assertEquals(5, bar().getTabCount());
		// With no buy tab, the services screen is pushed onto tab 0's stack, so back returns to
		// the schedule root.
		tabs.switchToGetClassesFragment(args);
		assertEquals(0, bar().getSelectedNavigationIndex());
		assertSame(args, top().getArguments());
		tabs.onBackPressed();
		assertTrue(top() instanceof ScheduleFragment);
	}

	@Test
	public void loginResultsRebuildTheScreenOnTop() throws Exception {
		open("101");
		// Both login request codes are expected to behave the same way.
		for (int code : new int[] { ScheduleEnrollmentDetail.LOGIN_REQUEST_CODE, ShoppingCartFragment.LOGIN_REQUEST_CODE }) {
			View before = top().getView();
			NavigationActivityHelper.startLoginActivityForResult(tabs, code);
			// A cancelled login leaves the same view instance on top.
			shadowOf(tabs).receiveResult(new Intent(tabs, LoginActivity.class), Activity.RESULT_CANCELED, null);
			assertSame(before, top().getView());
			NavigationActivityHelper.startLoginActivityForResult(tabs, code);
			shadowOf(tabs).receiveResult(new Intent(tabs, LoginActivity.class), Activity.RESULT_OK, null);
			// RESULT_OK rebuilds the top screen, so it has a new view.
			assertFalse(before == top().getView());
		}
	}

	@Test
	public void settingsMenuOpensTheSettings() throws Exception {
		open("101");
		// Menu item id 1 is the settings entry.
		assertTrue(shadowOf(tabs).clickMenuItem(1));
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}
}
