/*
 * Fills a GetAcceptedCardTypeResponse with the card type names listed under CardTypes. Other
 * result children are skipped, and Status, ErrorCode and Message come from
 * BaseResponseParser.parse.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetAcceptedCardTypeResponse;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads GetAcceptedCardTypeResult/CardTypes/string.
 */
public class GetAcceptedCardTypeResponseParser extends BaseResponseParser<GetAcceptedCardTypeResponse> {

	private GetAcceptedCardTypeResponseParser() {
		super("GetAcceptedCardTypeResult");
	}

	public static GetAcceptedCardTypeResponseParser getParser() {
		return new GetAcceptedCardTypeResponseParser();
	}

	@Override
	protected GetAcceptedCardTypeResponse newResponse() {
		return new GetAcceptedCardTypeResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, GetAcceptedCardTypeResponse response)
			throws Exception {
		if ("CardTypes".equals(name)) {
			// Blank entries are dropped by readStrings, and several CardTypes elements add to the
			// same list.
			response.getCards().addAll(readStrings(parser));
		} else {
			skip(parser);
		}
	}
}
