/*
 * Reads each child of Services in a GetServicesResult into a Service holding ID, name, online
 * price and tax rate, and skips all other elements.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetServicesResponse;
import com.weldaza.fma.model.Service;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads GetServicesResult/Services/Service.
 */
public class GetServicesResponseParser extends BaseResponseParser<GetServicesResponse> {

	private GetServicesResponseParser() {
		super("GetServicesResult");
	}

	public static GetServicesResponseParser getParser() {
		return new GetServicesResponseParser();
	}

	@Override
	protected GetServicesResponse newResponse() {
		return new GetServicesResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, GetServicesResponse response) throws Exception {
		if (!"Services".equals(name)) {
			skip(parser);
			return;
		}
		while (nextChild(parser)) {
			Service service = new Service();
			while (nextChild(parser)) {
				String child = parser.getName();
				// ID is kept as text, and OnlinePrice and TaxRate as doubles. Description and type
				// group, which GetServicesForClientResponseParser fills, stay unset here.
				if ("ID".equals(child)) {
					service.setServiceID(readText(parser));
				} else if ("Name".equals(child)) {
					service.setName(readText(parser));
				} else if ("OnlinePrice".equals(child)) {
					service.setOnlinePrice(readDouble(parser));
				} else if ("TaxRate".equals(child)) {
					service.setTaxRate(readDouble(parser));
				} else {
					skip(parser);
				}
			}
			response.getServices().add(service);
		}
	}
}
