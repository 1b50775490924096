/*
 * Reads the gym location's settings through the data service. It shares that path and SOAP action
 * with the other data-function requests, so only the body built in buildSoapMessage selects which
 * function runs. No caller argument is needed, so the NullParam instance fills the param slot.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetLocationMBOSettingsResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.GetLocationMBOSettingsResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;

/**
 * The settings of the gym's location, through the FitnessMobile_getSQLSettings data function. A
 * failed answer reaches the listener as an error.
 */
public class AsyncGetLocationMBOSettingsSQLRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.NullParam, GetLocationMBOSettingsResponse> {

    public AsyncGetLocationMBOSettingsSQLRequest(String tag, CredentialsManager credManager) {
        super(tag, "/0_5/DataService.asmx", "http://clients.mindbodyonline.com/api/0_5/FunctionDataXml", credManager,
                SoapMessageBuilder.NullParam.instance());
    }

    @Override
    protected GetLocationMBOSettingsResponse parseResponse(Reader reader) throws Exception {
        GetLocationMBOSettingsResponseParser parser = GetLocationMBOSettingsResponseParser.getParser();
        // The reply is read from the parser's base tag into a GetLocationMBOSettingsResponse.
        return XmlDataExtractor.extract(reader, parser.getBaseTag(), parser);
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, SoapMessageBuilder.NullParam param) {
        // Only the credentials are used; the NullParam is ignored.
        return SoapMessageBuilder.buildGetLocationMBOSettingsSQLSoapMessage(credentials);
    }
}
