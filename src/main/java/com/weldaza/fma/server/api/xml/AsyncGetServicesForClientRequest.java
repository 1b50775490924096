/*
 * Asks the data service for the services one client may buy. The path and SOAP action match the
 * other data-function requests, so the message body from buildGetServicesForClientSoapMessage
 * picks the function. The result type GetServicesResponse is shared with the sale-service request,
 * though each request uses its own parser.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetServicesResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.GetServicesForClientResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;

/**
 * The services the client may buy, through the FitnessMobile_getSQLServicesForClient data function.
 */
public class AsyncGetServicesForClientRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetServicesForClientParam, GetServicesResponse> {

    public AsyncGetServicesForClientRequest(String tag, CredentialsManager credManager, String clientId) {
        // The client id is the only input, and it is wrapped in GetServicesForClientParam rather
        // than passed as a bare string.
        super(tag, "/0_5/DataService.asmx", "http://clients.mindbodyonline.com/api/0_5/FunctionDataXml", credManager,
                new SoapMessageBuilder.GetServicesForClientParam(clientId));
        // The listeners read a failed answer themselves.
        setThrowExceptionIfNoSuccess(false);
    }

    @Override
    protected GetServicesResponse parseResponse(Reader reader) throws Exception {
        GetServicesForClientResponseParser parser = GetServicesForClientResponseParser.getParser();
        // This parser, not GetServicesResponseParser, reads the data-function reply.
        return XmlDataExtractor.extract(reader, parser.getBaseTag(), parser);
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, SoapMessageBuilder.GetServicesForClientParam param) {
        return SoapMessageBuilder.buildGetServicesForClientSoapMessage(credentials, param);
    }
}
