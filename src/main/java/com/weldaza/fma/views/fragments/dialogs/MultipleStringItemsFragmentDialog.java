/*
 * Shows a multi-choice list and reports the ticks only when the user presses OK. The fragment
 * keeps the caller's checked array and works on a copy while the dialog is open: each tap changes
 * the copy, OK copies it back into checked and passes that array to the listener, and cancel
 * leaves checked as it was. After recreation, the array is read back from saved state, or from the
 * arguments if nothing was saved.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.weldaza.fma.R;

/**
 * A list of items with check boxes. OK keeps the ticks and hands them to the listener; cancel
 * drops the changes.
 */
public class MultipleStringItemsFragmentDialog extends DialogFragment {

	/**
	 * Told the items and, for each, whether it is ticked, when the user presses OK.
	 */
	public interface OnMultipleStringItemsFragmentDialogListener {
		void onPositiveClickFragmentDialog(String[] items, boolean[] selectedPositions);
	}

	private static final String ARG_TITLE = "MultipleStringItemsFragmentDialog.ARG_TITLE";
	private static final String ARG_ITEMS = "MultipleStringItemsFragmentDialog.ARG_ITEMS";
	private static final String ARG_CHECKED = "MultipleStringItemsFragmentDialog.ARG_CHECKED";

	private OnMultipleStringItemsFragmentDialogListener listener;

	/**
	 * The ticks the dialog shows; OK writes the new ticks into this array, which is the checked
	 * array given to newInstance and the one given to the listener.
	 */
	private boolean[] checked;

	/**
	 * @param checked one entry per item: whether it starts ticked
	 */
	public static DialogFragment newInstance(int titleResId, String[] items, boolean[] checked,
			OnMultipleStringItemsFragmentDialogListener listener) {
		// Items and ticks must line up, because the dialog gives each item the tick at the same
		// index.
		if (checked.length != items.length) {
			throw new IllegalArgumentException("One checked entry per item is needed");
		}
		MultipleStringItemsFragmentDialog fragment = new MultipleStringItemsFragmentDialog();
		fragment.listener = listener;
		// Stores the same array object, not a copy, so OK's writes reach the caller's array.
		fragment.checked = checked;
		Bundle args = new Bundle();
		args.putInt(ARG_TITLE, titleResId);
		args.putStringArray(ARG_ITEMS, items);
		// The starting ticks also go into the arguments, for a fragment rebuilt without saved
		// state.
		args.putBooleanArray(ARG_CHECKED, checked);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final String[] items = args.getStringArray(ARG_ITEMS);
		// null only when the fragment was rebuilt by the system, since newInstance always sets
		// checked.
		if (checked == null) {
			// Recreated: the ticks come back from the saved state or the arguments.
			boolean[] saved = savedInstanceState != null ? savedInstanceState.getBooleanArray(ARG_CHECKED) : null;
			checked = saved != null ? saved : args.getBooleanArray(ARG_CHECKED);
		}
		// Taps change only this copy, so cancel discards them.
		final boolean[] ticks = checked.clone();
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getInt(ARG_TITLE))
				.setMultiChoiceItems(items, ticks, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						ticks[which] = isChecked;
					}
				})
				.setPositiveButton(R.string.dialog_ok_button_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Writes the ticks into the existing array instead of replacing it, so the
						// caller's reference stays current.
						System.arraycopy(ticks, 0, checked, 0, checked.length);
						if (listener != null) {
							listener.onPositiveClickFragmentDialog(items, checked);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves only the ticks confirmed with OK; taps not yet confirmed live in the local copy
		// and are not saved.
		outState.putBooleanArray(ARG_CHECKED, checked);
	}
}
