/*
 * Fetches one client's purchases between two dates over the client service. The client id and both
 * dates form the param, and buildSoapMessage adds the gym's credentials. parseResponse reads the
 * reply into a GetPurchasesResponse, and failure handling stays at the base task's default.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetPurchasesResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.GetPurchasesResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;
import java.util.Date;

/**
 * The client's purchases from one day to another. A failed answer reaches the listener as an error.
 */
public class AsyncGetPurchasesRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetPurchasesParam, GetPurchasesResponse> {

    /**
     * Dates go through as given; their order and nullness are not checked here.
     */
    public AsyncGetPurchasesRequest(String tag, CredentialsManager credManager, String clientId, Date fromDate, Date toDate) {
        super(tag, "/0_5/ClientService.asmx", "http://clients.mindbodyonline.com/api/0_5/GetClientPurchases", credManager,
                new SoapMessageBuilder.GetPurchasesParam(clientId, fromDate, toDate));
    }

    @Override
    protected GetPurchasesResponse parseResponse(Reader reader) throws Exception {
        GetPurchasesResponseParser parser = GetPurchasesResponseParser.getParser();
        // Extraction starts at the base tag the parser names.
        return XmlDataExtractor.extract(reader, parser.getBaseTag(), parser);
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, SoapMessageBuilder.GetPurchasesParam param) {
        return SoapMessageBuilder.buildGetPurchasesSoapMessage(credentials, param);
    }
}
