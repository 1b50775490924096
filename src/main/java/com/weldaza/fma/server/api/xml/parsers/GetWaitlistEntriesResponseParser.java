/*
 * Reads the rows under Results of a FunctionDataXmlResult into WaitlistEntry objects, one per row
 * and in document order, skipping unknown columns and other result children.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.model.WaitlistEntry;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the rows of the FitnessMobile_GetClientIDWaitList function: the client's waitlist entries.
 */
public class GetWaitlistEntriesResponseParser extends BaseResponseParser<GetWaitlistEntriesResponse> {

	private GetWaitlistEntriesResponseParser() {
		super("FunctionDataXmlResult");
	}

	public static GetWaitlistEntriesResponseParser getParser() {
		return new GetWaitlistEntriesResponseParser();
	}

	@Override
	protected GetWaitlistEntriesResponse newResponse() {
		return new GetWaitlistEntriesResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, GetWaitlistEntriesResponse response)
			throws Exception {
		if (!"Results".equals(name)) {
			skip(parser);
			return;
		}
		while (nextChild(parser)) {
			WaitlistEntry entry = new WaitlistEntry();
			while (nextChild(parser)) {
				String child = parser.getName();
				if ("ID".equals(child)) {
					// ID is the only value read as a long; Position, ClassID and ClassScheduleID
					// are read as integers.
					entry.setID(readLong(parser));
				} else if ("Position".equals(child)) {
					entry.setPosition(readInteger(parser));
				} else if ("ClassID".equals(child)) {
					entry.setClassID(readInteger(parser));
				} else if ("ClassScheduleID".equals(child)) {
					entry.setClassScheduleID(readInteger(parser));
				} else if ("ClassName".equals(child)) {
					entry.setClassName(readText(parser));
				} else if ("StartDateTime".equals(child)) {
					// Start and end come as two separate date columns, each read with readDate.
					entry.setStartDateTime(readDate(parser));
				} else if ("EndDateTime".equals(child)) {
					entry.setEndDateTime(readDate(parser));
				} else if ("TrFirstName".equals(child)) {
					// Trainer and location arrive as flat text columns, not as the nested Staff
					// and Location elements that GetVisitsResponseParser reads.
					entry.setTrFirstName(readText(parser));
				} else if ("TrLastName".equals(child)) {
					entry.setTrLastName(readText(parser));
				} else if ("LocationName".equals(child)) {
					entry.setLocationName(readText(parser));
				} else {
					skip(parser);
				}
			}
			response.getWaitlistEntries().add(entry);
		}
	}
}
