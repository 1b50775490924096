/*
 * Builds a dialog of two side-by-side wheels from string resources and reports the pair of current
 * values to a listener on every change. The wheel positions live in amountIndex and kindIndex:
 * onCreate restores them, onCreateDialog starts the wheels at them, the shared change listener
 * updates them, and onSaveInstanceState stores them, so recreation keeps the selection. OK only
 * closes the dialog, because the values were already reported while the wheels turned.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.weldaza.fma.R;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Two wheels to choose how often a reservation repeats: an amount (R.array.every_amount) and a
 * kind (R.array.every_types, weeks or months). Each turn of either wheel tells the listener both.
 */
public class EveryMonthWeekWheelDialogFragment extends DialogFragment {

	/**
	 * Told the chosen kind (an every_types entry) and amount (an every_amount entry, an integer
	 * string) when either wheel turns.
	 */
	public interface OnEveryMonthWeekValueWheelChangedListener {
		void onSingleValueChanged(WheelView wheel, String kind, String value);
	}

	/**
	 * Holds a string resource id for the dialog title.
	 */
	private static final String ARG_TITLE = "EveryMonthWeekWheelDialogFragment.ARG_TITLE";
	private static final String STATE_AMOUNT = "EveryMonthWeekWheelDialogFragment.STATE_AMOUNT";
	private static final String STATE_KIND = "EveryMonthWeekWheelDialogFragment.STATE_KIND";

	/**
	 * Set only by newInstance. When it is null, the wheels still turn but nobody is told.
	 */
	private OnEveryMonthWeekValueWheelChangedListener listener;

	/**
	 * The wheels' positions, kept while the fragment is shown again.
	 */
	private int amountIndex;
	private int kindIndex;

	public static DialogFragment newInstance(int titleResId, OnEveryMonthWeekValueWheelChangedListener listener) {
		EveryMonthWeekWheelDialogFragment fragment = new EveryMonthWeekWheelDialogFragment();
		fragment.listener = listener;
		Bundle args = new Bundle();
		args.putInt(ARG_TITLE, titleResId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Without saved state, both wheels start at index 0, the first entry of each array.
			amountIndex = savedInstanceState.getInt(STATE_AMOUNT);
			kindIndex = savedInstanceState.getInt(STATE_KIND);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Both arrays are captured by the change listener, which indexes them by wheel position.
		final String[] amounts = getResources().getStringArray(R.array.every_amount);
		final String[] kinds = getResources().getStringArray(R.array.every_types);

		final WheelView amountWheel = new WheelView(getActivity());
		amountWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), amounts));
		amountWheel.setCurrentItem(amountIndex);
		final WheelView kindWheel = new WheelView(getActivity());
		kindWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), kinds));
		kindWheel.setCurrentItem(kindIndex);

		OnWheelChangedListener changedListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Reads both wheels, whichever one turned, so the listener always gets a full
				// pair. For example, with the amount wheel on its third entry and the kind wheel
				// on its second, the listener gets kinds[1] and amounts[2].
				amountIndex = amountWheel.getCurrentItem();
				kindIndex = kindWheel.getCurrentItem();
				if (listener != null) {
					listener.onSingleValueChanged(wheel, kinds[kindIndex], amounts[amountIndex]);
				}
			}
		};
		// One listener serves both wheels, since it reads both positions anyway.
		amountWheel.addChangingListener(changedListener);
		kindWheel.addChangingListener(changedListener);

		LinearLayout wheels = new LinearLayout(getActivity());
		wheels.setOrientation(LinearLayout.HORIZONTAL);
		wheels.setGravity(Gravity.CENTER);
		wheels.addView(amountWheel);
		wheels.addView(kindWheel);

		// The positive button has no handler, so pressing it only dismisses the dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getInt(ARG_TITLE))
				.setView(wheels)
				.setPositiveButton(R.string.dialog_ok_button_text, null)
				.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_AMOUNT, amountIndex);
		outState.putInt(STATE_KIND, kindIndex);
	}
}
