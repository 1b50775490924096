/*
 * Renders a contact screen as a mixed list whose rows are map, link button, logo, business name or
 * plain contact entries, chosen by each ContactInfo's type. getView inflates the layout for that
 * type and createHolder caches whichever views the layout contains. Views a layout lacks stay null
 * in the holder, and bindView checks for them. bindView then fills the row by type. Link rows
 * become branded or plain buttons that open their URL. Rows with a WebView load a static map image
 * of the address.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.views.ContactInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class ContactArrayAdapter extends ArrayAdapter<ContactInfo> {
	private static final String TAG = ContactArrayAdapter.class.getSimpleName();
	/**
	 * Format string taking the encoded address and the image width in pixels, filled in by
	 * bindView.
	 */
	private final String MAP_URL = "http://maps.google.com/maps/api/staticmap?markers=size:mid|color:red|%s&zoom=17&size=%dx150&maptype=roadmap&sensor=false";
	
	/**
	 * Substrings searched for in a link's URL to pick a branded button background.
	 */
	private final String PINTEREST_PATTERN = "pinterest";
	private final String FACEBOOK_PATTERN = "facebook";
	private final String TWITTER_PATTERN = "twitter";
	private final String YELP_PATTERN = "yelp";
	
	private Context context;
	
	public ContactArrayAdapter(Context context, List<ContactInfo> values) {
		super(context, 0, values);
		this.context = context;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		final Context context = getContext();
		if (rowView == null) {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Any other type is a plain contact row.
			int rowType = getItemViewType(position);

			int rowLayoutId;
			if (rowType == ContactInfo.TYPE_MAP) {
				rowLayoutId = R.layout.contact_map_row;
			}
			else if (rowType == ContactInfo.TYPE_LINK) {
				rowLayoutId = R.layout.contact_extra_row; 
			}
			else if (rowType == ContactInfo.TYPE_LOGO){
				rowLayoutId = R.layout.contact_logo_row;
			}
			else if (rowType == ContactInfo.TYPE_BUSINESS_NAME){
				rowLayoutId = R.layout.contact_business_name;
			}
			else {
				rowLayoutId = R.layout.contact_row;
			}
			
			rowView = inflater.inflate(rowLayoutId, null);
			createHolder(rowView);
		}
		bindView(position, rowView, parent);
		return rowView;
	}

	@Override
	public int getViewTypeCount() {
		// Five layouts are inflated; ListView expects each item's type to lie between 0 and 4.
		return 5;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The item's own type is used directly as the view type, so it also selects the layout in
		// getView.
		return getItem(position).getType();
	}

	public void createHolder(View rowView) {
		ContactHolder holder = new ContactHolder();
		holder.icon = (ImageView) rowView.findViewById(R.id.icon); 
		holder.button = (Button) rowView.findViewById(R.id.button);
		holder.info = (TextView) rowView.findViewById(R.id.contact_info);
		holder.title = (TextView) rowView.findViewById(R.id.contact_title);
		holder.webView = (WebView) rowView.findViewById(R.id.contact_web);
		// Only the map layout has a WebView. It is made non-interactive so it takes no touches or
		// focus inside the list row.
		if (holder.webView != null) {
			holder.webView.setClickable(false);
			holder.webView.setEnabled(false);
			holder.webView.setLongClickable(false);
			holder.webView.setFocusable(false);
			holder.webView.setFocusableInTouchMode(false);
		}
		rowView.setTag(holder);
	}

	public void bindView(int position, View rowView, ViewGroup parent){
		ContactInfo item = getItem(position);
		int rowType = getItemViewType(position);
		ContactHolder holder = (ContactHolder) rowView.getTag();

		ImageView image = holder.icon;

		if (rowType == ContactInfo.TYPE_LINK) {
			final Button button = holder.button;
			final String info = item.getInfo();
			int backgroundId = 0;
			// The first matching pattern wins, e.g. a URL containing both "facebook" and "twitter"
			// gets the Facebook background.
			if (info.contains(FACEBOOK_PATTERN)) {
				backgroundId = R.drawable.contact_button_facebook;
			}
			else if (info.contains(PINTEREST_PATTERN)) {
				backgroundId = R.drawable.contact_button_pinterest;
			}
			else if (info.contains(TWITTER_PATTERN)) {
				backgroundId = R.drawable.contact_button_twitter;
			}
			else if (info.contains(YELP_PATTERN)) {
				backgroundId = R.drawable.contact_button_yelp;
			}
			
			if (backgroundId != 0) {
				button.setBackgroundResource(backgroundId);
				// Branded backgrounds carry their own artwork, so the text is cleared; a recycled
				// button may hold an earlier title.
				button.setText("");
			}
			else {
				button.setBackgroundResource(R.drawable.login_button);
				button.setText(item.getTitle());
			}
			
			// The listener is replaced on every bind so a recycled button opens the current item's
			// URL, not the previous one.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent in = new Intent(Intent.ACTION_VIEW);
					in.setData(Uri.parse(info));
					context.startActivity(in);
				}
			});
		}
		else if (rowType == ContactInfo.TYPE_LOGO){
			// logo rows need no binding
		}
		else if (rowType == ContactInfo.TYPE_BUSINESS_NAME) {
			holder.title.setText(item.getTitle());
		}
		else {
			holder.info.setText(item.getInfo());
			if(image != null){
				image.setImageResource(item.getLogo());
			}

			if (holder.title!=null){
				holder.title.setText(item.getTitle());
			}

			if (holder.webView != null) {
				// Width is 0 before the view has been laid out, which is why a 320-pixel fallback
				// is used below.
				int webviewWidth = holder.webView.getWidth();

				String addressEncoded = "";
				try {
					// The address is URL-encoded as UTF-8; if encoding fails the map request goes
					// out with an empty address.
					addressEncoded = URLEncoder.encode(item.getInfo(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String mapUrl = String.format(
						MAP_URL, 
						addressEncoded, 
						webviewWidth > 0 ? webviewWidth : 320);
				if (LogConstants.DEBUG) {
					Log.d(TAG, "Map URL: " + mapUrl);
				}
				holder.webView.loadUrl(mapUrl);
			}
		}
	}

	private class ContactHolder {
		Button button;
		ImageView icon;
		TextView info;
		TextView title;
		WebView webView;
	}

}
