/*
 * Covers the shopping cart's totals and account-balance handling, the card checkout with stored
 * and new cards, and the SOAP checkout messages. Most tests open the buy tab through BuyTestCase,
 * pick services into a ShoppingCartFragment, answer the balance offer, and either finish from the
 * balance or go on to CheckoutFragment through toCardCheckout. The final test calls
 * CheckoutFragment.luhnTest and SoapMessageBuilder directly, comparing substrings of the message
 * after the whitespace between tags is removed. Settings flipped on the shared credentials (such
 * as disabling card payments) stay in effect until they are set back, so the order of steps within
 * a test matters.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetEnrollmentsResponse;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.server.api.xml.AsyncGetEnrollmentsRequest;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder.CheckoutShoppingCartParam;
import com.weldaza.fma.util.NavigationActivityHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The cart (totals, account balance, comp sale, balance checkout) and the card checkout.
 */
public class CartAndCheckoutTest extends BuyTestCase {

	private int visibility(Fragment f, int id) {
		return f.getView().findViewById(id).getVisibility();
	}

	/** The card checkout that the cart opens, once it knows the client's stored card. */
	private CheckoutFragment toCardCheckout(ShoppingCartFragment cart) throws Exception {
		// Opening checkout starts a lookup of the stored card, and the wait ends once either card
		// section becomes visible.
		click(cart, R.id.checkout_button);
		final CheckoutFragment checkout = (CheckoutFragment) top();
		waitFor(() -> visibility(checkout, R.id.new_credit_card) == View.VISIBLE
				|| visibility(checkout, R.id.stored_credit_card) == View.VISIBLE);
		return checkout;
	}

	/**
	 * Fills one field and presses checkout; the dialog that follows tells which check failed or
	 * that the sale went through.
	 */
	private void pay(CheckoutFragment checkout, int field, String text) {
		((EditText) checkout.getView().findViewById(field)).setText(text);
		click(checkout, R.id.checkout);
	}

	@Test
	public void cartTotalsWithTheBalanceAppliedRemovedOrDeclined() throws Exception {
		// Drop-in Class 15.00 + 1.20 tax, Workshop Entry 40.00 untaxed; alice has 25.00
		ShoppingCartFragment cart = toCart(openBuyTab("alice", null), 0, 1);
		answerBalanceOffer("$25.00", true);
		View v = cart.getView();
		// The subtotal is 15.00 + 40.00 = 55.00, and the total is 55.00 + 1.20 tax − 25.00 credit
		// = 31.20.
		assertEquals("$55.00", text(v, R.id.shoppingcart_subtotal));
		assertEquals("$1.20", text(v, R.id.shoppingcart_taxes));
		assertEquals("-$25.00", text(v, R.id.shoppingcart_appliedcredit));
		assertEquals("$31.20", text(v, R.id.shoppingcart_total));

		// Removing the credit hides its row and restores the full 56.20.
		click(cart, R.id.remove_button);
		assertEquals(View.GONE, visibility(cart, R.id.applied_credit_container));
		assertEquals("$56.20", text(v, R.id.shoppingcart_total));
		// With card payments disabled, a total of 56.20 against a 25.00 balance cannot be paid, so
		// a dialog refuses it and the cart stays on top.
		credentials().getGymInfo().getSettings().setDisableCCPayments(true);
		click(cart, R.id.checkout_button);
		press(waitForDialog(tabs.getString(R.string.shoppingcart_account_balance_not_enough)), DialogInterface.BUTTON_POSITIVE);
		assertSame(cart, top());

		// a new cart asks again; declined, the card checkout gets the whole amount
		credentials().getGymInfo().getSettings().setDisableCCPayments(false);
		tabs.addFragmentToStack(NavigationActivityHelper.getShoppingCartFragment(
				(ArrayList<Service>) cart.getArguments().getSerializable(ShoppingCartFragment.ARG_SERVICES), null, null, null, false));
		ShoppingCartFragment second = (ShoppingCartFragment) top();
		answerBalanceOffer("$25.00", false);
		assertEquals(View.GONE, visibility(second, R.id.applied_credit_container));
		assertEquals("$56.20", text(second.getView(), R.id.shoppingcart_total));
		CheckoutFragment checkout = toCardCheckout(second);
		// Declining the offer reaches the checkout as ARG_USE_ACCOUNT_BALANCE false, and the whole
		// 56.20 goes on the card.
		assertFalse(checkout.getArguments().getBoolean(CheckoutFragment.ARG_USE_ACCOUNT_BALANCE));
		assertEquals("$56.20", text(checkout.getView(), R.id.grand_total));
	}

	@Test
	public void aBalanceThatCoversTheCartPaysForIt() throws Exception {
		ShoppingCartFragment cart = toCart(openBuyTab("dave", null), 0);
		answerBalanceOffer("$200.00", true);
		// 16.20 is below the 200.00 balance, so the credit equals the total and nothing is left to
		// pay.
		assertEquals("-$16.20", text(cart.getView(), R.id.shoppingcart_appliedcredit));
		assertEquals("$0.00", text(cart.getView(), R.id.shoppingcart_total));
		// a balance of exactly the total covers it too
		credentials().getClient().setAccountBalance(16.20);
		// With no remainder there is no card screen: checkout leads straight to the purchase
		// confirmation.
		click(cart, R.id.checkout_button);
		confirmPurchase();
		assertTrue(top() instanceof GetClassesFragment);
		// 200.00 − 16.20 = 183.80 on the server; the 0.001 tolerance absorbs double rounding.
		assertEquals(183.80, serverBalance("100004"), 0.001);
	}

	@Test
	public void theStoredCardPaysTheRestAfterThePasswordCheck() throws Exception {
		ShoppingCartFragment cart = toCart(openBuyTab("alice", null), 0, 1);
		answerBalanceOffer("$25.00", true);
		final CheckoutFragment checkout = toCardCheckout(cart);
		View v = checkout.getView();
		assertEquals("$31.20", text(v, R.id.grand_total));
		// The accepted card types arrive asynchronously, so the text is polled.
		waitFor(() -> text(v, R.id.checkout_accepted_cards).equals("Cards accepted: Visa, MasterCard, AmericanExpress"));
		// The stored card's expiry year is read as two years after the current one, so the
		// assertion is computed rather than fixed.
		assertEquals("Visa ending in 1111, expires 12/" + (Calendar.getInstance().get(Calendar.YEAR) + 2),
				text(v, R.id.stored_cc_info));
		assertEquals(View.GONE, visibility(checkout, R.id.new_credit_card));

		// A five-character password fails the length check, a wrong seven-character one gets the
		// validation error, and the right one completes the sale.
		pay(checkout, R.id.password, "alice");
		press(waitForDialog("The password must be at least 6 characters long."), DialogInterface.BUTTON_POSITIVE);
		pay(checkout, R.id.password, "alice12");
		press(waitForDialog(tabs.getString(R.string.checkout_validation_error)), DialogInterface.BUTTON_POSITIVE);
		pay(checkout, R.id.password, "alice123");
		confirmPurchase();
		assertTrue(top() instanceof GetClassesFragment);
		// 25.00 from the balance, 31.20 from the card
		assertEquals(0, serverBalance("100001"), 0.001);
	}

	@Test
	public void theServersRefusalIsShown() throws Exception {
		// dave declines his balance; his stored card has expired
		ShoppingCartFragment cart = toCart(openBuyTab("dave", null), 0);
		answerBalanceOffer("$200.00", false);
		CheckoutFragment checkout = toCardCheckout(cart);
		pay(checkout, R.id.password, "dave123");
		// The server's refusal is shown as an Error alert, checkout stays on top, and the balance
		// keeps its 200.00.
		AlertDialog refusal = waitForDialog("The stored card ending in 4444 has expired.");
		assertEquals("Error", String.valueOf(shadowOf(refusal).getTitle()));
		assertSame(checkout, top());
		assertEquals(200, serverBalance("100004"), 0.001);
	}

	/**
	 * Child 0 of the picker view takes the month and child 2 the year; the month is zero-based, so
	 * 0 is January.
	 */
	private void pickExpiry(CheckoutFragment checkout, int year, int month) {
		click(checkout, R.id.expiration_date);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ViewGroup pickers = (ViewGroup) shadowOf(picker).getView();
		((NumberPicker) pickers.getChildAt(0)).setValue(month);
		((NumberPicker) pickers.getChildAt(2)).setValue(year);
		press(picker, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void aNewCardIsCheckedThenPaysAndTheWorkshopDetailBooks() throws Exception {
		selectGym("101");
		ClassSchedule workshop = ((GetEnrollmentsResponse) call(new AsyncGetEnrollmentsRequest("test", credentials(),
				new Date()))).getEnrollments().get(0);
		Bundle args = new Bundle();
		args.putSerializable(GetClassesFragment.ARG_ENROLLMENT, workshop);
		GetClassesFragment buy = openBuyTab("bob", args);
		// The enrollment narrows the list to a single service, 1003.
		assertEquals("1003", ((Service) buy.getListAdapter().getItem(0)).getServiceID());
		assertEquals(1, buy.getListAdapter().getCount());
		// bob has no balance (no offer) and no stored card
		CheckoutFragment checkout = toCardCheckout(toCart(buy, 0));
		// With no stored card and no balance, only the new-card section is shown and no password
		// is asked.
		assertEquals(View.GONE, visibility(checkout, R.id.stored_credit_card));
		assertEquals(View.GONE, visibility(checkout, R.id.confirm_password_container));

		// an empty number and no expiry are refused before anything is sent
		click(checkout, R.id.checkout);
		press(waitForDialog(tabs.getString(R.string.checkout_cc_number_invalid)), DialogInterface.BUTTON_POSITIVE);
		// This number fails the Luhn check, as luhnTest confirms below, so it is refused like the
		// empty one.
		pay(checkout, R.id.card_number, "4111111111111112");
		press(waitForDialog(tabs.getString(R.string.checkout_cc_number_invalid)), DialogInterface.BUTTON_POSITIVE);
		// January of this year is refused (even in January: the picked month, on today's day at
		// 00:00, is compared with now)
		int year = Calendar.getInstance().get(Calendar.YEAR);
		pickExpiry(checkout, year, 0);
		press(waitForDialog(tabs.getString(R.string.dialog_expiration_date_invalid)), DialogInterface.BUTTON_POSITIVE);
		// A refused expiry leaves the field empty.
		assertEquals("", text(checkout.getView(), R.id.expiration_date));
		pickExpiry(checkout, year + 1, 0);
		// Month 0 is shown as "01" and the year as given.
		assertEquals("01/" + (year + 1), text(checkout.getView(), R.id.expiration_date));

		pay(checkout, R.id.card_number, "4111111111111111");
		confirmPurchase();
		// After paying, the workshop detail books it and offers the calendar, and the activity
		// ends on tab 3.
		waitFor(() -> top() instanceof ScheduleEnrollmentDetail);
		waitForDialog("You are booked into Handstand Workshop. Would you like to add it to your calendar?");
		assertEquals(3, tabs.getSupportActionBar().getSelectedNavigationIndex());
	}

	private static Service service(String id, double price, double taxRate) {
		Service s = new Service();
		s.setServiceID(id);
		s.setOnlinePrice(price);
		s.setTaxRate(taxRate);
		return s;
	}

	/**
	 * Removing whitespace between tags makes the substring checks independent of the builder's
	 * line breaks and indentation.
	 */
	private String message(CheckoutShoppingCartParam param) {
		return SoapMessageBuilder.buildCheckoutShoppingCartSoapMessage(credentials().getGymCredentials(), param)
				.replaceAll(">\\s+<", "><");
	}

	@Test
	public void luhnAndTheCheckoutMessages() throws Exception {
		// 79927398713 passes, and the same digits ending in 0 fail; 5555555555554444 passes, and
		// 4111111111111112 fails.
		assertTrue(CheckoutFragment.luhnTest("79927398713"));
		assertTrue(CheckoutFragment.luhnTest("5555555555554444"));
		assertFalse(CheckoutFragment.luhnTest("79927398710"));
		assertFalse(CheckoutFragment.luhnTest("4111111111111112"));

		selectGym("101");
		signIn("alice", "alice123");
		List<Service> cart = Arrays.asList(service("1001", 15, 0.08), service("1003", 40, 0));

		// balance first (25.00 of 56.20), the stored card for the rest; classes booked with each item.
		// Amounts have a decimal point whatever the device's language.
		CheckoutShoppingCartParam param = new CheckoutShoppingCartParam(credentials(), null, null, null, cart,
				"56.20", true, "1111", true);
		// The class ids are attached to every cart item, as the two item checks below show.
		param.setClassIDs(new Integer[] {7, 8});
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma; building the message under it checks
		// that amounts keep a point, and finally restores the default for later tests.
		Locale.setDefault(Locale.GERMANY);
		String m;
		try {
			m = message(param);
		} finally {
			Locale.setDefault(locale);
		}
		// The 25.00 debit plus the 31.20 stored-card payment make up the 56.20 total.
		assertTrue(m, m.contains("<Payments><PaymentInfo xsi:type=\"DebitAccountInfo\"><Amount>25.00</Amount></PaymentInfo>"
				+ "<PaymentInfo xsi:type=\"StoredCardInfo\"><LastFour>1111</LastFour><Amount>31.20</Amount></PaymentInfo></Payments>"));
		assertTrue(m, m.contains("<ID>1001</ID></Item><ClassIDs><int>7</int><int>8</int></ClassIDs></CartItem>"));
		assertTrue(m, m.contains("<ID>1003</ID></Item><ClassIDs><int>7</int><int>8</int></ClassIDs></CartItem>"));
		assertTrue(m, m.contains("<Username>alice</Username><Password>alice123</Password>"));
		assertTrue(m, m.contains("<ClientID>100001</ClientID>") && m.contains("<LocationID>1</LocationID>"));

		// a new card pays it all, with the client's billing details; no location asked
		m = message(new CheckoutShoppingCartParam(credentials(), "4111111111111111", "1", "2030", cart, "56.20", false, null, false));
		assertTrue(m, m.contains("<Payments><PaymentInfo xsi:type=\"CreditCardInfo\"><CreditCardNumber>4111111111111111</CreditCardNumber>"
				+ "<Amount>56.20</Amount><BillingAddress>1 Elm Street</BillingAddress><BillingCity>Springfield</BillingCity>"
				+ "<BillingState>IL</BillingState><BillingPostalCode>62701</BillingPostalCode><ExpYear>2030</ExpYear>"
				+ "<ExpMonth>1</ExpMonth><BillingName>Alice Archer</BillingName></PaymentInfo></Payments>"));
		// A new-card payment carries no location, and with no class ids set none are sent.
		assertFalse(m, m.contains("LocationID") || m.contains("ClassIDs"));

		// a free cart is a comp sale, with the enrollment booked
		param = new CheckoutShoppingCartParam(credentials(), null, null, null, cart.subList(1, 2), null, false, null, false);
		// The enrollment id is attached to the only item; with no amount the payment becomes a
		// comp of 0.
		param.setEnrollmentID(501);
		m = message(param);
		assertTrue(m, m.contains("<EnrollmentIDs><int>501</int></EnrollmentIDs></CartItem>"));
		assertTrue(m, m.contains("<Payments><PaymentInfo xsi:type=\"CompInfo\"><Amount>0</Amount></PaymentInfo></Payments>"));

		// a balance that covers it all leaves no card payment
		m = message(new CheckoutShoppingCartParam(credentials(), null, null, null, cart.subList(0, 1), "16.20", true, "1111", false));
		// A 16.20 balance against a 16.20 total leaves only the debit entry, with no card payment.
		assertTrue(m, m.contains("<Payments><PaymentInfo xsi:type=\"DebitAccountInfo\"><Amount>16.20</Amount></PaymentInfo></Payments>"));
	}
}
