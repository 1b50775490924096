/*
 * Asks the client service for one client's account balances. Only the client id goes into the
 * param. The base task pairs it with the gym's credentials when buildSoapMessage is called, and
 * parseResponse turns the reply into a GetClientAccountBalancesResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetClientAccountBalancesResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.GetClientAccountBalancesResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;

/**
 * The client's account balance.
 */
public class AsyncGetClientAccountBalancesRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetClientAccountBalancesParam, GetClientAccountBalancesResponse> {

    /**
     * clientId is kept unchanged inside the param, so the balances returned belong to exactly this
     * id.
     */
    public AsyncGetClientAccountBalancesRequest(String tag, CredentialsManager credManager, String clientId) {
        super(tag, "/0_5/ClientService.asmx", "http://clients.mindbodyonline.com/api/0_5/GetClientAccountBalances", credManager,
                new SoapMessageBuilder.GetClientAccountBalancesParam(clientId));
        // The listeners read a failed answer themselves.
        setThrowExceptionIfNoSuccess(false);
    }

    @Override
    protected GetClientAccountBalancesResponse parseResponse(Reader reader) throws Exception {
        GetClientAccountBalancesResponseParser parser = GetClientAccountBalancesResponseParser.getParser();
        // The parser supplies both its base tag and its handling, so a change in the reply's
        // layout means changing the parser, not this class.
        return XmlDataExtractor.extract(reader, parser.getBaseTag(), parser);
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, SoapMessageBuilder.GetClientAccountBalancesParam param) {
        return SoapMessageBuilder.buildGetClientAccountBalancesSoapMessage(credentials, param);
    }
}
