/*
 * Lists the purchasable services for the signed-in client and lets the user pick some for
 * checkout. Arguments or saved state may carry a class list, an appointment or an enrollment to
 * book; with none it browses in multiple-choice mode, otherwise in single-choice mode with an
 * "almost there" count. Each fetch chains two requests: GetServices, then GetServicesForClient,
 * keeping only services present in both. Checkout starts an action mode; confirming passes the
 * selection and booking target to the shopping cart fragment and clears that target from the
 * arguments and the fields.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetServicesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.model.enums.GetServicesSortOrder;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncGetServicesForClientRequest;
import com.weldaza.fma.server.api.xml.AsyncGetServicesRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainTabActivity;
import com.weldaza.fma.views.fragments.adapters.ServicesArrayAdapter;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetClassesFragment extends SherlockListFragment {
	public static final String ARG_APPOINTMENT = "GetClassesFragment.ARG_APPOINTMENT";
	public static final String ARG_CLASS_LIST = "GetClassesFragment.ARG_CLASS_LIST";
    public static final String ARG_ENROLLMENT = "GetClassesFragment.ARG_ENROLLMENT";
	public static final String ARG_IS_FOR_WAITLIST = "GetClassesFragment.ARG_IS_FOR_WAITLIST";
    protected static final String TAG = GetClassesFragment.class.getSimpleName();
	
	protected PullToRefreshListView pullToRefresh;
	private DialogHelper dialogHelper;
	private ViewGroup loggedInView;
	private TextView loggedOutText;
	/**
	 * Services shown in the list: the intersection built in the second request's callback, sorted
	 * by the gym's configured order.
	 */
	private List<Service> list;
	
    /**
     * At most one of the next three booking targets drives the GetServices lookup, tried in the
     * order classes, appointment, enrollment.
     */
    private Appointment appointmentToBuy;
    private ArrayList<ClassData> classesToBuy;
	private ClassSchedule enrollmentToBuy;
	private boolean isForWaitlist;
	
    /**
     * Pending requests are kept so onPause can cancel them; each callback clears its reference
     * when it completes.
     */
    private AsyncGetServicesRequest asyncGetServicesRequest;
    private AsyncGetServicesForClientRequest asyncGetServicesForClientRequest;
    
    /**
     * Non-null while the checkout action mode is shown, so setCheckoutItemVisible starts it only
     * once and finishes it only once.
     */
    private ActionMode mMode;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        dialogHelper = new DialogHelper(getSherlockActivity());
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_getclasses, container, false);
        pullToRefresh = (PullToRefreshListView) v.findViewById(R.id.pull_to_refresh);
		loggedOutText = (TextView) v.findViewById(R.id.store_loggedout);
		loggedInView = (ViewGroup) v.findViewById(R.id.store_loggedin);
		
		TextView almostThere = (TextView) v.findViewById(R.id.almost_there);
		
		// A pull refreshes with the same lookup onResume uses; asyncGetServices skips the modal
		// dialog while the pull indicator spins.
		pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				asyncGetServices();
			}
		});
		
		boolean showAlmostThere;
		
        Bundle args = getArguments();
        // existence of arguments and their content defines arriving by fragment arguments or fragment stack
        if (args == null || args.isEmpty()) {
            classesToBuy = null;
            enrollmentToBuy = null;
            appointmentToBuy = null;
            isForWaitlist = false;
            pullToRefresh.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } else {
			classesToBuy = (ArrayList<ClassData>) args.getSerializable(ARG_CLASS_LIST);
			appointmentToBuy = (Appointment) args.getSerializable(ARG_APPOINTMENT);
			enrollmentToBuy = (ClassSchedule) args.getSerializable(GetClassesFragment.ARG_ENROLLMENT);
			isForWaitlist = args.getBoolean(ARG_IS_FOR_WAITLIST);
        	// A booking target needs one service, hence single choice.
        	pullToRefresh.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        
        // Saved state is read after the arguments so it overrides them after recreation;
        // onCheckoutButtonClick nulls the fields, so state saved after checkout carries no
        // booking.
        if (savedInstanceState != null) {
        	appointmentToBuy = (Appointment) savedInstanceState.getSerializable(GetClassesFragment.ARG_APPOINTMENT);
        	enrollmentToBuy = (ClassSchedule) savedInstanceState.getSerializable(GetClassesFragment.ARG_ENROLLMENT);
        	classesToBuy = (ArrayList<ClassData>) savedInstanceState.getSerializable(GetClassesFragment.ARG_CLASS_LIST);
        	isForWaitlist = savedInstanceState.getBoolean(GetClassesFragment.ARG_IS_FOR_WAITLIST);
        }
        showAlmostThere = !(appointmentToBuy == null && enrollmentToBuy == null && classesToBuy == null);
        
        // For example, three classes with no appointment or enrollment give amountOfVisits 3; an
        // appointment or enrollment always counts as one visit.
        if (showAlmostThere) {
        	int amountOfVisits = 1; // appointment or enrollment
        	if (appointmentToBuy == null && enrollmentToBuy == null) { // class list
        		amountOfVisits = classesToBuy.size();
        	}
        	
        	almostThere.setText(getString(R.string.getclasses_almost_there, amountOfVisits));
        }
        almostThere.setVisibility(showAlmostThere ? View.VISIBLE : View.GONE);
		
        return v;
	}
    
    /**
     * Removes the class/appointment/enrollment to buy entries from the fragment arguments.
     */
    protected void emptyToBookArguments() {
    	Bundle args = getArguments();
    	if (args == null) {
    		return;
    	}
    	if (args.containsKey(ARG_CLASS_LIST)) {
    		args.remove(ARG_CLASS_LIST);
    	}
    	if (args.containsKey(ARG_APPOINTMENT)) {
    		args.remove(ARG_APPOINTMENT);
    	}
    	if (args.containsKey(ARG_ENROLLMENT)) {
    		args.remove(ARG_ENROLLMENT);
    	}
    	if (args.containsKey(ARG_IS_FOR_WAITLIST)) {
    		args.remove(ARG_IS_FOR_WAITLIST);
    	}
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(ARG_CLASS_LIST, classesToBuy);
		outState.putSerializable(ARG_APPOINTMENT, appointmentToBuy);
		outState.putSerializable(ARG_ENROLLMENT, enrollmentToBuy);
		outState.putBoolean(ARG_IS_FOR_WAITLIST, isForWaitlist);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Home-as-up is disabled every time the fragment resumes.
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		
		Application application = (Application) getSherlockActivity().getApplication();
		// Anonymous users see only the logged-out text and no request is sent.
		boolean isAnonymousUser = application.getCredentialsManager().isAnonymousUser();
		
		showLoggedInViews(isAnonymousUser);
		if (!isAnonymousUser) {
			asyncGetServices();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
    	// Canceling both requests stops their callbacks from touching views after the fragment is
    	// paused; the modal dialog is hidden for the same reason.
    	if (asyncGetServicesRequest != null) {
            asyncGetServicesRequest.cancel();
        }
    	
    	if (asyncGetServicesForClientRequest != null) {
        	asyncGetServicesForClientRequest.cancel();
        }
    	
        dialogHelper.hideModalProgressDialog();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Opens an analytics session that onStop closes, pairing one session with each start–stop
	    // cycle.
	    FlurryAgent.onStartSession(getSherlockActivity(), ApplicationConstants.FLURRY_API_KEY);
	}
	
	@Override
    public void onStop() {
	   super.onStop();
	   FlurryAgent.onEndSession(getSherlockActivity());
	   
	   getSherlockActivity().setTheme(R.style.FitnessTheme);
	}
	
	/**
	 * Show the logged out text if anonymous user, otherwise the logged in views.
	 * 
	 * @param isAnonymousUser 
	 */
	private void showLoggedInViews(boolean isAnonymousUser) {
		loggedOutText.setVisibility(isAnonymousUser ? View.VISIBLE : View.GONE);
		loggedInView.setVisibility(isAnonymousUser ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Shows progress, builds the GetServices request for the current booking target and runs it
	 * with a listener that chains the client lookup.
	 */
	protected void asyncGetServices() {
        // loading message does not show if refreshing
        if (!pullToRefresh.isRefreshing()) {
        	dialogHelper.showModalProgressDialog(R.string.progress_dialog_loading_message);
        }
        
        Application application = ((Application)getSherlockActivity().getApplication());
        CredentialsManager credMgr = application.getCredentialsManager();
        // Gym info may be absent; settings then stays null and the browse lookup gets no category
        // filter.
        GymSettings settings = credMgr.getGymInfo() == null ? null : credMgr.getGymInfo().getSettings();
        
        if (classesToBuy != null) {
        	// Throws if classesToBuy is an empty list, since element zero is read.
        	Integer classId = classesToBuy.get(0).getId(); // services are looked up by the first class
			asyncGetServicesRequest = new AsyncGetServicesRequest("GetServices", credMgr, classId);
        } else if (appointmentToBuy != null) {
        	asyncGetServicesRequest = new AsyncGetServicesRequest("GetServices", credMgr, appointmentToBuy);
        } else if (enrollmentToBuy != null) {
    	    asyncGetServicesRequest = new AsyncGetServicesRequest("GetServices", credMgr, enrollmentToBuy.getId().intValue());
        } else {
			asyncGetServicesRequest = new AsyncGetServicesRequest("GetServices", credMgr,
					settings == null ? null : settings.getServiceCategoriesIdsFilter());
        }
        
        asyncGetServicesRequest.execute(createGetServicesListener());
	}
	
	private AsyncServerRequestTask.ServerRequestTaskListener<GetServicesResponse> createGetServicesListener() {
		return new AsyncServerRequestTask.ServerRequestTaskListener<GetServicesResponse>() {
			@Override
			public void onServerRequestTaskComplete(GetServicesResponse response,
					String taskTag) {
				if (LogConstants.DEBUG) {
	            	Log.d(TAG, "GetServices response=" + response);
	            }
				
				// Cleared first so a later onPause does not cancel a finished task.
				asyncGetServicesRequest = null;
				
				// An unsuccessful response only hides the progress UI and leaves the current list
				// in place.
				if (response.isSuccess()) {
					Application application = (Application) getSherlockActivity().getApplication();
					String clientID = application.getCredentialsManager().getClientId();
					// Closure to hold onto the list of services retrieved in the first get services call.
					final List<Service> servicesArray = response.getServices();
					// call GetServicesForClient and keep only the services found in both lists,
					// taking over the client's type group and description
					asyncGetServicesForClientRequest = new AsyncGetServicesForClientRequest("GetServicesForClient",
							application.getCredentialsManager(), clientID);
					
					asyncGetServicesForClientRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetServicesResponse>() {
						@Override
						public void onServerRequestTaskComplete(GetServicesResponse response,
								String taskTag) {
							if (response.isSuccess()) {
								List<Service> userServicesArray = response.getServices();
								
								list = new ArrayList<Service>();
								
								// Services are matched with contains and indexOf, that is by
								// Service.equals, and the copy from the first response is kept,
								// enriched with the client's type group and description; the
								// result follows the client list's order until sorted.
								for (Service s : userServicesArray) {
									if (servicesArray.contains(s)) {
										Service service = servicesArray.get(servicesArray.indexOf(s));
										service.setTypeGroup(s.getTypeGroup());
										service.setTypeGroupID(s.getTypeGroupID());
										service.setDescription(s.getDescription());
										
										list.add(service);
									}
								}
								
								CredentialsManager credentialsManager = ((Application) getSherlockActivity().getApplication()).getCredentialsManager();
								GymSettings settings = credentialsManager.getGymInfo() == null ? null : credentialsManager.getGymInfo().getSettings();
								// Without gym settings the list falls back to alphabetical order.
								GetServicesSortOrder order = settings == null ? GetServicesSortOrder.ALPHABETICALLY 
										: settings.getGetServicesSortOrder();
								
								Collections.sort(list, order.getComparator());
								
								// A new adapter replaces the old one on every successful refresh,
								// so earlier selections in the adapter are dropped.
								setListAdapter(new ServicesArrayAdapter(
										getSherlockActivity(), credentialsManager, list));
							}
							// Progress UI is reset whether or not the client lookup succeeded.
							dialogHelper.hideModalProgressDialog();
					        pullToRefresh.onRefreshComplete();
						}
						
						@Override
						public void onServerRequestTaskError(Exception exception,
								String taskTag) {
							if (LogConstants.DEBUG) {
				            	Log.d(TAG, "GetServicesForClient error=" + exception);
				            }
							
							asyncGetServicesRequest = null;
							dialogHelper.hideModalProgressDialog();
					        dialogHelper.showConnectionErrorDialog();
					        pullToRefresh.onRefreshComplete();
						}
					});
				} else {
					dialogHelper.hideModalProgressDialog();
			        pullToRefresh.onRefreshComplete();
				}
			}
			
			@Override
			public void onServerRequestTaskError(Exception exception,
					String taskTag) {
				if (LogConstants.DEBUG) {
	            	Log.d(TAG, "GetServices error=" + exception);
	            }
				
				asyncGetServicesRequest = null;
				dialogHelper.hideModalProgressDialog();
		        dialogHelper.showConnectionErrorDialog();
		        pullToRefresh.onRefreshComplete();
			}
		};
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

        // Counts positions whose checked flag is true; a SparseBooleanArray can hold keys mapped
        // to false after unchecking, so size alone would overcount.
        int checkedItemsCount = 0;
		SparseBooleanArray checked = l.getCheckedItemPositions();
		for (int i = 0; i < checked.size(); i++) {
			int checkedPosition = checked.keyAt(i);
			if (checked.get(checkedPosition, false)) {
				checkedItemsCount++;
			}
		}

		// In single-choice mode the adapter's own selection is reset first so only the newly
		// clicked row stays marked.
		if (pullToRefresh.getRefreshableView().getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
            // The list adapter is wrapped by the pull-to-refresh list, so the ServicesArrayAdapter
            // is reached through getWrappedAdapter.
            ServicesArrayAdapter adapter = ((ServicesArrayAdapter) ((WrapperListAdapter) l.getAdapter()).getWrappedAdapter());

            adapter.clearSelections();
		}

        // The adapter keeps its own representation of the checked items
        ServicesArrayAdapter adapter = ((ServicesArrayAdapter) ((WrapperListAdapter) l.getAdapter()).getWrappedAdapter());
        // List positions include the header row added by the pull-to-refresh list, so one is
        // subtracted to get the adapter index.
        adapter.toggleItemAtPosition(position - 1);

		// The checkout action appears once at least one row is checked and disappears when none
		// is.
		setCheckoutItemVisible(checkedItemsCount > 0);
	}
	
	/**
	 * Show or hide checkout button in action bar.
	 * @param visible
	 */
	private void setCheckoutItemVisible(boolean visible) {
		if (visible && mMode == null) {
			mMode = getSherlockActivity().startActionMode(new ActionModeCheckout());
        } else if (!visible && mMode != null) {
        	mMode.finish();
        	mMode = null;
		}
	}
	
	/**
	 * Collects the checked services, hands them with the booking target to the cart fragment, then
	 * forgets the target.
	 */
	private void onCheckoutButtonClick() {
		ArrayList<Service> itemList = new ArrayList<Service>();
		SparseBooleanArray checked = getListView().getCheckedItemPositions();

		for (int i = 0; i < checked.size(); i++) {
            int index = checked.keyAt(i);
			if (checked.get(index, false)) {
				// getItemAtPosition takes list positions, header included, so the checked keys are
				// used unchanged here.
				Service item = (Service) getListView().getItemAtPosition(index);
				itemList.add(item);
			}
		}
		
		SherlockFragmentActivity parent = getSherlockActivity();
		// Booking values are captured before the arguments are emptied and the fields are nulled
		// below.
		ArrayList<ClassData> classes = classesToBuy != null ? new ArrayList<ClassData>(classesToBuy) : null;
		Appointment appointment = appointmentToBuy;
		emptyToBookArguments();
		((MainTabActivity) parent).addFragmentToStack(NavigationActivityHelper.getShoppingCartFragment(itemList,
				classes, appointment, enrollmentToBuy, isForWaitlist));
		// The fields follow the emptied arguments, so state saved from here on holds no booking.
		classesToBuy = null;
		appointmentToBuy = null;
		enrollmentToBuy = null;
		isForWaitlist = false;
	}

	
	/**
	 * Callback for the checkout action mode: shows one checkout button, runs checkout when it is
	 * pressed and clears all selections when the mode ends.
	 */
	private class ActionModeCheckout implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(Menu.NONE, R.id.getclasses_checkout, Menu.NONE, R.string.getclasses_checkout).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode nothing in the menu changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.getclasses_checkout:
                    onCheckoutButtonClick();
                    break;
            }

            // The mode is finished after any item click, which triggers onDestroyActionMode and
            // clears the selections.
            mode.finish();

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Both the list's checked positions and the adapter's own selection set are cleared so
            // they stay consistent, and mMode is reset so the next checked row starts a new mode.
            getListView().getCheckedItemPositions().clear();
            ((ServicesArrayAdapter)getListAdapter()).clearSelections();
            mMode = null;
        }
    }
	
}
