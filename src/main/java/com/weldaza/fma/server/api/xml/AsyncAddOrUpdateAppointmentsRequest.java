/*
 * Sends the AddOrUpdateAppointments SOAP call to the appointment service, either to book a new
 * appointment or to cancel an existing one. Each constructor hands the base task the service path,
 * the SOAP action and a parameter object. buildSoapMessage turns the credentials and that object
 * into the envelope through SoapMessageBuilder, and parseResponse reads the reply stream into an
 * AddOrUpdateAppointmentsResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.AddOrUpdateAppointmentsResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.AddOrUpdateAppointmentsResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;
import java.util.Date;

public class AsyncAddOrUpdateAppointmentsRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.AddOrUpdateAppointmentsParam, AddOrUpdateAppointmentsResponse> {

    /**
     * Booking form: the client, staff member, resource, session type, start time and notes all go
     * into the parameter object.
     */
    public AsyncAddOrUpdateAppointmentsRequest(String tag, CredentialsManager credManager, String clientId, Long staffId,
            Integer resourceId, Integer sessionType, Date time, String notes) {
        //book appointment
        super(tag, "/0_5/AppointmentService.asmx", "http://clients.mindbodyonline.com/api/0_5/AddOrUpdateAppointments", credManager, new SoapMessageBuilder.AddOrUpdateAppointmentsParam(clientId, staffId, resourceId, sessionType, time, notes));
        setThrowExceptionIfNoSuccess(false);
    }

    /**
     * The same SOAP action serves cancellation. Only the client, the existing appointment ID and
     * the late-cancel flag go into the parameter object.
     */
    public AsyncAddOrUpdateAppointmentsRequest(String tag, CredentialsManager credManager, String clientId, Integer appointmentId, Boolean lateCancel) {
        //update appt for cancellation
        super(tag, "/0_5/AppointmentService.asmx", "http://clients.mindbodyonline.com/api/0_5/AddOrUpdateAppointments", credManager, new SoapMessageBuilder.AddOrUpdateAppointmentsParam(clientId, appointmentId, lateCancel));
        setThrowExceptionIfNoSuccess(false);
    }

    @Override
    protected AddOrUpdateAppointmentsResponse parseResponse(Reader reader) throws Exception {
        AddOrUpdateAppointmentsResponseParser parser = AddOrUpdateAppointmentsResponseParser.getParser();
        // The parser supplies its own base tag, so the element extracted from the reply is chosen
        // by the parser rather than named here.
        return XmlDataExtractor.extract(reader, parser.getBaseTag(), parser);
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, SoapMessageBuilder.AddOrUpdateAppointmentsParam param) {
        return SoapMessageBuilder.buildAddOrUpdateAppointmentsSoapMessage(credentials, param);
    }

}
