/*
 * Checks the buy services tab (GetClassesFragment) through BuyTestCase: which services are listed,
 * and in what order, for different clients and booking arguments; how prices and taxes render in
 * rows; pull-to-refresh; picking several services for the cart; the anonymous route through login;
 * and the state after the activity is rebuilt. Each test opens the tab with openBuyTab, whose
 * arguments decide whether it is a plain tab or carries a class or enrollment to book, and then
 * reads the adapter or drives taps and dialogs. The static helpers turn the adapter contents into
 * a comma-joined id string, so an expected order is compared in one assertion.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GetEnrollmentsResponse;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.server.api.xml.AsyncGetClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetEnrollmentsRequest;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The buy services tab: what it lists and how services are picked for the cart.
 */
public class BuyServicesTest extends BuyTestCase {

	/**
	 * A comma goes before every id except the first: ids 1001 and 1003 give "1001,1003", and an
	 * empty list gives "".
	 */
	private static String ids(List<Service> services) {
		StringBuilder ids = new StringBuilder();
		for (Service s : services) {
			ids.append(ids.length() == 0 ? "" : ",").append(s.getServiceID());
		}
		return ids.toString();
	}

	/**
	 * Copies the items in adapter order; the cast requires every item to be a Service.
	 */
	private static List<Service> listed(ListAdapter adapter) {
		List<Service> services = new ArrayList<Service>();
		for (int i = 0; i < adapter.getCount(); i++) {
			services.add((Service) adapter.getItem(i));
		}
		return services;
	}

	/** A finger pulling the list down from its top, as to refresh it. */
	private static void pullDown(View view) {
		// All events share down time t: a down at y=10, then 22 moves from y=30 to 450 in steps of
		// 20, and an up at 450 after 500 ms, which makes a downward drag from the top.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 450; y += 20) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 450, 0));
	}

	@Test
	public void listsTheClientsServicesByPriceAndChecksOutSeveral() throws Exception {
		final GetClassesFragment buy = openBuyTab("alice", null);
		final ListAdapter services = buy.getListAdapter();
		// The gym's programs, less the intro offer (alice has bought before) and the front-desk pass
		assertEquals("1001,1003,1005,1004,1002", ids(listed(services)));
		// Both banners are hidden, because there is no booking to finish and a client is signed
		// in.
		assertEquals(View.GONE, buy.getView().findViewById(R.id.almost_there).getVisibility());
		assertEquals(View.GONE, buy.getView().findViewById(R.id.store_loggedout).getVisibility());
		ListView list = buy.getListView();
		// The ListView's adapter counts the header row, so position 1 is the first service, 1001,
		// and position 2 the second.
		View dropIn = list.getAdapter().getView(1, null, list);
		assertEquals("$15.00", text(dropIn, R.id.price));
		// 15.00 x 0.08 is the double 1.1999..., shown as 1.20
		assertEquals("$1.20", text(dropIn, R.id.taxes));
		assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.taxes).getVisibility());

		// Refresh counts as done only when a new adapter has replaced the old one and the spinner
		// has stopped; either check alone could end the wait too early.
		pullDown(buy.pullToRefresh);
		waitFor(() -> buy.getListAdapter() != services && !buy.pullToRefresh.isRefreshing());

		// several may be checked; a second tap unchecks
		tap(buy, 4, 4);
		ShoppingCartFragment cart = toCart(buy, 0, 1);
		assertEquals("1001,1003", ids((List<Service>) cart.getArguments().getSerializable(ShoppingCartFragment.ARG_SERVICES)));
	}

	@Test
	public void aClassToBookNarrowsTheListToOneChoiceAndItsFreeCartBooksIt() throws Exception {
		selectGym("101");
		// Now plus 86,400,000 ms; the 1000L keeps the arithmetic in long, matching
		// currentTimeMillis.
		long tomorrow = System.currentTimeMillis() + 24 * 3600 * 1000L;
		ClassData yoga = ((GetClassesResponse) call(new AsyncGetClassesRequest("test", credentials(), new Date(tomorrow))))
				.getClasses().get(0);
		assertEquals("Morning Yoga", yoga.getClassDescription().getName());
		Bundle args = new Bundle();
		// With a class list in its arguments the tab opens as a booking step rather than a plain
		// tab.
		args.putSerializable(GetClassesFragment.ARG_CLASS_LIST, new ArrayList<ClassData>(Arrays.asList(yoga)));
		GetClassesFragment buy = openBuyTab("bob", args);

		assertEquals("Almost there! Buy a service to book your 1 visit(s).", text(buy.getView(), R.id.almost_there));
		// the class's program only; bob, a new client, is offered the free trial
		assertEquals("1006,1001,1002", ids(listed(buy.getListAdapter())));
		// Index 1 and then index 0 are tapped, yet only 1006 reaches the cart: in this mode
		// checking one service replaces the other.
		ShoppingCartFragment cart = toCart(buy, 1, 0);
		assertEquals("1006", ids((List<Service>) cart.getArguments().getSerializable(ShoppingCartFragment.ARG_SERVICES)));
		assertEquals("$0.00", text(cart.getView(), R.id.shoppingcart_total));

		// The cart total is 0.00, so checkout goes straight to the purchase confirmation, then the
		// class signup and the calendar offer, which is declined.
		click(cart, R.id.checkout_button);
		confirmPurchase();
		press(waitForDialog("You are now registered for Morning Yoga."), DialogInterface.BUTTON_POSITIVE);
		press(waitForDialog(tabs.getString(R.string.class_signup_add_event_calendar_text)), DialogInterface.BUTTON_NEGATIVE);
		// After signing up for the class, the activity switches to tab 0, which shows
		// ScheduleFragment.
		assertEquals(0, tabs.getSupportActionBar().getSelectedNavigationIndex());
		assertTrue(top() instanceof ScheduleFragment);
	}

	@Test
	public void anonymousUsersSeeTheLoggedOutTextAndTheCartSendsThemToLogin() throws Exception {
		GetClassesFragment buy = openBuyTab(null, null);
		assertEquals(View.VISIBLE, buy.getView().findViewById(R.id.store_loggedout).getVisibility());
		assertEquals(View.GONE, buy.getView().findViewById(R.id.store_loggedin).getVisibility());
		// The list is never loaded while nobody is signed in.
		assertNull(buy.getListAdapter());

		// A hand-built service gives a cart without the list being loaded.
		Service dropIn = new Service();
		dropIn.setServiceID("1001");
		dropIn.setName("Drop-in Class");
		dropIn.setOnlinePrice(15.0);
		dropIn.setTaxRate(0.08);
		tabs.addFragmentToStack(NavigationActivityHelper.getShoppingCartFragment(
				new ArrayList<Service>(Arrays.asList(dropIn)), null, null, null, false));
		click(top(), R.id.checkout_button);
		// The cart starts login for a result with request code 50, which the assertions below
		// check.
		ShadowActivity.IntentForResult login = shadowOf(tabs).getNextStartedActivityForResult();
		assertEquals(50, login.requestCode);
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

		// signed in there, the cart comes back and offers the client's balance
		signIn("alice", "alice123");
		// Delivering RESULT_OK for the login intent resumes the cart, which then offers the
		// balance of the client signed in just before.
		shadowOf(tabs).receiveResult(login.intent, Activity.RESULT_OK, null);
		answerBalanceOffer("$25.00", true);
		// 15.00 plus 1.20 tax is 16.20, less than the 25.00 balance, so the applied credit is the
		// whole total.
		assertEquals("-$16.20", text(top().getView(), R.id.shoppingcart_appliedcredit));
	}

	@Test
	public void signedInMeanwhileTheTabListsTheServicesOnReturn() throws Exception {
		final GetClassesFragment buy = openBuyTab(null, null);
		signIn("alice", "alice123");
		// Pausing and resuming lets the tab notice the sign-in and load its list.
		controller.pause().resume();
		waitFor(() -> buy.getListAdapter() != null);
		assertEquals(View.GONE, buy.getView().findViewById(R.id.store_loggedout).getVisibility());
		assertEquals(View.VISIBLE, buy.getView().findViewById(R.id.store_loggedin).getVisibility());
	}

	@Test
	public void aBookingPassedToTheCartIsNotRestoredWhenTheScreenIsRebuilt() throws Exception {
		selectGym("101");
		Bundle args = new Bundle();
		// The first of today's enrollments is passed as the booking argument.
		args.putSerializable(GetClassesFragment.ARG_ENROLLMENT, ((GetEnrollmentsResponse) call(
				new AsyncGetEnrollmentsRequest("test", credentials(), new Date()))).getEnrollments().get(0));
		toCart(openBuyTab("alice", args), 0);
		// recreate rebuilds the activity from its saved state, so tabs must be read again from the
		// controller.
		controller.recreate();
		tabs = controller.get();
		// Going back from the restored cart shows the full list of five services and no
		// almost-there banner, so the enrollment did not survive the rebuild.
		tabs.onBackPressed();
		final GetClassesFragment buy = (GetClassesFragment) top();
		waitFor(() -> buy.getListAdapter() != null);
		assertEquals(View.GONE, buy.getView().findViewById(R.id.almost_there).getVisibility());
		assertEquals(5, buy.getListAdapter().getCount());
	}
}
