/*
 * Builds the contact list from the gym information held by the credentials manager, one
 * ContactInfo per field the gym gives. The order is fixed: business name, logo, address, phone,
 * e-mail, web site, then the extra links. Nothing is fetched; the rows are rebuilt each time the
 * activity is created. The address, phone and e-mail rows are also kept in fields, so a tap is
 * matched by identity and turned into a maps, dial or mail intent.
 */
package com.weldaza.fma.views.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.flurry.android.FlurryAgent;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.views.ContactInfo;
import com.weldaza.fma.views.fragments.adapters.ContactArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The contact tab: the gym's name, the app's logo, its address (with a map unless the gym hides
 * it), phone and e-mail (a tap dials or writes), and buttons to its web site and social pages.
 * Contact data the gym does not give is left out.
 */
public class ContactFragment extends SherlockListFragment {

	/**
	 * Compared by reference in onListItemClick; each stays null when the gym does not give that
	 * field, so no row can match it.
	 */
	private ContactInfo addressRow;
	private ContactInfo phoneRow;
	private ContactInfo emailRow;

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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		GymInfo gymInfo = ((Application) getSherlockActivity().getApplication()).getCredentialsManager().getGymInfo();
		List<ContactInfo> rows = new ArrayList<ContactInfo>();
		// Reset before rebuilding, so a row object from an earlier build can never match a tap.
		addressRow = null;
		phoneRow = null;
		emailRow = null;

		if (isGiven(gymInfo.getBusinessName())) {
			rows.add(new ContactInfo(ContactInfo.TYPE_BUSINESS_NAME, gymInfo.getBusinessName(), null, 0));
		}
		// The logo row is always added, so the list is never empty even if the gym gives no
		// contact data.
		rows.add(new ContactInfo(ContactInfo.TYPE_LOGO, null, null, R.drawable.icon));
		if (isGiven(gymInfo.getAddress())) {
			// Only an exact Boolean.TRUE hides the map; a null setting keeps the map row type.
			boolean hideMap = Boolean.TRUE.equals(gymInfo.getSettings().getHideMap());
			addressRow = new ContactInfo(hideMap ? ContactInfo.TYPE_PLAIN : ContactInfo.TYPE_MAP,
					getString(R.string.contact_address), gymInfo.getAddress(), 0);
			rows.add(addressRow);
		}
		if (isGiven(gymInfo.getPhone())) {
			phoneRow = new ContactInfo(ContactInfo.TYPE_PLAIN, getString(R.string.contact_phone), gymInfo.getPhone(), 0);
			rows.add(phoneRow);
		}
		if (isGiven(gymInfo.getEmail())) {
			emailRow = new ContactInfo(ContactInfo.TYPE_PLAIN, getString(R.string.contact_email), gymInfo.getEmail(), 0);
			rows.add(emailRow);
		}
		if (isGiven(gymInfo.getWebsite())) {
			rows.add(new ContactInfo(ContactInfo.TYPE_LINK, getString(R.string.contact_website), gymInfo.getWebsite(), 0));
		}
		if (gymInfo.getLinks() != null) {
			for (String link : gymInfo.getLinks()) {
				if (isGiven(link)) {
					// Each link's text serves as both label and value; blank entries are skipped
					// and a null list adds nothing.
					rows.add(new ContactInfo(ContactInfo.TYPE_LINK, link, link, 0));
				}
			}
		}
		setListAdapter(new ContactArrayAdapter(getSherlockActivity(), rows));
	}

	private static boolean isGiven(String value) {
		// Whitespace counts as missing: "  " trims to length 0 and gives false, so its row is left
		// out.
		return value != null && value.trim().length() > 0;
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
	}

	/**
	 * The address row opens the address in a maps app, the phone row the dialer with the number,
	 * the e-mail row a new mail to the address; the link rows open with their own buttons.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ContactInfo item = (ContactInfo) getListAdapter().getItem(position);
		if (item == addressRow) {
			// The geo:0,0?q= form searches a maps app for the address. Uri.encode escapes spaces
			// and commas, so "1 Main St" becomes "1%20Main%20St".
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(item.getInfo()))));
		} else if (item == phoneRow) {
			// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.getInfo())));
		} else if (item == emailRow) {
			// ACTION_SENDTO with a mailto URI opens a new message addressed to the gym's e-mail.
			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + item.getInfo())));
		}
	}
}
