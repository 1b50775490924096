/*
 * Fetches one client's visits between two dates, using the client-schedule SOAP action rather than
 * one named for visits. The client id and the dates form the param, and buildSoapMessage adds the
 * credentials. parseResponse reads the reply into a GetVisitsResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.GetVisitsResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;
import java.util.Date;

/**
 * The client's visits (booked classes) from one day to another. A failed answer reaches the
 * listener as an error.
 */
public class AsyncGetVisitsRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetVisitsParam, GetVisitsResponse> {

    public AsyncGetVisitsRequest(String tag, CredentialsManager credManager, String clientId, Date fromDate, Date toDate) {
        // Dates are handed on unchecked, so any order or null reaches the message builder.
        super(tag, "/0_5/ClientService.asmx", "http://clients.mindbodyonline.com/api/0_5/GetClientSchedule", credManager,
                new SoapMessageBuilder.GetVisitsParam(clientId, fromDate, toDate));
    }

    @Override
    protected GetVisitsResponse parseResponse(Reader reader) throws Exception {
        GetVisitsResponseParser parser = GetVisitsResponseParser.getParser();
        // Extraction starts at the parser's base tag.
        return XmlDataExtractor.extract(reader, parser.getBaseTag(), parser);
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, SoapMessageBuilder.GetVisitsParam param) {
        return SoapMessageBuilder.buildGetVisitsSoapMessage(credentials, param);
    }
}
