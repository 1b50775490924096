/*
 * Lists the gym's enrollments from a GetEnrollments request sent with the current date, shown
 * through EnrollmentsArrayAdapter and fetched again on every resume. A tap on an available
 * enrollment passes the whole list and the tapped index to ScheduleEnrollmentDetail. The
 * enrollments field is both the adapter's data and that argument, so positions line up. A running
 * request is cancelled and the progress dialog hidden on pause.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetEnrollmentsResponse;
import com.weldaza.fma.server.AsyncServerRequestTask.ServerRequestTaskListener;
import com.weldaza.fma.server.api.xml.AsyncGetEnrollmentsRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.MainTabActivity;
import com.weldaza.fma.views.fragments.adapters.EnrollmentsArrayAdapter;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Date;

/**
 * The workshops tab: the gym's workshops (enrollments). One that is open for booking opens its
 * detail, which pages through the whole list.
 */
public class EnrollmentsFragment extends SherlockListFragment {

	private static final String TAG = EnrollmentsFragment.class.getSimpleName();

	private DialogHelper dialogHelper;
	/**
	 * Declared as ArrayList because it is stored in a Bundle with putSerializable; null until the
	 * first response.
	 */
	private ArrayList<ClassSchedule> enrollments;
	private AsyncGetEnrollmentsRequest asyncGetEnrollmentsRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogHelper = new DialogHelper(getSherlockActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_enrollments, container, false);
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
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		// Reloads on every resume, so the list reflects the date at the time of return.
		asyncGetEnrollments();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (asyncGetEnrollmentsRequest != null) {
			asyncGetEnrollmentsRequest.cancel();
			asyncGetEnrollmentsRequest = null;
		}
		dialogHelper.hideModalProgressDialog();
	}

	private void asyncGetEnrollments() {
		dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);
		Application application = (Application) getSherlockActivity().getApplication();
		asyncGetEnrollmentsRequest = new AsyncGetEnrollmentsRequest("GetEnrollments",
				application.getCredentialsManager(), new Date());
		asyncGetEnrollmentsRequest.execute(new ServerRequestTaskListener<GetEnrollmentsResponse>() {

			@Override
			public void onServerRequestTaskComplete(GetEnrollmentsResponse response, String taskTag) {
				if (LogConstants.DEBUG) Log.d(TAG, "GetEnrollments response=" + response);
				asyncGetEnrollmentsRequest = null;
				dialogHelper.hideModalProgressDialog();
				// Copied into a new ArrayList that the adapter and the later detail arguments
				// share.
				enrollments = new ArrayList<ClassSchedule>(response.getEnrollments());
				setListAdapter(new EnrollmentsArrayAdapter(getSherlockActivity(), enrollments));
			}

			@Override
			public void onServerRequestTaskError(Exception exception, String taskTag) {
				if (LogConstants.DEBUG) Log.d(TAG, "GetEnrollments error=" + exception);
				asyncGetEnrollmentsRequest = null;
				// Cleared as on success, so onPause does not cancel a finished task.
				dialogHelper.hideModalProgressDialog();
				dialogHelper.showConnectionErrorDialog();
			}
		});
	}

	/**
	 * Workshops not open for booking (disabled rows) don't open.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ClassSchedule item = enrollments.get(position);
		// Only an exact Boolean.TRUE opens the detail; null or false taps are ignored.
		if (!Boolean.TRUE.equals(item.getIsAvailable())) {
			return;
		}
		Bundle args = new Bundle();
		// The detail receives the whole list and the index, so for a tap on row 2 it starts at
		// enrollments.get(2).
		args.putSerializable(ScheduleEnrollmentDetail.ARGS_CLASSES, enrollments);
		args.putInt(ScheduleEnrollmentDetail.ARGS_CLASS_INDEX, position);
		Fragment fragment = new ScheduleEnrollmentDetail();
		fragment.setArguments(args);
		((MainTabActivity) getSherlockActivity()).addFragmentToStack(fragment);
	}
}
