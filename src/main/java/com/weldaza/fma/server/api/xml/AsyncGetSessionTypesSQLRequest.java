/*
 * Requests the gym's session types through the data service's FunctionDataXml SOAP action. The
 * request parameter is only a Boolean, set to false by the single constructor and handed with the
 * credentials to SoapMessageBuilder when the message is built. The reply is read by a parser that
 * supplies its own base tag for extraction.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetSessionTypesResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.GetSessionTypesSQLResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;

public class AsyncGetSessionTypesSQLRequest extends AsyncSoapServerRequestTask<Boolean, GetSessionTypesResponse> {

    public AsyncGetSessionTypesSQLRequest(String tag, CredentialsManager credManager) {
        // false is the whole parameter, and nothing in this class changes it afterwards.
        super(tag, "/0_5/DataService.asmx", "http://clients.mindbodyonline.com/api/0_5/FunctionDataXml",
                credManager, false
        );
    }

    @Override
    protected GetSessionTypesResponse parseResponse(Reader reader) throws Exception {
        GetSessionTypesSQLResponseParser parser = GetSessionTypesSQLResponseParser.getParser();
        return XmlDataExtractor.extract(reader, parser.getBaseTag(), parser);
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, Boolean param) {
        return SoapMessageBuilder.buildGetSessionTypesSQLSoapMessage(credentials, param);
    }
}
