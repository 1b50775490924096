/*
 * Shows the signed-in client's profile as one of four server-fetched lists, switched by buttons.
 * onCreateView builds the buttons, hides those the gym settings turn off, and picks the first
 * visible one as the section unless one was restored from saved state. onResume switches between
 * the login prompt and the lists and, for a signed-in client, calls loadSection. loadSection keeps
 * at most one request in asyncProfileRequest and cancels the previous one; ProfileListener clears
 * that field and closes the progress dialog when the request ends. onPause cancels any request
 * still running.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.flurry.android.FlurryAgent;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.GetClientServicesResponse;
import com.weldaza.fma.model.GetPurchasesResponse;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.AsyncServerRequestTask.ServerRequestTaskListener;
import com.weldaza.fma.server.api.xml.AsyncGetClientServicesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetPurchasesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetVisitsRequest;
import com.weldaza.fma.server.api.xml.AsyncGetWaitlistEntriesRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.adapters.ProfileMyAccountAdapter;
import com.weldaza.fma.views.fragments.adapters.ProfileMyClassesAdapter;
import com.weldaza.fma.views.fragments.adapters.ProfileMyPurchasesAdapter;
import com.weldaza.fma.views.fragments.adapters.ProfileMyWaitlistAdapter;

import java.util.Calendar;
import java.util.Date;

/**
 * The profile tab: the signed-in client's classes, waitlist, account (client services) and
 * purchases, one list at a time, chosen with the buttons above it. The gym's settings hide parts
 * (its attendance setting hides both classes and waitlist). Anonymous users are offered login.
 */
public class ProfileFragment extends SherlockListFragment {

	/**
	 * Request code the login screen is started with. Nothing in this class reads the login result;
	 * onResume alone picks up a new sign-in.
	 */
	public static final int LOGIN_REQUEST_CODE = 60;

	private static final String TAG = ProfileFragment.class.getSimpleName();
	/**
	 * Bundle key that keeps the chosen section across recreation.
	 */
	private static final String SAVED_SECTION = "ProfileFragment.SAVED_SECTION";

	/**
	 * The section numbers are also indexes into sectionButtons and into the hidden and buttonIds
	 * arrays in onCreateView, so their order must match those arrays.
	 */
	private static final int SECTION_CLASSES = 0;
	private static final int SECTION_WAITLIST = 1;
	private static final int SECTION_ACCOUNT = 2;
	private static final int SECTION_PURCHASES = 3;

	private DialogHelper dialogHelper;
	private CredentialsManager credentialsManager;
	private View loggedOutView;
	private View loggedInView;
	/**
	 * One button per section, indexed by the SECTION_ constants.
	 */
	private final Button[] sectionButtons = new Button[4];
	/**
	 * -1 means no section has been chosen yet, and onCreateView then takes the first visible one.
	 * It stays -1 if the gym hides all four sections, and onResume then loads nothing.
	 */
	private int section = -1;
	/**
	 * The single request in flight, or null. It is typed with a wildcard because each section
	 * fetches a different response type.
	 */
	private AsyncServerRequestTask<?> asyncProfileRequest;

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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogHelper = new DialogHelper(getSherlockActivity());
		// The credentials manager belongs to the application, so the activity's application must
		// be this app's Application class for the cast to work.
		credentialsManager = ((Application) getSherlockActivity().getApplication()).getCredentialsManager();
		if (savedInstanceState != null) {
			// When the key is missing, the default -1 lets onCreateView choose the section again.
			section = savedInstanceState.getInt(SAVED_SECTION, -1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_profile, container, false);
		loggedOutView = v.findViewById(R.id.profile_loggedout);
		loggedInView = v.findViewById(R.id.profile_loggedin);
		v.findViewById(R.id.profile_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NavigationActivityHelper.startLoginActivityForResult(getSherlockActivity(), LOGIN_REQUEST_CODE);
			}
		});

		GymSettings settings = credentialsManager.getGymInfo().getSettings();
		// Boolean.TRUE.equals treats a null setting as not hidden.
		boolean hideAttendance = Boolean.TRUE.equals(settings.getHideMyAttendance());
		boolean[] hidden = {
				hideAttendance,
				hideAttendance,
				Boolean.TRUE.equals(settings.getHideMyAccount()),
				Boolean.TRUE.equals(settings.getHideMyPurchases()) };
		// Same order as the SECTION_ constants and the hidden array.
		int[] buttonIds = { R.id.profile_section_classes, R.id.profile_section_waitlist,
				R.id.profile_section_account, R.id.profile_section_purchases };
		for (int i = 0; i < sectionButtons.length; i++) {
			// Copied into a final local so that each click listener keeps its own index.
			final int buttonSection = i;
			sectionButtons[i] = (Button) v.findViewById(buttonIds[i]);
			sectionButtons[i].setVisibility(hidden[i] ? View.GONE : View.VISIBLE);
			sectionButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					section = buttonSection;
					loadSection();
				}
			});
			// Picks the first visible section only when none was restored. For example, with
			// attendance hidden, entries 0 and 1 are skipped and section becomes 2, the account
			// list.
			if (section < 0 && !hidden[i]) {
				section = i;
			}
		}
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVED_SECTION, section);
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);

		// Checked on every resume, so a client who signed in from here sees the lists on return.
		boolean isAnonymousUser = credentialsManager.isAnonymousUser();
		loggedOutView.setVisibility(isAnonymousUser ? View.VISIBLE : View.GONE);
		loggedInView.setVisibility(isAnonymousUser ? View.GONE : View.VISIBLE);
		if (!isAnonymousUser && section >= 0) {
			loadSection();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here keeps results from landing while the fragment is paused; onResume
		// reloads the section anyway.
		cancelRequest();
		// Closes any progress dialog that loadSection opened.
		dialogHelper.hideModalProgressDialog();
	}

	/**
	 * Does nothing when no request is in flight; otherwise it cancels the request and forgets it.
	 */
	private void cancelRequest() {
		if (asyncProfileRequest != null) {
			asyncProfileRequest.cancel();
			asyncProfileRequest = null;
		}
	}

	/**
	 * Fetches the chosen section's list and shows it with its adapter.
	 */
	private void loadSection() {
		for (int i = 0; i < sectionButtons.length; i++) {
			// Disables the current section's button, so only the other sections can be tapped.
			sectionButtons[i].setEnabled(i != section);
		}
		// The earlier request is cancelled first, so a slow response for a previous section cannot
		// fill the list after this one. The adapter is cleared so the old list does not stay
		// visible during loading.
		cancelRequest();
		setListAdapter(null);
		dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);

		String clientId = credentialsManager.getClientId();
		// Visits are fetched from one year before now to one year after. Purchases (the default
		// case) are fetched from one year before up to now.
		Calendar yearAgo = Calendar.getInstance();
		yearAgo.add(Calendar.YEAR, -1);
		Calendar yearAhead = Calendar.getInstance();
		yearAhead.add(Calendar.YEAR, 1);

		// Any value other than the first three section numbers loads purchases.
		switch (section) {
		case SECTION_CLASSES:
			AsyncGetVisitsRequest visitsRequest = new AsyncGetVisitsRequest(TAG, credentialsManager, clientId,
					yearAgo.getTime(), yearAhead.getTime());
			// Stored before execute so that cancelRequest can reach it.
			asyncProfileRequest = visitsRequest;
			visitsRequest.execute(new ProfileListener<GetVisitsResponse>() {
				@Override
				void show(GetVisitsResponse result) {
					// The instructor-name setting is read when the result arrives; a null setting
					// hides the name.
					boolean showStaffName = Boolean.TRUE.equals(
							credentialsManager.getGymInfo().getSettings().isInstructorNameAvailable());
					setListAdapter(new ProfileMyClassesAdapter(getSherlockActivity(), result.getVisits(), showStaffName));
				}
			});
			break;
		case SECTION_WAITLIST:
			AsyncGetWaitlistEntriesRequest waitlistRequest = new AsyncGetWaitlistEntriesRequest(TAG,
					credentialsManager, clientId);
			asyncProfileRequest = waitlistRequest;
			waitlistRequest.execute(new ProfileListener<GetWaitlistEntriesResponse>() {
				@Override
				void show(GetWaitlistEntriesResponse result) {
					boolean showStaffName = Boolean.TRUE.equals(
							credentialsManager.getGymInfo().getSettings().isInstructorNameAvailable());
					setListAdapter(new ProfileMyWaitlistAdapter(getSherlockActivity(), result.getWaitlistEntries(),
							showStaffName));
				}
			});
			break;
		case SECTION_ACCOUNT:
			AsyncGetClientServicesRequest servicesRequest = new AsyncGetClientServicesRequest(TAG,
					credentialsManager, clientId);
			asyncProfileRequest = servicesRequest;
			servicesRequest.execute(new ProfileListener<GetClientServicesResponse>() {
				@Override
				void show(GetClientServicesResponse result) {
					setListAdapter(new ProfileMyAccountAdapter(getSherlockActivity(), result.getClientServices()));
				}
			});
			break;
		default:
			AsyncGetPurchasesRequest purchasesRequest = new AsyncGetPurchasesRequest(TAG, credentialsManager,
					clientId, yearAgo.getTime(), new Date());
			asyncProfileRequest = purchasesRequest;
			purchasesRequest.execute(new ProfileListener<GetPurchasesResponse>() {
				@Override
				void show(GetPurchasesResponse result) {
					setListAdapter(new ProfileMyPurchasesAdapter(getSherlockActivity(), credentialsManager,
							result.getPurchases()));
				}
			});
			break;
		}
	}

	/**
	 * Closes the progress dialog, then shows the list or the connection error.
	 */
	private abstract class ProfileListener<T> implements ServerRequestTaskListener<T> {

		/**
		 * Builds the section's adapter from a successful result.
		 */
		abstract void show(T result);

		@Override
		public void onServerRequestTaskComplete(T result, String taskTag) {
			// The request field is cleared before show runs, so a later cancelRequest does not
			// touch a finished task.
			dialogHelper.hideModalProgressDialog();
			asyncProfileRequest = null;
			show(result);
		}

		@Override
		public void onServerRequestTaskError(Exception e, String taskTag) {
			dialogHelper.hideModalProgressDialog();
			// The list stays empty, because loadSection already cleared the adapter.
			asyncProfileRequest = null;
			dialogHelper.showConnectionErrorDialog();
		}
	}
}
