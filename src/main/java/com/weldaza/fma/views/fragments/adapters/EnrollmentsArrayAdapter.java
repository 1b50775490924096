/*
 * Lists the user's class enrollments. For each ClassSchedule, a row shows the class name, date
 * range, time range and days of the week. getView inflates one layout and createHolder caches its
 * views as the row's tag. bindView formats and fills the item's values on every call, whether the
 * row is new or recycled. A row is enabled only when the schedule is marked available.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.util.StringUtil;

import java.text.DateFormat;
import java.util.List;
import java.util.Set;

public class EnrollmentsArrayAdapter extends ArrayAdapter<ClassSchedule> {
	/**
	 * Time formatter from DateFormatHelper, used for the start and end times; dates use the
	 * locale's short date format.
	 */
	private final DateFormat timeFormatter;
	private final DateFormat dateFormatter;

	private Context context;

	public EnrollmentsArrayAdapter(Context context, List<ClassSchedule> values) {
		super(context, 0, values);
		this.context = context;
		timeFormatter = DateFormatHelper.getSupportedTimeFormatter();
		dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		final Context context = getContext();
		if (v == null) {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.enrollment_row, null);
			createHolder(v);
		}
		bindView(position, v, parent);
		return v;
	}

	public void createHolder(View rowView) {
		EnrollmentHolder holder = new EnrollmentHolder();

		holder.enrollmentName  = (TextView) rowView.findViewById(R.id.enrollment_name);
		holder.enrollmentDateRange  = (TextView) rowView.findViewById(R.id.enrollment_date_range);
		holder.enrollmentTime = (TextView) rowView.findViewById(R.id.enrollment_time);
		holder.enrollmentDaysOfWeek = (TextView) rowView.findViewById(R.id.enrollment_days_of_week);

		holder.row = rowView.findViewById(R.id.class_row);
		rowView.setTag(holder);
	}

	public void bindView(int position, View rowView, ViewGroup parent){
		EnrollmentHolder holder = (EnrollmentHolder) rowView.getTag();

		ClassSchedule item = getItem(position);

		holder.row.setEnabled(isRowEnabled(item));

		String startStrTime;
		if (item.getStartTime() != null) {
			startStrTime = timeFormatter.format(item.getStartTime());
		}
		else {
			// A schedule with no start time shows a placeholder string in place of the start time.
			startStrTime = context.getString(R.string.enrollment_time_tdb);
		}
		
		// A missing end time leaves the range open-ended, e.g. "6:00 PM - ".
		String endStrTime = item.getEndTime() != null ? timeFormatter.format(item.getEndTime()) : "";
				
		// Unlike the times, start and end dates are formatted without null checks.
		String startStrDate = dateFormatter.format(item.getStartDate());
		String endStrDate = dateFormatter.format(item.getEndDate());
		String dateRange = String.format("%s - %s", startStrDate, endStrDate);
		String time = String.format("%s - %s", startStrTime, endStrTime);
		

		holder.enrollmentName.setText(item.getClassDescription().getName());
		holder.enrollmentDateRange.setText(dateRange);
		holder.enrollmentTime.setText(time);
		
		// Only the map's keys are shown, joined in the key set's iteration order, e.g. "Mon - Wed
		// - Fri".
		Set<String> days = item.getDaysOfWeekString().keySet();
		String[] dayNames = days.toArray(new String[days.size()]);

		holder.enrollmentDaysOfWeek.setText(StringUtil.join(dayNames, " - "));
	}

	private boolean isRowEnabled(ClassSchedule item) {
		// Null or false both disable the row; only an explicit TRUE enables it.
		return Boolean.TRUE.equals(item.getIsAvailable());
	};

	private class EnrollmentHolder {
		TextView enrollmentName;
		TextView enrollmentDateRange;
		TextView enrollmentTime;
		TextView enrollmentDaysOfWeek;
		View row;
	}

}
