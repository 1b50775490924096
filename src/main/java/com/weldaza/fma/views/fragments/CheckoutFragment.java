/*
 * Runs the checkout screen: it totals the selected services, shows the accepted card types and the
 * client's stored card, then charges either that stored card or a newly entered one. When the
 * fragment resumes, two lookups run (accepted card types and the client record). Their results
 * land in clientCC, cardTypes and infoRetrieved, which are saved across recreation so they are not
 * fetched again. Paying with the stored card first needs a password check on the server; a new
 * card needs a number that passes the Luhn test and a picked expiry. After a successful checkout,
 * the server's booked items or the caller's booking arguments decide the next step: class signup,
 * an appointment or enrollment detail screen, a calendar prompt, or a return to the root screen.
 */
package com.weldaza.fma.views.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.CheckoutShoppingCartResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.GetAcceptedCardTypeResponse;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.model.ValidateLoginResponse;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncCheckoutShoppingCartRequest;
import com.weldaza.fma.server.api.xml.AsyncGetAcceptedCardTypeRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientsRequest;
import com.weldaza.fma.server.api.xml.AsyncValidateLoginRequest;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.CurrencyHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainTabActivity;
import com.flurry.android.FlurryAgent;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * Implements OnFocusChangeListener so each of the four card fields has its text trimmed through
 * updateFieldStates whenever it loses focus.
 */
public class CheckoutFragment extends SherlockFragment implements View.OnFocusChangeListener {
    protected static final String TAG = CheckoutFragment.class.getSimpleName();

    /**
     * These argument keys are also reused as keys in the saved instance state, so onCreate can
     * read the same values back from either bundle.
     */
    public static final String ARG_SERVICES = "CheckoutFragment.ARG_SERVICES";
    public static final String ARG_USE_ACCOUNT_BALANCE = "CheckoutFragment.ARG_USE_ACCOUNT_BALANCE";
    public static final String ARG_CLASSES = "CheckoutFragment.ARG_CLASSES";
    public static final String ARG_IS_FOR_WAITLIST = "CheckoutFragment.ARG_IS_FOR_WAITLIST";
    public static final String ARG_APPOINTMENT = "CheckoutFragment.ARG_APPOINTMENT";
    public static final String ARG_CLASS_SCHEDULE = "CheckoutFragment.ARG_CLASS_SCHEDULE";

    /**
     * Saved-state keys for data fetched from the server, so a recreated fragment keeps the stored
     * card, the card types and the retrieved flag instead of fetching them again.
     */
    private static final String CLIENT_CC_SAVED_STATE = "CheckoutFragment.CLIENT_CC_SAVED_STATE";
    private static final String VALID_CC_SAVED_STATE = "CheckoutFragment.VALID_CC_SAVED_STATE";
    private static final String INFO_RETRIEVED_SAVED_STATE = "CheckoutFragment.INFO_RETRIEVED_SAVED_STATE";

    /**
     * Must be non-null by the time onCreateView runs, because grandTotal iterates it to fill the
     * total label.
     */
    private ArrayList<Service> selectedServices;
    /**
     * Read only from the arguments, never from saved state. When true, the displayed total
     * subtracts a positive account balance and the flag is passed to the checkout request.
     */
    private boolean useAccountBalance;
    // Arguments set by other places calling into CheckoutFragment
    private ArrayList<ClassData> classesToBook;
    /**
     * Passed to the class signup request and used to choose the waitlist dialog over the
     * registered dialog after booking.
     */
    private boolean isForWaitlist;
    /**
     * Only used when classesToBook is null; the checkout then returns to the root and opens this
     * appointment's detail screen.
     */
    private Appointment appointmentToBook;
    /**
     * Only used when neither classes nor an appointment were passed; it leads to the enrollment
     * detail screen after checkout.
     */
    private ClassSchedule enrollmentClassScheduleToBook;

    /**
     * Container for the new-card fields; updateUI hides it while the stored card is in use.
     */
    private ViewGroup newBillingCCView;
    private Button checkout;
    private EditText cardNumber;
    private EditText cardHolderName;
    private EditText cardExpirationDate;
    private EditText postalCode;
    private TextView grandTotal;
    private TextView acceptedCards;
    /**
     * Shown only when the client has a stored card, together with the checkbox that chooses it.
     */
    private ViewGroup useStoredCCView;
    private TextView storedCCInfo;
    private CheckBox useStoredCC;
    /**
     * Holds the password field, which is visible only while the stored card is chosen, because
     * that path needs a server login check first.
     */
    private ViewGroup validatePasswordView;
    private EditText password;

    /**
     * Used only to display the expiry in the field; the request itself receives the separate month
     * and year strings below.
     */
    private final SimpleDateFormat formatterMMYYYY = new SimpleDateFormat("MM/yyyy");
    /**
     * One-based month without a leading zero (for example "2"), set only by a valid pick in
     * changeDate; while null, validateNewCCFields rejects the new card.
     */
    private String selectedExpDateMonth;
    private String selectedExpDateYear;
    /**
     * The client's stored card from the GetClients response, or null if there is none or it has
     * not been fetched yet; most of the screen's branching depends on it.
     */
    private ClientCreditCard clientCC;
    /**
     * Null means the types are not fetched yet or the last fetch failed, and asyncGetAcceptedCard
     * fetches again on the next resume.
     */
    private ArrayList<String> cardTypes;
    /**
     * Set after a successful client lookup even when no card came back, so a client without a
     * stored card is not looked up on every resume; an error resets it so the next resume retries.
     */
    private boolean infoRetrieved;
    private NumberFormat currencyFormatter;

    private DialogHelper dialogHelper;

    /**
     * Each field holds an in-flight request. Most listeners clear their field on completion, so
     * onPause only cancels requests that are still pending.
     */
    private AsyncCheckoutShoppingCartRequest asyncCheckoutShoppingCartRequest;
    private AsyncGetAcceptedCardTypeRequest asyncGetAcceptedCardRequest;
    private AsyncGetClientsRequest asyncGetClientsRequest;
    private AsyncAddClientsToClassesRequest asyncAddClientsToClassesRequest;
    private AsyncValidateLoginRequest asyncValidateLoginRequest;

    /**
     * Opens an analytics session while the fragment is started; onStop closes it, so the two calls
     * stay paired with visibility.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(getSherlockActivity(), ApplicationConstants.FLURRY_API_KEY);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getSherlockActivity());
    }

    /**
     * Reads the arguments first and the saved state second, so restored values overwrite the
     * argument values after recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            selectedServices = (ArrayList<Service>) args.getSerializable(ARG_SERVICES);
            useAccountBalance = args.getBoolean(ARG_USE_ACCOUNT_BALANCE);
            classesToBook = (ArrayList<ClassData>) args.getSerializable(ARG_CLASSES);
            isForWaitlist = args.getBoolean(ARG_IS_FOR_WAITLIST);
            appointmentToBook = (Appointment) args.getSerializable(ARG_APPOINTMENT);
            enrollmentClassScheduleToBook = (ClassSchedule) args.getSerializable(ARG_CLASS_SCHEDULE);
        }
        if (savedInstanceState != null) {
            clientCC = (ClientCreditCard) savedInstanceState.get(CLIENT_CC_SAVED_STATE);
            cardTypes = savedInstanceState.getStringArrayList(VALID_CC_SAVED_STATE);
            infoRetrieved = savedInstanceState.getBoolean(INFO_RETRIEVED_SAVED_STATE);
            selectedServices = (ArrayList<Service>) savedInstanceState.getSerializable(ARG_SERVICES);
            classesToBook = (ArrayList<ClassData>) savedInstanceState.getSerializable(ARG_CLASSES);
            isForWaitlist = savedInstanceState.getBoolean(ARG_IS_FOR_WAITLIST);
            enrollmentClassScheduleToBook = (ClassSchedule) savedInstanceState
                    .getSerializable(ARG_CLASS_SCHEDULE);
            appointmentToBook = (Appointment) savedInstanceState.getSerializable(ARG_APPOINTMENT);
        }

        // The currency formatter follows the client's locale code and is used for the grand total
        // label.
        CredentialsManager credentialsManager = ((Application) getSherlockActivity()
                .getApplication()).getCredentialsManager();
        currencyFormatter = CurrencyHelper.getFormatter(credentialsManager.getLocaleCode());
    }

    /**
     * Inflates the layout, binds the views and wires the listeners. Both card panels start hidden;
     * the stored-card lookup started in onResume later decides which one appears.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_checkout, container, false);

        newBillingCCView = (ViewGroup) v.findViewById(R.id.new_credit_card);
        checkout = (Button) v.findViewById(R.id.checkout);
        cardNumber = (EditText) v.findViewById(R.id.card_number);
        cardHolderName = (EditText) v.findViewById(R.id.cardholder_name);
        cardExpirationDate = (EditText) v.findViewById(R.id.expiration_date);
        postalCode = (EditText) v.findViewById(R.id.postal_code);

        cardNumber.setOnFocusChangeListener(this);
        cardHolderName.setOnFocusChangeListener(this);
        cardExpirationDate.setOnFocusChangeListener(this);
        postalCode.setOnFocusChangeListener(this);

        grandTotal = (TextView) v.findViewById(R.id.grand_total);
        acceptedCards = (TextView) v.findViewById(R.id.checkout_accepted_cards);
        useStoredCCView = (ViewGroup) v.findViewById(R.id.stored_credit_card);
        storedCCInfo = (TextView) v.findViewById(R.id.stored_cc_info);
        useStoredCC = (CheckBox) v.findViewById(R.id.use_stored_cc);
        validatePasswordView = (ViewGroup) v.findViewById(R.id.confirm_password_container);
        password = (EditText) v.findViewById(R.id.password);

        // Initialize helpers
        dialogHelper = new DialogHelper(getSherlockActivity());

        // Initialize values
        newBillingCCView.setVisibility(View.GONE);
        // Both panels stay hidden until updateUI runs, either from the checkbox listener or from
        // the client lookup.
        validatePasswordView.setVisibility(View.GONE);

        // Toggling the checkbox swaps between the stored-card panel with its password and the
        // new-card form.
        useStoredCC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateUI(isChecked);
            }
        });
        // Not focusable, so a tap triggers the click listener and opens the picker instead of a
        // keyboard; the text changes only through changeDate.
        cardExpirationDate.setFocusable(false);

        // executeCheckout decides whether a password check must happen before the cart is checked
        // out.
        checkout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeCheckout();
            }
        });

        cardExpirationDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker reports back through mDateSetListener, which forwards to changeDate
                // for validation.
                dialogHelper
                        .showExpDatePickerDialog(R.string.checkout_hint_cc_expiration, mDateSetListener);
            }
        });

        // Update views
        acceptedCards.setText("");
        // The label applies the account balance, but the request sends grandTotal(false). For
        // example, a 10.00 service with 0.80 tax and a balance of 5.00 displays 5.80 while 10.80
        // is sent.
        grandTotal.setText(currencyFormatter.format(grandTotal(true)));

        updateFieldStates();
        return v;
    }

    /**
     * Both lookups run on every resume; each one skips the network when its data is already held,
     * so returning to the screen only refreshes the views.
     */
    @Override
    public void onResume() {
        super.onResume();
        asyncGetAcceptedCard();
        asyncGetClientStoredCard();
    }

    /**
     * Cancels and clears the pending lookup, password and class-signup requests so their listeners
     * do not act on a paused screen. A cancelled lookup leaves its data unset, so the next resume
     * starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (asyncValidateLoginRequest != null) {
            asyncValidateLoginRequest.cancel();
            asyncValidateLoginRequest = null;
        }

        if (asyncGetAcceptedCardRequest != null) {
            asyncGetAcceptedCardRequest.cancel();
            asyncGetAcceptedCardRequest = null;
        }

        if (asyncGetClientsRequest != null) {
            asyncGetClientsRequest.cancel();
            asyncGetClientsRequest = null;
        }

        if (asyncAddClientsToClassesRequest != null) {
            asyncAddClientsToClassesRequest.cancel();
            asyncAddClientsToClassesRequest = null;
        }

        dialogHelper.hideModalProgressDialog();
    }

    /**
     * Writes the fetched data and the booking arguments under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(CLIENT_CC_SAVED_STATE, clientCC);
        outState.putStringArrayList(VALID_CC_SAVED_STATE, cardTypes);
        outState.putBoolean(INFO_RETRIEVED_SAVED_STATE, infoRetrieved);
        outState.putSerializable(ARG_SERVICES, selectedServices);
        outState.putSerializable(ARG_CLASSES, classesToBook);
        outState.putBoolean(ARG_IS_FOR_WAITLIST, isForWaitlist);
        outState.putSerializable(ARG_APPOINTMENT, appointmentToBook);
        outState.putSerializable(ARG_CLASS_SCHEDULE, enrollmentClassScheduleToBook);
    }

    /**
     * Contacts the server only when there is no stored card and no earlier successful lookup;
     * otherwise it just reapplies the panels for the current checkbox state.
     */
    private void asyncGetClientStoredCard() {
        if (clientCC == null && !infoRetrieved) {
            CredentialsManager credentialsManager = ((Application) getSherlockActivity()
                    .getApplication()).getCredentialsManager();
            // Assumes the credentials manager already holds a logged-in client; the lookup is for
            // that client's own record.
            String clientID = credentialsManager.getClient().getId();

            // A lookup still pending from an earlier call is cancelled so only the newest listener
            // updates the screen.
            if (asyncGetClientsRequest != null) {
                asyncGetClientsRequest.cancel();
            }
            asyncGetClientsRequest = new AsyncGetClientsRequest("GetClientsRequest",
                    credentialsManager, clientID, true);

            // The modal progress dialog blocks input until the listener hides it, on either
            // success or error.
            dialogHelper.showModalProgressDialog(R.string.checkout_retrieving_user_info);
            asyncGetClientsRequest.execute(createAsyncGetClientsRequestListener());
        } else {
            updateUI(useStoredCC.isChecked());
        }
    }

    /**
     * On success, stores the client's card and drives the checkbox, which in turn drives updateUI.
     */
    private AsyncServerRequestTask.ServerRequestTaskListener<GetClientsResponse> createAsyncGetClientsRequestListener() {
        return new AsyncServerRequestTask.ServerRequestTaskListener<GetClientsResponse>() {
            @Override
            public void onServerRequestTaskComplete(GetClientsResponse response, String taskTag) {
                dialogHelper.hideModalProgressDialog();
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetClientsRequest response=" + response);
                }
                asyncGetClientsRequest = null;
                // An unsuccessful response shows nothing and leaves infoRetrieved unchanged, so
                // the next resume tries the lookup again.
                if (response.isSuccess()) {
                    clientCC = response.getClient().getClientCreditCard();

                    // Example: with the box unchecked and no card returned, setChecked(false)
                    // changes nothing, so updateUI(false) is called here directly and shows the
                    // new-card form.
                    boolean wasChecked = useStoredCC.isChecked();
                    useStoredCC.setChecked(clientCC != null);
                    if ((clientCC != null) == wasChecked) {
                        // Since checkbox state didn't change, our OnCheckedChangeListener wasn't
                        // called
                        updateUI(wasChecked);
                    }
                    // Set even when clientCC is null, which stops repeated lookups for a client
                    // who has no stored card.
                    infoRetrieved = true;
                }
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetClientsRequest error=" + exception);
                }
                // Cleared so the next resume retries, and the connection error dialog tells the
                // user the lookup failed.
                infoRetrieved = false;
                asyncGetClientsRequest = null;
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        };
    }

    /**
     * The parameter hides the checkbox field of the same name. Without a stored card, only the
     * new-card form shows. With one, the stored-card row always shows, and the flag picks either
     * the password panel or the new-card form.
     */
    private void updateUI(boolean useStoredCC) {
        if (clientCC == null) {
            useStoredCCView.setVisibility(View.GONE);
            newBillingCCView.setVisibility(View.VISIBLE);
            validatePasswordView.setVisibility(View.GONE);
        } else {
            useStoredCCView.setVisibility(View.VISIBLE);
            newBillingCCView.setVisibility(useStoredCC ? View.GONE : View.VISIBLE);
            validatePasswordView.setVisibility(useStoredCC ? View.VISIBLE : View.GONE);

            if (useStoredCC) {
                // Fills the stored-card summary from the card type, last four digits and expiry
                // month and year. It is only refreshed while the stored card is chosen.
                storedCCInfo.setText(getString(R.string.checkout_use_stored_cc_info,
                        clientCC.getCardType(), clientCC.getLastFour(), clientCC.getExpMonth(),
                        clientCC.getExpYear()));
            }
        }
    }

    /**
     * Sums the services' online prices plus tax, and optionally subtracts the client's account
     * balance. The display passes true and the checkout request passes false.
     */
    private double grandTotal(boolean applyAccountBalance) {
        double grandTotal = 0;

        // Add up selected services total
        for (Service service : selectedServices) {
            // Tax is truncated, not rounded, to two decimals. For example, 19.99 at a rate of
            // 0.0825 gives 1.649175, which becomes 1.64, so the service adds 21.63.
            double tax = service.getOnlinePrice() * service.getTaxRate();
            tax = BigDecimal.valueOf(tax).setScale(2, BigDecimal.ROUND_DOWN).doubleValue();
            double serviceTotal = (service.getOnlinePrice() + tax);
            grandTotal += serviceTotal;
        }

        // Take account balance into consideration
        // We don't apply the account balance if it is a negative value
        if (useAccountBalance && applyAccountBalance) {
            // The balance is read from the client held by the credentials manager at call time,
            // not from the arguments.
            Application application = (Application) getSherlockActivity().getApplication();
            Client c = application.getCredentialsManager().getClient();
            // Only a positive balance is subtracted; a zero or negative balance leaves the total
            // unchanged.
            if (c.getAccountBalance() > 0) {
                grandTotal -= c.getAccountBalance();
            }
        }

        return grandTotal;
    }

    /**
     * Fetches the accepted card types once. A cached list is only redisplayed. No progress dialog
     * is shown, because the list only fills a label.
     */
    protected void asyncGetAcceptedCard() {
        if (cardTypes == null) {
            Application application = (Application) getSherlockActivity().getApplication();

            asyncGetAcceptedCardRequest = new AsyncGetAcceptedCardTypeRequest("GetServices",
                    application.getCredentialsManager());
            asyncGetAcceptedCardRequest.execute(createGetAcceptedCardListener());
        } else {
            updateCreditCardTypes();
        }
    }

    /**
     * Joins the types into the accepted-cards text. For example, ["X", "Y"] becomes "X, Y" inside
     * the string resource, and a null or empty list clears the label.
     */
    private void updateCreditCardTypes() {
        if (cardTypes != null && cardTypes.size() > 0) {
            String cards = TextUtils.join(", ", cardTypes);
            acceptedCards.setText(getString(R.string.checkout_cards_accepted, cards));
        } else {
            acceptedCards.setText("");
        }
    }

    private AsyncServerRequestTask.ServerRequestTaskListener<GetAcceptedCardTypeResponse> createGetAcceptedCardListener() {
        return new AsyncServerRequestTask.ServerRequestTaskListener<GetAcceptedCardTypeResponse>() {
            @Override
            public void onServerRequestTaskComplete(GetAcceptedCardTypeResponse response, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetAcceptedCardType response=" + response);
                }
                asyncGetAcceptedCardRequest = null;
                if (response.isSuccess()) {
                    // Store the result
                    cardTypes = new ArrayList<String>(response.getCards());
                } else {
                    // A failed response clears the list, so the label empties and the next resume
                    // fetches again.
                    cardTypes = null;
                }

                updateCreditCardTypes();
                updateFieldStates();
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                // On a transport error the list is cleared for a retry on the next resume, and no
                // dialog is shown.
                cardTypes = null;
                updateFieldStates();
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetAcceptedCardType error=" + exception);
                }
                asyncGetAcceptedCardRequest = null;
            }
        };
    }

    /**
     * Trims leading and trailing whitespace from each of the four card fields in place. It runs on
     * focus loss, after a date pick, after the card types arrive and after a checkout error.
     */
    private void updateFieldStates() {
        cardNumber.setText(cardNumber.getText().toString().trim());
        cardHolderName.setText(cardHolderName.getText().toString().trim());
        cardExpirationDate.setText(cardExpirationDate.getText().toString().trim());
        postalCode.setText(postalCode.getText().toString().trim());
    }

    /**
     * Turns a picker result into the card expiry, using the picked month with today's day clamped
     * to that month's length. The picked day is ignored.
     */
    private void changeDate(int year, int monthOfYear, int dayOfMonth) {
        Date today = Calendar.getInstance().getTime();
        // Today's day is kept within the picked month, so the 31st in February stays in February.
        GregorianCalendar expCalendar = new GregorianCalendar(year, monthOfYear, 1);
        // Example: if today is the 31st and February 2030 is picked, the day is clamped to 28 and
        // the field shows "02/2030".
        expCalendar.set(Calendar.DAY_OF_MONTH, Math.min(Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
                expCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        Date selectedExpDate = expCalendar.getTime();

        // Today includes the current time of day, while the built date is at midnight. Any result
        // earlier than that instant triggers the alert, and the previously picked month and year
        // stay in place.
        if (selectedExpDate.compareTo(today) < 0) {
            dialogHelper.showAlertDialog(android.R.string.dialog_alert_title,
                    R.string.dialog_expiration_date_invalid);
        } else {
            cardExpirationDate.setText(formatterMMYYYY.format(selectedExpDate));
            // The picker's month is zero-based, so adding one gives 1 to 12; a picker value of 1
            // is stored as "2".
            selectedExpDateMonth = "" + (monthOfYear + 1);
            selectedExpDateYear = "" + year;
        }

        // update the ui editText for expiration date
        updateFieldStates();
    }

    /**
     * Held as a field so the expiry click listener can hand the same listener to every picker
     * dialog it opens.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            changeDate(year, monthOfYear, dayOfMonth);
        }
    };

    /**
     * Only the card number and the picked expiry decide validity. The holder name and postal code
     * are not checked and are not passed to the checkout request.
     */
    private boolean validateNewCCFields() {
        // First check the validity of the CC information
        // An empty number passes the Luhn sum, so a number and a picked expiry are required too.
        return cardNumber.length() > 0 && selectedExpDateMonth != null
                && luhnTest(cardNumber.getText().toString());
    }

    /**
     * Builds the checkout request for either the stored card or a new card, prepares a follow-up
     * runnable from the booking arguments, and sends the request only if one was built.
     */
    protected void asyncCheckoutShoppingCartCard() {
        // final variable because it is used on a runnable in within asyncCheckoutShoppingCartCard
        final Application application = (Application) getSherlockActivity().getApplication();
        // Requires the gym info to be loaded in the credentials manager; its settings decide
        // whether the location ID is sent with the checkout.
        GymSettings settings = application.getCredentialsManager().getGymInfo().getSettings();

        // Add the location id to the checkout based on the gym setting
        boolean sendLocationIDOnCheckout = settings.getSendLocationIDOnCheckout();

        // Check if the we need to use the existing CC or use the new CC fields entered
        boolean executeCheckout = true;
        // The checkbox state, not only clientCC, decides the card source. executeCheckout has
        // already checked the password when the stored card is chosen.
        if (!useStoredCC.isChecked()) {
            if (validateNewCCFields()) {
                dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);
                // The amount is grandTotal(false) as a string, so the balance is never subtracted
                // here; useAccountBalance is passed separately for the server to apply.
                asyncCheckoutShoppingCartRequest = new AsyncCheckoutShoppingCartRequest(
                        "CheckoutShoppingCart", application.getCredentialsManager(),
                        cardNumber.getText().toString(), selectedExpDateMonth, selectedExpDateYear,
                        selectedServices, String.valueOf(grandTotal(false)), useAccountBalance,
                        sendLocationIDOnCheckout);
            } else {
                // The request field keeps any earlier value here, so the executeCheckout flag is
                // what prevents a send.
                executeCheckout = false;
                dialogHelper.showAlertDialog(R.string.dialog_error_title,
                        R.string.checkout_cc_number_invalid);
            }
        } else {
            dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);
            // The stored card is identified to the server by its last four digits only.
            String lastFourCC = clientCC.getLastFour();
            asyncCheckoutShoppingCartRequest = new AsyncCheckoutShoppingCartRequest(
                    "CheckoutShoppingCart", application.getCredentialsManager(), lastFourCC,
                    selectedServices, String.valueOf(grandTotal(false)), useAccountBalance,
                    sendLocationIDOnCheckout);
        }

        // Check if we are purchasing services from Class signup or Appointment signup
        Runnable postCheckout = null;
        // Only the first non-null booking argument is used, in this order: classes, then
        // appointment, then enrollment.
        if (classesToBook != null) {
            // Get class ids to be added
            final Integer[] classIDs = new Integer[classesToBook.size()];
            // Copies class IDs in list order into a final array that the runnable below can
            // capture.
            for (int i = 0; i < classesToBook.size(); i++) {
                ClassData classData = classesToBook.get(i);
                classIDs[i] = classData.getId();
            }
            // In the class signup flow, the services are bought first and this runnable then adds
            // the client to the classes, or to their waitlists.
            postCheckout = new Runnable() {
                @Override
                public void run() {
                    // In class signup flow, so after buying the services signup for the class
                    asyncAddClientsToClasses(application.getCredentialsManager(), classIDs,
                            isForWaitlist);
                }
            };

        } else if (appointmentToBook != null) {
            // Clears the navigation stack back to the root, then pushes the appointment detail so
            // the user can finish booking there.
            postCheckout = new Runnable() {
                @Override
                public void run() {
                    MainTabActivity parent = (MainTabActivity) getSherlockActivity();
                    parent.popFragmentStackToRoot();
                    parent.addFragmentToStack(NavigationActivityHelper
                            .getAppointmentDetailFragment(appointmentToBook));
                }
            };

        } else if (enrollmentClassScheduleToBook != null) {
            // Same navigation as the appointment case, leading to the enrollment detail screen
            // instead.
            postCheckout = new Runnable() {
                @Override
                public void run() {
                    MainTabActivity parent = (MainTabActivity) getSherlockActivity();
                    parent.popFragmentStackToRoot();
                    parent.addFragmentToStack(NavigationActivityHelper
                            .getEnrollmentDetailFragment(enrollmentClassScheduleToBook));
                }
            };
        }

        // The client ID is captured now so the listener can log and book with it after the request
        // returns.
        if (executeCheckout) {
            asyncCheckoutShoppingCartRequest
                    .execute(createCheckoutShoppingCartListener(application.getCredentialsManager()
                            .getClientId(), postCheckout));
        }
    }

    /**
     * Handles the checkout result. On success it shows a confirmation whose dismissal routes
     * onward. On failure it shows the server's reason, preferring a mapped string resource.
     */
    private AsyncServerRequestTask.ServerRequestTaskListener<CheckoutShoppingCartResponse> createCheckoutShoppingCartListener(
            final String clientId, final Runnable postCheckout) {
        return new AsyncServerRequestTask.ServerRequestTaskListener<CheckoutShoppingCartResponse>() {
            @Override
            public void onServerRequestTaskComplete(final CheckoutShoppingCartResponse response,
                    String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "CheckoutShoppingCart response=" + response);
                }
                // Cleared and the progress dialog hidden before any analytics or dialogs, so both
                // outcomes leave no spinner behind.
                asyncCheckoutShoppingCartRequest = null;
                dialogHelper.hideModalProgressDialog();

                // log checkout event
                Map<String, String> parameters = ((Application) getSherlockActivity()
                        .getApplication()).getFlurryParameters();
                // The analytics event is logged for every response, successful or not, carrying
                // the raw status string.
                parameters.put("clientID", clientId);
                parameters.put("UseAccountBalance", String.valueOf(useAccountBalance));
                parameters.put("API response Status", response.getStatus());
                FlurryAgent.logEvent("CheckoutShoppingCartWithClient", parameters);

                // Routing happens only when the success dialog is dismissed, so the user always
                // sees the confirmation first.
                if (response.isSuccess()) {
                    // Show checkout success message.
                    dialogHelper.showAlertDialog(R.string.check_out, R.string.checkout_success,
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    List<ClassData> bookedClasses = response.getClasses();
                                    List<Appointment> bookedAppointments = response
                                            .getAppointments();
                                    List<ClassSchedule> bookedEnrollments = response
                                            .getEnrollments();

                                    // Items the server booked during checkout take priority over
                                    // the caller's postCheckout runnable. Classes need a non-empty
                                    // list; appointments and enrollments only need a non-null
                                    // list.
                                    if (bookedClasses != null && bookedClasses.size() > 0) {
                                        // The checkout already booked classes
                                        processBookedClasses(bookedClasses, clientId,
                                                response.getStatus(), isForWaitlist);
                                    } else if (bookedAppointments != null) {
                                        // Only the first appointment in the list is processed.
                                        Appointment appointment = bookedAppointments.get(0);
                                        processBookedAppointments(appointment, clientId,
                                                response.getStatus());
                                    } else if (bookedEnrollments != null) {
                                        // Only the first enrollment in the list is processed.
                                        ClassSchedule enrollment = bookedEnrollments.get(0);
                                        processBookedEnrollments(enrollment, clientId,
                                                response.getStatus());

                                    } else if (postCheckout != null) {
                                        // Else if postCheckout runnable is not null, run it and do
                                        // the postCheckout thing
                                        postCheckout.run();

                                    } else {
                                        // Otherwise return to the root screen
                                        MainTabActivity parent = ((MainTabActivity) getSherlockActivity());
                                        // Reached when the server booked nothing and no booking
                                        // argument was given, as in a plain service purchase.
                                        parent.popFragmentStackToRoot();
                                    }
                                }
                            });
                } else {
                    // empty_message marks a response with no mapped text, in which case the raw
                    // server message is shown instead.
                    if (response.getHumanizedMessageResource() != R.string.empty_message) {
                        dialogHelper.showAlertDialog(R.string.dialog_error_title,
                                response.getHumanizedMessageResource(), null);
                    } else {
                        dialogHelper.showAlertDialog(getString(R.string.dialog_error_title),
                                response.getMessage(), null);
                    }
                }
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                // Trims the card fields, clears the request and shows the generic connection
                // error.
                updateFieldStates();
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "CheckoutShoppingCart error=" + exception);
                }
                asyncCheckoutShoppingCartRequest = null;
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        };
    }

    /**
     * Logs the enrollment booking, then asks whether to add it to the calendar. Yes builds the
     * calendar entry and No switches to the schedule tab.
     */
    private void processBookedEnrollments(final ClassSchedule classSchedule, String clientId,
            String responseStatus) {
        Map<String, String> parameters = ((Application) getSherlockActivity().getApplication())
                .getFlurryParameters();
        parameters.put("clientID", clientId);
        parameters.put("classScheduleID", "" + classSchedule.getId());
        parameters.put("API response Status", responseStatus);
        FlurryAgent.logEvent("CheckoutShoppingCartWithEnrollments", parameters);

        String message = getString(R.string.enrollment_booked_success, classSchedule
                .getClassDescription().getName());
        new AlertDialog.Builder(getSherlockActivity())
                .setTitle(R.string.class_signup_add_event_calendar_title)
                .setIcon(android.R.drawable.ic_popup_reminder).setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onAddEnrollmentToCalendarClick(classSchedule);
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // switch to the Schedule (bottom nav) screen
                        ((MainTabActivity) getSherlockActivity()).switchToScheduleFragment();
                    }
                }).show();
    }

    /**
     * Logs the appointment's staff, session type and start time, then confirms the booking. When
     * the calendar prompt customization is on, the user may add the appointment to the phone
     * calendar; every path ends on the schedule tab.
     */
    private void processBookedAppointments(final Appointment appointment, String clientId,
            String responseStatus) {
        Map<String, String> parameters = ((Application) getSherlockActivity().getApplication())
                .getFlurryParameters();
        parameters.put("clientID", clientId);
        parameters.put("staffID", String.valueOf(appointment.getStaff().getId()));
        parameters.put("sessionTypeID", String.valueOf(appointment.getSessionType().getId()));
        parameters.put("startDateTime", appointment.getStartDateTime().toString());
        parameters.put("API response Status", responseStatus);
        FlurryAgent.logEvent("CheckoutShoppingCartWithAppointments", parameters);

        String msg = getString(R.string.appointment_book_success, appointment.getSessionType()
                .getName());
        if (ApplicationConstants.CUSTOMIZATIONS_SHOW_ADD_TO_CALENDAR_PROMPT) {
            // ask the user if they want to add to their phone calendar.
            String msg2 = getString(R.string.appointment_book_sucess_add_to_calendar);
            new AlertDialog.Builder(getSherlockActivity())
                    .setIcon(android.R.drawable.ic_popup_reminder)
                    .setMessage(msg + "\n" + msg2)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // add event to calendar
                            CalendarHelper.CalendarData cData = new CalendarHelper.CalendarData();
                            cData.setTitle(appointment.getSessionType().getName());

                            // The location is the two address lines joined by a comma; for
                            // example, "A" and "B" give "A, B".
                            String location = String.format("%s, %s", appointment.getLocation()
                                    .getAddress(), appointment.getLocation().getAddress2());
                            cData.setLocation(location);
                            cData.setStartTime(appointment.getStartDateTime());
                            cData.setEndTime(appointment.getEndDateTime());

                            List<CalendarHelper.CalendarData> calendarList = new ArrayList<CalendarHelper.CalendarData>();
                            calendarList.add(cData);
                            // The click listener passed to the helper switches to the schedule tab
                            // once the helper calls it.
                            CalendarHelper.addClassesToCalendar(calendarList,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // switch to the Schedule (bottom nav) screen
                                            ((MainTabActivity) getSherlockActivity())
                                                    .switchToScheduleFragment();
                                        }
                                    }, getSherlockActivity());

                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // switch to the Schedule (bottom nav) screen
                            ((MainTabActivity) getSherlockActivity()).switchToScheduleFragment();
                        }
                    }).show();
        } else {
            // A plain confirmation with an empty title; dismissing it moves to the schedule tab.
            dialogHelper.showAlertDialog("", msg, new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    // switch to the Schedule (bottom nav) screen
                    ((MainTabActivity) getSherlockActivity()).switchToScheduleFragment();
                }
            });
        }
    }

    /**
     * Logs the booked classes and confirms them. A waitlist booking shows an info dialog and then
     * the schedule tab; a normal booking shows a ready dialog and then offers to add all booked
     * classes to the calendar.
     */
    private void processBookedClasses(final List<ClassData> bookedClasses, String clientId,
            String responseStatus, boolean isForWaitlist) {

        // The IDs are only used for the log line; for example, classes 12 and 15 are logged as
        // "12,15".
        Integer[] classIDs = new Integer[bookedClasses.size()];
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
        // The dialog names only the first booked class, and an empty name is used when that class
        // has no description.
        if (bookedClasses != null && bookedClasses.size() > 0) {
            ClassData cClass = bookedClasses.get(0);
            ClassDescription cDescription = cClass.getClassDescription();
            if (cDescription != null) {
                className = cDescription.getName();
            }
        }
        // The method's parameter here shadows the field of the same name, so the caller's value
        // picks the dialog.
        if (isForWaitlist) {
            String title = getString(R.string.dialog_success_title);
            String message = getString(R.string.dialog_client_added_to_wait_list_message,
                    className);

            dialogHelper.showInfoDialog(title, message, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // switch to the Schedule (bottom nav) screen
                    ((MainTabActivity) getSherlockActivity()).switchToScheduleFragment();

                }
            });
        } else {
            // The calendar question is asked only after this dialog is dismissed, so the two
            // dialogs never overlap.
            String dialogMessage = getString(R.string.dialog_now_you_registered_message, className);
            dialogHelper.showAlertDialog(getString(R.string.dialog_ready_title), dialogMessage,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // add event to calendar
                            new AlertDialog.Builder(getSherlockActivity())
                                    .setTitle(R.string.class_signup_add_event_calendar_title)
                                    .setIcon(android.R.drawable.ic_popup_reminder)
                                    .setMessage(R.string.class_signup_add_event_calendar_text)
                                    .setPositiveButton(android.R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    // add event to calendar
                                                    CalendarHelper
                                                            .addClassesToCalendar(
                                                                    getSherlockActivity(),
                                                                    bookedClasses,
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            // switch to the
                                                                            // Schedule (bottom
                                                                            // nav) screen
                                                                            ((MainTabActivity) getSherlockActivity())
                                                                                    .switchToScheduleFragment();
                                                                        }
                                                                    });

                                                }
                                            })
                                    .setNegativeButton(android.R.string.no,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    // switch to the Schedule (bottom nav) screen
                                                    ((MainTabActivity) getSherlockActivity())
                                                            .switchToScheduleFragment();
                                                }
                                            }).show();
                        }
                    });
        }
    }

    /**
     * Builds one calendar entry from an enrollment and passes it to the calendar helper, which
     * switches to the schedule tab when its dialog is clicked.
     */
    protected void onAddEnrollmentToCalendarClick(ClassSchedule classSchedule) {
        // create java.util.Calendar objects from the enrollment start time and date
        Calendar cal = Calendar.getInstance();
        // Each end takes its date from the date field and its hour and minute from the separate
        // time field when present. For example, a start date at midnight and a start time of 18:30
        // give that date at 18:30; without a time, the date's own time is kept.
        cal.setTime(classSchedule.getStartDate());
        if (classSchedule.getStartTime() != null) {
            Calendar tmpCal = Calendar.getInstance();
            tmpCal.setTime(classSchedule.getStartTime());
            cal.set(Calendar.HOUR_OF_DAY, tmpCal.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, tmpCal.get(Calendar.MINUTE));
        }
        Calendar calEnd = Calendar.getInstance();
        calEnd.setTime(classSchedule.getEndDate());
        if (classSchedule.getEndTime() != null) {
            Calendar tmpCalEnd = Calendar.getInstance();
            tmpCalEnd.setTime(classSchedule.getEndTime());
            calEnd.set(Calendar.HOUR_OF_DAY, tmpCalEnd.get(Calendar.HOUR_OF_DAY));
            calEnd.set(Calendar.MINUTE, tmpCalEnd.get(Calendar.MINUTE));
        }

        // create and assign the object to a list before we pass to calendar helper
        CalendarHelper.CalendarData c = new CalendarHelper.CalendarData();
        // The title and, further down, the description both come from the class description.
        c.setTitle(classSchedule.getClassDescription().getName());
        c.setStartTime(cal.getTime());
        c.setEndTime(calEnd.getTime());

        String location = String.format("%s, %s", classSchedule.getLocation().getAddress(), classSchedule
                .getLocation().getAddress2());
        c.setLocation(location);

        if (classSchedule.getClassDescription() != null) {
            // The description is stored as HTML, so Html.fromHtml strips the markup before the
            // text goes into the calendar entry.
            c.setDescription(Html.fromHtml(classSchedule.getClassDescription().getDescription()).toString());
        }

        List<CalendarHelper.CalendarData> list = new ArrayList<CalendarHelper.CalendarData>();
        list.add(c);
        CalendarHelper.addClassesToCalendar(list, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // switch to the Schedule (bottom nav) screen
                ((MainTabActivity) getSherlockActivity()).switchToScheduleFragment();
            }
        }, getSherlockActivity());

    }

    /**
     * Luhn checksum computed over the reversed string, so index 0 is the rightmost digit. For
     * example, "59" reverses to "95": s1 = 9, and the doubled 5 gives 10 - 9 = 1, so 10 % 10 == 0
     * and the test passes.
     */
    public static boolean luhnTest(String number) {
        int s1 = 0, s2 = 0;
        String reverse = new StringBuffer(number).reverse().toString();
        for (int i = 0; i < reverse.length(); i++) {
            int digit = Character.digit(reverse.charAt(i), 10);
            if (i % 2 == 0) {// this is for odd digits, they are 1-indexed in
                             // the algorithm
                s1 += digit;
            } else {// add 2 * digit for 0-4, add 2 * digit - 9 for 5-9
                // Subtracting 9 when digit is 5 or more equals summing the digits of the doubled
                // value: 7 doubles to 14, and 14 - 9 = 5 = 1 + 4.
                s2 += 2 * digit;
                if (digit >= 5) {
                    s2 -= 9;
                }
            }
        }
        return (s1 + s2) % 10 == 0;
    }

    /**
     * Trimming happens only when a field loses focus, never while the user is typing.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            updateFieldStates();
        }
    }

    /**
     * With a stored card chosen, the password must be at least 6 characters locally and then pass
     * a server login check before checkout; a new card goes straight to checkout, which validates
     * the card fields.
     */
    private void executeCheckout() {
        if ((clientCC != null) && useStoredCC.isChecked()) {
            if (isValidPassword(password.getText().toString())) {
                asyncValidateLogin();
            } else {
                dialogHelper.showAlertDialog(getString(R.string.dialog_validation_error_title),
                        getString(R.string.dialog_invalid_password_message, 6));
            }
        } else {
            // don't need to ask for password. no stored CC or new CC
            asyncCheckoutShoppingCartCard();
        }
    }

    /**
     * Replaces any pending check, then verifies the client's stored username with the typed
     * password; a successful response continues into the checkout.
     */
    protected void asyncValidateLogin() {
        if (asyncValidateLoginRequest != null) {
            asyncValidateLoginRequest.cancel();
        }

        CredentialsManager credentialsManager = ((Application) getSherlockActivity()
                .getApplication()).getCredentialsManager();
        asyncValidateLoginRequest = new AsyncValidateLoginRequest("ValidateLogin",
                credentialsManager, credentialsManager.getClientUsername(), password.getText()
                        .toString());
        asyncValidateLoginRequest.execute(createAsyncValidateLoginListener());

        // show progress dialog
        dialogHelper.showModalProgressDialog(R.string.checkout_validating);
    }

    /**
     * On success it moves straight to checkout without hiding the progress dialog; checkout shows
     * its own spinner, and its listener hides it.
     */
    private AsyncServerRequestTask.ServerRequestTaskListener<ValidateLoginResponse> createAsyncValidateLoginListener() {
        return new AsyncServerRequestTask.ServerRequestTaskListener<ValidateLoginResponse>() {

            @Override
            public void onServerRequestTaskComplete(ValidateLoginResponse response, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "ValidateLogin response=" + response);
                }
                asyncValidateLoginRequest = null;
                if (response != null && response.isSuccess()) {
                    asyncCheckoutShoppingCartCard();
                } else {
                    dialogHelper.hideModalProgressDialog();
                    dialogHelper.showAlertDialog(R.string.dialog_invalid_login_title,
                            R.string.checkout_validation_error);
                }
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "ValidateLogin error=" + exception);
                }
                asyncValidateLoginRequest = null;
                dialogHelper.hideModalProgressDialog();

                // An ApplicationException is reported as a wrong password, and any other exception
                // as a connection problem.
                if (exception instanceof ApplicationException) {
                    dialogHelper.showAlertDialog(R.string.dialog_invalid_login_title,
                            R.string.checkout_validation_error);
                } else {
                    dialogHelper.showConnectionErrorDialog();
                }
            }
        };
    }

    /**
     * Only the length is checked; a 6-character password passes and a 5-character one fails.
     */
    private static boolean isValidPassword(String password) {
        return password.length() >= 6;
    }

    /**
     * Sends the class signup for the client held in the credentials manager and shows a modal
     * progress dialog until the listener hides it.
     */
    protected void asyncAddClientsToClasses(CredentialsManager credentialsManager,
            Integer[] classIds, boolean isForWaitlist) {
        asyncAddClientsToClassesRequest = new AsyncAddClientsToClassesRequest(
                "AddClientToClass", credentialsManager, credentialsManager.getClientId(), classIds,
                isForWaitlist);
        dialogHelper.showModalProgressDialog();
        asyncAddClientsToClassesRequest.execute(createAddClientsToClassListener(
                credentialsManager.getClientId(), classIds, isForWaitlist));
    }

    /**
     * On success the classes returned by the server, not the requested IDs, go to
     * processBookedClasses for confirmation and the calendar prompt; on failure the server's
     * merged error messages are shown.
     */
    private AsyncServerRequestTask.ServerRequestTaskListener<AddClientsToClassesResponse> createAddClientsToClassListener(
            final String clientId, final Integer[] classIds, final boolean isWaitList) {
        return new AsyncServerRequestTask.ServerRequestTaskListener<AddClientsToClassesResponse>() {
            @Override
            public void onServerRequestTaskComplete(AddClientsToClassesResponse response,
                    String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "AddClientsToClasses response=" + response);
                }
                dialogHelper.hideModalProgressDialog();

                // Waitlist and registration dialogs are chosen from the fragment's isForWaitlist
                // field when the response arrives.
                if (response.isSuccess()) {
                    List<ClassData> bookedClasses = response.getClasses();
                    processBookedClasses(bookedClasses, clientId, response.getStatus(),
                            isForWaitlist);
                } else {
                    dialogHelper.showAlertDialog(
                            getString(R.string.dialog_error_title),
                            getString(R.string.class_signup_error_message,
                                    response.getMergedErrorMessages()));
                }
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "AddClientsToClasses error=" + exception);
                }
                // A transport error only hides the spinner and shows the connection dialog; the
                // purchase made before the signup is not touched here.
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        };
    }
}
