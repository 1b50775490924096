/*
 * Fetches a client's waitlist entries through the data service, sharing its path and SOAP action
 * with the other data-function requests. Unlike them it uses a plain String as the param type. No
 * wrapper class exists, and the client id reaches buildSoapMessage directly.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.GetWaitlistEntriesResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;

/**
 * The client's waitlist entries, through the FitnessMobile_GetClientIDWaitList data function. The
 * parameter is the client id. A failed answer reaches the listener as an error.
 */
public class AsyncGetWaitlistEntriesRequest extends AsyncSoapServerRequestTask<String, GetWaitlistEntriesResponse> {

    public AsyncGetWaitlistEntriesRequest(String tag, CredentialsManager credManager, String clientId) {
        // The client id itself is the param that the base task later passes back to
        // buildSoapMessage.
        super(tag, "/0_5/DataService.asmx", "http://clients.mindbodyonline.com/api/0_5/FunctionDataXml", credManager,
                clientId);
    }

    @Override
    protected GetWaitlistEntriesResponse parseResponse(Reader reader) throws Exception {
        GetWaitlistEntriesResponseParser parser = GetWaitlistEntriesResponseParser.getParser();
        return XmlDataExtractor.extract(reader, parser.getBaseTag(), parser);
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, String param) {
        // The builder method for this call is named buildGetWaitlistEntriesSQL, without the
        // SoapMessage suffix of its siblings.
        return SoapMessageBuilder.buildGetWaitlistEntriesSQL(credentials, param);
    }
}
