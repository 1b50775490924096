/*
 * Shows a cart of selected services with its subtotal, tax, optional account credit and total, and
 * checks it out against the server. Cart data comes from the fragment arguments in onCreate and,
 * after recreation, from the saved state in onCreateView. Each onResume redraws the totals and,
 * until a fetch succeeds, loads the client's account balance and offers to apply it. The checkout
 * button routes to login, a free ("comp") checkout, a checkout paid fully from credit, a separate
 * card checkout screen, or an error. After a successful checkout, the booked classes, appointments
 * or enrollments in the response drive confirmation and calendar dialogs, or a follow-up runnable
 * books pending classes or opens a detail screen.
 */
package com.weldaza.fma.views.fragments;

import static com.weldaza.fma.constants.LogConstants.DEBUG;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.CheckoutShoppingCartResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientAccountBalancesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.server.AsyncServerRequestTask.ServerRequestTaskListener;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncCheckoutShoppingCartRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientAccountBalancesRequest;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.CurrencyHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainTabActivity;
import com.weldaza.fma.views.fragments.adapters.ServicesArrayAdapter;
import com.flurry.android.FlurryAgent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Cart state lives in fields that the balance dialog, the totals and the checkout routing all
 * read, so changing one flag changes all three.
 */
public class ShoppingCartFragment extends SherlockListFragment {

	/**
	 * These keys are also reused for the saved instance state, so the same names carry the cart
	 * both at creation and after recreation.
	 */
	public static final String ARG_SERVICES = "ShoppingCart.ARG_SERVICES";
	public static final String ARG_CLASSES = "ShoppingCart.ARG_CLASSES";
	public static final String ARG_IS_FOR_WAITLIST = "GetClassesFragment.ARG_IS_FOR_WAITLIST";
	public static final String ARG_APPOINTMENT = "ShoppingCart.ARG_APPOINTMENT";    
	public static final String ARG_ENROLLMENT = "ShoppingCart.ARG_ENROLLMENT";

	/**
	 * Request code used when an anonymous user taps checkout and is sent to log in.
	 */
	public static final int LOGIN_REQUEST_CODE = 50;

	/**
	 * A null list means an empty cart: updateUI then zeroes the totals, while the total helpers
	 * iterate this list directly.
	 */
	private ArrayList<Service> selectedServices;
	/**
	 * At most one of these pending bookings becomes the post-checkout action, checked in the order
	 * classes, appointment, enrollment.
	 */
	private ArrayList<ClassData> classesToBook;
	private boolean isForWaitlist;
	private Appointment appointmentToBook;
	private ClassSchedule enrollmentClassScheduleToBook;

	private Button checkout;
	private Button removeBalance;
	private TextView taxTotal;
	private TextView total;
	private TextView appliedCredit;
	private TextView subtotal;
	private ViewGroup appliedCreditContainer;

	private AsyncCheckoutShoppingCartRequest asyncCheckoutShoppingCartRequest;
	/**
	 * Becomes true after a successful balance fetch so onResume does not fetch again; it is saved
	 * and restored with the instance state.
	 */
	private boolean clientAccountBalanceRetrieved;
	/**
	 * Becomes true only when the user accepts the balance offer; the remove button sets it back to
	 * false.
	 */
	private boolean useAccountBalance;
	protected DialogHelper dialogHelper;
	/**
	 * Currency formatter built for the locale code of the credentials manager and used for every
	 * amount shown.
	 */
	private NumberFormat formatter;

	protected static final String TAG = ShoppingCartFragment.class.getSimpleName();
	private static final String SAVED_INSTANCE_CLIENT_ACCOUNT_BALANCE_RETRIEVED = "ShoppingCartFragment.SAVED_INSTANCE_CLIENT_ACCOUNT_BALANCE_RETRIEVED";
	private static final String SAVED_INSTANCE_USE_ACCOUNT_BALANCE = "ShoppingCartFragment.SAVED_INSTANCE_USE_ACCOUNT_BALANCE";
	private AsyncGetClientAccountBalancesRequest asyncGetClientAccountBalancesRequest;
	private AsyncAddClientsToClassesRequest asyncAddClientsToClassesRequest;
	private CredentialsManager credentialsManager;

    @Override
    public void onStart() {
        super.onStart();
        // Each Flurry session is opened here and closed in onStop, so it spans the time the
        // fragment is visible.
        FlurryAgent.onStartSession(getSherlockActivity(), ApplicationConstants.FLURRY_API_KEY);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getSherlockActivity());
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments, every cart field keeps its default of null or false.
		Bundle args = getArguments();
		if (args != null) {
			selectedServices = (ArrayList<Service>) args.getSerializable(ARG_SERVICES);
			classesToBook = (ArrayList<ClassData>) args.getSerializable(ARG_CLASSES);
			isForWaitlist = args.getBoolean(ARG_IS_FOR_WAITLIST);
			appointmentToBook = (Appointment) args.getSerializable(ARG_APPOINTMENT);
			enrollmentClassScheduleToBook = (ClassSchedule) args.getSerializable(ARG_ENROLLMENT);
		}

		// The helpers are created here so that they exist before onCreateView, onResume and any
		// listener uses them.
		dialogHelper = new DialogHelper(getSherlockActivity());
		credentialsManager = ((Application) getSherlockActivity().getApplication()).getCredentialsManager();
		formatter = CurrencyHelper.getFormatter(credentialsManager.getLocaleCode());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_shoppingcart, container, false);

		taxTotal = (TextView) v.findViewById(R.id.shoppingcart_taxes);
		total = (TextView) v.findViewById(R.id.shoppingcart_total);
		appliedCredit = (TextView) v.findViewById(R.id.shoppingcart_appliedcredit);
		subtotal = (TextView) v.findViewById(R.id.shoppingcart_subtotal);
		appliedCreditContainer = (ViewGroup) v.findViewById(R.id.applied_credit_container);
		checkout = (Button) v.findViewById(R.id.checkout_button);
		checkout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				checkoutPressed();
			}
		});

		removeBalance = (Button) v.findViewById(R.id.remove_button);
		// Removing the balance only clears the flag and redraws; the stored client balance is left
		// as it is.
		removeBalance.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				useAccountBalance = false;
				updateUI();
			}
		});
		// onCreateView runs after onCreate, so these restored values replace the arguments read
		// there and keep the user's balance choice across recreation.
		if (savedInstanceState != null) {
			clientAccountBalanceRetrieved = savedInstanceState.getBoolean(SAVED_INSTANCE_CLIENT_ACCOUNT_BALANCE_RETRIEVED);
			useAccountBalance = savedInstanceState.getBoolean(SAVED_INSTANCE_USE_ACCOUNT_BALANCE);

			selectedServices = (ArrayList<Service>) savedInstanceState.getSerializable(ARG_SERVICES);
			classesToBook = (ArrayList<ClassData>) savedInstanceState.getSerializable(ARG_CLASSES);
			isForWaitlist = savedInstanceState.getBoolean(ARG_IS_FOR_WAITLIST);
			enrollmentClassScheduleToBook = (ClassSchedule) savedInstanceState.getSerializable(ARG_ENROLLMENT);
			appointmentToBook = (Appointment) savedInstanceState.getSerializable(ARG_APPOINTMENT);
		}

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The cart is written under the same keys that onCreateView reads back.
		outState.putBoolean(SAVED_INSTANCE_CLIENT_ACCOUNT_BALANCE_RETRIEVED, clientAccountBalanceRetrieved);
		outState.putBoolean(SAVED_INSTANCE_USE_ACCOUNT_BALANCE, useAccountBalance);
		outState.putSerializable(ARG_SERVICES, selectedServices);
		outState.putSerializable(ARG_CLASSES, classesToBook);
		outState.putBoolean(ARG_IS_FOR_WAITLIST, isForWaitlist);
		outState.putSerializable(ARG_APPOINTMENT, appointmentToBook);
		outState.putSerializable(ARG_ENROLLMENT, enrollmentClassScheduleToBook);
	}

	/**
	 * Branch order decides the route: login first, then a free cart, then credit that covers
	 * everything and has been accepted, then the card screen if card payments are allowed. For
	 * example, a 108 total with a balance of 120 that was accepted checks out on credit, and a
	 * balance of 30 goes to the card screen.
	 */
	private void checkoutPressed() {
		Application application = (Application) getSherlockActivity().getApplication();
		GymSettings settings = application.getCredentialsManager().getGymInfo().getSettings();
		// Read before branching; it is only consulted when neither the comp route nor the credit
		// route applies.
		boolean disableCCPayments = settings.getDisableCCPayments();

		if (credentialsManager.isAnonymousUser()) {
			NavigationActivityHelper.startLoginActivityForResult(getSherlockActivity(), LOGIN_REQUEST_CODE);
		}
		else if (isCompSale()) {
			executeCompSale();
		}
		else if (isCreditEnough() && useAccountBalance) {
			executeCheckoutWithEnoughCredit();
		}
		else if (!disableCCPayments) {
			SherlockFragmentActivity parent = getSherlockActivity();

			((MainTabActivity)parent).addFragmentToStack(NavigationActivityHelper.getCheckoutFragment(selectedServices, useAccountBalance,
					classesToBook, appointmentToBook, enrollmentClassScheduleToBook));
		}
		else {
			// Reached only when card payments are disabled and no free or credit route applies.
			dialogHelper.showAlertDialog(R.string.dialog_error_title, R.string.shoppingcart_account_balance_not_enough,null);
		}
	}

	private void executeCheckoutWithEnoughCredit() {
		// Passing false makes the request carry the grand total as the amount.
		asyncCheckoutShoppingCartCard(false);//false = not a comp sale. book it.
	}

	private void executeCompSale() {
		// Passing true builds the request without an amount.
		asyncCheckoutShoppingCartCard(true);//true = is a comp sale. book it.
	}

	/**
	 * Recomputes every figure from the services and the stored balance. Example: a subtotal of
	 * 100, tax of 8 and an accepted balance of 120 apply 108, show a total of 0 and a credit row
	 * of -108; with a balance of 30 the total is 78.
	 */
	private void updateUI() {

		if (selectedServices != null) {

			// A new adapter is set on each call, so the list always reflects the current service
			// list.
			setListAdapter(new ServicesArrayAdapter(getSherlockActivity(),credentialsManager ,selectedServices));

			// With fewer than 7 services the list wraps its content and gets zero weight; with 7
			// or more it keeps the layout's sizing.
			if (selectedServices.size() < 7) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getListView().getLayoutParams());
				params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				params.weight = 0f;
				getListView().setLayoutParams(params);
			}




			double taxGrandTotal = getTaxTotal();
			double subtotal = getSubTotal();
			double grandTotal = subtotal + taxGrandTotal;

			double accountBalance = 0d;
			// The balance counts only when a client is stored and the user has opted in.
			if (credentialsManager.getClient() != null && useAccountBalance) {
				accountBalance = credentialsManager.getClient().getAccountBalance();
			}


			// The applied credit is capped at the grand total, so the shown total cannot go below
			// zero because of the credit.
			double appliedCredit = accountBalance > grandTotal ? grandTotal : accountBalance;

			taxTotal.setText(formatter.format(taxGrandTotal));
			this.subtotal.setText(formatter.format(subtotal));

			total.setText(formatter.format(grandTotal - appliedCredit));


			// The credit row is hidden when no credit is applied.
			appliedCreditContainer.setVisibility(appliedCredit > 0d ? View.VISIBLE : View.GONE);
			this.appliedCredit.setText(formatter.format(-appliedCredit));
		}
		else {
			// For an empty cart only tax and total are reset; subtotal and credit are left
			// unchanged.
			taxTotal.setText(formatter.format(0L));
			total.setText(formatter.format(0L));
		}
	}

	/**
	 * This is an exact comparison, so only a cart whose prices and taxes add up to exactly zero
	 * counts as free.
	 */
	private boolean isCompSale() {
		return getSubTotal() + getTaxTotal() == 0d;
	}

	/**
	 * Uses the stored balance whether or not the user accepted it; checkoutPressed also checks
	 * useAccountBalance. Example: a total of 108 with a balance of 108 leaves 0 and returns true,
	 * while a balance of 107.99 leaves 0.01 and returns false.
	 */
	private boolean isCreditEnough() {
		double grandTotal = getSubTotal() + getTaxTotal();

		double accountBalance = 0d;
		if (credentialsManager.getClient() != null) {
			accountBalance = credentialsManager.getClient().getAccountBalance();
		}

		double appliedCredit = accountBalance > grandTotal ? grandTotal : accountBalance;
		return grandTotal - appliedCredit == 0d;
	}

	/**
	 * Returns the sum of each service's truncated tax.
	 */
	private double getTaxTotal() {

		// selectedServices must be non-null here.
		double result = 0d;

		for (Service service : selectedServices) {
			// Each service's tax is truncated, not rounded, to two decimals before summing: 19.99
			// at 0.0825 gives 1.649175, which counts as 1.64. The BigDecimal starts from the
			// double's shortest decimal text, so 15.00 at 0.08 counts as 1.20.
			double number = service.getOnlinePrice() * service.getTaxRate();
			BigDecimal bdNumber = BigDecimal.valueOf(number).setScale(2, RoundingMode.DOWN);
			result += bdNumber.doubleValue();
		}

		return result;
	}

	/**
	 * Adds the online prices with no rounding; tax is kept apart in getTaxTotal.
	 */
	private double getSubTotal() {
		double result = 0d;
		for (Service service : selectedServices) {
			result += service.getOnlinePrice();

		}

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Redrawn on every resume so the totals match the current balance and flag.
		updateUI();
		// The balance is fetched only if no fetch has succeeded yet and there is something to pay;
		// a cart with a subtotal of 0 never asks.
		if (!clientAccountBalanceRetrieved && selectedServices != null) {
			if (getSubTotal() > 0d) {
				asyncGetClientAccountBalances();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels and drops pending balance and class-booking requests so their listeners do not
		// act while paused; a balance fetch that was cut off here runs again on the next resume.
		if (asyncGetClientAccountBalancesRequest != null) {
			asyncGetClientAccountBalancesRequest.cancel();
			asyncGetClientAccountBalancesRequest = null;
		}
		if (asyncAddClientsToClassesRequest != null) {
			asyncAddClientsToClassesRequest.cancel();
			asyncAddClientsToClassesRequest = null;
		}

		// Hides any progress dialog left by a cancelled request.
		dialogHelper.hideModalProgressDialog();
	}

	private void asyncGetClientAccountBalances() {
		// Cancels an earlier fetch so only one balance request is outstanding at a time.
		if (asyncGetClientAccountBalancesRequest != null) {
			asyncGetClientAccountBalancesRequest.cancel();
		}

		asyncGetClientAccountBalancesRequest = new AsyncGetClientAccountBalancesRequest("GetClientAccountBalancesRequest", credentialsManager, credentialsManager.getClientId());
		// The modal progress dialog stays up until either listener callback hides it.
		dialogHelper.showModalProgressDialog(R.string.getclasses_retrieving_account_balance);
		asyncGetClientAccountBalancesRequest.execute(createAsyncGetClientAccountBalancesRequestListener());
	}

	private ServerRequestTaskListener<GetClientAccountBalancesResponse> createAsyncGetClientAccountBalancesRequestListener() {
		return new ServerRequestTaskListener<GetClientAccountBalancesResponse>() {

			@Override
			public void onServerRequestTaskComplete(GetClientAccountBalancesResponse response, String taskTag) {
				dialogHelper.hideModalProgressDialog();
				if (DEBUG) {
					Log.d(TAG, "GetClientsRequest response="
							+ response);
				}
				// The field is cleared once the request has finished, so onPause has nothing left
				// to cancel.
				asyncGetClientAccountBalancesRequest = null;

				if (response.isSuccess()) {
					// The stored client is captured now so the dialog buttons update the same
					// object later.
					Client storedClient = credentialsManager.getClient();
					final Double balance = response.getClient().getAccountBalance();
					String balanceString = formatter.format(balance);

					// Marked as retrieved even if the user declines, so resuming does not show the
					// offer again.
					clientAccountBalanceRetrieved = true;
					// Only a positive balance is offered; zero or less just leaves the balance
					// unused.
					if (balance > 0D) {
						new AlertDialog.Builder(getSherlockActivity())
						.setTitle(R.string.shoppingcart_account_balance_available_title)
						.setIcon(R.drawable.ic_money)
						.setMessage(
								getString(R.string.shoppingcart_account_balance_available_alert,
										balanceString))
										.setPositiveButton(
												R.string.yes,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

														useAccountBalance = true;

														// Without a stored client, the response's client,
														// which carries the fetched balance, becomes the
														// stored one.
														if (storedClient != null) {
															storedClient.setAccountBalance(balance);
														}
														else {
															credentialsManager.setClient(response.getClient());
														}

														updateUI();
													}
												})
												.setNegativeButton(R.string.no,
														new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

														// Declining zeroes the stored balance, so neither
														// the totals nor isCreditEnough count it.
														if (storedClient != null) {
															storedClient.setAccountBalance(0d);
														}
														else {
															credentialsManager.setClient(response.getClient());
															credentialsManager.getClient().setAccountBalance(0d);
														}

														updateUI();

														useAccountBalance = false;
													}

												}).show();
					}
					else {
						useAccountBalance = false;
					}

				} else {
					// Leaving the flag false lets the next onResume try again.
					clientAccountBalanceRetrieved = false;
				}
			}

			@Override
			public void onServerRequestTaskError(Exception exception,
					String taskTag) {
				if (DEBUG) {
					Log.d(TAG, "GetClientsRequest error="
							+ exception);
				}
				// Failure resets the flag so the fetch is retried on resume, then shows the
				// generic connection error.
				clientAccountBalanceRetrieved = false;
				asyncGetClientAccountBalancesRequest = null;
				dialogHelper.hideModalProgressDialog();

				dialogHelper.showConnectionErrorDialog();
			}
		};
	}

	/**
	 * Sends the checkout request; a comp sale omits the amount, otherwise the grand total is sent
	 * as text from the double, so 100.0 plus 8.0 is sent as "108.0". It then attaches the right
	 * follow-up action.
	 */
	protected void asyncCheckoutShoppingCartCard(final boolean isCompSale) {
		dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);
		Application application = (Application) getSherlockActivity().getApplication();
		GymSettings settings = application.getCredentialsManager().getGymInfo().getSettings();
		boolean sendLocationIDOnCheckout = settings.getSendLocationIDOnCheckout();
				
		if (isCompSale) {
			asyncCheckoutShoppingCartRequest = new AsyncCheckoutShoppingCartRequest("CheckoutShoppingCart", application.getCredentialsManager(), selectedServices, sendLocationIDOnCheckout);
		}
		else {
			double taxGrandTotal = getTaxTotal();
			double subtotal = getSubTotal();
			double grandTotal = subtotal + taxGrandTotal;

			asyncCheckoutShoppingCartRequest = new AsyncCheckoutShoppingCartRequest("CheckoutShoppingCart", application.getCredentialsManager(), selectedServices, String.valueOf(grandTotal), sendLocationIDOnCheckout);
		}

		// The follow-up stays null when there are no pending classes, appointment or enrollment;
		// the listener runs it only if the response reports none of those bookings.
		Runnable postCheckout = null;
		if (classesToBook != null) {

			// Class IDs are copied into a final array now so the runnable can book them after
			// checkout.
			final Integer[] classIDs = new Integer[classesToBook.size()];
			for (int i = 0; i < classesToBook.size(); i++) {
				ClassData classData = classesToBook.get(i);
				classIDs[i] = classData.getId();
			}

			postCheckout = new Runnable() {

				@Override
				public void run() {
					asyncAddClientsToClasses(credentialsManager, classIDs, isForWaitlist);
				}
			};
		}
		else if (appointmentToBook != null) {
			// Clears the stack to its root, so the checkout screens are gone, then opens the
			// appointment's detail screen.
			postCheckout = new Runnable() {

				@Override
				public void run() {
					//pop the checkoutfragment
					MainTabActivity parent = (MainTabActivity) getSherlockActivity();
					parent
							.popFragmentStackToRoot();

					parent.addFragmentToStack(NavigationActivityHelper
							.getAppointmentDetailFragment(appointmentToBook));

				}
			};
		}
		else if (enrollmentClassScheduleToBook != null) {
			// Same as the appointment case, but opens the enrollment's detail screen.
			postCheckout = new Runnable() {

				@Override
				public void run() {

					
					//pop the checkoutfragment
					MainTabActivity parent = (MainTabActivity) getSherlockActivity();
					parent
							.popFragmentStackToRoot();

					parent.addFragmentToStack(NavigationActivityHelper
							.getEnrollmentDetailFragment(enrollmentClassScheduleToBook));

				}
			};
		}

		// The client ID is read now and captured by the listener for its analytics and follow-ups.
		asyncCheckoutShoppingCartRequest.execute(createCheckoutShoppingCartListener(application.getCredentialsManager().getClientId(), isCompSale, postCheckout));
	}

	private ServerRequestTaskListener<CheckoutShoppingCartResponse> createCheckoutShoppingCartListener(final String clientId, final boolean isCompSale, final Runnable postCheckout) {
		return new ServerRequestTaskListener<CheckoutShoppingCartResponse>() {

			@Override
			public void onServerRequestTaskComplete(
					final CheckoutShoppingCartResponse response, String taskTag) {

				if (DEBUG) {
					Log.d(TAG, "CheckoutShoppingCart response="
							+ response);
				}

				dialogHelper.hideModalProgressDialog();
				// Cleared so that this finished request is no longer referenced.
				asyncCheckoutShoppingCartRequest = null;

				// The UseAccountBalance value is logged as the opposite of the comp flag, not read
				// from the useAccountBalance field.
				Map<String, String> parameters = ((Application)getSherlockActivity().getApplication()).getFlurryParameters();
				parameters.put("clientID", clientId);
				parameters.put("API response Status", response.getStatus());
				parameters.put("UseAccountBalance", String.valueOf(!isCompSale));
				parameters.put("isComp-a-Sale", String.valueOf(isCompSale));
				FlurryAgent.logEvent("CheckoutShoppingCartWithClient", parameters);

				// Routing waits until the success dialog is dismissed, so the user sees
				// confirmation before the screens change.
				if (response.isSuccess()) {
					// dialog allows for success message and removing fragment
					// stack
					dialogHelper.showAlertDialog(R.string.check_out, R.string.checkout_success,
							new OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									List<ClassData> bookedClasses = response.getClasses();
									List<Appointment> bookedAppointments = response.getAppointments();
									List<ClassSchedule> bookedEnrollments = response.getEnrollments();
									// could be ClassData, Appointment, or ClassSchedule
									if (bookedClasses != null && bookedClasses.size() > 0) {
										processBookedClasses(bookedClasses, clientId, response.getStatus(), isForWaitlist);
									} else if (bookedAppointments != null) {
										Appointment appointment = bookedAppointments.get(0);
										processBookedAppointments(appointment, clientId, response.getStatus());
									} else if (bookedEnrollments != null) {
										ClassSchedule enrollment = bookedEnrollments.get(0);
										processBookedEnrollments(enrollment, clientId, response.getStatus());
									} else if (postCheckout != null) {
										postCheckout.run();
									} else {
										//pop the checkout fragment
										((MainTabActivity) getSherlockActivity()).popFragmentStackToRoot();
									}

								}
							});

				} else {
					// Uses the mapped message resource when there is one, otherwise the server's
					// raw message text.
					if (response.getHumanizedMessageResource() != R.string.empty_message) {
						dialogHelper.showAlertDialog(
								R.string.dialog_error_title,
								response.getHumanizedMessageResource(), null);
					} else {
						dialogHelper.showAlertDialog(
								getString(R.string.dialog_error_title),
								response.getMessage(), null);
					}
				}

			}

			@Override
			public void onServerRequestTaskError(Exception exception,
					String taskTag) {

				if (DEBUG) {
					Log.d(TAG, "CheckoutShoppingCart error="
							+ exception);
				}
				// Cleared before showing the connection error so that a new checkout can start
				// from scratch.
				asyncCheckoutShoppingCartRequest = null;
				dialogHelper.hideModalProgressDialog();
				dialogHelper.showConnectionErrorDialog();
			}

		};
	}

	/**
	 * Logs the enrollment checkout, then asks whether to add the enrollment to the calendar; yes
	 * builds the event, no opens the schedule tab.
	 */
	private void processBookedEnrollments(final ClassSchedule classSchedule, String clientId, String responseStatus) {

		Map<String, String> parameters = ((Application) getSherlockActivity().getApplication()).getFlurryParameters();
		parameters.put("clientID", clientId);
		parameters.put("classScheduleID", classSchedule.getId() + "");
		parameters.put("API response Status", responseStatus);
		FlurryAgent.logEvent("CheckoutShoppingCartWithEnrollments", parameters);

		String message = getString(R.string.enrollment_booked_success,
				classSchedule.getClassDescription().getName());


		new AlertDialog.Builder(getSherlockActivity())
		.setTitle(R.string.class_signup_add_event_calendar_title)
		.setIcon(android.R.drawable.ic_popup_reminder)
		.setMessage(message)
		.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						onAddEnrollmentToCalendarClick(classSchedule);
					}

				})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						((MainTabActivity)getSherlockActivity())
						.switchToScheduleFragment();
					}
				}).show();
	}

	/**
	 * Logs staff, session type and start time, then confirms the booking and optionally offers a
	 * calendar entry before switching to the schedule tab.
	 */
	private void processBookedAppointments(Appointment appointment, String clientId, String responseStatus) {

		Map<String, String> parameters = ((Application) getSherlockActivity().getApplication()).getFlurryParameters();
		parameters.put("clientID", clientId);
		parameters.put("staffID", String.valueOf(appointment.getStaff().getId()));
		parameters.put("sessionTypeID", String.valueOf(appointment.getSessionType().getId()));
		parameters.put("startDateTime", appointment.getStartDateTime().toString());
		parameters.put("API response Status", responseStatus);
		FlurryAgent.logEvent("CheckoutShoppingCartWithAppointments", parameters);

		String msg = getString(R.string.appointment_book_success,
				appointment.getSessionType().getName());

		// See if we should ask the client if they want to add the appointment to calendar
		if (ApplicationConstants.CUSTOMIZATIONS_SHOW_ADD_TO_CALENDAR_PROMPT) {
			String msg2 = getString(R.string.appointment_book_sucess_add_to_calendar);
			new AlertDialog.Builder(getSherlockActivity())
			.setIcon(android.R.drawable.ic_popup_reminder)
			.setMessage(msg + "\n" + msg2)
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							CalendarHelper.CalendarData cData = new CalendarHelper.CalendarData();
							cData.setTitle(appointment.getSessionType().getName());
							// The location is formatted as "address, address2" with both address
							// lines.
							String location = String.format("%s, %s",
									appointment.getLocation().getAddress(),
									appointment.getLocation().getAddress2());
							cData.setLocation(location);
							cData.setStartTime(appointment.getStartDateTime());
							cData.setEndTime(appointment.getEndDateTime());
							List<CalendarHelper.CalendarData> calendarList = new ArrayList<>();
							calendarList.add(cData);

							// Both the calendar callback and the No button end on the schedule
							// tab.
							CalendarHelper
							.addClassesToCalendar(
									calendarList,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											((MainTabActivity)getSherlockActivity())
											.switchToScheduleFragment();
										}
									},getSherlockActivity());
						}

					})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							((MainTabActivity)getSherlockActivity())
							.switchToScheduleFragment();
						}
					}).show();
		} else {

			dialogHelper.showAlertDialog("", msg, new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					((MainTabActivity)getSherlockActivity())
					.switchToScheduleFragment();
				}
			});

		}
	}

	/**
	 * Logs the booked class IDs joined by commas, so IDs 12 and 15 become "12,15", then shows
	 * either the waitlist notice or the registration confirmation.
	 */
	private void processBookedClasses(
			final List<ClassData> bookedClasses, String clientId, String responseStatus, boolean isForWaitlist) {

		final Integer[] classIDs = new Integer[bookedClasses.size()];
		for (int i = 0; i < bookedClasses.size(); i++) {
			ClassData classData = bookedClasses.get(i);
			classIDs[i] = classData.getId();
		}

		Map<String, String> parameters = ((Application) getSherlockActivity().getApplication()).getFlurryParameters();
		parameters.put("clientID", clientId);
		parameters.put("classIDs", TextUtils.join(",", classIDs));
		parameters.put("isWaitList", String.valueOf(isForWaitlist));
		parameters.put("API response Status", responseStatus);
		FlurryAgent.logEvent("CheckoutShoppingCartWithClasses", parameters);

		String className = "";
		// The dialog names only the first booked class, and the name stays empty when that class
		// has no description.
		if (bookedClasses != null && bookedClasses.size() > 0) {
			ClassData cClass = bookedClasses.get(0);
			ClassDescription cDescription = cClass.getClassDescription();
			if (cDescription != null) {
				className = cDescription.getName();
			}
		}

		// A waitlist booking gets an info dialog and then the schedule tab; a normal booking gets
		// a confirmation followed by a calendar prompt.
		if(isForWaitlist) {
			String title = getString(R.string.dialog_success_title);
			String message = getString(R.string.dialog_client_added_to_wait_list_message, className);
			dialogHelper.showInfoDialog(title, message, new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					((MainTabActivity)getSherlockActivity()).switchToScheduleFragment();
				}
			});

		}
		else
		{
			String dialogMessage = getString(R.string.dialog_now_you_registered_message, className);

			dialogHelper.showAlertDialog(getString(R.string.dialog_ready_title), dialogMessage, new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// The calendar prompt is built only after the confirmation closes, so the two
					// dialogs never overlap.
					new AlertDialog.Builder(getSherlockActivity())
					.setTitle(R.string.class_signup_add_event_calendar_title)
					.setIcon(android.R.drawable.ic_popup_reminder)
					.setMessage(R.string.class_signup_add_event_calendar_text)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// This overload takes the activity and the booked classes themselves
							// rather than prepared calendar entries.
							CalendarHelper
							.addClassesToCalendar(
									getSherlockActivity(),
									bookedClasses,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											((MainTabActivity)getSherlockActivity())
											.switchToScheduleFragment();
										}
									});
						}

					})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							((MainTabActivity)getSherlockActivity())
							.switchToScheduleFragment();
						}
					}).show();

				}
			});
		}
	}

	/**
	 * Builds one calendar event by joining the schedule's dates with its times of day. Example: a
	 * start date on day D and a start time of 18:30 give day D at 18:30, with seconds and
	 * milliseconds kept from the date.
	 */
	protected void onAddEnrollmentToCalendarClick(ClassSchedule classSchedule) {
		// Start: date from the start date, time of day from the start time
		Calendar cal = Calendar.getInstance();
		cal.setTime(classSchedule.getStartDate());
		// If the time is null, the date's own time of day is kept.
		if (classSchedule.getStartTime() != null) {
			Calendar tmpCal = Calendar.getInstance();
			tmpCal.setTime(classSchedule.getStartTime());
			cal.set(Calendar.HOUR_OF_DAY, tmpCal.get(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, tmpCal.get(Calendar.MINUTE));
		}
		// End: date from the end date, time of day from the end time
		Calendar calEnd = Calendar.getInstance();
		
		calEnd.setTime(classSchedule.getEndDate());
		// The end is built the same way from the end date and end time.
		if (classSchedule.getEndTime() != null) {
			Calendar tmpCalEnd = Calendar.getInstance();
			tmpCalEnd.setTime(classSchedule.getEndTime());
			calEnd.set(Calendar.HOUR_OF_DAY, tmpCalEnd.get(Calendar.HOUR_OF_DAY));
			calEnd.set(Calendar.MINUTE, tmpCalEnd.get(Calendar.MINUTE));
		}
		CalendarHelper.CalendarData c = new CalendarHelper.CalendarData();
		c.setTitle(classSchedule.getClassDescription().getName());
		c.setStartTime(cal.getTime());
		c.setEndTime(calEnd.getTime());
		String location = String.format("%s, %s",
				classSchedule.getLocation().getAddress(),
				classSchedule.getLocation().getAddress2());
		c.setLocation(location);
		// The HTML description is converted to plain text for the event body.
		if (classSchedule.getClassDescription() != null) {
			c.setDescription(Html.fromHtml(classSchedule.getClassDescription().getDescription()).toString());
		}

		// Set up list and show dialog
		List<CalendarHelper.CalendarData> list = new ArrayList<>();
		list.add(c);
		// After the calendar step, the callback opens the schedule tab.
		CalendarHelper.addClassesToCalendar(list,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						((MainTabActivity)getSherlockActivity())
						.switchToScheduleFragment();
					}
				},getSherlockActivity());
	}

	/**
	 * Books the client into the given classes, or their waitlists, after checkout, with a modal
	 * progress dialog shown until the listener responds.
	 */
	protected void asyncAddClientsToClasses(CredentialsManager credentialsManager, Integer[] classIds, boolean isForWaitlist) {

		asyncAddClientsToClassesRequest = new AsyncAddClientsToClassesRequest(
				"AddClientsToClass", credentialsManager, credentialsManager.getClientId(), classIds, isForWaitlist);

		dialogHelper.showModalProgressDialog();
		asyncAddClientsToClassesRequest.execute(createAddClientsToClassListener(credentialsManager.getClientId(), classIds, isForWaitlist));
	}

	/**
	 * On success the returned classes go to processBookedClasses, with the waitlist flag taken
	 * from the fragment field; on failure the merged server errors are shown inside the signup
	 * error text.
	 */
	private ServerRequestTaskListener<AddClientsToClassesResponse> createAddClientsToClassListener(final String clientId, final Integer[] classIds, final boolean isWaitList) {
		return new ServerRequestTaskListener<AddClientsToClassesResponse>() {

			@Override
			public void onServerRequestTaskComplete(
					AddClientsToClassesResponse response, String taskTag) {

				if (DEBUG) {
					Log.d(TAG, "AddClientsToClasses response="
							+ response);
				}

				// The progress dialog is hidden before either outcome shows its own dialog.
				dialogHelper.hideModalProgressDialog();
				if (response.isSuccess()) {
					List<ClassData> bookedClasses = response.getClasses();

					processBookedClasses(bookedClasses, clientId, response.getStatus(), isForWaitlist);
				} else {
					dialogHelper.showAlertDialog(getString(R.string.dialog_error_title),
							getString(R.string.class_signup_error_message,
									response.getMergedErrorMessages()));
				}
			}

			@Override
			public void onServerRequestTaskError(Exception exception,
					String taskTag) {

				if (DEBUG) {
					Log.d(TAG, "AddClientsToClasses error="
							+ exception);
				}
				// A transport failure only hides the progress dialog and shows the generic
				// connection error.
				dialogHelper.hideModalProgressDialog();
				dialogHelper.showConnectionErrorDialog();
			}

		};
	}

}
