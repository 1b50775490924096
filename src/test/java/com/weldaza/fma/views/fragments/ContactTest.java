/*
 * Opens the main tabs of a gym on the last tab and checks the contact list it shows. It then taps
 * rows and buttons and reads the intents Robolectric records as started by the activity. describe
 * flattens the adapter into one line per row: the row's type number, a colon, and its info, or its
 * title when info is null. That way a whole list compares as a single string.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import com.weldaza.fma.FmaTestCase;
import com.weldaza.fma.R;
import com.weldaza.fma.model.views.ContactInfo;
import com.weldaza.fma.views.MainTabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The contact tab against the stand-in: the gym's contact data as rows, the address, phone and
 * e-mail rows and the link buttons opening their targets, and the map the gym may hide.
 */
public class ContactTest extends FmaTestCase {

	private MainTabActivity tabs;

	/** The contact tab is always the last one. */
	private ContactFragment openContact(String gymId) throws Exception {
		selectGym(gymId);
		tabs = Robolectric.setupActivity(MainTabActivity.class);
		// The index is computed from getTabCount, so the last tab is reached however many tabs the
		// gym shows.
		tabs.getSupportActionBar().setSelectedNavigationItem(tabs.getSupportActionBar().getTabCount() - 1);
		waitFor(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.main_tab_container) instanceof ContactFragment);
		return (ContactFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.main_tab_container);
	}

	private static String describe(ListAdapter adapter) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			ContactInfo row = (ContactInfo) adapter.getItem(i);
			// A row with neither info nor title appends the word null, as the second row of both
			// gyms shows.
			rows.append(row.getType()).append(':').append(row.getInfo() != null ? row.getInfo() : row.getTitle()).append('\n');
		}
		return rows.toString();
	}

	@Test
	public void gymContactRowsDialMailAndOpenLinks() throws Exception {
		ContactFragment contact = openContact("101");
		assertEquals("4:Weldaza Fitness Downtown\n3:null\n1:12 Main Street, Springfield\n0:555-0101\n"
				+ "0:downtown@weldaza.com\n2:http://downtown.weldaza.com\n2:https://www.facebook.com/weldaza.downtown\n"
				+ "2:https://twitter.com/weldaza_downtown\n2:http://downtown.weldaza.com/blog\n",
				describe(contact.getListAdapter()));

		// Row 2 holds the address; tapping it starts a geo view whose query is the URL-encoded
		// address.
		shadowOf(contact.getListView()).performItemClick(2);
		Intent map = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:0,0?q=12%20Main%20Street%2C%20Springfield", map.getDataString());

		shadowOf(contact.getListView()).performItemClick(3);
		Intent dial = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-0101", dial.getDataString());

		shadowOf(contact.getListView()).performItemClick(4);
		Intent mail = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:downtown@weldaza.com", mail.getDataString());

		// Link rows act through the button inside their row view, so that view is built from the
		// adapter and its button clicked, not the list item.
		contact.getListAdapter().getView(6, null, contact.getListView()).findViewById(R.id.button).performClick();
		Intent link = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.facebook.com/weldaza.downtown", link.getDataString());
	}

	@Test
	public void gymThatHidesTheMapShowsItsAddressAsAPlainRow() throws Exception {
		// Here the address row has type 0, like the phone and mail rows, not the type 1 that gym
		// 101's address row has.
		ContactFragment contact = openContact("102");
		assertEquals("4:Weldaza Fitness Uptown\n3:null\n0:480 Hill Road, Springfield\n0:555-0102\n"
				+ "0:uptown@weldaza.com\n2:http://uptown.weldaza.com\n",
				describe(contact.getListAdapter()));
	}
}
