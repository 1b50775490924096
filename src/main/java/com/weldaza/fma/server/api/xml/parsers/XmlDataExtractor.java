/*
 * Walks a SOAP answer with a namespace-aware pull parser until it meets either a Fault or the
 * requested result element, at any depth. A Fault becomes an IOException that carries its
 * faultstring. The result element is handed to the given XmlParser, and its value is returned.
 */
package com.weldaza.fma.server.api.xml.parsers;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.Reader;

/**
 * Finds the result element of a SOAP answer and hands it to its parser.
 */
public class XmlDataExtractor {

	/**
	 * Parses the first element whose local name is baseTag. A SOAP fault, or an answer without
	 * that element, throws an IOException (a connection error for the app).
	 */
	public static <T> T extract(Reader reader, String baseTag, XmlParser<T> parser) throws Exception {
		XmlPullParser xml = Xml.newPullParser();
		// With namespaces on, getName gives the local name, so a prefixed Fault or result tag
		// still matches.
		xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		xml.setInput(reader);
		for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			// Checked before baseTag; whichever of the two comes first in the document decides the
			// outcome.
			if ("Fault".equals(xml.getName())) {
				throw new IOException("SOAP fault: " + readFaultString(xml));
			}
			if (baseTag.equals(xml.getName())) {
				return parser.parse(xml);
			}
		}
		throw new IOException("The answer holds no " + baseTag);
	}

	/**
	 * Reads the children of the Fault; without a faultstring child the message ends in "null".
	 */
	private static String readFaultString(XmlPullParser xml) throws Exception {
		String faultString = null;
		while (BaseResponseParser.nextChild(xml)) {
			if ("faultstring".equals(xml.getName())) {
				faultString = BaseResponseParser.readText(xml);
			} else {
				BaseResponseParser.skip(xml);
			}
		}
		return faultString;
	}
}
