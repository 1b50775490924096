/*
 * Reads location settings from a FunctionDataXmlResult. Only the first row under Results is used,
 * and it fills a LocationMBOSettings with StudioLocale and ApptEnableSmartBooking. Several parsers
 * use this same result tag, so the tag alone doesn't tell which function answered.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetLocationMBOSettingsResponse;
import com.weldaza.fma.model.LocationMBOSettings;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the row of the FitnessMobile_getSQLSettings function: the location's locale and whether
 * appointments use smart booking.
 */
public class GetLocationMBOSettingsResponseParser extends BaseResponseParser<GetLocationMBOSettingsResponse> {

	private GetLocationMBOSettingsResponseParser() {
		super("FunctionDataXmlResult");
	}

	public static GetLocationMBOSettingsResponseParser getParser() {
		return new GetLocationMBOSettingsResponseParser();
	}

	@Override
	protected GetLocationMBOSettingsResponse newResponse() {
		return new GetLocationMBOSettingsResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, GetLocationMBOSettingsResponse response)
			throws Exception {
		if (!"Results".equals(name)) {
			skip(parser);
			return;
		}
		while (nextChild(parser)) {
			// Once settings exist, the remaining rows are skipped whole; with two rows only the
			// first counts.
			if (response.getLocationSettings() != null) {
				skip(parser);
				continue;
			}
			LocationMBOSettings settings = new LocationMBOSettings();
			while (nextChild(parser)) {
				String child = parser.getName();
				if ("StudioLocale".equals(child)) {
					settings.setStudioLocale(readText(parser));
				} else if ("ApptEnableSmartBooking".equals(child)) {
					// The readBoolean result is passed on as is, with no conversion to a
					// primitive.
					settings.setApptEnableSmartBooking(readBoolean(parser));
				} else {
					skip(parser);
				}
			}
			// Set even when the row had neither field, so an empty first row still stops later
			// rows from being read.
			response.setLocationSettings(settings);
		}
	}
}
