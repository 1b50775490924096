/*
 * Checks a login over the client service. The username and password stay in the param from
 * construction until buildSoapMessage places them in the message along with the gym's credentials.
 * parseResponse then reads the reply into a ValidateLoginResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.ValidateLoginResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.ValidateLoginResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;

/**
 * Checks a username and password. Refused credentials reach the listener as an ApplicationException
 * (any other error is a connection error); an accepted login gives the client.
 */
public class AsyncValidateLoginRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.ValidateLoginParam, ValidateLoginResponse> {

    public AsyncValidateLoginRequest(String tag, CredentialsManager credManager, String username, String password) {
        // Failed answers are left to throw, so a refused login is an ApplicationException.
        super(tag, "/0_5/ClientService.asmx", "http://clients.mindbodyonline.com/api/0_5/ValidateLogin", credManager,
                new SoapMessageBuilder.ValidateLoginParam(username, password));
    }

    @Override
    protected ValidateLoginResponse parseResponse(Reader reader) throws Exception {
        ValidateLoginResponseParser parser = ValidateLoginResponseParser.getParser();
        // Reading begins at the parser's own base tag.
        return XmlDataExtractor.extract(reader, parser.getBaseTag(), parser);
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, SoapMessageBuilder.ValidateLoginParam param) {
        // The gym's credentials and the user's username and password all reach the message through
        // this one call.
        return SoapMessageBuilder.buildValidateLoginSoapMessage(credentials, param);
    }
}
