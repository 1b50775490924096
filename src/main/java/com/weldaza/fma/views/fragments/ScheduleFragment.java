/*
 * Shows the classes of the day held in day, fetched from the server each time the fragment resumes
 * or the day changes. day is the only state kept across recreation, saved as milliseconds. The
 * previous and next buttons shift it by one day and call loadClasses, which updates the date
 * label, replaces any request in flight, and fills the list with a ClassArrayAdapter when the
 * response arrives. onPause cancels the request and closes the progress dialog. Tapping a bookable
 * class pushes a ScheduleClassSignupFragment, which requires the host activity to be a
 * MainTabActivity.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.flurry.android.FlurryAgent;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.server.AsyncServerRequestTask.ServerRequestTaskListener;
import com.weldaza.fma.server.api.xml.AsyncGetClassesRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.MainTabActivity;
import com.weldaza.fma.views.fragments.adapters.ClassArrayAdapter;

import java.util.Calendar;
import java.util.Date;

/**
 * The classes tab: one day's classes, with buttons to the day before and after. A class that can
 * be booked opens its signup.
 */
public class ScheduleFragment extends SherlockListFragment {

	private static final String TAG = ScheduleFragment.class.getSimpleName();
	private static final String SAVED_DAY = "ScheduleFragment.SAVED_DAY";

	private DialogHelper dialogHelper;
	private CredentialsManager credentialsManager;
	/**
	 * The day shown. Its time of day is whatever Calendar.getInstance gave; it is kept through day
	 * changes and passed on to the request.
	 */
	private Calendar day;
	private TextView dayText;
	/**
	 * The request in flight, or null.
	 */
	private AsyncGetClassesRequest asyncGetClassesRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogHelper = new DialogHelper(getSherlockActivity());
		credentialsManager = ((Application) getSherlockActivity().getApplication()).getCredentialsManager();
		day = Calendar.getInstance();
		if (savedInstanceState != null) {
			// Restores the day chosen before recreation instead of today.
			day.setTimeInMillis(savedInstanceState.getLong(SAVED_DAY));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_schedule, container, false);
		dayText = (TextView) v.findViewById(R.id.schedule_day);
		v.findViewById(R.id.schedule_previous_day).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeDay(-1);
			}
		});
		v.findViewById(R.id.schedule_next_day).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeDay(1);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(SAVED_DAY, day.getTimeInMillis());
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		// Reloads on every resume, so returning from the signup screen shows fresh data.
		loadClasses();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (asyncGetClassesRequest != null) {
			asyncGetClassesRequest.cancel();
			asyncGetClassesRequest = null;
		}
		dialogHelper.hideModalProgressDialog();
	}

	private void changeDay(int days) {
		// Adding to DAY_OF_MONTH rolls over months and years. For example, one day forward from 31
		// January gives 1 February.
		day.add(Calendar.DAY_OF_MONTH, days);
		loadClasses();
	}

	private void loadClasses() {
		// The label uses the device's long date format.
		dayText.setText(DateFormat.getLongDateFormat(getSherlockActivity()).format(day.getTime()));
		if (asyncGetClassesRequest != null) {
			// A previous request is cancelled so its result cannot overwrite this day's list; the
			// field is then replaced below.
			asyncGetClassesRequest.cancel();
		}
		dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);
		// The new Date is built from the day's milliseconds, so later changeDay calls do not alter
		// the date this request was given.
		asyncGetClassesRequest = new AsyncGetClassesRequest(TAG, credentialsManager, new Date(day.getTimeInMillis()));
		asyncGetClassesRequest.execute(new ServerRequestTaskListener<GetClassesResponse>() {

			@Override
			public void onServerRequestTaskComplete(GetClassesResponse result, String taskTag) {
				dialogHelper.hideModalProgressDialog();
				asyncGetClassesRequest = null;
				// The gym settings are read when the result arrives and handed to the adapter with
				// the classes.
				setListAdapter(new ClassArrayAdapter(getSherlockActivity(), result.getClasses(),
						credentialsManager.getGymInfo().getSettings()));
			}

			@Override
			public void onServerRequestTaskError(Exception e, String taskTag) {
				dialogHelper.hideModalProgressDialog();
				asyncGetClassesRequest = null;
				dialogHelper.showConnectionErrorDialog();
			}
		});
	}

	/**
	 * Canceled classes and those that can't be booked don't open.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The item comes from the current adapter, which exists only after a successful load.
		ClassData item = (ClassData) getListAdapter().getItem(position);
		if (Boolean.TRUE.equals(item.getIsCanceled())
				|| item.getClassState() == ClassData.ClassRowState.NotAvailable
				|| item.getClassState() == ClassData.ClassRowState.NotBookable) {
			return;
		}
		Bundle args = new Bundle();
		// The class is handed to the signup screen as a Serializable argument.
		args.putSerializable(ScheduleClassSignupFragment.ARG_CLASS, item);
		Fragment fragment = new ScheduleClassSignupFragment();
		fragment.setArguments(args);
		((MainTabActivity) getSherlockActivity()).addFragmentToStack(fragment);
	}
}
