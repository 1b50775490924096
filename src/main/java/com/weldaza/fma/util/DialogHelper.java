/*
 * Groups the dialogs a screen needs around one Activity. The instance methods share the
 * progressDialog field: showModalProgressDialog creates or relabels it, and
 * hideModalProgressDialog closes and clears it, so each show should be paired with a hide. Alerts
 * and info messages go through showMessageDialog, while the expiry picker builds its own month and
 * year view. The static helpers take their own Context or activity and keep no state here;
 * showDoNotShowAgainDialog stores its choice in the default shared preferences.
 */
package com.weldaza.fma.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.weldaza.fma.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * The progress, alert and picker dialogs of a screen.
 */
public class DialogHelper {

	/**
	 * How many years ahead the card expiry picker offers.
	 */
	private static final int EXP_DATE_YEARS = 20;

	/**
	 * Every instance dialog is built on this activity, and strings and display metrics are read
	 * from it.
	 */
	private final Activity activity;
	/**
	 * Non-null between a show and the next hide, which lets a second show reuse the dialog on
	 * screen instead of stacking another one.
	 */
	private ProgressDialog progressDialog;

	public DialogHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the loading message until hideModalProgressDialog; the user cannot close it.
	 */
	public void showModalProgressDialog() {
		showModalProgressDialog(R.string.progress_dialog_loading_message);
	}

	/**
	 * As showModalProgressDialog(), with the message given; a dialog already shown takes the new
	 * message.
	 */
	public void showModalProgressDialog(int messageResId) {
		String message = activity.getString(messageResId);
		// The dialog is reused only while it is showing; one that was closed some other way is
		// replaced by a new dialog.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setMessage(message);
			return;
		}
		progressDialog = new ProgressDialog(activity);
		// An indeterminate spinner with no progress value; setCancelable(false) stops the back key
		// from closing it, so only hideModalProgressDialog does.
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	/**
	 * Closes the progress dialog; does nothing when none is shown.
	 */
	public void hideModalProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				try {
					// The exception is swallowed so that hiding never fails for the caller.
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					// The window went away with its activity.
				}
			}
			// Cleared even when the dialog was not showing, so the next show always builds a fresh
			// one.
			progressDialog = null;
		}
	}

	/**
	 * These overloads fill in string resources and a null listener, and they all end in
	 * showMessageDialog with the alert icon.
	 */
	public void showAlertDialog(int titleResId, int messageResId) {
		showAlertDialog(titleResId, messageResId, null);
	}

	public void showAlertDialog(int titleResId, int messageResId, DialogInterface.OnDismissListener listener) {
		showAlertDialog(activity.getString(titleResId), activity.getString(messageResId), listener);
	}

	public void showAlertDialog(String title, String message) {
		showAlertDialog(title, message, null);
	}

	/**
	 * An alert with an OK button; an empty title shows none. The listener, if any, is told when the
	 * alert closes.
	 */
	public void showAlertDialog(String title, String message, DialogInterface.OnDismissListener listener) {
		showMessageDialog(android.R.drawable.ic_dialog_alert, title, message, listener);
	}

	/**
	 * As showAlertDialog, with the information icon.
	 */
	public void showInfoDialog(String title, String message, DialogInterface.OnDismissListener listener) {
		showMessageDialog(android.R.drawable.ic_dialog_info, title, message, listener);
	}

	/**
	 * Tells that the server could not be reached.
	 */
	public void showConnectionErrorDialog() {
		showAlertDialog(R.string.dialog_error_title, R.string.network_operation_error);
	}

	/**
	 * A month and year picker for a card's expiry, starting at this month. OK gives the listener
	 * the year, the 0-based month and today's day of the month; there is no DatePicker, so its
	 * view argument is null.
	 */
	public void showExpDatePickerDialog(int titleResId, final DatePickerDialog.OnDateSetListener listener) {
		// Read once, so both pickers start from this moment.
		final Calendar today = Calendar.getInstance();
		final int firstYear = today.get(Calendar.YEAR);

		final NumberPicker monthPicker = new NumberPicker(activity);
		String[] months = new String[12];
		for (int i = 0; i < months.length; i++) {
			// Labels run from "01" to "12"; Locale.US keeps ASCII digits whatever the default
			// locale is.
			months[i] = String.format(Locale.US, "%02d", i + 1);
		}
		// Values stay between 0 and 11, matching Calendar.MONTH and the 0-based month of
		// OnDateSetListener; only the labels are 1-based, so value 0 shows "01".
		monthPicker.setMinValue(0);
		monthPicker.setMaxValue(11);
		monthPicker.setDisplayedValues(months);
		monthPicker.setValue(today.get(Calendar.MONTH));
		// Blocks focus on the picker's inner text field, so the value is chosen by scrolling
		// rather than typed.
		monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		final NumberPicker yearPicker = new NumberPicker(activity);
		// With EXP_DATE_YEARS at 20, the range runs from this year Y through Y+20, which is 21
		// values.
		yearPicker.setMinValue(firstYear);
		yearPicker.setMaxValue(firstYear + EXP_DATE_YEARS);
		yearPicker.setValue(firstYear);
		// Without wrapping, scrolling past Y+20 does not jump back to Y.
		yearPicker.setWrapSelectorWheel(false);
		yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		LinearLayout pickers = new LinearLayout(activity);
		pickers.setOrientation(LinearLayout.HORIZONTAL);
		pickers.setGravity(Gravity.CENTER);
		pickers.addView(monthPicker);
		TextView slash = new TextView(activity);
		slash.setText("/");
		slash.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		// dp turns the 12 into pixels for the screen's density.
		slash.setPadding(dp(12), 0, dp(12), 0);
		pickers.addView(slash);
		pickers.addView(yearPicker);

		new AlertDialog.Builder(activity)
				.setTitle(titleResId)
				.setView(pickers)
				.setPositiveButton(R.string.dialog_ok_button_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The values are read when OK is clicked, and the day comes from a new
						// Calendar created at that moment.
						listener.onDateSet(null, yearPicker.getValue(), monthPicker.getValue(),
								Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Shows a message with a "don't show again" check box, unless the box was ticked before under
	 * prefKey: then nothing is shown and the listener gets onDismiss(null) at once. Otherwise the
	 * listener gets the dialog when it closes, after the box's state is stored.
	 */
	public static void showDoNotShowAgainDialog(Context context, int titleResId, int messageResId,
			final String prefKey, final DialogInterface.OnDismissListener listener) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored true means the box was ticked earlier. A missing key reads as false, so the
		// first call always shows the dialog.
		if (preferences.getBoolean(prefKey, false)) {
			if (listener != null) {
				listener.onDismiss(null);
			}
			return;
		}

		// 16dp in pixels, applied to the top and both sides; the bottom padding is 0.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				context.getResources().getDisplayMetrics());
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, 0);
		TextView message = new TextView(context);
		message.setText(messageResId);
		content.addView(message);
		final CheckBox doNotShowAgain = new CheckBox(context);
		doNotShowAgain.setText(R.string.dialog_do_not_show_again);
		content.addView(doNotShowAgain);

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(titleResId)
				.setView(content)
				.setPositiveButton(R.string.dialog_ok_button_text, null)
				.create();
		// Set on the dialog rather than on the OK button, so closing it with the back key also
		// stores the box state and calls the listener.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (doNotShowAgain.isChecked()) {
					// commit writes synchronously before the listener runs, so the listener
					// already sees the stored choice.
					preferences.edit().putBoolean(prefKey, true).commit();
				}
				if (listener != null) {
					listener.onDismiss(dialog);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Shows the dialog fragment, unless it is already shown.
	 */
	public static void showFragmentDialog(FragmentActivity activity, DialogFragment dialogFragment) {
		// isAdded is true once the fragment is attached, so a repeated call does not show a second
		// copy.
		if (dialogFragment.isAdded()) {
			return;
		}
		// The class's simple name serves as the fragment tag.
		dialogFragment.show(activity.getSupportFragmentManager(), dialogFragment.getClass().getSimpleName());
	}

	private void showMessageDialog(int iconResId, String title, String message,
			DialogInterface.OnDismissListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setIcon(iconResId)
				.setMessage(message)
				.setPositiveButton(R.string.dialog_ok_button_text, null);
		// Both null and "" leave the title out.
		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		AlertDialog dialog = builder.create();
		// A null listener is allowed and simply means there is no callback.
		dialog.setOnDismissListener(listener);
		dialog.show();
	}

	private int dp(int value) {
		// applyDimension returns a float that the cast truncates: 12dp at density 1.5 is 18
		// pixels, and at a density of about 1.33 it comes to just under 16, giving 15.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				activity.getResources().getDisplayMetrics());
	}
}
