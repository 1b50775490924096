/*
 * Keeps only the first class schedule of a class schedules answer in a GetClassScheduleResponse,
 * reading it with readClassSchedule and skipping every later one and every other result child.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetClassScheduleResponse;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the first GetClassSchedulesResult/ClassSchedules/ClassSchedule.
 */
public class GetClassScheduleResponseParser extends BaseResponseParser<GetClassScheduleResponse> {

	private GetClassScheduleResponseParser() {
		super("GetClassSchedulesResult");
	}

	public static GetClassScheduleResponseParser getParser() {
		return new GetClassScheduleResponseParser();
	}

	@Override
	protected GetClassScheduleResponse newResponse() {
		return new GetClassScheduleResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, GetClassScheduleResponse response)
			throws Exception {
		if (!"ClassSchedules".equals(name)) {
			skip(parser);
			return;
		}
		while (nextChild(parser)) {
			// Once the first schedule is set, every later sibling is skipped whole, which also
			// keeps the parser aligned for nextChild.
			if (response.getClassSchedule() == null) {
				response.setClassSchedule(readClassSchedule(parser, null));
			} else {
				skip(parser);
			}
		}
	}
}
