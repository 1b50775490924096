/*
 * Exercises the classes tab of gym 101 and the row-state rule of ClassData. open signs a user in
 * when a name is given and waits for the first adapter. changeDay presses the day buttons one at a
 * time and waits for each new adapter, since every day loads asynchronously. Rows are looked up by
 * class name and built from the adapter, and their state is read back from getItemViewType. The
 * last test builds a ClassData by hand and clears its fields one at a time, showing the order in
 * which getClassState checks them.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldaza.fma.FmaTestCase;
import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassData.ClassRowState;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.Program;
import com.weldaza.fma.views.MainTabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

/**
 * The classes tab of gym 101 against the stand-in: a day's classes in their row states, the day
 * buttons, the workshop filter and the tap that opens a class. Daily classes: Morning Yoga
 * (cancelled in 3 days), Spin Express (full, waitlist), Power Hour (full), Team Circuit (not
 * bookable online); alice is booked in tomorrow's Morning Yoga and waitlisted for Spin Express.
 */
public class ScheduleTest extends FmaTestCase {

	private MainTabActivity tabs;
	private ScheduleFragment schedule;

	private void open(String username) throws Exception {
		selectGym("101");
		// A null name leaves the user anonymous.
		if (username != null) {
			signIn(username, username + "123");
		}
		tabs = Robolectric.setupActivity(MainTabActivity.class);
		schedule = (ScheduleFragment) top();
		waitFor(() -> schedule.getListAdapter() != null);
	}

	private Fragment top() {
		shadowOf(Looper.getMainLooper()).idle();
		return tabs.getSupportFragmentManager().findFragmentById(R.id.main_tab_container);
	}

	/** Presses the next (1) or previous (-1) day button and waits for that day's classes. */
	private void changeDay(int days) throws Exception {
		// The sign of days picks the button and its absolute value the number of presses; 0
		// presses nothing.
		for (int i = 0; i < Math.abs(days); i++) {
			final ListAdapter shown = schedule.getListAdapter();
			schedule.getView().findViewById(days > 0 ? R.id.schedule_next_day : R.id.schedule_previous_day).performClick();
			// Unlike the signup tests, this waits only for a different adapter, not a non-null
			// one.
			waitFor(() -> schedule.getListAdapter() != shown);
		}
	}

	private int position(String className) {
		ListAdapter adapter = schedule.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (className.equals(((ClassData) adapter.getItem(i)).getClassDescription().getName())) {
				return i;
			}
		}
		// -1 means the class is not on the day shown; the workshop test relies on it.
		return -1;
	}

	/** The state the row is shown in. */
	private ClassRowState shown(String className) {
		// The view type is taken as the ordinal of ClassRowState, so the adapter's view types must
		// follow the enum's order.
		return ClassRowState.values()[schedule.getListAdapter().getItemViewType(position(className))];
	}

	private View row(String className) {
		ListView list = schedule.getListView();
		return list.getAdapter().getView(position(className), null, list);
	}

	private String text(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		// Hidden text views count as empty, so an expected "" means the field is not shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private void assertRow(String className, ClassRowState state, boolean enabled, String instructor, String booked) {
		// The class name is the assertion message, naming the failing row.
		assertEquals(className, state, shown(className));
		View row = row(className);
		assertEquals(className, enabled, row.findViewById(R.id.class_row).isEnabled());
		assertEquals(className, instructor, text(row, R.id.class_instructor));
		assertEquals(className, booked, text(row, R.id.class_total_booked));
	}

	@Test
	public void daysShowEachClassInItsStateAndTheDayButtonsMove() throws Exception {
		open("alice");
		changeDay(1);
		// The header must show tomorrow in the device's long date format.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(DateFormat.getLongDateFormat(tabs).format(day.getTime()),
				((TextView) schedule.getView().findViewById(R.id.schedule_day)).getText().toString());
		// Tomorrow the reserved and waitlisted rows hide their booked count, and the full class
		// puts Class full in both the instructor and the booked field.
		assertRow("Morning Yoga", ClassRowState.Reserved, true, "Anna Berg", "");
		assertEquals(View.VISIBLE, row("Morning Yoga").findViewById(R.id.user_status_icon).getVisibility());
		assertRow("Spin Express", ClassRowState.Waitlisted, true, "Marco Diaz", "");
		assertRow("Power Hour", ClassRowState.FullyAllocated, true, "Class full", "Class full");
		assertRow("Team Circuit", ClassRowState.NotBookable, false, "Marco Diaz", "");

		changeDay(1);
		// Two days ahead the user holds nothing, so the booked count and the waitlist offer show.
		assertRow("Morning Yoga", ClassRowState.Available, true, "Anna Berg", "3 of 12 booked");
		assertRow("Spin Express", ClassRowState.FullyAllocatedWithWaitlist, true, "Marco Diaz", "Waitlist available");

		changeDay(1);
		// Three days ahead Morning Yoga is disabled, with Cancelled in place of the instructor.
		// Going back two days shows tomorrow's reservation again.
		assertRow("Morning Yoga", ClassRowState.NotAvailable, false, "Cancelled", "");
		changeDay(-2);
		assertEquals(ClassRowState.Reserved, shown("Morning Yoga"));
	}

	@Test
	public void withoutMobileSignupOpenClassesShowAsNotBookable() throws Exception {
		open(null);
		// Mobile signup is turned off after the tabs open; the day change that follows loads with
		// the new setting.
		credentials().getGymInfo().getSettings().setAllowMobileSignup(false);
		changeDay(3);
		for (String name : new String[] { "Spin Express", "Power Hour", "Team Circuit" }) {
			// Every open class becomes not bookable, while the cancelled one stays not available,
			// the state checked first.
			assertEquals(name, ClassRowState.NotBookable, shown(name));
		}
		assertEquals(ClassRowState.NotAvailable, shown("Morning Yoga"));
	}

	@Test
	public void workshopSessionsShowOnlyWhenTheGymShowsThemInTheClassesTab() throws Exception {
		open(null);
		// the Handstand Workshop meets on Saturdays from 3 days ahead
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 3);
		// Counting starts at 3 and moves forward to the first Saturday, so days ends between 3 and
		// 9.
		int days = 3;
		while (day.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
			day.add(Calendar.DAY_OF_MONTH, 1);
			days++;
		}
		changeDay(days);
		assertEquals(-1, position("Handstand Workshop"));
		assertTrue(position("Power Hour") >= 0);

		credentials().getGymInfo().getSettings().setShowWorkshopsInClassesTab(true);
		// Stepping back and then forward reloads the same day with the changed setting.
		changeDay(-1);
		changeDay(1);
		assertTrue(position("Handstand Workshop") >= 0);
	}

	@Test
	public void tapOpensTheSignupOfEnabledRowsWithTheClass() throws Exception {
		open(null);
		changeDay(1);
		// Team Circuit's row is disabled, so the tap leaves the schedule on top.
		shadowOf(schedule.getListView()).performItemClick(position("Team Circuit"));
		assertSame(schedule, top());

		ClassData spin = (ClassData) schedule.getListAdapter().getItem(position("Spin Express"));
		shadowOf(schedule.getListView()).performItemClick(position("Spin Express"));
		Fragment signup = top();
		assertTrue(signup instanceof ScheduleClassSignupFragment);
		// The tapped class reaches the signup through its arguments under ARG_CLASS and is
		// compared by id.
		ClassData passed = (ClassData) signup.getArguments().getSerializable(ScheduleClassSignupFragment.ARG_CLASS);
		assertEquals(spin.getId(), passed.getId());
	}

	@Test
	public void rowStateIsTheFirstRuleThatMatches() {
		// Every field starts set so that a later rule would match too, so each change shows one
		// rule giving way. The order is: not available or cancelled, reserved, waitlisted, not
		// bookable online, full with waitlist, full, then available.
		Program closed = new Program();
		closed.setBookOnline(false);
		ClassData c = new ClassData();
		c.setClassDescription(new ClassDescription());
		c.getClassDescription().setProgram(closed);
		c.setMaxCapacity(10);
		c.setTotalBooked(10);
		c.setIsWaitlistAvailable(true);
		c.setIsReservation(true);
		c.setIsWaitlisted(true);
		c.setIsAvailable(false);
		assertEquals(ClassRowState.NotAvailable, c.getClassState());
		c.setIsAvailable(true);
		c.setIsCanceled(true);
		assertEquals(ClassRowState.NotAvailable, c.getClassState());
		c.setIsCanceled(false);
		assertEquals(ClassRowState.Reserved, c.getClassState());
		c.setIsReservation(false);
		assertEquals(ClassRowState.Waitlisted, c.getClassState());
		c.setIsWaitlisted(false);
		assertEquals(ClassRowState.NotBookable, c.getClassState());
		// A null bookOnline does not count as not bookable, just as a null waitlist flag counts as
		// no waitlist below.
		closed.setBookOnline(null);
		assertEquals(ClassRowState.FullyAllocatedWithWaitlist, c.getClassState());
		c.setIsWaitlistAvailable(null);
		assertEquals(ClassRowState.FullyAllocated, c.getClassState());
		c.setTotalBooked(9);
		// 9 of 10 booked is available.
		assertEquals(ClassRowState.Available, c.getClassState());
		// With no max capacity even 50 booked stays available, since no capacity check applies.
		c.setMaxCapacity(null);
		c.setTotalBooked(50);
		assertEquals(ClassRowState.Available, c.getClassState());
	}
}
