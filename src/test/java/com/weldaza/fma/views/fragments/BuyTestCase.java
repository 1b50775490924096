/*
 * Base for the buy-tab tests. It signs in, builds MainTabActivity through an ActivityController
 * kept in controller, so that subclasses can pause, resume or recreate it, and opens
 * GetClassesFragment either as tab 3 or with booking arguments. The other helpers drive the UI and
 * then idle the main looper, so that the fragment from top() and the dialog found by waitForDialog
 * reflect the last click. serverBalance reads the account balance back from the server to check
 * what a checkout charged.
 */
package com.weldaza.fma.views.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.FmaTestCase;
import com.weldaza.fma.R;
import com.weldaza.fma.model.GetClientAccountBalancesResponse;
import com.weldaza.fma.server.api.xml.AsyncGetClientAccountBalancesRequest;
import com.weldaza.fma.views.MainTabActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the buy tab, the cart and the card checkout from the main tabs of gym 101 (buy tab is
 * tab 3; services sorted by price) against the stand-in server.
 */
abstract class BuyTestCase extends FmaTestCase {

	protected ActivityController<MainTabActivity> controller;
	protected MainTabActivity tabs;

	/**
	 * The buy tab, signed in as username (password username + "123"; anonymous when null), with
	 * what args asks to book (null: opened as a tab), once its services are listed.
	 */
	protected GetClassesFragment openBuyTab(String username, Bundle args) throws Exception {
		selectGym("101");
		if (username != null) {
			signIn(username, username + "123");
		}
		// setup takes the activity through create, start and resume before any tab is chosen.
		controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		tabs = controller.get();
		if (args == null) {
			tabs.getSupportActionBar().setSelectedNavigationItem(3);
		} else {
			// With arguments, the activity switches to the fragment itself, carrying the class or
			// enrollment to buy for.
			tabs.switchToGetClassesFragment(args);
		}
		final GetClassesFragment buy = (GetClassesFragment) top();
		// An anonymous tab never gets an adapter, so only signed-in clients wait for the list.
		if (username != null) {
			waitFor(() -> buy.getListAdapter() != null);
		}
		return buy;
	}

	protected Fragment top() {
		// Idling first runs any fragment transaction posted by the last click, so the lookup sees
		// the new top.
		shadowOf(Looper.getMainLooper()).idle();
		return tabs.getSupportFragmentManager().findFragmentById(R.id.main_tab_container);
	}

	/** Taps the services at these adapter indexes (the list has a header row first). */
	protected void tap(GetClassesFragment buy, int... indexes) {
		for (int i : indexes) {
			// The +1 skips the header row, so adapter index 0 is list position 1.
			shadowOf(buy.getListView()).performItemClick(i + 1);
		}
	}

	/** Taps services, then the checkout action of the action mode: the cart. */
	protected ShoppingCartFragment toCart(GetClassesFragment buy, int... indexes) {
		tap(buy, indexes);
		// The checkout action lives in the action mode bar, outside the fragment's view, so it is
		// looked up from the window's decor view.
		tabs.getWindow().getDecorView().findViewById(R.id.getclasses_checkout).performClick();
		return (ShoppingCartFragment) top();
	}

	protected String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected void click(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown alert with this message. */
	protected AlertDialog waitForDialog(final String message) throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the cart's offer of the account balance shown as amount. */
	protected void answerBalanceOffer(String amount, boolean use) throws Exception {
		press(waitForDialog("You have " + amount + " on your account. Would you like to use it for this purchase?"),
				use ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
	}

	/** Dismisses the purchase confirmation. */
	protected void confirmPurchase() throws Exception {
		press(waitForDialog(tabs.getString(R.string.checkout_success)), DialogInterface.BUTTON_POSITIVE);
	}

	/** The client's balance on the server. */
	protected double serverBalance(String clientId) throws Exception {
		// Reads the balance fresh from the server, not the cached client, so it shows what
		// checkout actually debited.
		return ((GetClientAccountBalancesResponse) call(new AsyncGetClientAccountBalancesRequest("test",
				credentials(), clientId))).getClient().getAccountBalance();
	}
}
