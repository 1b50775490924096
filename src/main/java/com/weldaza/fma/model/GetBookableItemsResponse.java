/*
 * Carries the bookable times in a final list that starts empty, so it is never null, and is filled
 * through the getter.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookable appointment times of a session type.
 */
public class GetBookableItemsResponse extends BaseResponse {

	private final List<ScheduleItem> scheduleItems = new ArrayList<ScheduleItem>();

	public List<ScheduleItem> getScheduleItems() {
		return scheduleItems;
	}
}
