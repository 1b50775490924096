/*
 * Stand-in for ArrayWheelAdapter of android-wheel (kankan.wheel.widget.adapters), which is not
 * served here. A small working replacement written for this project.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * The items of a wheel, from an array; each is shown as its toString().
 */
public class ArrayWheelAdapter<T> {

	private final T[] items;

	/**
	 * The context is the library's, for adapters that inflate views; text items need none.
	 */
	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	/**
	 * The text of the item, or null for an index outside the items.
	 */
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= items.length) {
			return null;
		}
		T item = items[index];
		// A null item gives the text "null" here, whereas android-wheel's adapter calls toString
		// on it and throws.
		return item instanceof CharSequence ? (CharSequence) item : String.valueOf(item);
	}
}
