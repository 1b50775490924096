/*
 * Builds a GetClientServicesResponse from the ClientServices element. Each child of that element
 * becomes one ClientService, filled from the known field tags. Any other element, whether a result
 * child or an unknown field, is skipped so the pull parser stays in step.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.ClientService;
import com.weldaza.fma.model.GetClientServicesResponse;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads GetClientServicesResult/ClientServices/ClientService.
 */
public class GetClientServicesResponseParser extends BaseResponseParser<GetClientServicesResponse> {

	private GetClientServicesResponseParser() {
		super("GetClientServicesResult");
	}

	public static GetClientServicesResponseParser getParser() {
		return new GetClientServicesResponseParser();
	}

	@Override
	protected GetClientServicesResponse newResponse() {
		return new GetClientServicesResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, GetClientServicesResponse response)
			throws Exception {
		if (!"ClientServices".equals(name)) {
			skip(parser);
			return;
		}
		// Each child of ClientServices counts as one service whatever its tag name; the inner loop
		// walks that child's own fields.
		while (nextChild(parser)) {
			ClientService service = new ClientService();
			while (nextChild(parser)) {
				String child = parser.getName();
				if ("Name".equals(child)) {
					service.setName(readText(parser));
				} else if ("PaymentDate".equals(child)) {
					service.setPaymentDate(readDate(parser));
				} else if ("ExpirationDate".equals(child)) {
					service.setExpirationDate(readDate(parser));
				} else if ("Count".equals(child)) {
					service.setCount(readInteger(parser));
				} else if ("Remaining".equals(child)) {
					service.setRemaining(readInteger(parser));
				} else if ("Current".equals(child)) {
					// Boolean.TRUE.equals turns a null or false result into false, so setCurrent
					// never gets null and Current is true only when it is read as true.
					service.setCurrent(Boolean.TRUE.equals(readBoolean(parser)));
				} else {
					skip(parser);
				}
			}
			// The service is added even when no known field was present, so an empty child still
			// yields a service with default values; order follows the document.
			response.getClientServices().add(service);
		}
	}
}
