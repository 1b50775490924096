/*
 * Builds a GetSessionTypesResponse from the rows under Results of a FunctionDataXmlResult, one
 * SessionType per row, in document order.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetSessionTypesResponse;
import com.weldaza.fma.model.SessionType;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the rows of the FitnessMobile_GetSessionTypesFilteredID function: the appointment session
 * types bookable online.
 */
public class GetSessionTypesSQLResponseParser extends BaseResponseParser<GetSessionTypesResponse> {

	private GetSessionTypesSQLResponseParser() {
		super("FunctionDataXmlResult");
	}

	public static GetSessionTypesSQLResponseParser getParser() {
		return new GetSessionTypesSQLResponseParser();
	}

	@Override
	protected GetSessionTypesResponse newResponse() {
		return new GetSessionTypesResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, GetSessionTypesResponse response)
			throws Exception {
		if (!"Results".equals(name)) {
			skip(parser);
			return;
		}
		while (nextChild(parser)) {
			SessionType sessionType = new SessionType();
			while (nextChild(parser)) {
				// The mapping of each field, including what happens to unknown tags, is left to
				// readSessionTypeChild, which receives the child's name.
				readSessionTypeChild(parser, parser.getName(), sessionType);
			}
			response.getSessionTypes().add(sessionType);
		}
	}
}
