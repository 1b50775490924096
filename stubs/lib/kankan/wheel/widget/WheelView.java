/*
 * Stand-in for WheelView of android-wheel (kankan.wheel.widget), which is not served here. A small
 * working replacement written for this project: a wheel picker built on android.widget.NumberPicker.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel that shows the items of its adapter; the current item is the one in the middle.
 */
public class WheelView extends NumberPicker {

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The items are picked by turning the wheel, not typed.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setWrapSelectorWheel(false);
		super.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				notifyChangingListeners(oldVal, newVal);
			}
		});
	}

	/**
	 * Shows the adapter's items; the current item becomes the first one.
	 */
	public void setViewAdapter(ArrayWheelAdapter<?> viewAdapter) {
		int count = viewAdapter.getItemsCount();
		String[] texts = new String[Math.max(count, 1)];
		texts[0] = "";
		for (int i = 0; i < count; i++) {
			texts[i] = String.valueOf(viewAdapter.getItemText(i));
		}
		// The shown values must never be fewer than the range, so they go first when shrinking.
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(texts.length - 1);
		setDisplayedValues(texts);
		setValue(0);
		setWrapSelectorWheel(false);
	}

	public int getCurrentItem() {
		return getValue();
	}

	/**
	 * Moves the wheel to the item and tells the changing listeners when it moved.
	 */
	public void setCurrentItem(int index) {
		int old = getValue();
		// NumberPicker clamps an index outside the items to the first or last item here, while
		// android-wheel's setCurrentItem leaves a wheel that does not wrap where it was.
		setValue(index);
		int current = getValue();
		if (current != old) {
			notifyChangingListeners(old, current);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	protected void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, oldValue, newValue);
		}
	}
}
