/*
 * Stand-in for OnWheelChangedListener of android-wheel (kankan.wheel.widget), which is not served
 * here. A small working replacement written for this project.
 */
package kankan.wheel.widget;

/**
 * Told when the current item of a wheel changes.
 */
public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
