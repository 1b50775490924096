/*
 * Fetches classes from the class service for a single day or a date range, optionally narrowed to
 * one class description or one class ID. Each constructor also fixes two flags that parseResponse
 * passes to GetClassesResponseParser. filterClasses is true except in the single-class
 * constructor, and filterWorkshops is derived from the gym's setting for showing workshops in the
 * classes tab.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.GetClassesResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;
import java.util.Date;

public class AsyncGetClassesRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetClassesParam, GetClassesResponse> {

    private boolean filterClasses;
    private boolean filterWorkshops;

    public AsyncGetClassesRequest(String tag, CredentialsManager credManager, Date forDate) {
        // Single day: the date is used as both range bounds, and null is passed for the class
        // description.
        super(tag, "/0_5/ClassService.asmx", "http://clients.mindbodyonline.com/api/0_5/GetClasses",
                credManager, new SoapMessageBuilder.GetClassesParam(null, forDate, forDate)
        );
        filterClasses = true;
        // Either the gym info or its settings may be absent, and filterWorkshops then defaults to
        // false. With settings present, showing workshops in the classes tab gives false, and
        // hiding them gives true.
        GymSettings gymSettings = credManager.getGymInfo() != null ? credManager.getGymInfo().getSettings() : null;

        filterWorkshops = gymSettings != null ? !gymSettings.getShowWorkshopsInClassesTab() : false;
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, SoapMessageBuilder.GetClassesParam param) {
        return SoapMessageBuilder.buildGetClassesSoapMessage(credentials, param);
    }

    @Override
    protected GetClassesResponse parseResponse(Reader reader) throws Exception {
        // Both flags come from fields set in the constructor, so they reflect the gym settings at
        // the time the request was created.
        return XmlDataExtractor
                .extract(reader, "GetClassesResult", GetClassesResponseParser.getParser(filterClasses, filterWorkshops));
    }

    public AsyncGetClassesRequest(String tag, CredentialsManager credManager, Date fromDate, Date toDate,
            Integer classDescID) {
        // In this parameter form the class description ID comes first, before the dates.
        super(tag, "/0_5/ClassService.asmx", "http://clients.mindbodyonline.com/api/0_5/GetClasses",
                credManager, new SoapMessageBuilder.GetClassesParam(classDescID, fromDate, toDate)
        );
        filterClasses = true;
        GymSettings gymSettings = credManager.getGymInfo() != null ? credManager.getGymInfo().getSettings() : null;

        filterWorkshops = gymSettings != null ? !gymSettings.getShowWorkshopsInClassesTab() : false;
    }

    // single class by ID; class filtering is turned off
    public AsyncGetClassesRequest(String tag, CredentialsManager credManager, Integer classID, Date forDate) {
        // A different GetClassesParam constructor is used here: the dates come first, then the
        // class ID and a false flag.
        super(tag, "/0_5/ClassService.asmx", "http://clients.mindbodyonline.com/api/0_5/GetClasses",
                credManager, new SoapMessageBuilder.GetClassesParam(forDate, forDate, classID, false)
        );
        filterClasses = false;

        GymSettings gymSettings = credManager.getGymInfo() != null ? credManager.getGymInfo().getSettings() : null;

        filterWorkshops = gymSettings != null ? !gymSettings.getShowWorkshopsInClassesTab() : false;
    }
}
