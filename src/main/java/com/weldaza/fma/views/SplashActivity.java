/*
 * Runs the app's startup sequence behind the splash screen. Each onResume first shows a pending
 * push message, if any, and then an optional prompt to re-enable notifications. Next it checks
 * Google Play services, registers the device and sends the init request. The init status decides
 * the path: the location picker, a gym-info fetch, or a blocked screen. A selected gym that allows
 * Android then leads to an optional settings fetch and on to login, credential validation or the
 * main tabs. Request objects are kept in fields so that onPause can cancel them, and the
 * credentials manager holds the gym id, gym info, settings and client that every step reads and
 * writes.
 */
package com.weldaza.fma.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.GetLocationMBOSettingsResponse;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.InitResponse;
import com.weldaza.fma.model.ValidateLoginResponse;
import com.weldaza.fma.server.AsyncServerRequestTask.ServerRequestTaskListener;
import com.weldaza.fma.server.api.json.AsyncGetGymInfoRequest;
import com.weldaza.fma.server.api.json.AsyncInitRequest;
import com.weldaza.fma.server.api.xml.AsyncGetLocationMBOSettingsSQLRequest;
import com.weldaza.fma.server.api.xml.AsyncValidateLoginRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.GCMBroadcastReceiver;
import com.weldaza.fma.util.GCMHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Map;

/**
 * The splash screen
 */
public class SplashActivity extends SherlockActivity {
	
	/**
	 * Serves as the log tag and as the task tag for the settings and login requests.
	 */
	private static final String TAG = SplashActivity.class.getSimpleName();

	/**
	 * onActivityResult uses this code to recognise a return from the Play services error dialog.
	 */
	private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 6293107;

	/**
	 * Key passed to every do-not-show-again dialog here, so all three notification warnings share
	 * one suppression setting.
	 */
	private static final String DONT_SHOW_AGAIN_PREF = "SplashActivity.DONT_SHOW_AGAIN_PREF";
	
	private DialogHelper dialogHelper;
	private CredentialsManager credentialsManager;
	private Application application;
	/**
	 * Push message passed in the launch intent. It is shown once by onResume and then cleared.
	 */
	private String notificationMessage;
	private Button continueButton;
	private View splash;
	/**
	 * These three request fields are kept only so that onPause can cancel in-flight calls.
	 */
	private AsyncInitRequest asyncInitRequest;
	private AsyncGetGymInfoRequest asyncGetGymInfoRequest;
	private AsyncGetLocationMBOSettingsSQLRequest asyncGetLocationMBOSettingsSQLRequest;
	/**
	 * Latest init response, written by both the init listener and processInitResponse.
	 */
	private InitResponse initResponse;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Application app = (Application) getApplication(); 
		// Set the correct locale for this activity
		app.setApplicationLanguage();

		setContentView(R.layout.activity_splash_page);

		splash = findViewById(R.id.splash_screen);
		continueButton = (Button)findViewById(R.id.continue_button);

		// The application is kept in a field for later Flurry calls and for the credential-error
		// toast.
		application = (Application) getApplication();
		credentialsManager = application.getCredentialsManager();
		dialogHelper = new DialogHelper(SplashActivity.this);
		
		// Extras are null on a normal launch, which leaves notificationMessage null.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			notificationMessage = extras.getString(GCMBroadcastReceiver.EXTRA_MESSAGE);
		}
		
		// The button becomes visible only after onGymSelected rejects a gym. It lets the user pick
		// another location.
		continueButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NavigationActivityHelper.startInitLocationActivity(SplashActivity.this);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Initialize Flurry
		FlurryAgent.onStartSession(this, ApplicationConstants.FLURRY_API_KEY);
		
		Map<String, String> flurryParameters = application.getFlurryParameters();
	    FlurryAgent.logEvent("Application launched", flurryParameters);
	}
    
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	

	@Override
	protected void onResume() {
		super.onResume();

		// Launch from a push message: the launch is logged, the message is shown, and the usual
		// flow continues once it is closed.
		if (notificationMessage != null) {
			Map<String, String> flurryParameters = application.getFlurryParameters(); 
			// Label logged when no client id is known.
			String client = "Annonymous";
			if (credentialsManager != null && credentialsManager.getClientId() != null) {
				client = credentialsManager.getClientId();
			}
			flurryParameters.put("ClientID", client);
			
			FlurryAgent.logEvent("Application launched from Push", flurryParameters);

			Dialog notificationDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setIcon(R.drawable.icon)
					.setMessage(notificationMessage)
					.setPositiveButton(R.string.dialog_ok_button_text, new DialogInterface.OnClickListener() {
					    // OK and cancel both lead to the reset prompt, so the startup flow
					    // continues however the dialog is closed.
					    public void onClick(DialogInterface dialog, int which) { 
					    	showResetNotificationDialog();
					    }
					})
                    .setOnCancelListener(new OnCancelListener() {

                           @Override
                           public void onCancel(DialogInterface dialog) {
                        	   showResetNotificationDialog();
                           }
                       }).
                       create();
			notificationDialog.show();
			// Shown and logged once; a later resume goes straight to the reset prompt.
			notificationMessage = null;
		}
		else {
			// Without a push message the flow goes straight to the reset prompt, which then
			// continues startup.
			showResetNotificationDialog();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Play services recovery code is handled here. A cancelled recovery shows the
        // disabled-notifications dialog, whose dismissal starts init.
        switch (requestCode) {
            case REQUEST_CODE_RECOVER_PLAY_SERVICES:
                if (resultCode == RESULT_CANCELED) {
                	showUnsupportedNotificationsDialog(R.string.gcm_disabled_notifications);
                }
                return;
        }
        // Request codes not handled above fall through to the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Shows a do-not-show-again warning. Dismissing it starts the init request, so startup carries
	 * on without push registration.
	 */
	private void showUnsupportedNotificationsDialog(int errorMessageId) {
		DialogHelper.showDoNotShowAgainDialog(
				this, 
				R.string.sorry, 
				errorMessageId, 
				DONT_SHOW_AGAIN_PREF, 
				new OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						executeInitRequest();
					}
				});
	}

	/**
	 * Registers the device and starts init only when Play services is available. Otherwise
	 * checkPlayServices has shown a dialog, and that dialog's callbacks start init.
	 */
	private void continueWithInitProcess() {
		
		if (checkPlayServices()) {
            // An empty client id is used when no client is signed in.
            String clientID = "";
            if (credentialsManager != null && credentialsManager.getClient() != null) {
                clientID = credentialsManager.getClient().getId();
            }
            GCMHelper.registerDevice(
                  SplashActivity.this,
                  clientID,
                  false);
            
			executeInitRequest();
		}
	}

	private void executeInitRequest() {
		asyncInitRequest = new AsyncInitRequest(
				"init",
				ApplicationConstants.OWNER_ID, 
				credentialsManager);
		// The listener sends the result to processInitResponse or, on failure, to the error
		// dialog.
		asyncInitRequest.execute(createAsyncInitListener());
	}

	@Override
	protected void onPause() {
		super.onPause();

		// In-flight init, gym info and settings requests are cancelled. onResume starts the chain
		// again.
		if (asyncInitRequest != null) {
			asyncInitRequest.cancel();
		}
		if (asyncGetGymInfoRequest != null) {
			asyncGetGymInfoRequest.cancel();
		}
		if (asyncGetLocationMBOSettingsSQLRequest != null) {
			asyncGetLocationMBOSettingsSQLRequest.cancel();
		}
	}
	
	/**
	 * Processes the returning init response.
	 * @param initResponse
	 */
	protected void processInitResponse(InitResponse initResponse) {
		this.initResponse = initResponse;
		Application app = (Application)getApplication();
		// The gym list is stored on the application before the status is handled, so any screen
		// started next can read it.
		app.setGyms(initResponse.getGyms());
		
		// Statuses not listed here do nothing, which leaves the splash screen showing.
		switch (initResponse.getStatus()) {
		case API_USER_DISABLED:
			if(LogConstants.DEBUG) {
				Log.d(TAG, "InitResponse API_USER_DISABLED");
			}
			// Show a dialog that says the user have been blocked.
			dialogHelper.showAlertDialog(R.string.dialog_error_title,
					R.string.dialog_api_user_disabled_message, 
					createDialogOnDismissListener());
			break;
		case HAS_MANY_GYMS:
			if(LogConstants.DEBUG) {
				Log.d(TAG, "InitResponse HAS_MANY_GYMS");
			}
			onHasManyGyms(initResponse);
			break;
		case HAS_EXACTLY_A_GYM:
			if(LogConstants.DEBUG) {
				Log.d(TAG, "InitResponse HAS_EXACTLY_A_GYM");
			}
			onHasExactlyOneGym(initResponse);
			break;
		case NO_GYMS_AVAILABLE:
			if(LogConstants.DEBUG) {
				Log.d(TAG, "InitResponse NO_GYMS_AVAILABLE");
			}
			// Show that the mobile app is not available.
			splash.setBackgroundResource(R.drawable.blocked_user);
			// No further step starts on this path; the splash screen stays showing the blocked
			// image.
			break;
		}
	}

	/**
	 * Checks is the user have activated the reset notification dialog or not.
	 * If yes, then shows this dialog that will reset push notifications if
	 * tap OK.
	 */
	private void showResetNotificationDialog() {
        // The flag is read from the private "FMAPref" file and defaults to false, so the prompt
        // appears only after something has set the flag.
        SharedPreferences preferences = this.getSharedPreferences("FMAPref", Context.MODE_PRIVATE);
        boolean preferenceResetNotification = preferences.getBoolean("com.weldaza.fma.APPLICATION_RESET_NOTIFICATION_KEY", false);
        
        if (preferenceResetNotification) {
        	
            SharedPreferences.Editor editor = preferences.edit();
			// The flag is cleared with a synchronous commit before the dialog is shown, so the
			// prompt appears at most once each time the flag is set.
			editor.putBoolean("com.weldaza.fma.APPLICATION_RESET_NOTIFICATION_KEY", false);
			editor.commit();

			new AlertDialog.Builder(SplashActivity.this)
			.setTitle(R.string.dialog_reset_notifications_title)
			.setMessage(R.string.dialog_reset_notifications_message)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

				@Override
			    public void onClick(DialogInterface dialog, int which) {
					// Yes turns on the notification preference, under the same key the settings
					// checkbox uses, before startup continues.
					final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
					SharedPreferences.Editor editor = defaultPrefs.edit();
					editor.putBoolean(SplashActivity.this.getString(R.string.preference_key_notification), true);
					editor.commit();

					continueWithInitProcess();
			    }})
			 .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

				@Override
			    public void onClick(DialogInterface dialog, int which) {
					// No and cancel continue startup as well, so every way out of the dialog
					// reaches continueWithInitProcess.
					continueWithInitProcess();
			    }})
                .setOnCancelListener(new OnCancelListener() {

                       @Override
                       public void onCancel(DialogInterface dialog) {
                    	   continueWithInitProcess();
                       }
                   }).
             show();
        }
        else {
        	continueWithInitProcess();
        }
	}

	/**
	 * If the init request is successful and return more than one gym, then
	 * check if the user have select a gym.
	 * If yes, then get the {@link GymInfo}.
	 * If not, then start the {@link InitLocationActivity}.
	 * @param initResponse the init response from the server.
	 */
	protected void onHasManyGyms(final InitResponse initResponse) {
		// A null gym id means no gym has been chosen yet, so the location picker opens.
		String gymId = credentialsManager.getGymId();
		if (gymId == null) {
			// If the user have not chosen a gym yet.
			NavigationActivityHelper.startInitLocationActivity(SplashActivity.this);
		}
		else {
			GymInfo gymInfo = credentialsManager.getGymInfo();
			// Stored gym info is reused only when it belongs to the selected gym id; otherwise it
			// is fetched again.
			if (gymInfo != null && gymId.equals(gymInfo.getGymId())) {
				// We have already fetched the GymInfo.
				onGymSelected();
			}
			else {
				// we need to fetch the GymInfo first
				asyncGetGymInfoRequest = new AsyncGetGymInfoRequest("GetGymInfo", gymId, credentialsManager);
				// The listener ignores the returned object; onGymSelected reads the gym info from
				// credentialsManager again.
				asyncGetGymInfoRequest.execute(createAsyncGetGymInfoListener());
			}
		}
	}

	/**
	 * If the init request is successful and return only one gym, then
	 * this will be the gym that will be selected.
	 * @param initResponse the init response from the server
	 */
	protected void onHasExactlyOneGym(InitResponse initResponse) {
		// set Gym Id;
		String gymId = initResponse.getContact().getGymId();
		// With a single gym the id comes from the init response's contact, so the user makes no
		// choice.
		credentialsManager.setGymId(gymId);
		
		onGymSelected();
	}

	/**
	 * When a gym is selected then continue.
	 */
	protected void onGymSelected() {
		// A gym is accepted only when gym info and settings exist and Android is enabled in those
		// settings.
		GymInfo gymInfo = credentialsManager.getGymInfo();
		
		if (gymInfo != null && 
			gymInfo.getSettings() != null &&
			gymInfo.getSettings().isAndroidEnabled()) {
			// Fetch the MBO settings that are associated with this gym.
			getSettingsFromMBO();
		}
		else {
			// If there is no GymInfo or Android is not enabled show
			// the error message.
			splash.setBackgroundResource(R.drawable.android_disabled);
			// The gym id is cleared, so a later start that returns many gyms opens the picker
			// instead of reusing this gym.
			credentialsManager.setGymId(null);
			continueButton.setVisibility(View.VISIBLE);
		}
	}

	private void getSettingsFromMBO() {
		
		// Any earlier settings request is cancelled so that two callbacks cannot both reach
		// goNextScreen.
		if (asyncGetLocationMBOSettingsSQLRequest != null) {
			asyncGetLocationMBOSettingsSQLRequest.cancel();
		}
		
		// A stored locale code is taken to mean the settings are already known, so the request is
		// skipped.
		if (credentialsManager.getLocaleCode() == null) {
			asyncGetLocationMBOSettingsSQLRequest = new AsyncGetLocationMBOSettingsSQLRequest(
					TAG,
					credentialsManager);
			
			dialogHelper.showModalProgressDialog();
			asyncGetLocationMBOSettingsSQLRequest.execute(new ServerRequestTaskListener<GetLocationMBOSettingsResponse>(){

				@Override
				public void onServerRequestTaskComplete(GetLocationMBOSettingsResponse result, String taskTag) {
					// The progress dialog is hidden on both paths. An error still moves on, using
					// whatever settings are already stored.
					dialogHelper.hideModalProgressDialog();
					
					credentialsManager.setMBOSettings(result.getLocationSettings());

					goNextScreen();
				}

				@Override
				public void onServerRequestTaskError(Exception e, String taskTag) {
					dialogHelper.hideModalProgressDialog();
					goNextScreen();
				}});
		}
		else {
			goNextScreen();
		}
	}
	
	/**
	 * Decide which is the next screen depending what the 
	 * user have set or not in the settings of the Gym.
	 */
	private void goNextScreen() {

		// Missing gym info or settings counts as the profile tab being enabled.
		GymSettings gymSettings = null;
		if (credentialsManager.getGymInfo() != null) {
			gymSettings = credentialsManager.getGymInfo().getSettings();
		}
		// For example, with hideMyProfile true, profileTabEnabled is false and an anonymous user
		// goes straight to the main tabs.
		boolean profileTabEnabled = (gymSettings == null) || (!gymSettings.getHideMyProfile());
		if (credentialsManager.isAnonymousUser()) {
			
			// Anonymous users skip login when the profile tab is hidden or the skip-login
			// customisation is on; otherwise they get the login screen.
			if (!profileTabEnabled || ApplicationConstants.CUSTOMIZATION_SKIP_LOGIN_AT_STARTUP) {
				NavigationActivityHelper.startMainTabActivity(SplashActivity.this);
			}
			else {
				NavigationActivityHelper.startLoginActivity(SplashActivity.this);
			}
		}
		else {
			// Validate the credentials saved in the credentials manager.
			validateUserCredentials();
		}
	}

	/**
	 * Validates the ClientUsername and ClientPassword that are 
	 * saved in CredentialsManager.
	 */
	private void validateUserCredentials() {    	
		// Checks the stored username and password against the server, so a changed or disabled
		// account is caught at startup.
		AsyncValidateLoginRequest req = new AsyncValidateLoginRequest(
				TAG,
				credentialsManager, 
				credentialsManager.getClientUsername(), 
				credentialsManager.getClientPassword());
		req.execute(new ServerRequestTaskListener<ValidateLoginResponse>() {
        	
			@Override	
			public void onServerRequestTaskComplete(ValidateLoginResponse result, String taskTag) {
				
				// An inactive client is cleared and sent to login instead of the main tabs.
				if(result.getClient().getInactive()){
					credentialsManager.setClient(null);
					NavigationActivityHelper.startLoginActivity(SplashActivity.this);
				}
				else{
					// Save the client and continue to the Main tab activity.
					credentialsManager.setClient(result.getClient());
					NavigationActivityHelper.startMainTabActivity(SplashActivity.this);
				}
			}

			@Override
			public void onServerRequestTaskError(Exception e, String taskTag) {
				// Any request error is reported as expired credentials, and the stored client is
				// cleared.
				Toast.makeText(application, 
    	    			R.string.user_credentials_expired, 
    	    			Toast.LENGTH_LONG)
							.show();
				credentialsManager.setClient(null);
				NavigationActivityHelper.startLoginActivity(SplashActivity.this);
			}
		});
	}
	
	/**
	 * On success the response goes to processInitResponse. On error an alert is shown, and
	 * dismissing it finishes the activity.
	 */
	private ServerRequestTaskListener<InitResponse> createAsyncInitListener() {
		return new ServerRequestTaskListener<InitResponse>() {
	
			@Override
			public void onServerRequestTaskComplete(
					InitResponse response, String taskTag) {
				initResponse = response;
				if(LogConstants.DEBUG) {
					Log.d(TAG, "InitResponse response=" + response);
				}
				processInitResponse(initResponse);
			}
	
			@Override
			public void onServerRequestTaskError(Exception e, String taskTag) {
				if(LogConstants.DEBUG) {
					Log.d(TAG, "InitResponse error=" + e);
				}
				SplashActivity.this.onServerRequestError(e);
			}
		};
	}

	/**
	 * On success the flow continues with onGymSelected; on error it shows the same closing alert
	 * as a failed init.
	 */
	private ServerRequestTaskListener<GymInfo> createAsyncGetGymInfoListener() {
		return new ServerRequestTaskListener<GymInfo>() {
	
			@Override
			public void onServerRequestTaskComplete(
					GymInfo response, String taskTag) {
				if(LogConstants.DEBUG) {
					Log.d(TAG, "GetGymInfo response=" + response);
				}
				onGymSelected();
			}
	
			@Override
			public void onServerRequestTaskError(Exception e, String taskTag) {
				if(LogConstants.DEBUG) {
					Log.d(TAG, "GetGymInfo error=" + e);
				}
				onServerRequestError(e);
			}
		};
	}

	/**
	 * Dismissing this alert finishes the activity, which ends startup.
	 */
	protected void onServerRequestError(Exception e) {
		dialogHelper.showAlertDialog(R.string.dialog_error_title,
				R.string.network_operation_error, 
				createDialogOnDismissListener());
	}

	private OnDismissListener createDialogOnDismissListener() {
		return new OnDismissListener() {
	
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		};
	}
	
    /**
     * Returns true only when Play services reports SUCCESS. Otherwise it shows a dialog and
     * returns false, and the dialog's callbacks start init later.
     */
    private boolean checkPlayServices() {
        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                DialogHelper.showDoNotShowAgainDialog(
                        this,
                        R.string.sorry,
                        R.string.gcm_disabled_notifications,
                        DONT_SHOW_AGAIN_PREF,
                        new OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // A non-null dialog leads to the Play services error dialog; a
                                // null one starts init directly.
                                if (dialog != null) {
                                    showErrorDialog(status);
                                } else {
                                    executeInitRequest();
                                }
                            }
                        });

            } else {
                // Errors the user cannot recover from show the unsupported message, and init
                // starts after it is dismissed.
                showUnsupportedNotificationsDialog(R.string.gcm_unsupported_notifications);
            }

            return false;
        }
        return true;
    }

    /**
     * Shows the Play services error dialog for this status. Cancelling it starts init; otherwise
     * the outcome comes back through onActivityResult with REQUEST_CODE_RECOVER_PLAY_SERVICES.
     */
    void showErrorDialog(int code) {
        GooglePlayServicesUtil.getErrorDialog(code, this,
                REQUEST_CODE_RECOVER_PLAY_SERVICES, new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        executeInitRequest();
                    }
                }).show();
    }
}
