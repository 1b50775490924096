/*
 * Turns the answer to enrolling clients into an AddClientsToEnrollmentsResponse.
 * BaseResponseParser.parse handles the shared status fields and passes the rest here, where each
 * child of Enrollments is read as a class schedule and added as one item with the error code and
 * messages found inside it.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.model.ClassSchedule;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads AddClientsToEnrollmentsResult/Enrollments/ClassSchedule, each with its own error when it
 * failed.
 */
public class AddClientsToEnrollmentsResponseParser extends BaseResponseParser<AddClientsToEnrollmentsResponse> {

	private AddClientsToEnrollmentsResponseParser() {
		super("AddClientsToEnrollmentsResult");
	}

	public static AddClientsToEnrollmentsResponseParser getParser() {
		return new AddClientsToEnrollmentsResponseParser();
	}

	@Override
	protected AddClientsToEnrollmentsResponse newResponse() {
		return new AddClientsToEnrollmentsResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, AddClientsToEnrollmentsResponse response)
			throws Exception {
		if (!"Enrollments".equals(name)) {
			skip(parser);
			return;
		}
		while (nextChild(parser)) {
			// A new ItemError for each enrollment, so a failed enrollment's error never sticks to
			// the next one; a successful one adds null code and messages.
			ItemError error = new ItemError();
			ClassSchedule enrollment = readClassSchedule(parser, error);
			response.addItem(enrollment, error.errorCode, error.messages);
		}
	}
}
