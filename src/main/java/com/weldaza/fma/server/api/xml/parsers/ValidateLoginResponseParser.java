/*
 * Fills a ValidateLoginResponse with the Client element of a ValidateLoginResult and skips every
 * other result child.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.ValidateLoginResponse;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads ValidateLoginResult/Client, the client whose credentials were accepted.
 */
public class ValidateLoginResponseParser extends BaseResponseParser<ValidateLoginResponse> {

	private ValidateLoginResponseParser() {
		super("ValidateLoginResult");
	}

	public static ValidateLoginResponseParser getParser() {
		return new ValidateLoginResponseParser();
	}

	@Override
	protected ValidateLoginResponse newResponse() {
		return new ValidateLoginResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, ValidateLoginResponse response) throws Exception {
		// Each Client child overwrites the one before it, so the last one wins; without any, the
		// client stays as newResponse created it.
		if ("Client".equals(name)) {
			response.setClient(readClient(parser));
		} else {
			skip(parser);
		}
	}
}
