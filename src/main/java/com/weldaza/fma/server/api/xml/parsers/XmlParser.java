package com.weldaza.fma.server.api.xml.parsers;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads one result element of a SOAP answer into T.
 */
public interface XmlParser<T> {

	/**
	 * The local name of the element parse() reads, e.g. "GetClassesResult".
	 */
	String getBaseTag();

	/**
	 * Called on the START_TAG of the base tag (namespace processing on); leaves the parser on its
	 * END_TAG.
	 */
	T parse(XmlPullParser parser) throws Exception;
}
