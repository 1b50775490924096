/*
 * Backs a list of bookable schedule slots. Each row is built once per recycled view by getView,
 * which inflates the layout and caches its views in a holder via createHolder. bindView then fills
 * that holder from the ScheduleItem at the given position. Rows alternate background by position.
 * The row shows the instructor name above the time range only when the gym settings enable
 * instructor names and the slot has a named staff member.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Staff;

import java.text.DateFormat;
import java.util.List;

public class BookableItemsArrayAdapter extends ArrayAdapter<ScheduleItem> {
	private GymSettings gymSettings;
	/**
	 * Short time format in the default locale, shared by every row for both the start and end
	 * time.
	 */
	private final DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT);

	public BookableItemsArrayAdapter(Context context, List<ScheduleItem> objects, GymSettings gymSettings) {
		super(context, 0, objects);
		this.gymSettings = gymSettings;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		final Context context = getContext();
		if (rowView == null) {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.appointment_bookable_items_row, null);
			// The holder is stored as the view's tag, so bindView depends on createHolder having
			// run once for any view it receives.
			createHolder(rowView);
		}
		bindView(position, rowView, parent);
		return rowView;
	}

	public void createHolder(View rowView) {
		ScheduleItemHolder holder = new ScheduleItemHolder();
		holder.row = (ViewGroup) rowView.findViewById(R.id.row_bg); 
		holder.text1 = (TextView) rowView.findViewById(android.R.id.text1);
		holder.text2 = (TextView) rowView.findViewById(android.R.id.text2);
		rowView.setTag(holder);
	}

	public void bindView(int position, View rowView, ViewGroup parent){
		ScheduleItem item = getItem(position);
		ScheduleItemHolder holder = (ScheduleItemHolder) rowView.getTag();
		// Position parity picks the stripe, e.g. positions 0 and 2 get the even background and 1
		// gets the other.
		setBackgroundEven(position % 2 == 0, holder);

		String timeFrom = formatter.format(item.getStartDateTime());
		String timeTo   = formatter.format(item.getEndDateTime());

		Staff staff = item.getStaff();
		// The setting is a nullable Boolean, so null counts as disabled, as does a staff entry
		// without a name.
		if (staff != null && staff.getName() != null && gymSettings.isInstructorNameAvailable() != null && gymSettings.isInstructorNameAvailable()) {
			// Both branches set visibility on both views because a recycled row may arrive with
			// text2 hidden from an earlier bind.
			holder.text1.setVisibility(View.VISIBLE);
			holder.text2.setVisibility(View.VISIBLE);
			holder.text1.setText(Html.fromHtml(staff.getName()));
			holder.text2.setText(String.format("%s - %s", timeFrom, timeTo));
		} else {
			holder.text1.setVisibility(View.VISIBLE);
			holder.text2.setVisibility(View.GONE);
			// Without an instructor name the time range moves up into text1, e.g. "9:00 AM - 10:00
			// AM".
			holder.text1.setText(String.format("%s - %s", timeFrom, timeTo));
		}

	}

	private void setBackgroundEven(boolean even, ScheduleItemHolder holder) {
		if(even) {
			holder.row.setBackgroundResource(R.drawable.buy_services_row_even);
		} else {
			holder.row.setBackgroundResource(R.drawable.buy_services_row);
		}

	}

	private class ScheduleItemHolder {
		ViewGroup row;
		TextView text1;
		TextView text2;
	}

}
