/*
 * Displays one staff member passed in through the fragment arguments. onCreate reads the Staff
 * object from ARG_STAFF, so the fragment must be created with those arguments. onCreateView fills
 * the name, picture and biography from it and starts an asynchronous image download when there is
 * a URL. Unlike the tab fragments, onResume turns on the action bar's home-as-up button.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.util.HttpImageAsync;
import com.weldaza.fma.util.ImageDownloadObserver;
import com.flurry.android.FlurryAgent;

/**
 * The instructor screen: name, picture and biography of the staff member in ARG_STAFF.
 */
public class StaffInfoFragment extends SherlockFragment {
	public static final String ARG_STAFF = "StaffInfoFragment.ARG_STAFF";

	private Staff staff;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments that hold a Staff under ARG_STAFF; without them, getArguments returns
		// null and this line throws.
		staff = (Staff) getArguments().getSerializable(ARG_STAFF);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_staff_info, container, false);
		TextView staffName = (TextView) v.findViewById(R.id.staff_name);
		ImageView staffPic = (ImageView) v.findViewById(R.id.staff_pic);
		TextView staffBio = (TextView) v.findViewById(R.id.staff_bio);

		// The name is parsed as HTML, so its tags and entities render as formatting.
		staffName.setText(Html.fromHtml(staff.getName()));

		// The placeholder stays when there is no picture or its download fails.
		staffPic.setImageResource(R.drawable.cell_people);
		String imageUrl = staff.getImageUrl();
		if (imageUrl != null) {
			HttpImageAsync req = new HttpImageAsync();
			req.addObserver(new ImageDownloadObserver(imageUrl, staffPic));
			// Tags the view with the URL being loaded, the same URL the observer was given.
			staffPic.setTag(imageUrl);
			req.request(imageUrl);
		}

		// Without a biography, the text view keeps whatever the layout gave it.
		if (staff.getBio() != null) {
			staffBio.setText(Html.fromHtml(staff.getBio()));
			// enable in-text HTML links
			staffBio.setMovementMethod(LinkMovementMethod.getInstance());
		}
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
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
}
