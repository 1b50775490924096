package com.weldaza.fma.views;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.server.AsyncServerRequestTask.ServerRequestTaskListener;
import com.weldaza.fma.server.api.json.AsyncGetGymInfoRequest;
import com.weldaza.fma.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The gym picker: lists the owner's gyms from the init answer. The gym picked is stored and its
 * info fetched; start-up, under this screen, then goes on with it.
 */
public class InitLocationActivity extends SherlockListActivity {

	private static final String TAG = InitLocationActivity.class.getSimpleName();

	private DialogHelper dialogHelper;
	private CredentialsManager credentialsManager;
	private AsyncGetGymInfoRequest gymInfoRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application application = (Application) getApplication();
		application.setApplicationLanguage();
		setTitle(R.string.init_location_title);

		credentialsManager = application.getCredentialsManager();
		dialogHelper = new DialogHelper(this);
		List<Gym> gyms = application.getGyms() != null ? application.getGyms() : new ArrayList<Gym>();
		setListAdapter(new ArrayAdapter<Gym>(this, android.R.layout.simple_list_item_1, gyms));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (gymInfoRequest != null) {
			gymInfoRequest.cancel();
			gymInfoRequest = null;
		}
		dialogHelper.hideModalProgressDialog();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Gym gym = (Gym) getListAdapter().getItem(position);
		credentialsManager.setGymId(gym.getGymId());

		dialogHelper.showModalProgressDialog();
		gymInfoRequest = new AsyncGetGymInfoRequest(TAG, gym.getGymId(), credentialsManager);
		gymInfoRequest.execute(new ServerRequestTaskListener<GymInfo>() {

			@Override
			public void onServerRequestTaskComplete(GymInfo result, String taskTag) {
				dialogHelper.hideModalProgressDialog();
				finish();
			}

			@Override
			public void onServerRequestTaskError(Exception e, String taskTag) {
				dialogHelper.hideModalProgressDialog();
				dialogHelper.showConnectionErrorDialog();
			}
		});
	}
}
