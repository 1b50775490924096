/*
 * Sends the enrollment call as an asynchronous SOAP task to the class-service path. The
 * constructor builds the param from the client, the class schedule id and the start day, with the
 * waitlist flag fixed to false. buildSoapMessage turns that param into the message body with the
 * gym's credentials, and parseResponse reads the reply into an AddClientsToEnrollmentsResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.AddClientsToEnrollmentsResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;
import java.util.Date;

/**
 * Enrolls the client in a workshop, never on its waitlist. A refused enrollment reaches the listener
 * as the answer.
 */
public class AsyncAddClientsToEnrollmentsRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.AddClientsToEnrollmentsParam, AddClientsToEnrollmentsResponse> {

    /**
     * @param dateForward the first day to enroll from, or null for the whole workshop
     */
    public AsyncAddClientsToEnrollmentsRequest(String tag, CredentialsManager credManager, String clientId,
            Integer classScheduleId, Date dateForward) {
        // The trailing false is the waitlist flag, and no constructor lets a caller change it.
        super(tag, "/0_5/ClassService.asmx", "http://clients.mindbodyonline.com/api/0_5/AddClientsToEnrollments", credManager,
                new SoapMessageBuilder.AddClientsToEnrollmentsParam(clientId, classScheduleId, dateForward, false));
        // The listeners read a failed answer themselves.
        setThrowExceptionIfNoSuccess(false);
    }

    @Override
    protected AddClientsToEnrollmentsResponse parseResponse(Reader reader) throws Exception {
        AddClientsToEnrollmentsResponseParser parser = AddClientsToEnrollmentsResponseParser.getParser();
        // Extraction begins at the parser's own base tag, so the parser alone decides which
        // element of the reply is read.
        return XmlDataExtractor.extract(reader, parser.getBaseTag(), parser);
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, SoapMessageBuilder.AddClientsToEnrollmentsParam param) {
        return SoapMessageBuilder.buildAddClientsToEnrollmentsSoapMessage(credentials, param);
    }
}
