/*
 * Lists the bookable times of one session type for a single day, fetched with a GetBookableItems
 * request. The day is a Calendar that starts at the current time and survives recreation through
 * SAVED_DAY. The previous and next buttons shift it by one day and reload. loadTimes runs on every
 * resume and every day change, cancelling any request still running. Tapping a row builds an
 * Appointment and pushes AppointmentDetailFragment marked as a picked time, so that screen waits
 * for its book button.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.GetBookableItemsResponse;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.server.AsyncServerRequestTask.ServerRequestTaskListener;
import com.weldaza.fma.server.api.xml.AsyncGetBookableItemsRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainTabActivity;
import com.weldaza.fma.views.fragments.adapters.BookableItemsArrayAdapter;
import com.flurry.android.FlurryAgent;

import java.util.Calendar;
import java.util.Date;

/**
 * One day's bookable times of a session type, with buttons to the day before and after. Picking a
 * time opens the appointment detail.
 */
public class AppointmentTimesFragment extends SherlockListFragment {

	/**
	 * Required Serializable SessionType argument; onCreate reads it without a null check.
	 */
	public static final String ARG_SESSION_TYPE = "AppointmentTimesFragment.ARG_SESSION_TYPE";
	private static final String TAG = AppointmentTimesFragment.class.getSimpleName();
	/**
	 * Bundle key for the shown day in epoch milliseconds.
	 */
	private static final String SAVED_DAY = "AppointmentTimesFragment.SAVED_DAY";

	private DialogHelper dialogHelper;
	private CredentialsManager credentialsManager;
	private SessionType sessionType;
	/**
	 * Keeps the time of day it was created at, not midnight; the request receives this full
	 * instant.
	 */
	private Calendar day;
	private TextView dayText;
	private AsyncGetBookableItemsRequest asyncGetBookableItemsRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogHelper = new DialogHelper(getSherlockActivity());
		credentialsManager = ((Application) getSherlockActivity().getApplication()).getCredentialsManager();
		sessionType = (SessionType) getArguments().getSerializable(ARG_SESSION_TYPE);
		day = Calendar.getInstance();
		// On recreation the saved day is restored; otherwise the list starts at today.
		if (savedInstanceState != null) {
			day.setTimeInMillis(savedInstanceState.getLong(SAVED_DAY));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_appointment_times, container, false);
		((TextView) v.findViewById(R.id.appointments_session_type)).setText(sessionType.getName());
		// Kept as a field because loadTimes writes to it, so loadTimes needs the view to exist, as
		// it does in onResume and the button handlers.
		dayText = (TextView) v.findViewById(R.id.appointments_day);
		v.findViewById(R.id.appointments_previous_day).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeDay(-1);
			}
		});
		v.findViewById(R.id.appointments_next_day).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeDay(1);
			}
		});
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate, so rotating the screen keeps the day the user had moved to.
		outState.putLong(SAVED_DAY, day.getTimeInMillis());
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
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Reloads on every resume, including the return from the appointment detail.
		loadTimes();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The request is cancelled and dropped; onResume starts a new one for the same day.
		if (asyncGetBookableItemsRequest != null) {
			asyncGetBookableItemsRequest.cancel();
			asyncGetBookableItemsRequest = null;
		}
		dialogHelper.hideModalProgressDialog();
	}

	private void changeDay(int days) {
		// Calendar.add carries over months and years: January 31 plus 1 gives February 1, and
		// March 1 minus 1 gives the last day of February.
		day.add(Calendar.DAY_OF_MONTH, days);
		loadTimes();
	}

	private void loadTimes() {
		// The day label is updated before the request starts, so it shows the new day while
		// loading.
		dayText.setText(DateFormat.getLongDateFormat(getSherlockActivity()).format(day.getTime()));
		// The request for the previous day is cancelled before the new one replaces it in the
		// field.
		if (asyncGetBookableItemsRequest != null) {
			asyncGetBookableItemsRequest.cancel();
		}
		dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);
		asyncGetBookableItemsRequest = new AsyncGetBookableItemsRequest(TAG, credentialsManager,
				sessionType.getId(), new Date(day.getTimeInMillis()));
		asyncGetBookableItemsRequest.execute(new ServerRequestTaskListener<GetBookableItemsResponse>() {

			@Override
			public void onServerRequestTaskComplete(GetBookableItemsResponse result, String taskTag) {
				if (LogConstants.DEBUG) Log.d(TAG, "GetBookableItems response=" + result);
				dialogHelper.hideModalProgressDialog();
				asyncGetBookableItemsRequest = null;
				// Each response gets a new adapter built from the schedule items and the gym
				// settings, which replaces the previous day's list.
				setListAdapter(new BookableItemsArrayAdapter(getSherlockActivity(), result.getScheduleItems(),
						credentialsManager.getGymInfo().getSettings()));
			}

			@Override
			public void onServerRequestTaskError(Exception e, String taskTag) {
				if (LogConstants.DEBUG) Log.d(TAG, "GetBookableItems error=" + e);
				dialogHelper.hideModalProgressDialog();
				// Cleared as on success, so onPause does not cancel a task that has ended.
				asyncGetBookableItemsRequest = null;
				dialogHelper.showConnectionErrorDialog();
			}
		});
	}

	/**
	 * The appointment to book: the picked time of the picked session type.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The row's item comes from the current adapter, so it belongs to the day shown.
		ScheduleItem item = (ScheduleItem) getListAdapter().getItem(position);
		// The appointment carries the item's times, staff and location plus this fragment's
		// session type; its notes are not set here.
		Appointment appointment = new Appointment();
		appointment.setStartDateTime(item.getStartDateTime());
		appointment.setEndDateTime(item.getEndDateTime());
		appointment.setStaff(item.getStaff());
		appointment.setLocation(item.getLocation());
		appointment.setSessionType(sessionType);
		Fragment fragment = NavigationActivityHelper.getAppointmentDetailFragment(appointment);
		// Marks the time as picked so the detail waits for its button; this relies on the fragment
		// from getAppointmentDetailFragment having an arguments bundle.
		fragment.getArguments().putBoolean(AppointmentDetailFragment.ARG_PICKED_TIME, true);
		((MainTabActivity) getSherlockActivity()).addFragmentToStack(fragment);
	}
}
