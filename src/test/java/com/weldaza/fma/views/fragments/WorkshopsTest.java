/*
 * Covers the workshops tab, the workshop detail pages and staff info through an
 * ActivityController, so tests can pause, resume and recreate the activity. openWorkshopsTab first
 * loads the gym list from the init request, then selects gym 101, optionally signs in, opens the
 * tabs and switches to tab index 1. openDetail then taps the first workshop. The detail pages
 * through the workshops passed in its arguments. Depending on the user and gym settings, booking
 * ends in the login screen, the buy tab, the booked and calendar alerts, or the calendar alone.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.weldaza.fma.FmaTestCase;
import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.InitResponse;
import com.weldaza.fma.server.api.json.AsyncInitRequest;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.LoginActivity;
import com.weldaza.fma.views.MainTabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.List;

/**
 * Workshops tab, workshop detail and staff info, from the main tabs of gym 101 (two gyms).
 */
public class WorkshopsTest extends FmaTestCase {

	private ActivityController<MainTabActivity> controller;
	private MainTabActivity activity;

	/**
	 * The main tabs on the workshops tab, signed in as username (anonymous when null).
	 */
	private EnrollmentsFragment openWorkshopsTab(String username) throws Exception {
		// The gym list from the init call is set before the tabs open; its size decides whether
		// detail pages show a location line.
		app().setGyms(((InitResponse) call(new AsyncInitRequest("test", ApplicationConstants.OWNER_ID,
				credentials()))).getGyms());
		selectGym("101");
		if (username != null) {
			signIn(username, username + "123");
		}
		// The controller is kept so tests can drive the lifecycle later; the activity field is
		// replaced after a recreate.
		controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		activity = controller.get();
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		final EnrollmentsFragment list = (EnrollmentsFragment) top();
		waitFor(() -> list.getListAdapter() != null);
		return list;
	}

	private ScheduleEnrollmentDetail openDetail(String username) throws Exception {
		clickRow(openWorkshopsTab(username), 0);
		return (ScheduleEnrollmentDetail) top();
	}

	private Fragment top() {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_tab_container);
	}

	private void clickRow(EnrollmentsFragment list, int position) {
		ListView view = list.getListView();
		// The click goes straight to the ListView, with a row built from the adapter as the
		// clicked view and the position also used as the id.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
	}

	private String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	private AlertDialog waitForDialog() throws Exception {
		// Skips progress dialogs and hidden ones and returns the first alert showing. It does not
		// compare against any earlier dialog, so callers check themselves that a new one came.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsWorkshopsAndOpensOnlyAvailableOnes() throws Exception {
		EnrollmentsFragment list = openWorkshopsTab(null);
		assertEquals(2, list.getListAdapter().getCount());
		ListView view = list.getListView();
		assertTrue(view.getAdapter().getView(0, null, view).findViewById(R.id.class_row).isEnabled());
		// 502 Meditation Weekend is full: its row is disabled and does not open
		assertFalse(view.getAdapter().getView(1, null, view).findViewById(R.id.class_row).isEnabled());
		clickRow(list, 1);
		assertTrue(top() instanceof EnrollmentsFragment);

		clickRow(list, 0);
		Fragment detail = top();
		// The detail receives the tapped index under ARGS_CLASS_INDEX, 0 for the first row.
		assertEquals(0, detail.getArguments().getInt(ScheduleEnrollmentDetail.ARGS_CLASS_INDEX));
		assertEquals("Handstand Workshop", text(detail, R.id.class_title));
	}

	@Test
	public void detailPagesWithDaysDatesAndLocation() throws Exception {
		ScheduleEnrollmentDetail detail = openDetail(null);
		View v = detail.getView();
		List<ClassSchedule> enrollments = (List<ClassSchedule>) detail.getArguments()
				.getSerializable(ScheduleEnrollmentDetail.ARGS_CLASSES);
		// The days row holds one child per meeting day, compared with DateFormatHelper's short
		// names for the indexes given.
		assertDays(v, 5);
		assertDates(detail, enrollments.get(0));
		assertTrue(text(detail, R.id.class_detail).startsWith("Duration: 120 minutes\nLocation: Downtown\n"));
		assertTrue(v.findViewById(R.id.class_button).isEnabled());

		// Paging right reaches the second and last workshop, so the right arrow hides and the full
		// workshop's button is disabled.
		v.findViewById(R.id.navigation_right).performClick();
		assertEquals("Meditation Weekend", text(detail, R.id.class_title));
		assertDays(v, 5, 6);
		assertDates(detail, enrollments.get(1));
		assertEquals(View.GONE, v.findViewById(R.id.navigation_right).getVisibility());
		assertFalse(v.findViewById(R.id.class_button).isEnabled());

		// with one gym there is no location line
		app().setGyms(app().getGyms().subList(0, 1));
		// Paging back after shrinking the gym list to one rebuilds the first page, whose left
		// arrow is hidden.
		v.findViewById(R.id.navigation_left).performClick();
		assertEquals("Handstand Workshop", text(detail, R.id.class_title));
		assertEquals(View.GONE, v.findViewById(R.id.navigation_left).getVisibility());
		assertFalse(text(detail, R.id.class_detail).contains("Location:"));
	}

	private void assertDays(View v, int... dayIndexes) {
		ViewGroup days = (ViewGroup) v.findViewById(R.id.enrollment_days);
		assertEquals(dayIndexes.length, days.getChildCount());
		for (int i = 0; i < dayIndexes.length; i++) {
			assertEquals(DateFormatHelper.getShortDayName(dayIndexes[i]),
					((TextView) days.getChildAt(i)).getText().toString());
		}
	}

	private void assertDates(Fragment detail, ClassSchedule enrollment) {
		// Dates use the default locale's short form, with start and end joined by " - ".
		DateFormat dates = DateFormat.getDateInstance(DateFormat.SHORT);
		assertEquals(dates.format(enrollment.getStartDate()) + " - " + dates.format(enrollment.getEndDate()),
				text(detail, R.id.enrollment_date_range));
	}

	@Test
	public void shareSendsAndCopiesTheWorkshop() throws Exception {
		openDetail(null);
		// The share button sits in the action bar's custom view. It both starts a send intent and
		// puts the same text on the clipboard.
		activity.getSupportActionBar().getCustomView().findViewById(R.id.schedule_share).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Handstand Workshop - 120 min\n"));
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void bookingAnonymouslyAsksForLogin() throws Exception {
		// Booking anonymously starts the login for a result with the detail's LOGIN_REQUEST_CODE.
		openDetail(null).getView().findViewById(R.id.class_button).performClick();
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ScheduleEnrollmentDetail.LOGIN_REQUEST_CODE, login.requestCode);
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
	}

	@Test
	public void bookingWithoutPaymentOpensTheBuyTabWithTheWorkshop() throws Exception {
		// This user has no payment for the workshop, so booking switches to the buy tab, index 3,
		// with workshop 501 under ARG_ENROLLMENT.
		openDetail("alice").getView().findViewById(R.id.class_button).performClick();
		waitFor(() -> top() instanceof GetClassesFragment);
		assertEquals(3, activity.getSupportActionBar().getSelectedNavigationIndex());
		ClassSchedule toBuy = (ClassSchedule) top().getArguments().getSerializable(GetClassesFragment.ARG_ENROLLMENT);
		assertEquals(501, toBuy.getId().intValue());
	}

	@Test
	public void bookingOffersTheCalendarThenGoesBack() throws Exception {
		// The booked alert comes first. Its positive button brings up a different calendar alert,
		// and accepting that returns to the workshops list.
		openDetail("dave").getView().findViewById(R.id.class_button).performClick();
		AlertDialog booked = waitForDialog();
		assertTrue(shadowOf(booked).getMessage().toString().startsWith("You are booked into Handstand Workshop."));
		booked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog calendar = waitForDialog();
		assertTrue(calendar != booked);
		calendar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(top() instanceof EnrollmentsFragment);
	}

	@Test
	public void afterPayingTheDetailBooksTheWorkshop() throws Exception {
		EnrollmentsFragment list = openWorkshopsTab("dave");
		ClassSchedule paidFor = (ClassSchedule) list.getListAdapter().getItem(0);
		// Adding the detail built by NavigationActivityHelper for this user's workshop books it as
		// soon as it opens, with no button press.
		activity.addFragmentToStack(NavigationActivityHelper.getEnrollmentDetailFragment(paidFor));
		assertTrue(shadowOf(waitForDialog()).getMessage().toString().startsWith("You are booked into Handstand Workshop."));

		// a resume books nothing again
		controller.pause().resume();
		// After pause and resume, no progress dialog may be on top; one would mean a second
		// booking started.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		// turned, the screen still shows the workshop
		controller.recreate();
		// recreate replaces the activity instance, so the field is refreshed before top reads its
		// fragment manager.
		activity = controller.get();
		assertEquals("Handstand Workshop", text(top(), R.id.class_title));
	}

	@Test
	public void withoutWorkshopSignupTheButtonAddsToTheCalendar() throws Exception {
		EnrollmentsFragment list = openWorkshopsTab(null);
		// Workshop signup is turned off before the row is tapped, so the detail's button reads Add
		// to calendar and adds the event at once.
		credentials().getGymInfo().getSettings().setAllowWorkshopsSignUp(false);
		clickRow(list, 0);
		View button = top().getView().findViewById(R.id.class_button);
		assertEquals("Add to calendar", ((TextView) button).getText().toString());
		button.performClick();
		assertEquals("1 event was added to your calendar.", shadowOf(waitForDialog()).getMessage().toString());
	}

	@Test
	public void instructorPictureOpensStaffInfo() throws Exception {
		openDetail(null).getView().findViewById(R.id.instructor_pic).performClick();
		final Fragment staff = top();
		assertEquals("Marco Diaz", text(staff, R.id.staff_name));
		assertEquals("Marco is a cycling coach and former track racer.", text(staff, R.id.staff_bio));
		// The staff screen turns on the up arrow in the action bar. Its picture loads
		// asynchronously, so the test waits until the image view holds a bitmap.
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		waitFor(() -> ((ImageView) staff.getView().findViewById(R.id.staff_pic)).getDrawable() instanceof BitmapDrawable);
	}
}
