package com.weldaza.fma.views;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.ValidateLoginResponse;
import com.weldaza.fma.server.AsyncServerRequestTask.ServerRequestTaskListener;
import com.weldaza.fma.server.api.xml.AsyncValidateLoginRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;

/**
 * Signs a client in. Started by a screen that asked for it, it answers RESULT_OK; started by
 * start-up, it goes on to the main tabs.
 */
public class LoginActivity extends SherlockActivity {

	private static final String TAG = LoginActivity.class.getSimpleName();

	private DialogHelper dialogHelper;
	private CredentialsManager credentialsManager;
	private EditText usernameText;
	private EditText passwordText;
	private AsyncValidateLoginRequest validateLoginRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application application = (Application) getApplication();
		application.setApplicationLanguage();
		setContentView(R.layout.activity_login);

		credentialsManager = application.getCredentialsManager();
		dialogHelper = new DialogHelper(this);
		usernameText = (EditText) findViewById(R.id.login_username);
		passwordText = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.login_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (validateLoginRequest != null) {
			validateLoginRequest.cancel();
			validateLoginRequest = null;
		}
		dialogHelper.hideModalProgressDialog();
	}

	private void login() {
		final String username = usernameText.getText().toString().trim();
		final String password = passwordText.getText().toString();
		if (username.length() == 0 || password.length() == 0) {
			dialogHelper.showAlertDialog(R.string.dialog_invalid_login_title, R.string.login_fields_required);
			return;
		}
		dialogHelper.showModalProgressDialog(R.string.checkout_validating);
		validateLoginRequest = new AsyncValidateLoginRequest(TAG, credentialsManager, username, password);
		validateLoginRequest.execute(new ServerRequestTaskListener<ValidateLoginResponse>() {

			@Override
			public void onServerRequestTaskComplete(ValidateLoginResponse result, String taskTag) {
				dialogHelper.hideModalProgressDialog();
				if (result.getClient() == null || result.getClient().getInactive()) {
					dialogHelper.showAlertDialog(R.string.dialog_invalid_login_title, R.string.login_invalid_credentials);
					return;
				}
				credentialsManager.setClientCredentials(username, password);
				credentialsManager.setClient(result.getClient());
				if (getCallingActivity() != null) {
					setResult(RESULT_OK);
				} else {
					NavigationActivityHelper.startMainTabActivity(LoginActivity.this);
				}
				finish();
			}

			@Override
			public void onServerRequestTaskError(Exception e, String taskTag) {
				dialogHelper.hideModalProgressDialog();
				if (e instanceof ApplicationException) {
					dialogHelper.showAlertDialog(R.string.dialog_invalid_login_title, R.string.login_invalid_credentials);
				} else {
					dialogHelper.showConnectionErrorDialog();
				}
			}
		});
	}
}
