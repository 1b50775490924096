/*
 * Lists by name the session types returned by a GetSessionTypes request and opens
 * AppointmentTimesFragment for the one tapped. The types are fetched again on every resume under a
 * modal progress dialog, and a running request is cancelled on pause. The sessionTypes list and
 * the adapter's names are built in the same order, so a row's position indexes both.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.GetSessionTypesResponse;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.server.AsyncServerRequestTask.ServerRequestTaskListener;
import com.weldaza.fma.server.api.xml.AsyncGetSessionTypesSQLRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.MainTabActivity;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * The appointments tab: the session types bookable online. Picking one shows its free times.
 */
public class AppointmentsFragment extends SherlockListFragment {

	private static final String TAG = AppointmentsFragment.class.getSimpleName();

	private DialogHelper dialogHelper;
	/**
	 * Null until the first response; element i is the type shown in row i.
	 */
	private List<SessionType> sessionTypes;
	private AsyncGetSessionTypesSQLRequest asyncGetSessionTypesRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogHelper = new DialogHelper(getSherlockActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set here because the list fragment's views exist by now; shown when the server returns
		// no session types.
		setEmptyText(getString(R.string.appointments_no_session_types));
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
		// As a tab's root screen it shows no home or up button.
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		// Fetched on every resume, so returning from the times screen reloads the list.
		asyncGetSessionTypes();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (asyncGetSessionTypesRequest != null) {
			asyncGetSessionTypesRequest.cancel();
			asyncGetSessionTypesRequest = null;
		}
		dialogHelper.hideModalProgressDialog();
	}

	private void asyncGetSessionTypes() {
		dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);
		Application application = (Application) getSherlockActivity().getApplication();
		asyncGetSessionTypesRequest = new AsyncGetSessionTypesSQLRequest("GetSessionTypes",
				application.getCredentialsManager());
		asyncGetSessionTypesRequest.execute(new ServerRequestTaskListener<GetSessionTypesResponse>() {

			@Override
			public void onServerRequestTaskComplete(GetSessionTypesResponse response, String taskTag) {
				if (LogConstants.DEBUG) Log.d(TAG, "GetSessionTypes response=" + response);
				asyncGetSessionTypesRequest = null;
				dialogHelper.hideModalProgressDialog();
				// Copied into a new list, then names are collected in the same order: for types
				// [A, B], row 1 shows B's name and a tap on it opens B.
				sessionTypes = new ArrayList<SessionType>(response.getSessionTypes());
				List<String> names = new ArrayList<String>();
				for (SessionType sessionType : sessionTypes) {
					names.add(sessionType.getName());
				}
				setListAdapter(new ArrayAdapter<String>(getSherlockActivity(),
						android.R.layout.simple_list_item_1, names));
			}

			@Override
			public void onServerRequestTaskError(Exception exception, String taskTag) {
				if (LogConstants.DEBUG) Log.d(TAG, "GetSessionTypes error=" + exception);
				asyncGetSessionTypesRequest = null;
				dialogHelper.hideModalProgressDialog();
				// Without this the list's own progress circle would turn until the tab is shown again.
				setListShown(true);
				dialogHelper.showConnectionErrorDialog();
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Bundle args = new Bundle();
		// Rows exist only after a response, so sessionTypes is set whenever a row can be tapped.
		args.putSerializable(AppointmentTimesFragment.ARG_SESSION_TYPE, sessionTypes.get(position));
		Fragment fragment = new AppointmentTimesFragment();
		fragment.setArguments(args);
		((MainTabActivity) getSherlockActivity()).addFragmentToStack(fragment);
	}
}
