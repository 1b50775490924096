/*
 * Asks the appointment service for the bookable items of one session type between two dates. The
 * gym's smart-booking setting is read once at construction, and parseResponse later uses it to
 * choose which parser reads the reply.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetBookableItemsResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.GetBookableItemsResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;
import java.util.Date;

public class AsyncGetBookableItemsRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetBookableItemsParam, GetBookableItemsResponse> {

    /**
     * Stays false when the credentials hold no MBO settings.
     */
    private boolean apptEnableSmartBooking = false;

    public AsyncGetBookableItemsRequest(String tag, CredentialsManager credManager, Integer sessionTypeID, Date fromDate, Date toDate) {
        super(tag, "/0_5/AppointmentService.asmx", "http://clients.mindbodyonline.com/api/0_5/GetBookableItems", credManager,
                new SoapMessageBuilder.GetBookableItemsParam(sessionTypeID, fromDate, toDate));
        // Read in the constructor, so the parser choice follows the settings present when the
        // request was created, not when the reply arrives.
        apptEnableSmartBooking = credManager.getMBOSettings() != null ? credManager.getMBOSettings()
                .getApptEnableSmartBooking() : false;
    }

    public AsyncGetBookableItemsRequest(String tag, CredentialsManager credManager, Integer sessionTypeID, Date forDate) {
        // Single-day form: for a date D, the search runs from D to D.
        this(tag, credManager, sessionTypeID, forDate, forDate);
    }

    @Override
    protected GetBookableItemsResponse parseResponse(Reader reader) throws Exception {
        GetBookableItemsResponseParser parser = GetBookableItemsResponseParser.getParser(apptEnableSmartBooking);
        return XmlDataExtractor.extract(reader, "GetBookableItemsResult", parser);
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, SoapMessageBuilder.GetBookableItemsParam param) {
        return SoapMessageBuilder.buildGetBookableItemsSoapMessage(credentials, param);
    }
}
