/*
 * Reads the free time blocks of a bookable items answer and turns each one into bookable times.
 * readResultChild reads the children of each ScheduleItem into a block and passes it to addTimes,
 * which either keeps the block or adds its cut times to the response. After each ScheduleItems
 * element the whole list is sorted. The smartBooking flag is fixed when getParser creates the
 * parser, and it picks the step between the starts of the times.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetBookableItemsResponse;
import com.weldaza.fma.model.ScheduleItem;

import org.xmlpull.v1.XmlPullParser;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Reads GetBookableItemsResult/ScheduleItems/ScheduleItem, each a block of a staff member's free
 * time, and cuts every block into bookable times of the session type's length. With smart booking
 * the times follow each other from the block's start, so no gaps are left between appointments;
 * without it a time starts every 15 minutes where the whole session fits. A block without a length
 * stays one item. The times are listed by start.
 */
public class GetBookableItemsResponseParser extends BaseResponseParser<GetBookableItemsResponse> {

	private static final long MINUTE_MILLIS = 60 * 1000L;
	private static final int FREE_START_STEP_MINUTES = 15;

	private final boolean smartBooking;

	private GetBookableItemsResponseParser(boolean smartBooking) {
		super("GetBookableItemsResult");
		this.smartBooking = smartBooking;
	}

	public static GetBookableItemsResponseParser getParser(boolean apptEnableSmartBooking) {
		return new GetBookableItemsResponseParser(apptEnableSmartBooking);
	}

	@Override
	protected GetBookableItemsResponse newResponse() {
		return new GetBookableItemsResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, GetBookableItemsResponse response)
			throws Exception {
		if (!"ScheduleItems".equals(name)) {
			skip(parser);
			return;
		}
		while (nextChild(parser)) {
			// The block is only a holder: when it can be cut, just its times reach the response
			// and the block itself is dropped.
			ScheduleItem block = new ScheduleItem();
			while (nextChild(parser)) {
				String child = parser.getName();
				if ("StartDateTime".equals(child)) {
					block.setStartDateTime(readDate(parser));
				} else if ("EndDateTime".equals(child)) {
					block.setEndDateTime(readDate(parser));
				} else if ("Staff".equals(child)) {
					block.setStaff(readStaff(parser));
				} else if ("SessionType".equals(child)) {
					block.setSessionType(readSessionType(parser));
				} else if ("Location".equals(child)) {
					block.setLocation(readLocation(parser));
				} else {
					skip(parser);
				}
			}
			addTimes(block, response);
		}
		// Sorting is stable, so times at the same start keep the order of their staff's blocks.
		Collections.sort(response.getScheduleItems(), new Comparator<ScheduleItem>() {
			@Override
			public int compare(ScheduleItem lhs, ScheduleItem rhs) {
				// A missing start counts as Long.MIN_VALUE, so such items sort first. The values
				// are compared, not subtracted, so that value can't overflow the result.
				long left = lhs.getStartDateTime() == null ? Long.MIN_VALUE : lhs.getStartDateTime().getTime();
				long right = rhs.getStartDateTime() == null ? Long.MIN_VALUE : rhs.getStartDateTime().getTime();
				return left < right ? -1 : (left == right ? 0 : 1);
			}
		});
	}

	private void addTimes(ScheduleItem block, GetBookableItemsResponse response) {
		Integer length = block.getSessionType() == null ? null : block.getSessionType().getDefaultTimeLength();
		// No session type, a missing, zero or negative length, or a missing start or end leaves
		// the block as a single item.
		if (length == null || length <= 0 || block.getStartDateTime() == null || block.getEndDateTime() == null) {
			response.getScheduleItems().add(block);
			return;
		}
		// For a block from 9:00 to 10:00 with length 45: smart booking steps 45 minutes and gives
		// only 9:00–9:45, because 9:45 + 45 goes past 10:00; otherwise the step is 15 minutes and
		// gives 9:00–9:45 and 9:15–10:00, and stops at 9:30 because 10:15 is past the end.
		long duration = length * MINUTE_MILLIS;
		long step = smartBooking ? duration : FREE_START_STEP_MINUTES * MINUTE_MILLIS;
		long end = block.getEndDateTime().getTime();
		// A time must end by the block's end, so a block shorter than one session adds no item at
		// all.
		for (long start = block.getStartDateTime().getTime(); start + duration <= end; start += step) {
			ScheduleItem item = new ScheduleItem();
			item.setStartDateTime(new Date(start));
			item.setEndDateTime(new Date(start + duration));
			item.setStaff(block.getStaff());
			item.setSessionType(block.getSessionType());
			item.setLocation(block.getLocation());
			response.getScheduleItems().add(item);
		}
	}
}
