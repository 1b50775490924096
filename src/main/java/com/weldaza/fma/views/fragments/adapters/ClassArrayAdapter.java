/*
 * Shows the class timetable, styling each row by a booking state derived from the class and the
 * gym's mobile signup setting. getItemViewType maps that state to one view type per ClassRowState.
 * Because of this, ListView recycles a row only into a position with the same state. The
 * state-specific colours and backgrounds applied once in initRowItem at inflation therefore stay
 * correct. bindView then fills the per-item content on every call: time, name, instructor or
 * status text, and the capacity line.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.util.DateFormatHelper;

import java.text.DateFormat;
import java.util.List;

public class ClassArrayAdapter extends ArrayAdapter<ClassData> {
	/**
	 * Time formatter from DateFormatHelper; bindView splits its output on a space to separate the
	 * hour from an AM/PM marker.
	 */
	private final DateFormat formatter;
	private GymSettings gymSettings;

	private Context context;

	public ClassArrayAdapter(Context context, List<ClassData> values, GymSettings gymSettings) {
		super(context, 0, values);
		this.context = context;
		this.gymSettings = gymSettings;
		this.formatter = DateFormatHelper.getSupportedTimeFormatter();
	}

	@Override
	public int getItemViewType(int position) {
		ClassData item = getItem(position);
		if (item == null) {
			return -1;
		}
		// Null settings or a null flag both count as signup not allowed.
		boolean allowEnrollment = gymSettings != null && gymSettings.isAllowMobileSignup() != null && gymSettings.isAllowMobileSignup();
		ClassData.ClassRowState type = item.getClassState();

		// Any state except NotAvailable collapses to NotBookable when signup is off, e.g. a
		// Reserved class becomes NotBookable and takes the plain not-bookable styling.
		if (type != ClassData.ClassRowState.NotAvailable && !allowEnrollment) {
			type = ClassData.ClassRowState.NotBookable;
		}
		return type.ordinal();
	}

	@Override
	public int getViewTypeCount() {
		// One view type per enum constant, matching the ordinals returned by getItemViewType.
		return ClassData.ClassRowState.values().length;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		final Context context = getContext();
		if (rowView == null) {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.class_row, null);
			createHolder(rowView);
			// Styling depends on the row's view type, so it runs only here, when a view is first
			// inflated for that type.
			initRowItem((ClassHolder) rowView.getTag(), position);
		}
		bindView(position, rowView, parent);
		return rowView;
	}

	private void initRowItem(ClassHolder holder, int position) {
		Resources res = context.getResources();
		ClassData.ClassRowState type = ClassData.ClassRowState.values()[getItemViewType(position)];
		// These defaults are set first so each case below only changes what differs from a plain
		// row.
		holder.rowArrow.setVisibility(View.VISIBLE);
		holder.userStatusIcon.setVisibility(View.GONE);
		holder.classTotalBooked.setVisibility(View.VISIBLE);

		switch (type) {
		case NotAvailable:
			holder.rowArrow.setVisibility(View.GONE);
			break;
		case Reserved: {
			int textColor = res.getColor(R.color.class_row_time_text_reserved);
			holder.row.setBackgroundResource(R.drawable.class_row_bg_reserved);
			holder.rowampm.setBackgroundResource(R.drawable.class_row_left_bg_reserved);

			holder.classInstructor.setTextColor(textColor);
			holder.className.setTextColor(res.getColor(R.color.class_row_title_text_reserved));
			holder.hour.setTextColor(textColor);
			holder.hourAMPM.setTextColor(textColor);
			holder.classTotalBooked.setTextColor(textColor);
			holder.classTotalBooked.setVisibility(View.GONE);
			holder.userStatusIcon.setVisibility(View.VISIBLE);
			holder.userStatusIcon.setImageResource(R.drawable.check);

			break;
		}
		case Waitlisted: {
			int textColor = res.getColor(R.color.class_row_time_text_waitlisted);
			holder.row.setBackgroundResource(R.drawable.class_row_bg_waitlisted);
			holder.rowampm.setBackgroundResource(R.drawable.class_row_left_bg_waitlisted);

			holder.classInstructor.setTextColor(textColor);
			holder.className.setTextColor(res.getColor(R.color.class_row_title_text_waitlisted));
			holder.hour.setTextColor(textColor);
			holder.hourAMPM.setTextColor(textColor);
			holder.classTotalBooked.setTextColor(textColor);
			holder.classTotalBooked.setVisibility(View.GONE);
			holder.userStatusIcon.setVisibility(View.VISIBLE);
			holder.userStatusIcon.setImageResource(R.drawable.cell_waitlist);

			break;
		}
		case FullyAllocated:
			holder.className.setTextColor(res.getColor(R.color.class_row_time_text_disabled));
			break;
		case NotBookable:
			holder.row.setBackgroundResource(R.drawable.class_row_bg_not_bookable);
			holder.rowampm.setBackgroundResource(R.drawable.class_row_left_bg_not_bookable);
			break;
		default:
			break;
		}

	}

	public void createHolder(View rowView) {
		ClassHolder holder = new ClassHolder();
		holder.hour = (TextView) rowView.findViewById(R.id.class_hour);
		holder.hourAMPM = (TextView) rowView.findViewById(R.id.class_ampm);
		holder.className = (TextView) rowView.findViewById(R.id.class_name);
		holder.classInstructor = (TextView) rowView.findViewById(R.id.class_instructor);
		holder.classTotalBooked = (TextView) rowView.findViewById(R.id.class_total_booked);
		holder.userStatusIcon = (ImageView) rowView.findViewById(R.id.user_status_icon);

		holder.row = rowView.findViewById(R.id.class_row);
		holder.rowampm = rowView.findViewById(R.id.class_row_ampm);
		holder.rowArrow = rowView.findViewById(R.id.row_arrow);

		// Instructor visibility is decided once per inflated view. INVISIBLE rather than GONE
		// keeps the column's space when names are disabled.
		if (gymSettings.isInstructorNameAvailable() != null && gymSettings.isInstructorNameAvailable()) {
			holder.classInstructor.setVisibility(View.VISIBLE);
		} else {
			holder.classInstructor.setVisibility(View.INVISIBLE);
		}

		rowView.setTag(holder);
	}

	public void bindView(int position, View rowView, ViewGroup parent){
		ClassHolder holder = (ClassHolder) rowView.getTag();

		ClassData item = getItem(position);
		ClassData.ClassRowState type = ClassData.ClassRowState.values()[getItemViewType(position)];
		boolean classCanceled = Boolean.TRUE.equals(item.getIsCanceled());

		// Only these two states are rebound to the default background each time; the other states
		// keep the background chosen at inflation.
		if (type == ClassData.ClassRowState.FullyAllocatedWithWaitlist || type == ClassData.ClassRowState.Available) {
			holder.row.setBackgroundResource(R.drawable.class_row_bg);
			holder.rowampm.setBackgroundResource(R.drawable.class_row_left_bg);
		}
		// Uses the item's own state rather than the settings-adjusted type, so turning off mobile
		// signup alone does not disable the row.
		holder.row.setEnabled(isRowEnabled(item));

		String time = formatter.format(item.getStartDateTime());
		// E.g. "9:30 PM" gives hour "9:30" and marker "PM"; a 24-hour "21:30" has one part, so the
		// marker view is hidden.
		String[] time_ampm = time.split(" ");

		boolean hasAMPM = time_ampm.length > 1;
		holder.hourAMPM.setVisibility(hasAMPM ? View.VISIBLE : View.GONE);
		holder.hourAMPM.setText(hasAMPM ? time_ampm[1] : "");

		holder.hour.setText(time_ampm[0]);

		ClassDescription desc = item.getClassDescription();
		if (desc != null) {
			holder.className.setText(Html.fromHtml(desc.getName()));
		} else {
			holder.className.setText("");
		}

		// A cancelled class shows the cancelled text in the instructor slot, ahead of the full or
		// instructor-name cases.
		if(classCanceled){
			holder.classInstructor.setText(rowView.getContext().getString(R.string.class_cancelled));
			holder.classInstructor.setTextColor(holder.hour.getTextColors());
		}else if(type == ClassData.ClassRowState.FullyAllocated){
			holder.classInstructor.setText(rowView.getContext().getString(R.string.class_full));
		}else{
			String name = "";
			Staff staff = item.getStaff();


			if(item.getSubstitute()){
				// The staff name is passed into the substitute format string, or an empty argument
				// when there is no staff.
				name = context.getString(R.string.staff_substitute, (staff != null ? Html.fromHtml(staff.getName()) : ""));

				if(type == ClassData.ClassRowState.Available){
					holder.classInstructor.setTextColor(Color.RED);
				}
			}
			else{
				name = staff != null ? Html.fromHtml(staff.getName()).toString() : "";
				// Resets the colour to the hour's colours because a recycled row may still carry
				// the red substitute colour.
				holder.classInstructor.setTextColor(holder.hour.getTextColors());
			}
			holder.classInstructor.setText(name);
		}
		// The count line shows for non-cancelled rows outside these three states. It shows for
		// FullyAllocated regardless of the setting; otherwise it shows unless the space setting is
		// explicitly FALSE, so null counts as shown.
		if(!classCanceled
				&& type != ClassData.ClassRowState.NotBookable
				&& type != ClassData.ClassRowState.Reserved
				&& type != ClassData.ClassRowState.Waitlisted
				&& (type == ClassData.ClassRowState.FullyAllocated || !Boolean.FALSE.equals(gymSettings.isSpaceInClassAvailable())))
		{
			holder.classTotalBooked.setVisibility(View.VISIBLE);

			int maxCapacity  = 0;
			int totalBooked = 0;
			// Missing counts become 0, so a class with neither value has no space left and falls
			// through to the wait-list or full text.
			if(item.getMaxCapacity() != null)
				maxCapacity = item.getMaxCapacity();
			if(item.getTotalBooked() != null)
				totalBooked = item.getTotalBooked();

			int leftSpace = maxCapacity - totalBooked;

			boolean isWaitlistAvailable = Boolean.TRUE.equals(item.getIsWaitlistAvailable());

			// E.g. capacity 20 and 15 booked leaves 5, so the text shows 15 of 20; at 0 or fewer
			// left, the wait-list text appears if a waitlist is offered, otherwise the full text.
			String availableText = leftSpace > 0 ?
					context.getString(R.string.class_space_left, totalBooked, maxCapacity)
					: isWaitlistAvailable ?
							context.getString(R.string.class_wait_list)
							: context.getString(R.string.class_full);

					holder.classTotalBooked.setText(availableText);
		}
		else{
			holder.classTotalBooked.setVisibility(View.GONE);
		}
	}

	private boolean isRowEnabled(ClassData item) {
		boolean classCanceled = Boolean.TRUE.equals(item.getIsCanceled());
		return !classCanceled
				&& !ClassData.ClassRowState.NotAvailable.equals(item.getClassState())
				&& !ClassData.ClassRowState.NotBookable.equals(item.getClassState());
	};

	private class ClassHolder {
		TextView hour;
		TextView hourAMPM;
		TextView className;
		TextView classInstructor;
		TextView classTotalBooked;

		ImageView userStatusIcon;

		View row;
		View rowampm;
		View rowArrow;
	}

}
