/*
 * Shows one appointment (session type, day with start and end time, the staff name when the gym's
 * settings allow it, editable notes) and books it with an AddOrUpdateAppointments server request.
 * onCreate reads the appointment and decides from the arguments whether to book by itself.
 * onResume then fetches the credentials manager and, when that flag is set, books once.
 * onBookButtonClick sends anonymous users to login; otherwise it stores the notes, shows a modal
 * progress dialog and starts the request. The listener clears the request field, hides the dialog,
 * logs a Flurry event and routes by the result, while onPause cancels a request still running.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.AddOrUpdateAppointmentsResponse;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.server.AsyncServerRequestTask.ServerRequestTaskListener;
import com.weldaza.fma.server.api.xml.AsyncAddOrUpdateAppointmentsRequest;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainTabActivity;
import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.util.Map;

/**
 * The appointment to book: session type, staff, time and the client's notes, and the button that
 * books it. Opened from a picked time (ARG_PICKED_TIME) it waits for the button; opened by the cart
 * or the checkout after paying, it books the appointment as soon as it shows, as the workshop
 * detail does with its enrollment.
 */
public class AppointmentDetailFragment extends SherlockFragment {

	/**
	 * Serializable Appointment argument; onCreate reads it without a null check and onCreateView
	 * dereferences it, so it is required.
	 */
	public static final String ARG_APPOINTMENT = "AppointmentDetailFragment.ARG_APPOINTMENT";
	/**
	 * Boolean argument: true means the user picked a time and must press the button; absent or
	 * false means book on the first resume.
	 */
	public static final String ARG_PICKED_TIME = "AppointmentDetailFragment.ARG_PICKED_TIME";
	/**
	 * Request code passed when starting the login activity for a user who is not logged in.
	 */
	public static final int LOGIN_REQUEST_CODE = 1;
	private static final String TAG = AppointmentDetailFragment.class.getSimpleName();

	private DialogHelper dialogHelper;
	private CredentialsManager credentialsManager;
	/**
	 * The notes field of this object is overwritten with the typed text just before each booking
	 * request.
	 */
	private Appointment appointment;
	/**
	 * True only when the arguments did not mark a picked time; cleared in onResume before booking,
	 * so a later resume does not book again.
	 */
	private boolean autoBook;
	private EditText notesText;
	/**
	 * The booking in flight, or null; set in onBookButtonClick and cleared by both listener
	 * callbacks and by onPause.
	 */
	private AsyncAddOrUpdateAppointmentsRequest asyncAddOrUpdateAppointmentsRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogHelper = new DialogHelper(getSherlockActivity());
		Bundle args = getArguments();
		appointment = (Appointment) args.getSerializable(ARG_APPOINTMENT);
		// getBoolean gives false for a missing key, so arguments holding only ARG_APPOINTMENT (as
		// from the cart) give autoBook true, while those from a picked time give false.
		autoBook = !args.getBoolean(ARG_PICKED_TIME);
		// Marked as picked, so that the fragment made again from the same arguments does not
		// book a second time.
		args.putBoolean(ARG_PICKED_TIME, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_appointment_detail, container, false);
		// The day uses the system's long date format and the times use DateFormatHelper's
		// formatter; the appointment_detail_time string takes three values in order: day, start
		// time, end time.
		DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();
		String day = android.text.format.DateFormat.getLongDateFormat(getSherlockActivity())
				.format(appointment.getStartDateTime());
		((TextView) v.findViewById(R.id.appointment_detail_session_type))
				.setText(appointment.getSessionType().getName());
		((TextView) v.findViewById(R.id.appointment_detail_time)).setText(getString(
				R.string.appointment_detail_time, day,
				timeFormatter.format(appointment.getStartDateTime()),
				timeFormatter.format(appointment.getEndDateTime())));

		// Uses CredentialsManager.getInstance rather than the field, because the field is only
		// assigned in onResume, which runs after onCreateView.
		GymSettings settings = CredentialsManager.getInstance(getSherlockActivity()).getGymInfo().getSettings();
		TextView staffText = (TextView) v.findViewById(R.id.appointment_detail_staff);
		Staff staff = appointment.getStaff();
		// The staff line is shown only when staff and its name are non-null and the setting is
		// exactly Boolean.TRUE; a null setting hides it. The name is parsed as HTML, so entities
		// in it display as characters.
		if (staff != null && staff.getName() != null && Boolean.TRUE.equals(settings.isInstructorNameAvailable())) {
			staffText.setVisibility(View.VISIBLE);
			staffText.setText(getString(R.string.appointment_detail_staff, Html.fromHtml(staff.getName())));
		} else {
			staffText.setVisibility(View.GONE);
		}

		notesText = (EditText) v.findViewById(R.id.appointment_detail_notes);
		// The notes are seeded from the appointment only on first creation; on recreation the
		// EditText keeps the text the user had typed.
		if (savedInstanceState == null) {
			notesText.setText(appointment.getNotes());
		}
		v.findViewById(R.id.appointment_detail_book).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onBookButtonClick();
			}
		});
		return v;
	}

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

	@Override
	public void onResume() {
		super.onResume();
		// Assigned here, so onBookButtonClick can only run after the first onResume; the
		// auto-booking below relies on this order.
		credentialsManager = ((Application) getSherlockActivity().getApplication()).getCredentialsManager();
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The flag is cleared before booking. A user sent to login, or a request cancelled in
		// onPause, is therefore not booked again on return; the button must be pressed.
		if (autoBook) {
			autoBook = false;
			onBookButtonClick();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (asyncAddOrUpdateAppointmentsRequest != null) {
			asyncAddOrUpdateAppointmentsRequest.cancel();
			asyncAddOrUpdateAppointmentsRequest = null;
		}
		dialogHelper.hideModalProgressDialog();
	}

	/**
	 * Anonymous users are sent to login; others book the appointment with the notes typed.
	 */
	private void onBookButtonClick() {
		// An anonymous user starts login with LOGIN_REQUEST_CODE and no request is sent.
		if (credentialsManager.isAnonymousUser()) {
			NavigationActivityHelper.startLoginActivityForResult(getSherlockActivity(), LOGIN_REQUEST_CODE);
			return;
		}
		// The notes are copied into the appointment first, so both the request and the appointment
		// handed to GetClassesFragment on a payment failure carry them.
		appointment.setNotes(notesText.getText().toString());
		dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
		String clientId = credentialsManager.getClientId();
		// Needs a staff member on the appointment, since its id is read here; the tag
		// "AddOrUpdateAppointments" is the one reported back to the listener.
		asyncAddOrUpdateAppointmentsRequest = new AsyncAddOrUpdateAppointmentsRequest("AddOrUpdateAppointments",
				credentialsManager, clientId, appointment.getStaff().getId(), null,
				appointment.getSessionType().getId(), appointment.getStartDateTime(), appointment.getNotes());
		// The same clientId is given to the listener, so the Flurry event records the id the
		// booking was sent with.
		asyncAddOrUpdateAppointmentsRequest.execute(createAddOrUpdateAppointmentsListener(clientId));
	}

	/**
	 * Success is confirmed and the tab goes back to its first screen; with no service that pays
	 * for the appointment the buy tab offers one; other failures are shown.
	 */
	private ServerRequestTaskListener<AddOrUpdateAppointmentsResponse> createAddOrUpdateAppointmentsListener(
			final String clientId) {
		return new ServerRequestTaskListener<AddOrUpdateAppointmentsResponse>() {
			@Override
			public void onServerRequestTaskComplete(AddOrUpdateAppointmentsResponse response, String taskTag) {
				if (LogConstants.DEBUG) Log.d(TAG, "AddOrUpdateAppointments response=" + response);
				// Cleared first, so a later onPause does not cancel a finished task.
				asyncAddOrUpdateAppointmentsRequest = null;
				dialogHelper.hideModalProgressDialog();

				// Fills the Application's Flurry parameter map with the booking's client, staff,
				// session type, start time and the server status, then logs the event for success
				// and failure alike.
				Map<String, String> parameters = ((Application) getSherlockActivity().getApplication()).getFlurryParameters();
				parameters.put("clientID", clientId);
				parameters.put("staffID", String.valueOf(appointment.getStaff().getId()));
				parameters.put("sessionTypeID", String.valueOf(appointment.getSessionType().getId()));
				parameters.put("startDateTime", appointment.getStartDateTime().toString());
				parameters.put("API response Status", response.getStatus());
				FlurryAgent.logEvent("AddOrUpdateAppointments", parameters);

				// On success the tab returns to its root screen only when the user dismisses the
				// confirmation dialog, which has an empty title.
				if (response.isSuccess()) {
					dialogHelper.showInfoDialog("",
							getString(R.string.appointment_book_success, appointment.getSessionType().getName()),
							new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									((MainTabActivity) getSherlockActivity()).popFragmentStackToRoot();
								}
							});
					return;
				}
				// The humanized message resource picks the branch. class_error_no_payment_options
				// switches to GetClassesFragment with this appointment so it can be paid for. Any
				// other mapped message is shown as is. empty_message means nothing was mapped, so
				// the server's merged error messages are shown inside class_signup_error_message.
				int responseId = response.getHumanizedMessageResource();
				if (responseId == R.string.class_error_no_payment_options) {
					Bundle args = new Bundle();
					args.putSerializable(GetClassesFragment.ARG_APPOINTMENT, appointment);
					((MainTabActivity) getSherlockActivity()).switchToGetClassesFragment(args);
				} else if (responseId != R.string.empty_message) {
					dialogHelper.showAlertDialog(R.string.dialog_error_title, responseId);
				} else {
					dialogHelper.showAlertDialog(getString(R.string.dialog_error_title),
							getString(R.string.class_signup_error_message, response.getMergedErrorMessages()));
				}
			}

			@Override
			public void onServerRequestTaskError(Exception exception, String taskTag) {
				if (LogConstants.DEBUG) Log.d(TAG, "AddOrUpdateAppointments error=" + exception);
				// On a transport error the request field is cleared and the dialog hidden, as on
				// completion, before the connection error is shown.
				asyncAddOrUpdateAppointmentsRequest = null;
				dialogHelper.hideModalProgressDialog();
				dialogHelper.showConnectionErrorDialog();
			}
		};
	}
}
