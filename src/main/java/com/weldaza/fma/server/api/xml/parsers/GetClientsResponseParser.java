/*
 * Fills a GetClientsResponse with a single client taken from the Clients element of a
 * GetClientsResult; every other result child is skipped.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetClientsResponse;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the first GetClientsResult/Clients/Client, with its stored card when given.
 */
public class GetClientsResponseParser extends BaseResponseParser<GetClientsResponse> {

	private GetClientsResponseParser() {
		super("GetClientsResult");
	}

	public static GetClientsResponseParser getParser() {
		return new GetClientsResponseParser();
	}

	@Override
	protected GetClientsResponse newResponse() {
		return new GetClientsResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, GetClientsResponse response) throws Exception {
		if (!"Clients".equals(name)) {
			skip(parser);
			return;
		}
		while (nextChild(parser)) {
			// Only the first child becomes the client; later ones are skipped to keep reading in
			// step, so three clients keep the first.
			if (response.getClient() == null) {
				response.setClient(readClient(parser));
			} else {
				skip(parser);
			}
		}
	}
}
