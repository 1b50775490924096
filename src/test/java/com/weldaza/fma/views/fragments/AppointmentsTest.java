/*
 * Drives the appointments tab of MainTabActivity under Robolectric, from the session types through
 * one day's times to the appointment detail, and checks booking for an anonymous user, a client
 * who can book and a client with nothing that pays for it. openDetail does the shared navigation
 * and stores the activity in tabs, which top() and the tests read afterwards. Loading happens
 * asynchronously, so each step polls with waitFor until the fragment on top of main_tab_container
 * and its adapter are ready. Gym and sign-in from FmaTestCase must come before the activity is
 * built. The last test calls the add-or-update request directly to cancel an appointment.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.weldaza.fma.FmaTestCase;
import com.weldaza.fma.R;
import com.weldaza.fma.model.AddOrUpdateAppointmentsResponse;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.GetServicesResponse;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.server.api.xml.AsyncAddOrUpdateAppointmentsRequest;
import com.weldaza.fma.server.api.xml.AsyncGetServicesRequest;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.LoginActivity;
import com.weldaza.fma.views.MainTabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * The appointments tab against the stand-in: session types, a day's times, the detail and its
 * booking, the buy tab when nothing pays for it, and the detail the cart returns to after paying.
 */
public class AppointmentsTest extends FmaTestCase {

	/**
	 * Set only by openDetail, so top() and the tests can use it only after that call.
	 */
	private MainTabActivity tabs;

	/**
	 * Unlike BuyTestCase.top this does not idle the main looper first, so callers poll it through
	 * waitFor.
	 */
	private Fragment top() {
		return tabs.getSupportFragmentManager().findFragmentById(R.id.main_tab_container);
	}

	private AlertDialog waitForDialog(final String message) throws Exception {
		// The instanceof and isShowing checks come first, so the cast and the message read are
		// reached only for a showing AlertDialog.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& message.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Tomorrow's first Personal Training time, picked from the appointments tab by the client given (or nobody). */
	private AppointmentDetailFragment openDetail(String username, String password) throws Exception {
		// Gym and client are chosen before setupActivity, so the activity built below starts with
		// them already set.
		selectGym("101");
		if (username != null) {
			signIn(username, password);
		}
		tabs = Robolectric.setupActivity(MainTabActivity.class);
		// Navigation index 2 is the appointments tab, as the wait for AppointmentsFragment below
		// confirms.
		tabs.getSupportActionBar().setSelectedNavigationItem(2);
		// A non-null adapter means the session types have loaded, not just that the fragment is
		// attached.
		waitFor(() -> top() instanceof AppointmentsFragment && ((ListFragment) top()).getListAdapter() != null);
		ListFragment types = (ListFragment) top();
		assertEquals("Personal Training", types.getListAdapter().getItem(0));
		shadowOf(types.getListView()).performItemClick(0);
		waitFor(() -> top() instanceof AppointmentTimesFragment && ((ListFragment) top()).getListAdapter() != null);
		final ListFragment times = (ListFragment) top();
		// Today's adapter is kept so the wait below can tell when the next day's list has replaced
		// it; a count check alone could pass on today's rows.
		final ListAdapter today = times.getListAdapter();
		times.getView().findViewById(R.id.appointments_next_day).performClick();
		waitFor(() -> times.getListAdapter() != today && times.getListAdapter().getCount() > 0);
		// Builds row 0 straight from the adapter instead of the laid-out list and reads its text1
		// to check the staff name.
		TextView row = (TextView) times.getListView().getAdapter().getView(0, null, times.getListView())
				.findViewById(android.R.id.text1);
		assertEquals("Lena Fox", row.getText().toString());
		shadowOf(times.getListView()).performItemClick(0);
		waitFor(() -> top() instanceof AppointmentDetailFragment);
		return (AppointmentDetailFragment) top();
	}

	/**
	 * What the book click leads to (login, confirmation or the buy tab) depends on who is signed
	 * in, as the tests below show.
	 */
	private void book(AppointmentDetailFragment detail) {
		detail.getView().findViewById(R.id.appointment_detail_book).performClick();
	}

	@Test
	public void pickingATimeOpensTheDetailAndAnonymousUsersAreSentToLogin() throws Exception {
		AppointmentDetailFragment detail = openDetail(null, null);
		assertEquals("Personal Training",
				((TextView) detail.getView().findViewById(R.id.appointment_detail_session_type)).getText().toString());
		assertEquals("With Lena Fox",
				((TextView) detail.getView().findViewById(R.id.appointment_detail_staff)).getText().toString());
		// Checking that nothing was started yet proves the login intent read after booking comes
		// from the book click.
		assertNull(shadowOf(tabs).getNextStartedActivityForResult());
		book(detail);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(tabs).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void bookingIsConfirmedAndTheTabReturnsToItsRoot() throws Exception {
		AppointmentDetailFragment detail = openDetail("alice", "alice123");
		((EditText) detail.getView().findViewById(R.id.appointment_detail_notes)).setText("Knee & back");
		book(detail);
		waitForDialog("Your Personal Training appointment is booked.").dismiss();
		// Once the confirmation is dismissed, the tab pops back to its root, AppointmentsFragment.
		waitFor(() -> top() instanceof AppointmentsFragment);
	}

	@Test
	public void withoutServiceTheBuyTabOffersOneAndThePaidDetailBooksByItself() throws Exception {
		book(openDetail("dave", "dave123"));
		// A client with nothing that pays is sent to the buy tab, which receives the appointment
		// under ARG_APPOINTMENT.
		waitFor(() -> top() instanceof GetClassesFragment);
		final Appointment appointment = (Appointment) top().getArguments().getSerializable(GetClassesFragment.ARG_APPOINTMENT);
		assertEquals(Integer.valueOf(601), appointment.getSessionType().getId());

		// The cart as the buy tab opens it for the service that pays for the appointment; paid
		// from dave's balance.
		GetServicesResponse services = (GetServicesResponse) call(
				new AsyncGetServicesRequest("test", credentials(), appointment));
		// Only the first service returned for the appointment goes in the cart; the appointment
		// travels with it so that paying can lead on to the booking.
		tabs.addFragmentToStack(NavigationActivityHelper.getShoppingCartFragment(
				new ArrayList<Service>(services.getServices().subList(0, 1)), null, appointment, null, false));
		// The balance offer is matched by its title rather than its message.
		final String useBalance = tabs.getString(R.string.shoppingcart_account_balance_available_title);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& useBalance.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-thread work queued by the dialog click before the checkout button is
		// pressed.
		shadowOf(Looper.getMainLooper()).idle();
		top().getView().findViewById(R.id.checkout_button).performClick();
		// Two alerts come in order, the purchase success and then the booking confirmation, after
		// which the tab is back on GetClassesFragment.
		waitForDialog(tabs.getString(R.string.checkout_success)).dismiss();
		waitForDialog("Your Personal Training appointment is booked.").dismiss();
		waitFor(() -> top() instanceof GetClassesFragment);
	}

	@Test
	public void cancelConstructorCancelsABookedAppointment() throws Exception {
		selectGym("101");
		AddOrUpdateAppointmentsResponse response = (AddOrUpdateAppointmentsResponse) call(
				new AsyncAddOrUpdateAppointmentsRequest("test", credentials(), "100001", 6001, false));
		assertTrue(response.isSuccess());
		assertEquals("Cancelled", response.getAppointments().get(0).getStatus());
		// The same client and appointment ids with the flag set are refused once the first call
		// has cancelled the appointment.
		response = (AddOrUpdateAppointmentsResponse) call(
				new AsyncAddOrUpdateAppointmentsRequest("test", credentials(), "100001", 6001, true));
		assertFalse(response.isSuccess());
	}
}
