/*
 * Turns the answer to adding or updating appointments into an AddOrUpdateAppointmentsResponse.
 * BaseResponseParser.parse handles the shared status fields, and this parser reads each child of
 * Appointments as an appointment and adds it as one item with its own error code and messages.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.AddOrUpdateAppointmentsResponse;
import com.weldaza.fma.model.Appointment;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads AddOrUpdateAppointmentsResult/Appointments/Appointment, each with its own error when it
 * failed.
 */
public class AddOrUpdateAppointmentsResponseParser extends BaseResponseParser<AddOrUpdateAppointmentsResponse> {

	private AddOrUpdateAppointmentsResponseParser() {
		super("AddOrUpdateAppointmentsResult");
	}

	public static AddOrUpdateAppointmentsResponseParser getParser() {
		return new AddOrUpdateAppointmentsResponseParser();
	}

	@Override
	protected AddOrUpdateAppointmentsResponse newResponse() {
		return new AddOrUpdateAppointmentsResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, AddOrUpdateAppointmentsResponse response)
			throws Exception {
		if (!"Appointments".equals(name)) {
			skip(parser);
			return;
		}
		while (nextChild(parser)) {
			// A fresh ItemError for each appointment. The appointment's Status element is taken by
			// readAppointment itself, so only ErrorCode and Messages land here.
			ItemError error = new ItemError();
			Appointment appointment = readAppointment(parser, error);
			response.addItem(appointment, error.errorCode, error.messages);
		}
	}
}
