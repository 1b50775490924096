/*
 * Draws a month grid itself and turns taps into month moves or day picks. Two calendars hold the
 * state: selected is the chosen day, and shownMonth is the first day of the month on screen, which
 * can differ from selected after the arrows are used. onDraw and onTap share the same layout
 * arithmetic: a header row, a weekday row, and six equal week rows across seven equal columns,
 * with the month's first day placed by firstColumn according to the locale's first day of the
 * week. A day pick updates both calendars through setDate before the listener is told.
 */
package com.weldaza.fma.views.widgets.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * One month's days in a grid under a header with the month's name and arrows to the months
 * before and after. Tapping a day of the month picks it.
 */
public class CalendarView extends View {

	/**
	 * Told when the user picks a day; the month is 0-based.
	 */
	public interface OnDayPickedListener {
		void onDayPicked(CalendarView view, int year, int monthOfYear, int dayOfMonth);
	}

	/**
	 * Six rows fit any month. A 31-day month starting in the last column fills 6 + 31 = 37 cells,
	 * which is six rows of seven.
	 */
	private static final int WEEKS = 6;
	private static final int DAYS_IN_WEEK = 7;
	private static final int SELECTED_COLOR = 0xFF33B5E5;
	private static final int TODAY_COLOR = 0xFF0099CC;

	/**
	 * Always the first day of the shown month at midnight, because setDate clears it before
	 * setting it.
	 */
	private final Calendar shownMonth = Calendar.getInstance();
	private final Calendar selected = Calendar.getInstance();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Indexed by Calendar.DAY_OF_WEEK values 1 to 7; index 0 is not used.
	 */
	private final String[] weekdayNames = DateFormatSymbols.getInstance().getShortWeekdays();
	private final float headerHeight;
	private final float weekdayRowHeight;
	private final float rowHeight;
	private OnDayPickedListener onDayPickedListener;

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerHeight = dp(48);
		weekdayRowHeight = dp(24);
		rowHeight = dp(40);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				getResources().getDisplayMetrics()));
		selectedPaint.setColor(SELECTED_COLOR);
		setClickable(true);
		// Starts on today, the date selected got from Calendar.getInstance.
		setDate(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Selects the day and shows its month; the month is 0-based.
	 */
	public void setDate(int year, int monthOfYear, int dayOfMonth) {
		// Clearing first drops the time of day. Calendar normalizes out-of-range values; for
		// example, day 32 of January becomes 1 February.
		selected.clear();
		selected.set(year, monthOfYear, dayOfMonth);
		shownMonth.clear();
		// The month is read back from selected, so a normalized date shows its real month.
		shownMonth.set(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), 1);
		invalidate();
	}

	public int getYear() {
		return selected.get(Calendar.YEAR);
	}

	public int getMonth() {
		return selected.get(Calendar.MONTH);
	}

	public int getDayOfMonth() {
		return selected.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Shows the month before (-1) or after (1) the one shown; the selection stays.
	 */
	public void moveMonth(int months) {
		// Month arithmetic rolls over years; adding 1 to December shows January of the next year.
		// The day stays 1, so moving never clips at a month end.
		shownMonth.add(Calendar.MONTH, months);
		invalidate();
	}

	public void setOnDayPickedListener(OnDayPickedListener listener) {
		onDayPickedListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 320 dp wide. resolveSize lets the parent's exact or at-most size override the
		// requested sizes.
		int width = resolveSize((int) dp(320), widthMeasureSpec);
		// The full grid height: 48 + 24 + 6 × 40 = 312 dp.
		int height = resolveSize((int) (headerHeight + weekdayRowHeight + WEEKS * rowHeight), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Columns share the width equally, and onTap computes the same cellWidth.
		float cellWidth = getWidth() / (float) DAYS_IN_WEEK;
		// Added to a row's center y, this gives the baseline that centers the text between its
		// ascent and descent. The ascent is negative, which is why the sum is negated.
		float textOffset = -(textPaint.ascent() + textPaint.descent()) / 2;

		// Header: arrows and the month's name.
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor(Color.DKGRAY);
		float headerY = headerHeight / 2 + textOffset;
		// The arrows sit at the centers of the first and last header columns, matching the tap
		// zones in onTap.
		canvas.drawText("\u2039", cellWidth / 2, headerY, textPaint);
		canvas.drawText("\u203A", getWidth() - cellWidth / 2, headerY, textPaint);
		canvas.drawText(new SimpleDateFormat("MMMM yyyy").format(shownMonth.getTime()), getWidth() / 2f, headerY, textPaint);

		// Weekday names, starting at the locale's first day of the week.
		textPaint.setTypeface(Typeface.DEFAULT);
		textPaint.setColor(Color.GRAY);
		float weekdayY = headerHeight + weekdayRowHeight / 2 + textOffset;
		for (int column = 0; column < DAYS_IN_WEEK; column++) {
			canvas.drawText(weekdayNames[dayOfWeekAt(column)], cellWidth * (column + 0.5f), weekdayY, textPaint);
		}

		// Days.
		Calendar today = Calendar.getInstance();
		// Day d goes to cell firstColumn + d - 1, in row cell / 7 and column cell % 7. For
		// example, with a first column of 3, day 10 is cell 12: row 1, column 5.
		int daysInMonth = shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		int firstColumn = firstColumn();
		for (int day = 1; day <= daysInMonth; day++) {
			int cell = firstColumn + day - 1;
			float centerX = cellWidth * (cell % DAYS_IN_WEEK + 0.5f);
			float centerY = headerHeight + weekdayRowHeight + rowHeight * (cell / DAYS_IN_WEEK + 0.5f);
			// Selection and today are marked only when they fall in the shown month.
			boolean isSelected = isShownMonth(selected) && selected.get(Calendar.DAY_OF_MONTH) == day;
			boolean isToday = isShownMonth(today) && today.get(Calendar.DAY_OF_MONTH) == day;
			if (isSelected) {
				// A radius of 0.42 of the smaller cell side keeps the circle inside its cell.
				canvas.drawCircle(centerX, centerY, Math.min(cellWidth, rowHeight) * 0.42f, selectedPaint);
			}
			textPaint.setColor(isSelected ? Color.WHITE : isToday ? TODAY_COLOR : Color.BLACK);
			textPaint.setTypeface(isToday ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			canvas.drawText(String.valueOf(day), centerX, centerY + textOffset, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning true for the down event is what makes the following up event arrive here.
			return true;
		case MotionEvent.ACTION_UP:
			onTap(event.getX(), event.getY());
			// performClick runs the view's standard click handling after the tap, such as
			// accessibility events and any OnClickListener.
			performClick();
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/**
	 * An arrow moves a month; a day of the shown month is picked.
	 */
	private void onTap(float x, float y) {
		float cellWidth = getWidth() / (float) DAYS_IN_WEEK;
		// Taps in the middle of the header do nothing.
		if (y < headerHeight) {
			if (x < cellWidth) {
				moveMonth(-1);
			} else if (x > getWidth() - cellWidth) {
				moveMonth(1);
			}
			return;
		}
		float gridTop = headerHeight + weekdayRowHeight;
		// Taps on the weekday row are ignored.
		if (y < gridTop) {
			return;
		}
		int row = (int) ((y - gridTop) / rowHeight);
		// Clamped so that a tap on the right edge, where x / cellWidth reaches 7, stays in the
		// last column.
		int column = Math.min((int) (x / cellWidth), DAYS_IN_WEEK - 1);
		// The inverse of onDraw's layout. For example, with a first column of 3, row 1 and column
		// 5 give 1 × 7 + 5 - 3 + 1 = 10.
		int day = row * DAYS_IN_WEEK + column - firstColumn() + 1;
		// Blank cells before day 1 or after the month's last day, and rows below the sixth, pick
		// nothing.
		if (row >= WEEKS || day < 1 || day > shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			return;
		}
		// Picks the day in the shown month, which may differ from the previously selected month.
		setDate(shownMonth.get(Calendar.YEAR), shownMonth.get(Calendar.MONTH), day);
		if (onDayPickedListener != null) {
			onDayPickedListener.onDayPicked(this, getYear(), getMonth(), getDayOfMonth());
		}
	}

	/**
	 * The column of the shown month's first day.
	 */
	private int firstColumn() {
		int firstDayOfWeek = shownMonth.getFirstDayOfWeek();
		// For example, a month starting on Wednesday (4) with Sunday first (1) gives (4 - 1 + 7) %
		// 7 = 3; with Monday first (2) it gives 2. Adding 7 keeps the result non-negative.
		return (shownMonth.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + DAYS_IN_WEEK) % DAYS_IN_WEEK;
	}

	/**
	 * The Calendar.DAY_OF_WEEK value shown in the column.
	 */
	private int dayOfWeekAt(int column) {
		// For example, with Monday (2) as the first day, column 0 gives 2 and column 6 gives (1 +
		// 6) % 7 + 1 = 1, which is Sunday.
		return (shownMonth.getFirstDayOfWeek() - 1 + column) % DAYS_IN_WEEK + 1;
	}

	private boolean isShownMonth(Calendar calendar) {
		return calendar.get(Calendar.YEAR) == shownMonth.get(Calendar.YEAR)
				&& calendar.get(Calendar.MONTH) == shownMonth.get(Calendar.MONTH);
	}

	/**
	 * Converts dp to pixels with the display's density.
	 */
	private float dp(int value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
