/*
 * Fetches the schedules for one class schedule id between two dates over the class service. The
 * constructor packs the id and both dates into one param. buildSoapMessage turns that param and
 * the gym's credentials into the message, and parseResponse reads the reply into a
 * GetClassScheduleResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetClassScheduleResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.GetClassScheduleResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;
import java.util.Date;

/**
 * The weekly schedule a class comes from.
 */
public class AsyncGetClassScheduleRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetClassScheduleParam, GetClassScheduleResponse> {

    /**
     * fromDate and toDate are passed on as given; this class neither checks their order nor fills
     * in a null.
     */
    public AsyncGetClassScheduleRequest(String tag, CredentialsManager credManager, Integer classScheduleId, Date fromDate,
            Date toDate) {
        super(tag, "/0_5/ClassService.asmx", "http://clients.mindbodyonline.com/api/0_5/GetClassSchedules", credManager,
                new SoapMessageBuilder.GetClassScheduleParam(classScheduleId, fromDate, toDate));
        // The listeners read a failed answer themselves.
        setThrowExceptionIfNoSuccess(false);
    }

    @Override
    protected GetClassScheduleResponse parseResponse(Reader reader) throws Exception {
        GetClassScheduleResponseParser parser = GetClassScheduleResponseParser.getParser();
        // Reading starts at the base tag the parser names, so the parser decides which element of
        // the reply is read.
        return XmlDataExtractor.extract(reader, parser.getBaseTag(), parser);
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, SoapMessageBuilder.GetClassScheduleParam param) {
        return SoapMessageBuilder.buildGetClassScheduleSoapMessage(credentials, param);
    }
}
