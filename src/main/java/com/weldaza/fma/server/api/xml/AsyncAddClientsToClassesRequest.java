/*
 * Wraps the booking call as an asynchronous SOAP task. The constructor fixes the class-service
 * path, the SOAP action and a param holding the client, the class ids and the waitlist flag. The
 * base task later passes that param, with the gym's credentials, to buildSoapMessage, and
 * parseResponse reads the reply into an AddClientsToClassesResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.AddClientsToClassesResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;

/**
 * Books the client into classes, or onto their waitlists. A refused booking reaches the listener as
 * the answer, with the error of each class.
 */
public class AsyncAddClientsToClassesRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.AddClientsToClassesParam, AddClientsToClassesResponse> {

    /**
     * All class ids go into one param, so one call books the client into every listed class, and
     * isWaitlist applies to all of them alike.
     */
    public AsyncAddClientsToClassesRequest(String tag, CredentialsManager credManager, String clientId, Integer[] classIds,
            boolean isWaitlist) {
        super(tag, "/0_5/ClassService.asmx", "http://clients.mindbodyonline.com/api/0_5/AddClientsToClasses", credManager,
                new SoapMessageBuilder.AddClientsToClassesParam(clientId, classIds, isWaitlist));
        // The listeners read a failed answer themselves.
        setThrowExceptionIfNoSuccess(false);
    }

    /**
     * Books without the waitlist.
     */
    public AsyncAddClientsToClassesRequest(String tag, CredentialsManager credManager, String clientId, Integer[] classIds) {
        this(tag, credManager, clientId, classIds, false);
    }

    @Override
    protected AddClientsToClassesResponse parseResponse(Reader reader) throws Exception {
        AddClientsToClassesResponseParser parser = AddClientsToClassesResponseParser.getParser();
        // The parser names its own base tag, so extraction starts at the element that parser
        // expects.
        return XmlDataExtractor.extract(reader, parser.getBaseTag(), parser);
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, SoapMessageBuilder.AddClientsToClassesParam param) {
        return SoapMessageBuilder.buildAddClientsToClassesSoapMessage(credentials, param);
    }
}
