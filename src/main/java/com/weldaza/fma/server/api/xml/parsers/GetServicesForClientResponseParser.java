/*
 * Reads every row under Results of a FunctionDataXmlResult into a Service with ID, name,
 * description, type group and type group ID. The ID stays text, while TypeGroupID is read as an
 * integer.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetServicesResponse;
import com.weldaza.fma.model.Service;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the rows of the FitnessMobile_getSQLServicesForClient function: the services the client
 * may buy, with their program (type group) and description.
 */
public class GetServicesForClientResponseParser extends BaseResponseParser<GetServicesResponse> {

	private GetServicesForClientResponseParser() {
		super("FunctionDataXmlResult");
	}

	public static GetServicesForClientResponseParser getParser() {
		return new GetServicesForClientResponseParser();
	}

	@Override
	protected GetServicesResponse newResponse() {
		return new GetServicesResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, GetServicesResponse response) throws Exception {
		if (!"Results".equals(name)) {
			skip(parser);
			return;
		}
		// Uses the same Service model as GetServicesResponseParser but fills other fields, so
		// OnlinePrice and TaxRate are never set here.
		while (nextChild(parser)) {
			Service service = new Service();
			while (nextChild(parser)) {
				String child = parser.getName();
				if ("ID".equals(child)) {
					service.setServiceID(readText(parser));
				} else if ("Name".equals(child)) {
					service.setName(readText(parser));
				} else if ("Description".equals(child)) {
					service.setDescription(readText(parser));
				} else if ("TypeGroup".equals(child)) {
					service.setTypeGroup(readText(parser));
				} else if ("TypeGroupID".equals(child)) {
					service.setTypeGroupID(readInteger(parser));
				} else {
					skip(parser);
				}
			}
			// One service per row, in document order, including rows with none of the known
			// columns.
			response.getServices().add(service);
		}
	}
}
