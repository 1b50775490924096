/*
 * Hosts a CalendarView in an AlertDialog and acts as its day-picked listener. A tap on a day is
 * forwarded to the OnDateSetListener, if there is one, and then closes the dialog. The only button
 * is cancel, which closes the dialog without reporting.
 */
package com.weldaza.fma.views.widgets.calendarview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog with a CalendarView: tapping a day sets the date and closes it.
 */
public class CalendarDatePickerDialog extends AlertDialog implements CalendarView.OnDayPickedListener {

	/**
	 * Told the date picked; the month is 0-based.
	 */
	public interface OnDateSetListener {
		void onDateSet(CalendarView view, int year, int monthOfYear, int dayOfMonth);
	}

	private final OnDateSetListener listener;
	private final CalendarView calendarView;

	/**
	 * Opens on the given date (month 0-based).
	 */
	public CalendarDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear,
			int dayOfMonth) {
		super(context);
		this.listener = listener;
		calendarView = new CalendarView(context);
		calendarView.setDate(year, monthOfYear, dayOfMonth);
		calendarView.setOnDayPickedListener(this);
		setView(calendarView);
		// The cast selects the setButton overload that takes a click listener; with null, the
		// button only closes the dialog.
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
				(DialogInterface.OnClickListener) null);
	}

	@Override
	public void onDayPicked(CalendarView view, int year, int monthOfYear, int dayOfMonth) {
		if (listener != null) {
			listener.onDateSet(view, year, monthOfYear, dayOfMonth);
		}
		// Dismisses even when there is no listener, so picking a day always ends the dialog.
		dismiss();
	}

	public CalendarView getCalendarView() {
		return calendarView;
	}
}
