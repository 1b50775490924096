/*
 * Reads each child of Visits in a GetClientScheduleResult into a Visit with class ID, name, start
 * and end times, staff and location. Staff and Location are nested elements read by base-class
 * helpers. The Service element is not stored; it only sets the confirmed flag.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.Visit;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads GetClientScheduleResult/Visits/Visit. A visit with a Service (the client service paying
 * for it) is confirmed.
 */
public class GetVisitsResponseParser extends BaseResponseParser<GetVisitsResponse> {

	private GetVisitsResponseParser() {
		super("GetClientScheduleResult");
	}

	public static GetVisitsResponseParser getParser() {
		return new GetVisitsResponseParser();
	}

	@Override
	protected GetVisitsResponse newResponse() {
		return new GetVisitsResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, GetVisitsResponse response) throws Exception {
		if (!"Visits".equals(name)) {
			skip(parser);
			return;
		}
		while (nextChild(parser)) {
			Visit visit = new Visit();
			while (nextChild(parser)) {
				String child = parser.getName();
				if ("ClassID".equals(child)) {
					visit.setClassID(readInteger(parser));
				} else if ("Name".equals(child)) {
					visit.setName(readText(parser));
				} else if ("StartDateTime".equals(child)) {
					visit.setStartDateTime(readDate(parser));
				} else if ("EndDateTime".equals(child)) {
					visit.setEndDateTime(readDate(parser));
				} else if ("Staff".equals(child)) {
					visit.setStaff(readStaff(parser));
				} else if ("Location".equals(child)) {
					visit.setLocation(readLocation(parser));
				} else if ("Service".equals(child)) {
					// Confirmed is true only when Service holds an ID child. A Service without an
					// ID gives false, and when no Service element is present setConfirmed is never
					// called.
					visit.setConfirmed(readServiceId(parser) != null);
				} else {
					skip(parser);
				}
			}
			response.getVisits().add(visit);
		}
	}

	/**
	 * Returns the text of the last ID child, or null when there is none; other children are
	 * skipped so the parser leaves Service in step.
	 */
	private static String readServiceId(XmlPullParser parser) throws Exception {
		String id = null;
		while (nextChild(parser)) {
			if ("ID".equals(parser.getName())) {
				id = readText(parser);
			} else {
				skip(parser);
			}
		}
		return id;
	}
}
