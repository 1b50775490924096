/*
 * Requests services from the sale service. All four constructors share the path, the SOAP action
 * and one GetServicesParam with four slots: class id, program ids, appointment and class schedule
 * id. Each constructor fills one slot and leaves the rest null, or 0 for the class schedule id.
 * Every constructor also turns off throwing on a failed answer.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.GetServicesResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.GetServicesResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;

/**
 * The services sold online, narrowed to what pays for one class, appointment or workshop, or to
 * some programs. Mind the overloads: an Integer is a class id, an int a class schedule id.
 */
public class AsyncGetServicesRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetServicesParam, GetServicesResponse> {

    /**
     * Services that pay for the class with this id.
     */
    public AsyncGetServicesRequest(String tag, CredentialsManager credManager, Integer classId) {
        // Java picks this overload only for an Integer argument. A literal 42 picks the int
        // constructor and means class schedule id 42, while Integer.valueOf(42) means class id 42.
        // A bare null matches this, the Appointment and the String[] constructors at once, so it
        // does not compile without a cast.
        super(tag, "/0_5/SaleService.asmx", "http://clients.mindbodyonline.com/api/0_5/GetServices", credManager,
                new SoapMessageBuilder.GetServicesParam(classId, null, null, 0));
        // The listeners read a failed answer themselves.
        setThrowExceptionIfNoSuccess(false);
    }

    /**
     * Services that pay for an appointment of this appointment's session type.
     */
    public AsyncGetServicesRequest(String tag, CredentialsManager credManager, Appointment appointment) {
        super(tag, "/0_5/SaleService.asmx", "http://clients.mindbodyonline.com/api/0_5/GetServices", credManager,
                new SoapMessageBuilder.GetServicesParam(null, null, appointment, 0));
        setThrowExceptionIfNoSuccess(false);
    }

    /**
     * Services that pay for the workshop with this class schedule id.
     */
    public AsyncGetServicesRequest(String tag, CredentialsManager credManager, int classScheduleId) {
        // With classScheduleId 0, the param is the same one the String[] constructor builds from
        // null: (null, null, null, 0).
        super(tag, "/0_5/SaleService.asmx", "http://clients.mindbodyonline.com/api/0_5/GetServices", credManager,
                new SoapMessageBuilder.GetServicesParam(null, null, null, classScheduleId));
        setThrowExceptionIfNoSuccess(false);
    }

    /**
     * Services of these programs; null or empty for all.
     */
    public AsyncGetServicesRequest(String tag, CredentialsManager credManager, String[] serviceCategoryIds) {
        super(tag, "/0_5/SaleService.asmx", "http://clients.mindbodyonline.com/api/0_5/GetServices", credManager,
                new SoapMessageBuilder.GetServicesParam(null, serviceCategoryIds, null, 0));
        setThrowExceptionIfNoSuccess(false);
    }

    @Override
    protected GetServicesResponse parseResponse(Reader reader) throws Exception {
        GetServicesResponseParser parser = GetServicesResponseParser.getParser();
        // Parsing starts at the parser's base tag, whichever of the four filters built the
        // request.
        return XmlDataExtractor.extract(reader, parser.getBaseTag(), parser);
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, SoapMessageBuilder.GetServicesParam param) {
        return SoapMessageBuilder.buildGetServicesSoapMessage(credentials, param);
    }
}
