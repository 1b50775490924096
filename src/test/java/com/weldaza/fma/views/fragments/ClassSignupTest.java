/*
 * Drives the class signup screen through Robolectric. Each test selects a gym, signs a user in
 * through the FmaTestCase helpers, opens the main tabs, moves the schedule two days forward and
 * taps its first row. showSignup fills the tabs, signup and yoga fields that every later helper
 * reads, so it must run before any of them. The dialog helpers idle the main looper and poll
 * ShadowDialog's latest dialog, so each step waits for the screen the previous click caused before
 * asserting on it.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldaza.fma.FmaTestCase;
import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.fma.server.api.xml.AsyncGetClassesRequest;
import com.weldaza.fma.views.MainTabActivity;
import com.weldaza.fma.views.widgets.calendarview.CalendarDatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.WheelView;

/**
 * The class signup of Morning Yoga (daily, 3 of 12 booked) two days ahead, opened from the classes
 * tab of gym 101: single and recurring booking, and the buy tab for a client without a service.
 */
public class ClassSignupTest extends FmaTestCase {

	private MainTabActivity tabs;
	private ScheduleClassSignupFragment signup;
	private ClassData yoga;

	/**
	 * Idling the main looper first runs pending fragment transactions, so the fragment returned is
	 * the one the last click put in the tab container.
	 */
	private Fragment top() {
		shadowOf(Looper.getMainLooper()).idle();
		return tabs.getSupportFragmentManager().findFragmentById(R.id.main_tab_container);
	}

	/**
	 * Test users sign in with their name followed by 123 as the password.
	 */
	private void openSignup(String username) throws Exception {
		selectGym("101");
		signIn(username, username + "123");
		showSignup();
	}

	/** The main tabs, two days ahead, then a tap on the first class: Morning Yoga. */
	private void showSignup() throws Exception {
		tabs = Robolectric.setupActivity(MainTabActivity.class);
		final ScheduleFragment schedule = (ScheduleFragment) top();
		// Each press loads a new adapter asynchronously. Remembering the one shown and waiting for
		// a different, non-null one keeps the loop from reading the previous day's list.
		for (int i = 0; i < 2; i++) {
			final ListAdapter shown = schedule.getListAdapter();
			schedule.getView().findViewById(R.id.schedule_next_day).performClick();
			waitFor(() -> schedule.getListAdapter() != shown && schedule.getListAdapter() != null);
		}
		// The assertion fails the test early if the first row two days ahead is not the expected
		// class.
		yoga = (ClassData) schedule.getListAdapter().getItem(0);
		assertEquals("Morning Yoga", yoga.getClassDescription().getName());
		shadowOf(schedule.getListView()).performItemClick(0);
		signup = (ScheduleClassSignupFragment) top();
		// The signup screen loads its data behind a progress dialog; waiting here keeps form rows
		// from being read before it closes.
		waitForSchedule();
	}

	/** Waits until no request shows its progress dialog. */
	private void waitForSchedule() throws Exception {
		// Passes when the latest dialog is not a progress dialog or no longer shows. With no
		// dialog at all, instanceof on null is false, so it passes at once.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}

	private Dialog latest() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** The next alert shown after the one given, with its message. */
	private AlertDialog alert(final Dialog after, String message) throws Exception {
		// Requires a dialog other than after, showing and not a progress dialog. Passing null
		// accepts the first such dialog, so callers chain each alert to the previous one to avoid
		// matching it twice.
		waitFor(() -> latest() != after && latest().isShowing() && !(latest() instanceof ProgressDialog));
		AlertDialog alert = (AlertDialog) latest();
		assertEquals(message, shadowOf(alert).getMessage().toString());
		return alert;
	}

	/**
	 * Idling after the click runs whatever the button posted, such as the next dialog or a
	 * fragment change.
	 */
	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) signup.getView().findViewById(id)).getText().toString();
	}

	private ListView form() {
		return (ListView) signup.getView().findViewById(R.id.class_reservation_list);
	}

	private String formRow(int position) {
		// Form positions used below: 0 is the every line, 1 the weekdays, 3 the end date and 4 the
		// count of classes.
		return ((ReservationCellInfo) form().getAdapter().getItem(position)).getText();
	}

	private Date day(int daysFromClass) {
		Calendar c = Calendar.getInstance();
		c.setTime(yoga.getStartDateTime());
		// Offsets are whole calendar days from the class start, keeping its time, so day(0) is the
		// class itself and day(14) the same class two weeks later.
		c.add(Calendar.DAY_OF_MONTH, daysFromClass);
		return c.getTime();
	}

	/** Picks the end date in the form's calendar dialog. */
	private void pickEndDate(int daysFromClass) {
		// Position 3 opens the calendar picker. The year, month and day fields of
		// day(daysFromClass) are handed to onDayPicked directly, then the looper is idled so the
		// form updates.
		shadowOf(form()).performItemClick(3);
		CalendarDatePickerDialog picker = (CalendarDatePickerDialog) latest();
		Calendar c = Calendar.getInstance();
		c.setTime(day(daysFromClass));
		picker.onDayPicked(picker.getCalendarView(), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Turns the every dialog's wheels to the amount and kind indexes given. */
	private void every(int amount, int kind) {
		shadowOf(form()).performItemClick(0);
		AlertDialog dialog = (AlertDialog) latest();
		List<WheelView> wheels = new ArrayList<WheelView>();
		// Wheels are collected by walking the dialog's view tree; the first is the amount wheel
		// and the second the kind wheel. As the recurring test shows, amount index 0 gives 1 and
		// index 1 gives 2, while kind index 0 is weeks and 1 is months.
		findWheels(dialog.getWindow().getDecorView(), wheels);
		wheels.get(0).setCurrentItem(amount);
		wheels.get(1).setCurrentItem(kind);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Depth-first and pre-order: a view is added before its children, so the order in out follows
	 * the layout.
	 */
	private static void findWheels(View view, List<WheelView> out) {
		if (view instanceof WheelView) {
			out.add((WheelView) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			findWheels(((ViewGroup) view).getChildAt(i), out);
		}
	}

	@Test
	public void detailsThenSingleBookingOffersTheCalendarAndGoesBack() throws Exception {
		selectGym("101");
		signIn("alice", "alice123");
		// Turning recurring reservations off before the screen opens hides the recurring button
		// and the form, leaving only the single booking.
		credentials().getGymInfo().getSettings().setRecurringReservations(false);
		showSignup();
		assertEquals("Morning Yoga", text(R.id.class_title));
		assertEquals("Anna Berg", text(R.id.class_instructor));
		assertEquals("3 of 12 booked", text(R.id.class_total_booked));
		// %td formats the day of the month with two digits, e.g. 07.
		assertEquals(String.format("%td", yoga.getStartDateTime()), text(R.id.class_date_day));
		assertEquals(View.GONE, signup.getView().findViewById(R.id.class_reservation_recurring).getVisibility());
		assertEquals(View.GONE, form().getVisibility());

		signup.getView().findViewById(R.id.class_reservation_single).performClick();
		// null accepts the first alert shown after the booking click; each following alert is
		// chained to the one before it.
		AlertDialog booked = alert(null, "You are now registered for Morning Yoga.");
		press(booked, DialogInterface.BUTTON_POSITIVE);
		AlertDialog calendar = alert(booked, "Would you like to add this to your calendar?");
		press(calendar, DialogInterface.BUTTON_POSITIVE);
		press(alert(calendar, "1 event was added to your calendar."), DialogInterface.BUTTON_POSITIVE);

		// After the calendar confirmation the signup closes and the schedule reloads, and its
		// first row, the class just booked, shows as reserved.
		final ScheduleFragment schedule = (ScheduleFragment) top();
		waitFor(() -> schedule.getListAdapter() != null);
		assertEquals(ClassData.ClassRowState.Reserved, ((ClassData) schedule.getListAdapter().getItem(0)).getClassState());
	}

	@Test
	public void recurringFormCountsTheDatesAndBooksTheMatchingClasses() throws Exception {
		openSignup("alice");
		assertEquals("Every 1 weeks", formRow(0));
		assertEquals(String.format("%ta", yoga.getStartDateTime()), formRow(1));
		// Before an end date is picked the count is 1: only the class itself.
		assertEquals("1", formRow(4));

		// An end date one day before the class brings up the end-before-start alert.
		pickEndDate(-1);
		assertEquals(signup.getString(R.string.class_signup_date_end_before_start),
				shadowOf((AlertDialog) latest()).getMessage().toString());
		// Weekly from day 0 to day 14 covers days 0, 7 and 14: three classes.
		pickEndDate(14);
		assertEquals("3", formRow(4));

		// the schedule runs daily: seven weekdays to choose from; add the class day + 2
		shadowOf(form()).performItemClick(1);
		AlertDialog days = (AlertDialog) latest();
		assertEquals(7, days.getListView().getCount());
		String extraDay = String.format("%ta", day(2));
		for (int i = 0; i < 7; i++) {
			if (extraDay.equals(days.getListView().getAdapter().getItem(i))) {
				shadowOf(days.getListView()).performItemClick(i);
			}
		}
		// With the class day and day 2 chosen, the row lists two weekdays joined by " - ", and the
		// weekly dates up to day 14 are 0, 2, 7, 9 and 14: five.
		press(days, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, formRow(1).split(" - ").length);
		assertEquals("5", formRow(4));

		// Every 1 month leaves only days 0 and 2 in range: two. Every 2 weeks then gives 0, 2 and
		// 14, while 16 falls past the end: three.
		every(0, 1);
		assertEquals("Every 1 months", formRow(0));
		assertEquals("2", formRow(4));
		every(1, 0);
		assertEquals("Every 2 weeks", formRow(0));
		assertEquals("3", formRow(4));

		signup.getView().findViewById(R.id.class_reservation_recurring).performClick();
		AlertDialog booked = alert(null, "You are now registered for Morning Yoga.");
		press(booked, DialogInterface.BUTTON_POSITIVE);
		// Declining the calendar still closes the signup and returns to the schedule.
		press(alert(booked, "Would you like to add this to your calendar?"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(top() instanceof ScheduleFragment);

		// The classes of this description are fetched again for days 0 to 14, and the reserved
		// start times must be exactly the three every-2-weeks dates.
		GetClassesResponse classes = (GetClassesResponse) call(
				new AsyncGetClassesRequest("test", credentials(), day(0), day(14), yoga.getClassDescription().getId()));
		List<Date> reserved = new ArrayList<Date>();
		for (ClassData c : classes.getClasses()) {
			if (c.getClassState() == ClassData.ClassRowState.Reserved) {
				reserved.add(c.getStartDateTime());
			}
		}
		assertEquals(java.util.Arrays.asList(day(0), day(2), day(14)), reserved);
	}

	@Test
	public void withoutAServiceTheBuyTabGetsTheClassToPayFor() throws Exception {
		// This user has no service to pay with, so booking switches to the buy tab, index 3, with
		// the one class in its arguments.
		openSignup("bob");
		signup.getView().findViewById(R.id.class_reservation_single).performClick();
		waitFor(() -> top() instanceof GetClassesFragment);
		assertEquals(3, tabs.getSupportActionBar().getSelectedNavigationIndex());
		List<ClassData> toPay = (List<ClassData>) top().getArguments().getSerializable(GetClassesFragment.ARG_CLASS_LIST);
		assertEquals(1, toPay.size());
		assertEquals(yoga.getId(), toPay.get(0).getId());

		// several classes to pay for: the buy tab opens with nothing to book
		tabs.getSupportActionBar().setSelectedNavigationItem(0);
		// Selecting the classes tab again brings back the same signup fragment.
		assertTrue(top() == signup);
		waitForSchedule();
		// A recurring booking through day 14 leaves several classes to pay for, and the buy tab
		// then receives no class list.
		pickEndDate(14);
		signup.getView().findViewById(R.id.class_reservation_recurring).performClick();
		waitFor(() -> top() instanceof GetClassesFragment);
		assertNull(top().getArguments().getSerializable(GetClassesFragment.ARG_CLASS_LIST));

		// without a buy tab the message is shown instead
		tabs.getSupportActionBar().setSelectedNavigationItem(0);
		waitForSchedule();
		// With the buy tab disabled, a booking without a service shows the no-payment-options
		// message instead.
		credentials().getGymInfo().getSettings().setEnableBuyServicesTab(false);
		signup.getView().findViewById(R.id.class_reservation_single).performClick();
		alert(null, signup.getString(R.string.class_error_no_payment_options));
	}
}
