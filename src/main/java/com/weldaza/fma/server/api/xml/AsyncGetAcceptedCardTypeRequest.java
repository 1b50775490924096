/*
 * Asks the sale service for the accepted card types. The call takes no arguments, so the shared
 * NullParam instance fills the param slot. buildSoapMessage builds the message from the gym's
 * credentials alone, and parseResponse turns the reply into a GetAcceptedCardTypeResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetAcceptedCardTypeResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.GetAcceptedCardTypeResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;

/**
 * The card types the gym accepts at checkout.
 */
public class AsyncGetAcceptedCardTypeRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.NullParam, GetAcceptedCardTypeResponse> {

    public AsyncGetAcceptedCardTypeRequest(String tag, CredentialsManager credManager) {
        super(tag, "/0_5/SaleService.asmx", "http://clients.mindbodyonline.com/api/0_5/GetAcceptedCardType", credManager,
                SoapMessageBuilder.NullParam.instance());
        // The listeners read a failed answer themselves.
        setThrowExceptionIfNoSuccess(false);
    }

    @Override
    protected GetAcceptedCardTypeResponse parseResponse(Reader reader) throws Exception {
        GetAcceptedCardTypeResponseParser parser = GetAcceptedCardTypeResponseParser.getParser();
        // The reader is parsed from the parser's base tag downward into a single response object.
        return XmlDataExtractor.extract(reader, parser.getBaseTag(), parser);
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, SoapMessageBuilder.NullParam param) {
        // param is ignored here; only the credentials shape the message.
        return SoapMessageBuilder.buildGetAcceptedCardTypeSoapMessage(credentials);
    }
}
