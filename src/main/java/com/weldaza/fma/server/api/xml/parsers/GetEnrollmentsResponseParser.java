/*
 * Collects every child of Enrollments into the enrollment list of a GetEnrollmentsResponse, in
 * document order, and skips the result's other children.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetEnrollmentsResponse;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads GetEnrollmentsResult/Enrollments/ClassSchedule.
 */
public class GetEnrollmentsResponseParser extends BaseResponseParser<GetEnrollmentsResponse> {

	private GetEnrollmentsResponseParser() {
		super("GetEnrollmentsResult");
	}

	public static GetEnrollmentsResponseParser getParser() {
		return new GetEnrollmentsResponseParser();
	}

	@Override
	protected GetEnrollmentsResponse newResponse() {
		return new GetEnrollmentsResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, GetEnrollmentsResponse response)
			throws Exception {
		if (!"Enrollments".equals(name)) {
			skip(parser);
			return;
		}
		while (nextChild(parser)) {
			// Each child is read by readClassSchedule whatever its tag name, so every entry under
			// Enrollments becomes one list item.
			response.getEnrollments().add(readClassSchedule(parser, null));
		}
	}
}
