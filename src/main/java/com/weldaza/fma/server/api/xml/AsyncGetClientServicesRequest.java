/*
 * Requests a client's services over the client service, with a date window worked out at
 * construction. yearsFromNow gives both ends of the window, and the remaining three param values
 * are fixed as null, null and false. This request keeps the base task's default failure handling,
 * unlike most of its siblings.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetClientServicesResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.GetClientServicesResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;
import java.util.Calendar;
import java.util.Date;

/**
 * The services the client bought that run at some time from a year ago to a year ahead, used-up
 * and expired ones included. A failed answer reaches the listener as an error.
 */
public class AsyncGetClientServicesRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetClientServicesParam, GetClientServicesResponse> {

    public AsyncGetClientServicesRequest(String tag, CredentialsManager credManager, String clientId) {
        // The window is computed when the object is built, not when the task runs, so a request
        // held for a while still uses its construction time. Each yearsFromNow call reads the
        // clock separately.
        super(tag, "/0_5/ClientService.asmx", "http://clients.mindbodyonline.com/api/0_5/GetClientServices", credManager,
                new SoapMessageBuilder.GetClientServicesParam(clientId, yearsFromNow(-1), yearsFromNow(1), null, null, false));
    }

    /**
     * Adds whole years to the current moment and keeps the time of day. Calendar moves a leap day
     * to the last day of February when the target year has no leap day.
     */
    private static Date yearsFromNow(int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, years);
        return calendar.getTime();
    }

    @Override
    protected GetClientServicesResponse parseResponse(Reader reader) throws Exception {
        GetClientServicesResponseParser parser = GetClientServicesResponseParser.getParser();
        return XmlDataExtractor.extract(reader, parser.getBaseTag(), parser);
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, SoapMessageBuilder.GetClientServicesParam param) {
        return SoapMessageBuilder.buildGetClientServicesSoapMessage(credentials, param);
    }
}
