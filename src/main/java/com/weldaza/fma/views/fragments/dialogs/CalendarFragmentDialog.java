/*
 * Wraps CalendarDatePickerDialog in a DialogFragment. newInstance stores the starting date in the
 * arguments and the listener in a field, and onCreateDialog builds the picker from both.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.weldaza.fma.views.widgets.calendarview.CalendarDatePickerDialog;

/**
 * A date picker with a month calendar, as a dialog fragment.
 */
public class CalendarFragmentDialog extends DialogFragment {

	private static final String ARG_YEAR = "CalendarFragmentDialog.ARG_YEAR";
	private static final String ARG_MONTH = "CalendarFragmentDialog.ARG_MONTH";
	private static final String ARG_DAY_OF_MONTH = "CalendarFragmentDialog.ARG_DAY_OF_MONTH";

	/**
	 * Kept in a field rather than in the arguments. When it is null, the picker reports the chosen
	 * day to no one.
	 */
	private CalendarDatePickerDialog.OnDateSetListener listener;

	/**
	 * Opens on the given date; the month is 0-based, as Calendar.MONTH.
	 */
	public static DialogFragment newInstance(CalendarDatePickerDialog.OnDateSetListener listener,
			int year, int month, int dayOfMonth) {
		CalendarFragmentDialog fragment = new CalendarFragmentDialog();
		fragment.listener = listener;
		Bundle args = new Bundle();
		args.putInt(ARG_YEAR, year);
		args.putInt(ARG_MONTH, month);
		args.putInt(ARG_DAY_OF_MONTH, dayOfMonth);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The arguments hold the date exactly as newInstance received it, so the month stays
		// 0-based.
		return new CalendarDatePickerDialog(getActivity(), listener,
				args.getInt(ARG_YEAR), args.getInt(ARG_MONTH), args.getInt(ARG_DAY_OF_MONTH));
	}
}
