/*
 * Keeps only the first client of an account balances answer, read with the full client reader,
 * whose AccountBalance is parsed as a Double. Later clients and other result children are skipped.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetClientAccountBalancesResponse;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the first GetClientAccountBalancesResult/Clients/Client with its AccountBalance.
 */
public class GetClientAccountBalancesResponseParser extends BaseResponseParser<GetClientAccountBalancesResponse> {

	private GetClientAccountBalancesResponseParser() {
		super("GetClientAccountBalancesResult");
	}

	public static GetClientAccountBalancesResponseParser getParser() {
		return new GetClientAccountBalancesResponseParser();
	}

	@Override
	protected GetClientAccountBalancesResponse newResponse() {
		return new GetClientAccountBalancesResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, GetClientAccountBalancesResponse response)
			throws Exception {
		if (!"Clients".equals(name)) {
			skip(parser);
			return;
		}
		while (nextChild(parser)) {
			// Only the first Client element is read, and the rest are skipped whole to keep the
			// parser on the right element.
			if (response.getClient() == null) {
				response.setClient(readClient(parser));
			} else {
				skip(parser);
			}
		}
	}
}
