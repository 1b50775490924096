/*
 * Turns the answer to adding clients to classes into an AddClientsToClassesResponse.
 * BaseResponseParser.parse reads the shared status fields and passes every other child here, and
 * each Class under Classes becomes one item of the response together with its own error code and
 * messages.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassData;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads AddClientsToClassesResult/Classes/Class, each with its own error when it failed.
 */
public class AddClientsToClassesResponseParser extends BaseResponseParser<AddClientsToClassesResponse> {

	private AddClientsToClassesResponseParser() {
		super("AddClientsToClassesResult");
	}

	public static AddClientsToClassesResponseParser getParser() {
		return new AddClientsToClassesResponseParser();
	}

	@Override
	protected AddClientsToClassesResponse newResponse() {
		return new AddClientsToClassesResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, AddClientsToClassesResponse response)
			throws Exception {
		if (!"Classes".equals(name)) {
			skip(parser);
			return;
		}
		while (nextChild(parser)) {
			// A fresh ItemError for each class keeps one class's ErrorCode or Messages from
			// carrying over to the next; both stay null for a class that succeeded.
			ItemError error = new ItemError();
			ClassData classData = readClass(parser, error);
			response.addItem(classData, error.errorCode, error.messages);
		}
	}
}
