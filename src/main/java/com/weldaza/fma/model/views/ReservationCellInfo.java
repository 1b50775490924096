/*
 * Holds one form row's title and chosen text, both set through setters.
 */
package com.weldaza.fma.model.views;

/**
 * One row of the recurring-booking form: a title, the chosen value and an arrow. The arrow shows on
 * every row; no caller asks otherwise.
 */
public class ReservationCellInfo {

	private String title;
	private String text;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Ignores all state and returns true for every instance.
	 */
	public boolean isShowArrow() {
		return true;
	}
}
