/*
 * Looks up one client by id over the client service. The id and the stored-card flag travel
 * together in the param. buildSoapMessage joins them with the gym's credentials, and parseResponse
 * reads the reply into a GetClientsResponse, the same type for both kinds of lookup.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.GetClientsResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;

/**
 * One client, with the stored card when retrieveStoredCC is set.
 */
public class AsyncGetClientsRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetClientsParam, GetClientsResponse> {

    /**
     * One constructor serves both lookups; only retrieveStoredCC differs between a plain lookup
     * and one that includes the stored card.
     */
    public AsyncGetClientsRequest(String tag, CredentialsManager credManager, String clientId, boolean retrieveStoredCC) {
        super(tag, "/0_5/ClientService.asmx", "http://clients.mindbodyonline.com/api/0_5/GetClients", credManager,
                new SoapMessageBuilder.GetClientsParam(clientId, retrieveStoredCC));
        // The listeners read a failed answer themselves.
        setThrowExceptionIfNoSuccess(false);
    }

    @Override
    protected GetClientsResponse parseResponse(Reader reader) throws Exception {
        GetClientsResponseParser parser = GetClientsResponseParser.getParser();
        // Extraction runs from the parser's base tag into a single GetClientsResponse.
        return XmlDataExtractor.extract(reader, parser.getBaseTag(), parser);
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, SoapMessageBuilder.GetClientsParam param) {
        return SoapMessageBuilder.buildGetClientsSoapMessage(credentials, param);
    }
}
