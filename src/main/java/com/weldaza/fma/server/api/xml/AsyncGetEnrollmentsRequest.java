/*
 * Lists workshops from a start day over the class service. Only fromDate is given; the param holds
 * no end date and no client id. Because setThrowExceptionIfNoSuccess is never called, the base
 * task's default applies.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetEnrollmentsResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.GetEnrollmentsResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;
import java.util.Date;

/**
 * The workshops (enrollments) of the year from fromDate. A failed answer reaches the listener as an
 * error.
 */
public class AsyncGetEnrollmentsRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetEnrollmentsParam, GetEnrollmentsResponse> {

    public AsyncGetEnrollmentsRequest(String tag, CredentialsManager credManager, Date fromDate) {
        // fromDate is passed through untouched, so a null reaches the message builder as null.
        super(tag, "/0_5/ClassService.asmx", "http://clients.mindbodyonline.com/api/0_5/GetEnrollments", credManager,
                new SoapMessageBuilder.GetEnrollmentsParam(fromDate));
    }

    @Override
    protected GetEnrollmentsResponse parseResponse(Reader reader) throws Exception {
        GetEnrollmentsResponseParser parser = GetEnrollmentsResponseParser.getParser();
        // The parser's base tag marks where in the reply reading begins.
        return XmlDataExtractor.extract(reader, parser.getBaseTag(), parser);
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, SoapMessageBuilder.GetEnrollmentsParam param) {
        return SoapMessageBuilder.buildGetEnrollmentsSoapMessage(credentials, param);
    }
}
