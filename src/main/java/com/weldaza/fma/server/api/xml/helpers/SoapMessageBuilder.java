/*
 * Builds the XML text of SOAP requests for a remote 0_5 SOAP API by filling string templates. Each
 * public build method collects token-to-value pairs in a HashMap, calls
 * addPlaceholdersReplacements to add the source credentials, user credentials, site ID and an
 * optional location list taken from a GymCredentials, and passes the map with one template to
 * replacePlaceholder, which swaps each {Name} token for its value. Optional parts are small
 * templates that a builder fills first and then supplies whole, or supplies as an empty string so
 * the part is dropped. Nested static param classes carry the values each builder reads, and
 * escapeXml encodes user-entered text before it is inserted.
 */
package com.weldaza.fma.server.api.xml.helpers;

import android.util.Log;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to help build proper Soap messages. Contains constant message templates whose
 * placeholders are replaced with request values.
 */
public class SoapMessageBuilder {
	/**
	 * Log tag used by replacePlaceholder when a token found in a template has no usable value in
	 * the map.
	 */
	private static final String TAG = SoapMessageBuilder.class.getSimpleName();

	/**
	 * Day-only pattern used by most builders, even for elements named StartDateTime, so those
	 * requests carry a year-month-day value and any time of day held in the Date is dropped.
	 */
	public static final String SOAP_REQUEST_DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Date-time pattern with a literal T between date and time, used where the request needs a
	 * time of day: GetActiveSessionTimes, GetResources, new appointments and appointment bookings
	 * inside a checkout cart item. No zone is written, so the value is in the formatter's default
	 * time zone.
	 */
	private static final String SOAP_REQUEST_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Values for the XMLDetail element; buildGetClassesSoapMessage picks Basic when a class
	 * description filter is given and Full otherwise, while the other templates hard-code their
	 * detail level.
	 */
	public static final String XML_DETAIL_BASIC = "Basic";
	public static final String XML_DETAIL_FULL = "Full";
	public static final String XML_DETAIL_BARE = "Bare";

	/**
	 * Template for GetClasses. The three {Optional...} tokens are each replaced by a complete
	 * element or by an empty string. {SiteID} appears twice, once under source and once under user
	 * credentials, and both get the same value from the single map entry.
	 */
	private static final String GET_CLASSES_SOAP_REQUEST_TEMPLATE = 
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<soapenv:Header/>\n" +
					"<soapenv:Body>\n" +
					"	<GetClasses>\n" +
					"		<Request>\n" +
					"			<SourceCredentials>\n" +
					"				<SourceName>{SourceName}</SourceName>\n" +
					"				<Password>{SourcePassword}</Password>\n" +
					"				<SiteIDs>\n" +
					"					<int>{SiteID}</int>\n" +
					"				</SiteIDs>\n" +
					"			</SourceCredentials>\n" +
					"			<UserCredentials>\n" +
					"				<Username>{UserName}</Username>\n" +
					"				<Password>{UserPassword}</Password>\n" +
					"				<SiteIDs>\n" +
					"					<int>{SiteID}</int>\n" +
					"				</SiteIDs>\n" +
					"			</UserCredentials>\n" +
					"{OptionalClassDescriptionsIDs}" +
					"{OptionalLocationIDs}" +
					"{OptionalClassID}" +
					"			<XMLDetail>{XmlDetail}</XMLDetail>\n" +
					"			<StartDateTime>{StartDateTime}</StartDateTime>\n" +
					"			<EndDateTime>{EndDateTime}</EndDateTime>\n" +
					"			<HideCanceledClasses>{HideCancel}</HideCanceledClasses>\n" +
					"			<Fields>" +
					"				<string>Classes.Resource</string>" +
					"			</Fields>" +
					"		</Request>\n" +
					"	</GetClasses>\n" +
					"</soapenv:Body>\n" +
					"</soapenv:Envelope>";
	
	/**
	 * Template for reading one class by its ID within a date range. It carries no user credentials
	 * and fixes XMLDetail to Basic, so apart from source credentials only the class ID and the two
	 * dates vary.
	 */
	private static final String GET_CLASS_SOAP_REQUEST_TEMPLATE = 
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"<soapenv:Header/>\n" +
					"<soapenv:Body>\n" +
					"<GetClasses xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<XMLDetail>Basic</XMLDetail>\n" +
					"<ClassIDs><int>{ClassID}</int></ClassIDs>\n" +
					"<StartDateTime>{StartDateTime}</StartDateTime>\n" +
					"<EndDateTime>{EndDateTime}</EndDateTime>\n" +
					"</Request>\n" +
					"</GetClasses>\n" +
					"</soapenv:Body>\n" +
					"</soapenv:Envelope>";
	
	/**
	 * Template for listing the visits of one class; besides source credentials only the class ID
	 * varies.
	 */
	private static final String GET_CLASS_VISITS_SOAP_REQUEST_TEMPLATE = 
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"<soapenv:Header/>\n" +
					"<soapenv:Body>\n" +
					"<GetClassVisits xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<XMLDetail>Basic</XMLDetail>\n" +
					"<ClassID>{ClassID}</ClassID>\n" +
					"</Request>\n" +
					"</GetClassVisits>\n" +
					"</soapenv:Body>\n" +
					"</soapenv:Envelope>";
	
	/**
	 * Template for GetEnrollments. {OptionalLocationIDs} is filled by addPlaceholdersReplacements
	 * from the credentials' location, and the builder derives the end date itself as one year
	 * after the start.
	 */
	private static final String GET_ENROLLMENTS_SOAP_REQUEST_TEMPLATE = 
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"	<soapenv:Header/>\n" +
					"	<soapenv:Body>\n" +
					"		<GetEnrollments xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"			<Request>\n" +
					"				<SourceCredentials>\n" +
					"					<SourceName>{SourceName}</SourceName>\n" +
					"					<Password>{SourcePassword}</Password>\n" +
					"					<SiteIDs>\n" +
					"						<int>{SiteID}</int>\n" +
					"					</SiteIDs>\n" +
					"				</SourceCredentials>\n" +
					"				<XMLDetail>Full</XMLDetail>\n" +
					"{OptionalLocationIDs}" +
					"				<StartDate>{StartDateTime}</StartDate>\n" +
					"				<EndDate>{EndDateTime}</EndDate>\n" +
					"			</Request>\n" +
					"		</GetEnrollments>\n" +
					"	</soapenv:Body>\n" +
					"</soapenv:Envelope>";
	
	/**
	 * Template used by buildGetVisitsSoapMessage: one client's schedule between two days, with
	 * full detail.
	 */
	private static final String GET_CLIENT_SCHEDULE_SOAP_REQUEST_TEMPLATE = 
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<soapenv:Header/>\n" +
					"<soapenv:Body>\n" +
					"<GetClientSchedule xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"<StartDate>{StartDateTime}</StartDate>\n" +
					"<EndDate>{EndDateTime}</EndDate>\n" +
					"<ClientID>{ClientID}</ClientID>\n" +
					"</Request>\n" +
					"</GetClientSchedule>\n" +
					"</soapenv:Body>\n" +
					"</soapenv:Envelope>";
	
	/**
	 * Template for the schedule of a single class schedule ID within a day range.
	 */
	private static final String GET_CLASS_SCHEDULE_SOAP_REQUEST_TEMPLATE = 
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<soapenv:Header/>\n" +
					"<soapenv:Body>\n" +
					"<GetClassSchedules xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"<StartDate>{StartDateTime}</StartDate>\n" +
					"<EndDate>{EndDateTime}</EndDate>\n" +
					"<ClassScheduleIDs><int>{ClassScheduleID}</int></ClassScheduleIDs>\n" +
					"</Request>\n" +
					"</GetClassSchedules>\n" +
					"</soapenv:Body>\n" +
					"</soapenv:Envelope>";
	
	/**
	 * Template for GetLocations; it needs nothing beyond source and user credentials.
	 */
	private static final String GET_LOCATIONS_SOAP_REQUEST_TEMPLATE = 
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<soapenv:Header/>\n" +
					"<soapenv:Body>\n" +
					"<GetLocations xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<UserCredentials>\n" +
					"<Username>{UserName}</Username>\n" +
					"<Password>{UserPassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</UserCredentials>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"</Request>\n" +
					"</GetLocations>\n" +
					"</soapenv:Body>\n" +
					"</soapenv:Envelope>";
	
	/**
	 * Template for GetPrograms; {OnlineOnly} takes the literal text true or false.
	 */
	private static final String GET_PROGRAMS_SOAP_REQUEST_TEMPLATE = 
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<soapenv:Header/>\n" +
					"<soapenv:Body>\n" +
					"<GetPrograms xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<UserCredentials>\n" +
					"<Username>{UserName}</Username>\n" +
					"<Password>{UserPassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</UserCredentials>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"<OnlineOnly>{OnlineOnly}</OnlineOnly>\n" +
					"</Request>\n" +
					"</GetPrograms>\n" +
					"</soapenv:Body>\n" +
					"</soapenv:Envelope>";
	private static final String ONLINE_ONLY_PLACEHOLDER = "{OnlineOnly}";
	
	/**
	 * Template for GetStaff. The filter for appointment and class instructors is fixed here, so
	 * only the start day varies per request.
	 */
	private static final String GET_STAFF_SOAP_REQUEST_TEMPLATE = 
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<soapenv:Header/>\n" +
					"<soapenv:Body>\n" +
					"<GetStaff xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<UserCredentials>\n" +
					"<Username>{UserName}</Username>\n" +
					"<Password>{UserPassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</UserCredentials>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"<Filters><StaffFilter>AppointmentInstructor</StaffFilter><StaffFilter>ClassInstructor</StaffFilter></Filters>\n" +
					"<StartDateTime>{StartDateTime}</StartDateTime>\n" +
					"</Request>\n" +
					"</GetStaff>\n" +
					"</soapenv:Body>\n" +
					"</soapenv:Envelope>";
	
	/**
	 * Template for one client's purchases between two days, sent with both source and user
	 * credentials.
	 */
	private static final String GET_PURCHASES_SOAP_REQUEST_TEMPLATE = 
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<soapenv:Header/>\n" +
					"<soapenv:Body>\n" +
					"<GetClientPurchases xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<UserCredentials>\n" +
					"<Username>{UserName}</Username>\n" +
					"<Password>{UserPassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</UserCredentials>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"<StartDate>{StartDateTime}</StartDate>\n" +
					"<EndDate>{EndDateTime}</EndDate>\n" +
					"<ClientID>{ClientID}</ClientID>\n" +
					"</Request>\n" +
					"</GetClientPurchases>\n" +
					"</soapenv:Body>\n" +
					"</soapenv:Envelope>";
	
	/**
	 * Template for GetClientServices. {OptionalProgramIDS} and {OptionalSessionTypeIDS} become
	 * full list elements only when the caller passes non-empty ID arrays; otherwise they are
	 * removed.
	 */
	private static final String GET_CLIENT_SERVICES_SOAP_REQUEST_TEMPLATE = 
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<soapenv:Header/>\n" +
					"<soapenv:Body>\n" +
					"<GetClientServices xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"<StartDate>{StartDateTime}</StartDate>\n" +
					"<EndDate>{EndDateTime}</EndDate>\n" +
					"<ClientID>{ClientID}</ClientID>\n" +
					"{OptionalProgramIDS}" +
					"{OptionalSessionTypeIDS}" +
					"<ShowActiveOnly>{ShowActiveOnly}</ShowActiveOnly>\n" +
					"</Request>\n" +
					"</GetClientServices>\n" +
					"</soapenv:Body>\n" +
					"</soapenv:Envelope>";
	
	private static final String OPTIONAL_PROGRAM_IDS_PLACEHOLDER = "{OptionalProgramIDS}";
	/**
	 * Wrapper for a program ID list. {ProgramIDs} receives a run of <int> elements built by the
	 * caller, so any number of IDs fits in one ProgramIDs element; used by GetClientServices and
	 * GetServices.
	 */
	private static final String OPTIONAL_PROGRAM_IDS_TEMPLATE = 
			"<ProgramIDs>{ProgramIDs}</ProgramIDs>\n";	
	private static final String PROGRAM_IDS_PLACEHOLDER = "{ProgramIDs}";

	private static final String OPTIONAL_SESSION_TYPE_IDS_PLACEHOLDER = "{OptionalSessionTypeIDS}";
	/**
	 * Shared by GetClientServices and GetServices. GetServices places its one value inside the
	 * <int>; GetClientServices puts its list of <int> elements in place of it.
	 */
	private static final String OPTIONAL_SESSION_TYPE_ID_TEMPLATE = 
			"<SessionTypeIDs><int>{SessionTypeIDs}</int></SessionTypeIDs>\n";	
	private static final String SESSION_TYPE_ID_PLACEHOLDER = "{SessionTypeIDs}";

	/**
	 * Template for one client's account balance; the client ID goes inside a string element rather
	 * than an int.
	 */
	private static final String GET_CLIENT_ACCOUNT_BALANCES_SOAP_REQUEST_TEMPLATE = 
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"	<soapenv:Header/>\n" +
					"	<soapenv:Body>\n" +
					"		<GetClientAccountBalances xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"			<Request>\n" +
					"				<SourceCredentials>\n" +
					"					<SourceName>{SourceName}</SourceName>\n" +
					"					<Password>{SourcePassword}</Password>\n" +
					"					<SiteIDs>\n" +
					"						<int>{SiteID}</int>\n" +
					"					</SiteIDs>\n" +
					"				</SourceCredentials>\n" +
					"				<XMLDetail>Full</XMLDetail>\n" +
					"				<ClientIDs><string>{ClientID}</string></ClientIDs>\n" +
					"			</Request>\n" +
					"		</GetClientAccountBalances>\n" +
					"	</soapenv:Body>\n" +
					"</soapenv:Envelope>";
	/**
	 * {ClientID} is shared by many templates and also appears in ADD_APPOINTMENT_OBJECT, where the
	 * new-appointment builder fills it directly with String.replace instead of through the map.
	 */
	private static final String CLIENT_ID_PLACEHOLDER = "{ClientID}";	

	
	/**
	 * Template for GetClients. {Clients.ClientCreditCard} becomes a Fields element asking for the
	 * stored card only when the param sets retrieveStoredCC; otherwise it is replaced by an empty
	 * string.
	 */
	private static final String GET_CLIENTS_SOAP_REQUEST_TEMPLATE = 
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"	<soapenv:Header/>\n" +
					"	<soapenv:Body>\n" +
					"		<GetClients xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"			<Request>\n" +
					"				<SourceCredentials>\n" +
					"					<SourceName>{SourceName}</SourceName>\n" +
					"					<Password>{SourcePassword}</Password>\n" +
					"					<SiteIDs>\n" +
					"						<int>{SiteID}</int>\n" +
					"					</SiteIDs>\n" +
					"				</SourceCredentials>\n" +
					"				<XMLDetail>Full</XMLDetail>\n" +
					"				<ClientIDs><string>{ClientID}</string></ClientIDs>\n" +
					"{Clients.ClientCreditCard}" +
					"			</Request>\n" +
					"		</GetClients>\n" +
					"	</soapenv:Body>\n" +
					"</soapenv:Envelope>";
	/**
	 * Fields element spliced into GetClients so the response also includes the client's stored
	 * credit card data.
	 */
	private static final String CLIENT_STORED_CC_FIELD_TEMPLATE = 
					"				<Fields>\n" +
					"					<string>Clients.ClientCreditCard</string>\n" +
					"				</Fields>\n";
	private static final String OPTIONAL_CLIENT_STORED_CC_HOLDER = "{Clients.ClientCreditCard}";

	/**
	 * Template for ValidateLogin. The end user's login name and password go into {LoginUsername}
	 * and {LoginPassword}, kept apart from the {UserName} and {UserPassword} credentials used
	 * elsewhere, and the Fields element also asks for Client.Inactive.
	 */
	private static final String VALIDATE_LOGIN_SOAP_REQUEST_TEMPLATE = 
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"<soapenv:Header/>\n" +
					"<soapenv:Body>\n" +
					"<ValidateLogin xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"<Username>{LoginUsername}</Username>\n" +
					"<Password>{LoginPassword}</Password>\n" +
					"<Fields><string>Client.Inactive</string></Fields>\n" +
					"</Request>\n" +
					"</ValidateLogin>\n" +
					"</soapenv:Body>\n" +
					"</soapenv:Envelope>";
	private static final String LOGIN_USER_NAME_PLACEHOLDER = "{LoginUsername}";
	private static final String LOGIN_PASSWORD_PLACEHOLDER = "{LoginPassword}";
	
	/**
	 * Template asking the service to send a new password to the given user email; only the email
	 * varies.
	 */
	private static final String SEND_NEW_PASSWORD_SOAP_REQUEST_TEMPLATE = 
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"<soapenv:Header/>\n" +
					"<soapenv:Body>\n" +
					"<SendUserNewPassword xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"<UserEmail>{UserEmail}</UserEmail>\n" +
					"</Request>\n" +
					"</SendUserNewPassword>\n" +
					"</soapenv:Body>\n" +
					"</soapenv:Envelope>";
	private static final String USER_EMAIL_PLACEHOLDER = "{UserEmail}";
	
	/**
	 * Template for FunctionDataXml, which runs a named server-side function. {FunctionParams}
	 * receives either a FunctionParams wrapper holding zero or more FunctionParam elements, or an
	 * empty string so no wrapper is sent at all.
	 */
	private static final String DATA_FUNCTION_SOAP_REQUEST_TEMPLATE =
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"<soap:Body>\n" +
					"	<FunctionDataXml xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"		<Request>\n" +
					"			<SourceCredentials>\n" +
					"				<SourceName>{SourceName}</SourceName>\n" +
					"				<Password>{SourcePassword}</Password>\n" +
					"				<SiteIDs>\n" +
					"					<int>{SiteID}</int>\n" +
					"				</SiteIDs>\n" +
					"			</SourceCredentials>\n" +
					"			<XMLDetail>Full</XMLDetail>\n" +
					"			<FunctionName>{FunctionName}</FunctionName>\n" +
					"			{FunctionParams}" +
					"		</Request>\n" +
					"	</FunctionDataXml>\n" +
					"</soap:Body>\n" +
					"</soap:Envelope>";
	
	/**
	 * Template for GetServices with SellOnline fixed to true. {OptionalBookingOptions} holds at
	 * most one of a class ID, a session type list or a class schedule ID, and
	 * {HideRelatedPrograms} is true only when that slot is empty.
	 */
	private static final String GET_SERVICES_SOAP_REQUEST_TEMPLATE = 
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"<soap:Body>\n" +
					"<GetServices xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"{OptionalLocationID}" +
					"<SellOnline>true</SellOnline>\n" +
					"<HideRelatedPrograms>{HideRelatedPrograms}</HideRelatedPrograms>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"{OptionalBookingOptions}" +
					"{OptionalProgramIDS}" +
					"</Request>\n" +
					"</GetServices>\n" +
					"</soap:Body>\n" +
					"</soap:Envelope>";

	/**
	 * Tokens filled for every builder by addPlaceholdersReplacements from the GymCredentials;
	 * templates without user credentials simply have no {UserName} token to receive them.
	 */
	private static final String SITE_ID_PLACEHOLDER = "{SiteID}";
	private static final String PASSWORD_PLACEHOLDER = "{SourcePassword}";
	private static final String SOURCE_NAME_PLACEHOLDER = "{SourceName}";
	private static final String USER_NAME_PLACEHOLDER = "{UserName}";
	private static final String USER_PASSWORD_PLACEHOLDER = "{UserPassword}";

	/**
	 * Shared date tokens; each builder decides whether they get the day-only or the date-time
	 * format, and several templates place them in StartDate, EndDate, StartTime or EndTime
	 * elements instead.
	 */
	private static final String START_DATETIME_PLACEHOLDER = "{StartDateTime}";
	private static final String END_DATETIME_PLACEHOLDER = "{EndDateTime}";

	private static final String CLASS_ID_PLACEHOLDER = "{ClassID}";
	private static final String CLASS_SCHEDULE_ID_PLACEHOLDER = "{ClassScheduleID}";
	private static final String SHOW_ACTIVE_ONLY_PLACEHOLDER = "{ShowActiveOnly}";
	/**
	 * {LocationID} occurs only inside the small location templates and the appointment blocks,
	 * never directly in a full request template, so it is always filled with String.replace before
	 * the part reaches the map.
	 */
	private static final String LOCATION_ID_PLACEHOLDER = "{LocationID}";
	private static final String STAFF_ID_PLACEHOLDER = "{StaffID}";
	private static final String APPOINTMENT_NOTE_PLACEHOLDER = "{AppointmentNote}";
	
	/**
	 * Only the GetClasses template contains this token; the other templates write their XMLDetail
	 * value literally.
	 */
	private static final String XML_DETAIL_PLACEHOLDER = "{XmlDetail}";
	private static final String CLIENT_PLACEHOLDER = "{Client}";
	/**
	 * Single ClassScheduleID element used as a booking option by GetServices.
	 */
	private static final String OPTIONAL_CLASS_SCHEDULE_ID_TEMPLATE = 
			"<ClassScheduleID>{ClassScheduleID}</ClassScheduleID>\n";
	private static final String CLASS_DESCRIPTION_ID_PLACEHOLDER = "{DescriptionID}";
	/**
	 * Filter on one class description ID, added by GetClasses only when a description ID is given.
	 */
	private static final String OPTIONAL_CLASS_DESCRIPTION_IDS_TEMPLATE = 
			"<ClassDescriptionIDs>\n<int>{DescriptionID}</int>\n</ClassDescriptionIDs>\n";

	/**
	 * Filled from a fixed application setting, not from the request params.
	 */
	private static final String HIDE_CANCELLED_CLASSES_HOLDER = "{HideCancel}";

	private static final String CLASS_IDS_PLACEHOLDER = "{ClassIDs}";
	/**
	 * GetServices booking option: the raw class ID between ClassID tags, with no int wrapper
	 * around it.
	 */
	private static final String CLASS_IDS_TEMPLATE = "<ClassID>\n{ClassIDs}\n</ClassID>\n";
	
	/**
	 * Wraps a single ID in <int>. OPTIONAL_CLASS_IDS_LIST_TEMPLATE below expects the caller to
	 * supply the <int> entries, which allows several IDs.
	 */
	private static final String OPTIONAL_CLASS_IDS_TEMPLATE = 
			"<ClassIDs>\n<int>{ClassID}</int>\n</ClassIDs>\n";	
	private static final String OPTIONAL_CLASS_DESCRIPTIONS_ID_PLACEHOLDER = "{OptionalClassDescriptionsIDs}";
	/**
	 * Filled in buildCheckoutShoppingCartSoapMessage with String.replace on {ClassID}, so it never
	 * passes through replacePlaceholder.
	 */
	private static final String OPTIONAL_CLASS_IDS_LIST_TEMPLATE = 
			"<ClassIDs>{ClassID}</ClassIDs>\n";
	private static final String OPTIONAL_LOCATION_IDS_PLACEHOLDER = "{OptionalLocationIDs}";
	/**
	 * Location list added by addPlaceholdersReplacements; it always holds exactly one ID and is
	 * replaced by an empty string when the credentials have no location or the caller turns the
	 * filter off.
	 */
	private static final String OPTIONAL_LOCATION_IDS_TEMPLATE = 
			"<LocationIDs>\n<int>{LocationID}</int>\n</LocationIDs>\n";

	/**
	 * GetClasses fills this with a ClassIDs element for one class, or with an empty string.
	 */
	private static final String OPTIONAL_CLASS_ID_PLACEHOLDER = "{OptionalClassID}";

	/**
	 * Enrollment booking block for a checkout cart item, used only when neither class IDs nor an
	 * appointment are set.
	 */
	private static final String OPTIONAL_ENROLLMENT_IDS_TEMPLATE = 
			"<EnrollmentIDs>\n<int>{EnrollmentID}</int>\n</EnrollmentIDs>\n";
	private static final String ENROLLMENT_ID_PLACEHOLDER = "{EnrollmentID}";

	// Add Clients to Classes SOAP
	private static final String ADD_CLIENTS_TO_CLASSES_SOAP_REQUEST_TEMPLATE = 
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"<soap:Body>\n" +
					"<AddClientsToClasses xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"<ClientIDs>\n" +
					"<string>{ClientID}</string>\n" +
					"</ClientIDs>\n" +
					"<ClassIDs>\n" +
					"{ClassIDs}\n" +
					"</ClassIDs>\n" +
					"<RequirePayment>false</RequirePayment>\n" +
					"<Waitlist>{Waitlist}</Waitlist>\n" +
					"<SendEmail>true</SendEmail>" +
					"<Test>false</Test>\n" +
					"</Request>\n" +
					"</AddClientsToClasses>\n" +
					"</soap:Body>\n" +
					"</soap:Envelope>";

	/**
	 * {Waitlist} is shared by the class and enrollment templates and takes the text of a Boolean,
	 * true or false.
	 */
	private static final String CLASS_IS_WAITLIST_PLACEHOLDER = "{Waitlist}";

	// Add Clients to Enrollments SOAP
	private static final String ADD_CLIENTS_TO_ENROLLMENTS_SOAP_REQUEST_TEMPLATE = 
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"	<soapenv:Header/>\n" +
					"	<soapenv:Body>\n" +
					"		<AddClientsToEnrollments>\n" +
					"			<Request>\n" +
					"				<SourceCredentials>\n" +
					"					<SourceName>{SourceName}</SourceName>\n" +
					"					<Password>{SourcePassword}</Password>\n" +
					"					<SiteIDs>\n" +
					"						<int>{SiteID}</int>\n" +
					"					</SiteIDs>\n" +
					"				</SourceCredentials>\n" +
					"				<XMLDetail>Full</XMLDetail>\n" +
					"				<Waitlist>{Waitlist}</Waitlist>\n" +
					"				<ClientIDs>\n" +
					"					<string>{ClientID}</string>\n" +
					"				</ClientIDs>\n" +
					"				<ClassScheduleIDs>\n" +
					"					<int>{ClassScheduleID}</int>\n" +
					"				</ClassScheduleIDs>\n" +
					"				<SendEmail>true</SendEmail>\n" +
					"{OptionalEnrollmentDateForward}" +
					"			</Request>\n" +
					"		</AddClientsToEnrollments>\n" +
					"	</soapenv:Body>\n" +
					"</soapenv:Envelope>";
	/**
	 * Replaced by an EnrollDateForward element when the param has a forward date, otherwise by an
	 * empty string.
	 */
	private static final String OPTIONAL_ENROLLMENT_DATE_FORWARD = "{OptionalEnrollmentDateForward}";
	private static final String OPTIONAL_ENROLLMENT_DATE_FORWARD_TEMPLATE = 
			"<EnrollDateForward>{EnrollDateForward}</EnrollDateForward>\n";
	private static final String ENROLL_DATE_FORWARD_PLACEHOLDER = "{EnrollDateForward}";
	
	/**
	 * Template for AddOrUpdateClients with exactly one client. {Client} receives a run of child
	 * elements built by addOrUpdateClientParsedParams, and {AddOrUpdateAction} receives Update or
	 * AddNew.
	 */
	private static final String ADD_OR_UPDATE_CLIENT_SOAP_REQUEST_TEMPLATE = 
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"<soap:Body>\n" +
					"<AddOrUpdateClients xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"<UpdateAction>{AddOrUpdateAction}</UpdateAction>\n" +
					"<Clients>\n" +
					"<Client>{Client}</Client>\n" +
					"</Clients>\n" +
					"</Request>\n" +
					"</AddOrUpdateClients>\n" +
					"</soap:Body>\n" +
					"</soap:Envelope>";

	private static final String ADD_OR_UPDATE_ACTION_PLACEHOLDER = "{AddOrUpdateAction}";

	// Remove Clients from Classes SOAP 
	private static final String REMOVE_CLIENT_FROM_CLASS_SOAP_REQUEST_TEMPLATE = 
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"<soap:Body>\n" +
					"<RemoveClientsFromClasses xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"<ClientIDs>\n" +
					"<string>{ClientID}</string>\n" +
					"</ClientIDs>\n" +
					"<ClassIDs>\n" +
					"<int>{ClassID}</int>\n" +
					"</ClassIDs>\n" +
					"<SendEmail>true</SendEmail>\n" +
					"<LateCancel>{LateCancel}</LateCancel>\n" +
					"<Test>false</Test>\n" +
					"</Request>\n" +
					"</RemoveClientsFromClasses>\n" +
					"</soap:Body>\n" +
					"</soap:Envelope>";

	/**
	 * {LateCancel} takes the text of the Boolean held by RemoveClientFromClassParam.
	 */
	private static final String LATE_CANCEL_PLACEHOLDER = "{LateCancel}";
	
	// Cancel Client Visit SOAP
	private static final String UPDATE_CLIENT_VISITS_SOAP_REQUEST_TEMPLATE = 
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<soapenv:Header/>\n" +
					"<soapenv:Body>\n" +
					"<UpdateClientVisits>\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<UserCredentials>\n" +
					"<Username>{UserName}</Username>\n" +
					"<Password>{UserPassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</UserCredentials>\n" +
					"<XMLDetail>Basic</XMLDetail>\n" +
					"<Visits>\n" +
					"<Visit>\n" +
					"<ID>{VisitID}</ID>\n" +
					"<Execute>cancel</Execute>\n" +
					"</Visit>\n" +
					"</Visits>\n" +
					"</Request>\n" +
					"</UpdateClientVisits>\n" +
					"</soapenv:Body>\n" +
					"</soapenv:Envelope>";
	/**
	 * The visit template always sends Execute cancel, so the request built with it cancels the
	 * visit whose ID fills this token and nothing else.
	 */
	private static final String VISIT_ID_PLACEHOLDER = "{VisitID}";

	/**
	 * User credentials block kept apart from the checkout template.
	 * buildCheckoutShoppingCartSoapMessage resolves it with its own replacePlaceholder call before
	 * inserting it, because text inserted through the map is never scanned for further tokens.
	 */
	private static final String USER_CREDENTIALS_TEMPLATE =
					"				<UserCredentials>\n" +
					"					<Username>{UserName}</Username>\n" +
					"					<Password>{UserPassword}</Password>\n" +
					"					<SiteIDs>\n" +
					"						<int>{SiteID}</int>\n" +
					"					</SiteIDs>\n" +
					"				</UserCredentials>\n";
	
	/**
	 * Template for CheckoutShoppingCart. {CartItem}, {PaymentOption}, {UserCredentials} and
	 * {OptionalLocationID} are each built in full by the builder and may be empty. The xsi
	 * namespace declared on the envelope is what lets the cart item and payment fragments use
	 * xsi:type attributes.
	 */
	private static final String CHECKOUT_SHOPPING_CART_SOAP_REQUEST_TEMPLATE = 
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"	<soap:Body>\n" +
					"		<CheckoutShoppingCart xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"			<Request>\n" +
					"				<SourceCredentials>\n" +
					"					<SourceName>{SourceName}</SourceName>\n" +
					"					<Password>{SourcePassword}</Password>\n" +
					"					<SiteIDs>\n" +
					"						<int>{SiteID}</int>\n" +
					"					</SiteIDs>\n" +
					"				</SourceCredentials>\n" +
					"{UserCredentials}" +
					"				<XMLDetail>Full</XMLDetail>\n" +
					"				<ClientID>{ClientID}</ClientID>\n" +
					"				<Test>false</Test>\n" +
					"				<SendEmail>true</SendEmail>\n" +
					"				<CartItems>\n" +
					"{CartItem}" +
					"				</CartItems>\n" +
					"				<Payments>\n" +
					"{PaymentOption}" +
					"				</Payments>\n" +
					"				{OptionalLocationID}" +
					"			</Request>\n" +
					"		</CheckoutShoppingCart>\n" +
					"	</soap:Body>\n" +
					"</soap:Envelope>\n";
	
	// Add update appointment
	private static final String ADD_OR_UPDATE_APPOINTMENTS_SOAP_REQUEST_TEMPLATE =
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"	<soap:Body>\n" +
					"		<AddOrUpdateAppointments xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"		<Request>\n" +
					"			<SourceCredentials>\n" +
					"				<SourceName>{SourceName}</SourceName>\n" +
					"				<Password>{SourcePassword}</Password>\n" +
					"				<SiteIDs>\n" +
					"					<int>{SiteID}</int>\n" +
					"				</SiteIDs>\n" +
					"			</SourceCredentials>\n" +
					"			<XMLDetail>Full</XMLDetail>\n" +
					"			<UpdateAction>{UpdateAction}</UpdateAction>\n" +
					"			<SendEmail>" + ApplicationConstants.CUSTOMIZATION_APPOINTMENT_SEND_EMAIL + "</SendEmail>" +
					"{AppointmentObject}" +
					"		</Request>\n" +
					"		</AddOrUpdateAppointments>\n" +
					"	</soap:Body>\n" +
					"</soap:Envelope>\n";
	
	/**
	 * Appointment block for an action on an existing appointment: its ID plus an Execute value
	 * taken from the command enum.
	 */
	private static final String APPOINTMENT_OBJECT_FOR_ACTION =
					"			<Appointments>\n" +
					"				<Appointment>\n" +
					"					<ID>{AppointmentID}</ID>\n" +
					"					<Execute>{ExecuteCommand}</Execute>\n" +
					"				</Appointment>\n" +
					"			</Appointments>\n";
	/**
	 * Appointment block for a new booking. buildAddOrUpdateAppointmentsSoapMessage fills it with
	 * chained String.replace calls before it reaches the outer template; the checkout builder uses
	 * an identical inline copy of this text.
	 */
	private static final String ADD_APPOINTMENT_OBJECT =
					"			<Appointments>\n" +
					"				<Appointment>\n" +
					"					<StartDateTime>{StartDateTime}</StartDateTime>\n" +
					"					<Location><ID>{LocationID}</ID></Location>\n" +
					"					<Staff><ID>{StaffID}</ID></Staff>\n" +
					"					<Client><ID>{ClientID}</ID></Client>\n" +
					"					<SessionType><ID>{SessionTypeIDs}</ID></SessionType>\n" +
					"					<Notes>{AppointmentNote}</Notes>\n" +
					"					{OptionalResourceID}" +
					"				</Appointment>\n" +
					"			</Appointments>\n";
	/**
	 * Replaced by a Resources element when a resource ID is given; the checkout copy always
	 * replaces it with an empty string.
	 */
	private static final String OPTIONAL_RESOURCE_ID = "{OptionalResourceID}";
	private static final String OPTIONAL_RESOURCE_ID_TEMPLATE = 
			"<Resources><Resource><ID>{ResourceID}</ID></Resource></Resources>\n";
	private static final String APPOINTMENT_RESOURCE_ID_PLACEHOLDER = "{ResourceID}";
	private static final String ADD_OR_UPDATE_APPOINTMENTS_APPOINTMENT_OBJECT_HOLDER = "{AppointmentObject}";
	private static final String ADD_OR_UPDATE_APPOINTMENTS_EXECUTE_COMMAND = "{ExecuteCommand}";
	private static final String ADD_OR_UPDATE_APPOINTMENTS_APPOINTMENT_ID = "{AppointmentID}";
	/**
	 * UpdateAction value: AddNew for a new appointment, fail for an action on an existing one.
	 */
	private static final String ADD_OR_UPDATE_APPOINTMENTS_UPDATE_ACTION_HOLDER = "{UpdateAction}";
	
	private static final String ADD_OR_UPDATE_APPOINTMENTS_ADD_NEW_ACTION = "AddNew";
	private static final String ADD_OR_UPDATE_APPOINTMENTS_FAIL_ACTION = "fail";
	
	// Scheduling Service SOAP API
	private static final String GET_BOOKABLE_ITEMS_SOAP_REQUEST_TEMPLATE =
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"<soap:Body>\n" +
					"<GetBookableItems xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"{OptionalLocationIDs}" +
					"<SessionTypeIDs><int>{SessionTypeIDs}</int></SessionTypeIDs>\n" +
					"<StartDate>{StartDateTime}</StartDate>\n" +
					"<EndDate>{EndDateTime}</EndDate>\n" +
					"</Request>\n" +
					"</GetBookableItems>\n" +
					"</soap:Body>\n" +
					"</soap:Envelope>\n";
	
	/**
	 * Same request shape as GetBookableItems but with StartTime and EndTime elements, which is why
	 * its builder formats the range with the date-time pattern.
	 */
	private static final String GET_ACTIVE_SESSION_TIMES_SOAP_REQUEST_TEMPLATE =
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"<soap:Body>\n" +
					"<GetActiveSessionTimes xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"{OptionalLocationIDs}" +
					"<SessionTypeIDs><int>{SessionTypeIDs}</int></SessionTypeIDs>\n" +
					"<StartTime>{StartDateTime}</StartTime>\n" +
					"<EndTime>{EndDateTime}</EndTime>\n" +
					"</Request>\n" +
					"</GetActiveSessionTimes>\n" +
					"</soap:Body>\n" +
					"</soap:Envelope>\n";

	/**
	 * Single LocationID element, unlike the LocationIDs list; GetServices, GetResources and
	 * checkout build it themselves from the credentials rather than relying on
	 * addPlaceholdersReplacements.
	 */
	private static final String OPTIONAL_LOCATION_ID_PLACEHOLDER = "{OptionalLocationID}";
	private static final String OPTIONAL_LOCATION_ID_TEMPLATE = "<LocationID>{LocationID}</LocationID>\n";
	
	/**
	 * Template for GetResources: one session type, a date-time range and an optional single
	 * LocationID element.
	 */
	private static final String GET_RESOURCES_SOAP_REQUEST_TEMPLATE =
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"	<soap:Body>\n" +
					"		<GetResources xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"		<Request>\n" +
					"			<SourceCredentials>\n" +
					"				<SourceName>{SourceName}</SourceName>\n" +
					"				<Password>{SourcePassword}</Password>\n" +
					"				<SiteIDs>\n" +
					"					<int>{SiteID}</int>\n" +
					"				</SiteIDs>\n" +
					"			</SourceCredentials>\n" +
					"			<XMLDetail>Full</XMLDetail>\n" +
					"			<SessionTypeIDs><int>{SessionTypeIDs}</int></SessionTypeIDs>\n" +
					"			<StartDateTime>{StartDateTime}</StartDateTime>\n" +
					"			<EndDateTime>{EndDateTime}</EndDateTime>\n" +
					"			{OptionalLocationID}" +
					"		</Request>\n" +
					"		</GetResources>\n" +
					"	</soap:Body>\n" +
					"</soap:Envelope>\n";


	private static final String CART_ITEM_PLACEHOLDER = "{CartItem}";
	private static final String OPTIONAL_BOOK_ITEM = "{OptionalBook}";
	/**
	 * One cart line for one service with quantity fixed at 1. {OptionalBook} receives the booking
	 * block, which the builder computes identically for every service in the cart.
	 */
	private static final String CART_ITEM_TEMPLATE = 
			"<CartItem>\n" +
					"	<Quantity>1</Quantity>\n" +
					"	<Item xsi:type=\"Service\">\n" +
					"		<ID>{ServiceID}</ID>\n" +
					"	</Item>\n" +
					"{OptionalBook}" +
					"</CartItem>\n";

	private static final String SERVICE_ID_PLACEHOLDER = "{ServiceID}";
	private static final String PAYMENT_OPTIONS_PLACEHOLDER = "{PaymentOption}";
	/**
	 * Payment taken from the client's account balance; {Amount} is written with two decimals in US
	 * number format.
	 */
	private static final String PAYMENT_INFO_ACCOUNT_BALANCE = 
			"<PaymentInfo xsi:type=\"DebitAccountInfo\">\n" +
					"	<Amount>{Amount}</Amount>\n" +
					"</PaymentInfo>\n";	

	/**
	 * Payment with a card number typed in; the builder passes every field except the amount
	 * through escapeXml.
	 */
	private static final String PAYMENT_INFO_SUPLIED_CC =
			"<PaymentInfo xsi:type=\"CreditCardInfo\">\n" +
					"	<CreditCardNumber>{CreditCardNumber}</CreditCardNumber>\n" +
					"	<Amount>{Amount}</Amount>\n" +
					"	<BillingAddress>{BillingAddress}</BillingAddress>\n" +
					"	<BillingCity>{BillingCity}</BillingCity>\n" +
					"	<BillingState>{BillingState}</BillingState>\n" +
					"	<BillingPostalCode>{BillingPostalCode}</BillingPostalCode>\n" +
					"	<ExpYear>{ExpYear}</ExpYear>\n" +
					"	<ExpMonth>{ExpMonth}</ExpMonth>\n" +
					"	<BillingName>{BillingName}</BillingName>\n" +
					"</PaymentInfo>\n";
	
	/**
	 * Zero-amount payment used when the cart total parses as 0.
	 */
	private static final String PAYMENT_INFO_COMP = "<PaymentInfo xsi:type=\"CompInfo\">"
			+ "	<Amount>0</Amount>"
			+ "</PaymentInfo>";
	
	/**
	 * Payment with a card already stored for the client, identified only by its last four digits.
	 */
	private static final String PAYMENT_INFO_STORED_CC =
			"<PaymentInfo xsi:type=\"StoredCardInfo\">\n" +
					"	<LastFour>{LastFour}</LastFour>\n" +
					"	<Amount>{Amount}</Amount>\n" +
					"</PaymentInfo>\n";
	private static final String PAYMENT_LAST_FOUR_HOLDER = "{LastFour}";

	private static final String BILLING_NAME_PLACEHOLDER = "{BillingName}";
	private static final String BILLING_ADDRESS_PLACEHOLDER = "{BillingAddress}";
	private static final String BILLING_CITY_PLACEHOLDER = "{BillingCity}";
	private static final String BILLING_STATE_PLACEHOLDER = "{BillingState}";
	private static final String BILLING_POSTAL_CODE_PLACEHOLDER = "{BillingPostalCode}";
	private static final String AMOUNT_PLACEHOLDER = "{Amount}";
	private static final String CREDIT_CARD_NUMBER_PLACEHOLDER = "{CreditCardNumber}";
	private static final String EXP_MONTH_PLACEHOLDER = "{ExpMonth}";
	private static final String EXP_YEAR_PLACEHOLDER = "{ExpYear}";
	/**
	 * Checkout's user credentials block goes here; the builder leaves it empty unless nothing is
	 * left to pay or the location is sent.
	 */
	private static final String OPTIONAL_USER_CREDENTIALS_PLACEHOLDER = "{UserCredentials}";

	/**
	 * Templates from here through GET_REQUIRED_CLIENT_FIELDS need only source credentials and take
	 * no request values.
	 */
	private static final String GET_ACCEPTED_CARD_TYPE_SOAP_REQUEST_TEMPLATE =
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"<soap:Body>\n" +
					"<GetAcceptedCardType xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"</Request>\n" +
					"</GetAcceptedCardType>\n" +
					"</soap:Body>\n" +
					"</soap:Envelope>";
	
	private static final String GET_CLIENT_REFERRAL_TYPES_SOAP_REQUEST_TEMPLATE =
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"<soap:Body>\n" +
					"<GetClientReferralTypes xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"</Request>\n" +
					"</GetClientReferralTypes>\n" +
					"</soap:Body>\n" +
					"</soap:Envelope>";

	private static final String GET_REQUIRED_CLIENT_FIELDS_SOAP_REQUEST_TEMPLATE =
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"<soap:Body>\n" +
					"<GetRequiredClientFields xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"</Request>\n" +
					"</GetRequiredClientFields>\n" +
					"</soap:Body>\n" +
					"</soap:Envelope>";

	/**
	 * Template that sends a SELECT statement through {SQL}; it and SQL_PLACEHOLDER are protected,
	 * so code in the same package or a subclass can fill them.
	 */
	protected static final String GET_SERVICES_SQL_SOAP_REQUEST_TEMPLATE =
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"<soap:Body>\n" +
					"<SelectDataXml xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<SelectSql>{SQL}</SelectSql>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"</Request>\n" +
					"</SelectDataXml>\n" +
					"</soap:Body>\n" +
					"</soap:Envelope>";
	protected static final String SQL_PLACEHOLDER = "{SQL}";

	
	/**
	 * Template for removing one waitlist entry by ID, sent with both source and user credentials.
	 */
	private static final String REMOVE_WAITLIST_SOAP_REQUEST_TEMPLATE = 
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"<soap:Body>\n" +
					"<RemoveFromWaitlist xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
					"<Request>\n" +
					"<SourceCredentials>\n" +
					"<SourceName>{SourceName}</SourceName>\n" +
					"<Password>{SourcePassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</SourceCredentials>\n" +
					"<UserCredentials>\n" +
					"<Username>{UserName}</Username>\n" +
					"<Password>{UserPassword}</Password>\n" +
					"<SiteIDs>\n" +
					"<int>{SiteID}</int>\n" +
					"</SiteIDs>\n" +
					"</UserCredentials>\n" +
					"<WaitlistEntryIDs><int>{WaitlistEntryID}</int></WaitlistEntryIDs>\n" +
					"<XMLDetail>Full</XMLDetail>\n" +
					"</Request>\n" +
					"</RemoveFromWaitlist>\n" +
					"</soap:Body>\n" +
					"</soap:Envelope>";
	private static final String WAITLIST_ID_PLACEHOLDER = "{WaitlistEntryID}";
	
	/**
	 * Wrapper for FunctionParam elements; a builder that puts an empty string inside it still
	 * sends an empty FunctionParams element.
	 */
	private static final String DATA_FUNCTION_PARAMETERS_TEMPLATE = "<FunctionParams>{FunctionParam}</FunctionParams>";
	private static final String DATA_FUNCTION_FUNCTION_PARAM = "{FunctionParam}";
	private static final String DATA_FUNCTION_FUNCTION_PARAMS = "{FunctionParams}";
	private static final String DATA_FUNCTION_NAME = "{FunctionName}";
	/**
	 * One named, typed parameter for a data function, filled by buildDataFunctionParameter with
	 * chained String.replace.
	 */
	private static final String DATA_FUNCTION_PARAMETER_TEMPLATE 
	= "<FunctionParam>"
			+ "	<ParamName>{DataFunctionParamName}</ParamName>"
			+ "	<ParamValue>{DataFunctionParamValue}</ParamValue>"
			+ "	<ParamDataType>{DataFunctionParamDataType}</ParamDataType>"
			+ "</FunctionParam>"
			;
	private static final String DATA_FUNCTION_PARAM_NAME = "{DataFunctionParamName}";
	private static final String DATA_FUNCTION_PARAM_VALUE = "{DataFunctionParamValue}";
	private static final String DATA_FUNCTION_PARAM_DATA_TYPE = "{DataFunctionParamDataType}";
	
	// Method builders
	/**
	 * Builds SOAP message for 0_5 Mindbody API's GetClasses method
	 * 
	 * @param gymCredentials
	 * @param getClassesParam
	 * @return
	 */
	public static String buildGetClassesSoapMessage(
			GymCredentials gymCredentials,
			GetClassesParam getClassesParam) {

		// Each map entry keyed by a {Name} token replaces that token; replacePlaceholder removes
		// tokens without an entry and logs a warning, so every optional slot below gets an
		// explicit empty string instead.
		Map<String, String> replacements = new HashMap<String, String>();
		// Whether cancelled classes are hidden comes from a fixed application setting, written as
		// the text true or false.
		String hideCanceledClasses = Boolean.toString(ApplicationConstants.CUSTOMIZATION_HIDE_CANCELLED_CLASSES);
		// Both ends use the day-only format, so the time of day stored in the params is dropped
		// before sending.
		SimpleDateFormat dateFormat = new SimpleDateFormat(SOAP_REQUEST_DATE_FORMAT);
		replacements.put(START_DATETIME_PLACEHOLDER, dateFormat.format(getClassesParam.getStartDateTime()));
		replacements.put(END_DATETIME_PLACEHOLDER, dateFormat.format(getClassesParam.getEndDateTime()));
		
		Integer classDescriptionId = getClassesParam.getClassDescriptionId();
		Integer classID = getClassesParam.getClassID();
		String xmlDetail;
		String classDescriptionIdsPart;
		// No description filter means Full detail and no ClassDescriptionIDs element; a
		// description ID switches to Basic detail and adds the filter. For example, ID 12 yields a
		// ClassDescriptionIDs element holding <int>12</int>.
		if (classDescriptionId == null) {
			xmlDetail = XML_DETAIL_FULL;
			classDescriptionIdsPart = "";
		} 
		else {
			xmlDetail = XML_DETAIL_BASIC;
			classDescriptionIdsPart = OPTIONAL_CLASS_DESCRIPTION_IDS_TEMPLATE.replace(CLASS_DESCRIPTION_ID_PLACEHOLDER, classDescriptionId.toString());
		}
		
		String classIdsPart = "";
		// A class ID adds a ClassIDs element holding that one ID; without it the slot is emptied.
		if (classID != null)
			classIdsPart = OPTIONAL_CLASS_IDS_TEMPLATE.replace(CLASS_ID_PLACEHOLDER, classID.toString());

		replacements.put(XML_DETAIL_PLACEHOLDER, xmlDetail);
		replacements.put(OPTIONAL_CLASS_DESCRIPTIONS_ID_PLACEHOLDER, classDescriptionIdsPart);
		replacements.put(OPTIONAL_CLASS_ID_PLACEHOLDER, classIdsPart);
		replacements.put(HIDE_CANCELLED_CLASSES_HOLDER, hideCanceledClasses);
		// The params' useLocationID flag decides whether the credentials' location becomes a
		// LocationIDs filter; the other builders always pass true through the two-argument
		// overload.
		addPlaceholdersReplacements(replacements, gymCredentials, getClassesParam.useLocationID());
		
		return replacePlaceholder(GET_CLASSES_SOAP_REQUEST_TEMPLATE, replacements);
	}

    /**
     * Builds a SOAP message for the 0_5 Mindbody API's GetLocations method
     * @param gymCredentials
     * @return
     */
    public static String buildGetLocationsSoapMessage(GymCredentials gymCredentials){
        // Only credentials are needed, since GetLocations has no request-specific values.
        Map<String, String> replacements = new HashMap<String, String>();
        addPlaceholdersReplacements(replacements, gymCredentials);
        return replacePlaceholder(GET_LOCATIONS_SOAP_REQUEST_TEMPLATE, replacements);
    }

	/**
	 * Builds the GetPrograms request; the online-only flag is written as the text true or false.
	 */
	public static String buildGetProgramsSoapMessage(GymCredentials gymCredentials,
			GetProgramsParam param) {
		Map<String, String> replacements = new HashMap<String, String>();
		replacements.put(ONLINE_ONLY_PLACEHOLDER,
				param.isOnlineOnly() ? "true" : "false");
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(GET_PROGRAMS_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	/**
	 * Builds the GetStaff request with the start day in day-only format; the staff filter is fixed
	 * in the template.
	 */
	public static String buildGetStaffSoapMessage(GymCredentials gymCredentials,
			GetStaffParam param) {
		Map<String, String> replacements = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat(SOAP_REQUEST_DATE_FORMAT);
		replacements.put(START_DATETIME_PLACEHOLDER, dateFormat.format(param.getStartDate()));
		
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(GET_STAFF_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	/**
	 * Fills one FunctionParam element with a name, value and data type. Values are inserted as
	 * given, with no escaping, so they must already be valid XML element content.
	 */
	private static String buildDataFunctionParameter(String paramName, String paramValue, String paramDatatype ) {
		return DATA_FUNCTION_PARAMETER_TEMPLATE
				.replace(DATA_FUNCTION_PARAM_NAME, paramName)
				.replace(DATA_FUNCTION_PARAM_VALUE, paramValue)
				.replace(DATA_FUNCTION_PARAM_DATA_TYPE, paramDatatype);
	}

	/**
	 * Builds a FunctionDataXml request that calls a named data function with the client ID as the
	 * single string parameter ClientRSSID, wrapped in FunctionParams.
	 */
	public static String buildGetWaitlistEntriesSQL(GymCredentials gymCredentials,
			String clientID) {
		Map<String, String> replacements = new HashMap<String, String>();
		String dataFunctionParams = buildDataFunctionParameter("ClientRSSID", clientID, "string");
		
		// Place parameter into parameter wrapper
		replacements.put(DATA_FUNCTION_FUNCTION_PARAMS, DATA_FUNCTION_PARAMETERS_TEMPLATE.replace(DATA_FUNCTION_FUNCTION_PARAM, dataFunctionParams));
		replacements.put(DATA_FUNCTION_NAME, "FitnessMobile_GetClientIDWaitList");
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(DATA_FUNCTION_SOAP_REQUEST_TEMPLATE, replacements);
	}

	/**
	 * Builds a RemoveFromWaitlist request for one waitlist entry ID, sending both source and user
	 * credentials.
	 */
	public static String buildRemoveWaitlistSoapMessage(GymCredentials gymCredentials,
			String waitlistEntryID) {
		Map<String, String> replacements = new HashMap<String, String>();
		replacements.put(WAITLIST_ID_PLACEHOLDER, waitlistEntryID);
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(REMOVE_WAITLIST_SOAP_REQUEST_TEMPLATE, replacements);
	}

	/**
	 * Builds a GetClientPurchases request for one client between two days; with the two-argument
	 * GetPurchasesParam constructor both elements carry the same day.
	 */
	public static String buildGetPurchasesSoapMessage(GymCredentials gymCredentials,
			GetPurchasesParam param) {
		Map<String, String> replacements = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat(SOAP_REQUEST_DATE_FORMAT);
		replacements.put(START_DATETIME_PLACEHOLDER, dateFormat.format(param.getFromDate()));
		replacements.put(END_DATETIME_PLACEHOLDER, dateFormat.format(param.getToDate()));
		replacements.put(CLIENT_ID_PLACEHOLDER, param.getClientID());
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(GET_PURCHASES_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	/**
	 * Builds a GetClassSchedules request; getClassScheduleID must not be null, since toString is
	 * called on it.
	 */
	public static String buildGetClassScheduleSoapMessage(GymCredentials gymCredentials,
			GetClassScheduleParam param) {
		Map<String, String> replacements = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat(SOAP_REQUEST_DATE_FORMAT);
		replacements.put(START_DATETIME_PLACEHOLDER, dateFormat.format(param.getFromDate()));
		replacements.put(END_DATETIME_PLACEHOLDER, dateFormat.format(param.getToDate()));
		replacements.put(CLASS_SCHEDULE_ID_PLACEHOLDER, param.getClassScheduleID().toString());
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(GET_CLASS_SCHEDULE_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	/**
	 * Builds the client schedule request from GetVisitsParam: that client's visits between two
	 * days.
	 */
	public static String buildGetVisitsSoapMessage(GymCredentials gymCredentials, 
			GetVisitsParam param) {
		Map<String, String> replacements = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat(SOAP_REQUEST_DATE_FORMAT);
		replacements.put(START_DATETIME_PLACEHOLDER, dateFormat.format(param.getFromDate()));
		replacements.put(END_DATETIME_PLACEHOLDER, dateFormat.format(param.getToDate()));
		replacements.put(CLIENT_ID_PLACEHOLDER, param.getClientID());
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(GET_CLIENT_SCHEDULE_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	/**
	 * Builds GetClientServices. Program and session type filters are optional: a null or empty
	 * array drops that element entirely.
	 */
	public static String buildGetClientServicesSoapMessage(GymCredentials gymCredentials,
			GetClientServicesParam param) {
		Map<String, String> replacements = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat(SOAP_REQUEST_DATE_FORMAT);
		replacements.put(START_DATETIME_PLACEHOLDER, dateFormat.format(param.getFromDate()));
		replacements.put(END_DATETIME_PLACEHOLDER, dateFormat.format(param.getToDate()));
		replacements.put(CLIENT_ID_PLACEHOLDER, param.getClientID());
		// String.valueOf on the boolean writes true or false.
		replacements.put(SHOW_ACTIVE_ONLY_PLACEHOLDER, String.valueOf(param.isShowActiveOnly()));
		
		String optionalProgramIDs;
		int[] programIDs = param.getProgramIDs();
		if (programIDs != null && programIDs.length > 0) {
			// Each ID becomes its own <int> line; for example program IDs {3, 7} give <int>3</int>
			// and <int>7</int> inside one ProgramIDs element.
			StringBuilder sb = new StringBuilder();
			for (int program : param.getProgramIDs()) {
				sb.append("<int>");
				sb.append(program);
				sb.append("</int>\n");
			}
			optionalProgramIDs = OPTIONAL_PROGRAM_IDS_TEMPLATE.replace(PROGRAM_IDS_PLACEHOLDER, sb.toString());
		} else {
			optionalProgramIDs = "";
		}
		replacements.put(OPTIONAL_PROGRAM_IDS_PLACEHOLDER, optionalProgramIDs);
		
		String optionalSessionTypeIDs;
		int[] sessionTypeIDs = param.getSessionTypeIDs();
		if (sessionTypeIDs != null && sessionTypeIDs.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (int sessionTypeID : param.getSessionTypeIDs()) {
				sb.append("<int>");
				sb.append(sessionTypeID);
				sb.append("</int>\n");
			}
			// The template's whole <int>{SessionTypeIDs}</int> element is replaced, not just the
			// token, so the built run of <int> elements is not nested inside another int.
			optionalSessionTypeIDs = OPTIONAL_SESSION_TYPE_ID_TEMPLATE.replace("<int>" + SESSION_TYPE_ID_PLACEHOLDER + "</int>", sb.toString());
		} else {
			optionalSessionTypeIDs = "";
		}
		replacements.put(OPTIONAL_SESSION_TYPE_IDS_PLACEHOLDER, optionalSessionTypeIDs);
		
		addPlaceholdersReplacements(replacements, gymCredentials);		
		return replacePlaceholder(GET_CLIENT_SERVICES_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	/**
	 * Builds GetClientAccountBalances for one client ID, read straight from the param's private
	 * field, which the enclosing class may access.
	 */
	public static String buildGetClientAccountBalancesSoapMessage(GymCredentials gymCredentials,
			GetClientAccountBalancesParam param) {
		Map<String, String> replacements = new HashMap<String, String>();
		replacements.put(CLIENT_ID_PLACEHOLDER, param.clientID);
		addPlaceholdersReplacements(replacements, gymCredentials);		
		return replacePlaceholder(GET_CLIENT_ACCOUNT_BALANCES_SOAP_REQUEST_TEMPLATE, replacements);
	}

	/**
	 * Builds GetClients for one client; the Fields element for the stored card is added only when
	 * retrieveStoredCC is true.
	 */
	public static String buildGetClientsSoapMessage(GymCredentials gymCredentials,
			GetClientsParam param) {
		Map<String, String> replacements = new HashMap<String, String>();
		replacements.put(CLIENT_ID_PLACEHOLDER, param.clientID);
		replacements.put(OPTIONAL_CLIENT_STORED_CC_HOLDER, param.retrieveStoredCC ? CLIENT_STORED_CC_FIELD_TEMPLATE : "");
		addPlaceholdersReplacements(replacements, gymCredentials);		
		return replacePlaceholder(GET_CLIENTS_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	/**
	 * Builds ValidateLogin. The second overload adds the escaped login name and password to the
	 * same map after the credentials, and the keys do not overlap.
	 */
	public static String buildValidateLoginSoapMessage(GymCredentials gymCredentials,
			ValidateLoginParam validateLoginParam) {
		Map<String, String> replacements = new HashMap<String, String>();
		addPlaceholdersReplacements(replacements, gymCredentials);
		addPlaceholdersReplacements(replacements, validateLoginParam);
		return replacePlaceholder(VALIDATE_LOGIN_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	/**
	 * Builds SendUserNewPassword; the email is escaped, so for example a&b arrives as a&amp;b.
	 */
	public static String buildSendNewPasswordSoapMessage(GymCredentials gymCredentials,
			String userEmailParam) {
		Map<String, String> replacements = new HashMap<String, String>();
		addPlaceholdersReplacements(replacements, gymCredentials);
		replacements.put(USER_EMAIL_PLACEHOLDER, escapeXml(userEmailParam));
		return replacePlaceholder(SEND_NEW_PASSWORD_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	/**
	 * Builds GetClassVisits; classId must not be null because toString is called on it.
	 */
	public static String buildGetClassVisitsSoapMessage(GymCredentials gymCredentials,
			Integer classId) {
		Map<String, String> replacements = new HashMap<String, String>();
		replacements.put(CLASS_ID_PLACEHOLDER, classId.toString());
		addPlaceholdersReplacements(replacements, gymCredentials);		
		return replacePlaceholder(GET_CLASS_VISITS_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	/**
	 * Builds GetEnrollments for a one-year window starting at the given date.
	 */
	public static String buildGetEnrollmentsSoapMessage(GymCredentials gymCredentials,
			GetEnrollmentsParam param) {

		Map<String, String> replacements = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat(SOAP_REQUEST_DATE_FORMAT);
		// Calendar.getInstance uses the default time zone and locale; adding one year keeps month
		// and day, except that Calendar moves a leap day to the last day of February.
		Calendar c = Calendar.getInstance();
		c.setTime(param.fromDate);
		c.add(Calendar.YEAR, 1);

		Date endDate = c.getTime();
		replacements.put(START_DATETIME_PLACEHOLDER, dateFormat.format(param.getFromDate()));
		replacements.put(END_DATETIME_PLACEHOLDER, dateFormat.format(endDate));
		addPlaceholdersReplacements(replacements, gymCredentials);		
		return replacePlaceholder(GET_ENROLLMENTS_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	/**
	 * Builds the one-class request; getClassId must not be null, and the day range comes from the
	 * param.
	 */
	public static String buildGetClassSoapMessage(GymCredentials gymCredentials,
			GetClassParam param) {

		Map<String, String> replacements = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat(SOAP_REQUEST_DATE_FORMAT);
		replacements.put(START_DATETIME_PLACEHOLDER, dateFormat.format(param.getFromDate()));
		replacements.put(END_DATETIME_PLACEHOLDER, dateFormat.format(param.getToDate()));
		replacements.put(CLASS_ID_PLACEHOLDER, param.getClassId().toString());
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(GET_CLASS_SOAP_REQUEST_TEMPLATE, replacements);
	}

	/**
	 * Builds AddOrUpdateClients for one client.
	 */
	public static String buildAddOrUpdateClientSoapMessage(GymCredentials gymCredentials,
			AddOrUpdateClientParam param) {

		Map<String, String> replacements = new HashMap<String, String>();
		// A null client or null ID leads to AddNew; otherwise the ID is parsed as an int and only
		// a positive value selects Update. For example "0" gives AddNew and "42" gives Update,
		// while text that is not a number makes parseInt throw NumberFormatException.
		String clientId = param.client == null ? null : param.client.getId();
		replacements.put(ADD_OR_UPDATE_ACTION_PLACEHOLDER, clientId != null && (Integer.parseInt(clientId)) > 0 ? "Update" : "AddNew");

		// The client XML comes from the required fields map, which addOrUpdateClientParsedParams
		// edits in place.
		replacements.put(CLIENT_PLACEHOLDER, addOrUpdateClientParsedParams(param));
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(ADD_OR_UPDATE_CLIENT_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	/**
	 * Turns the client and its required fields into child elements of Client. It removes from
	 * param.requiredFields, which is the caller's own map, each field whose new value equals the
	 * value already on the client, so the caller sees the reduced map after this returns.
	 */
	private static String addOrUpdateClientParsedParams(AddOrUpdateClientParam param) {
		Client client = param.client;
		StringBuilder clientString = new StringBuilder();
		if (client != null) {
			// Fields whose value equals the client's current value are not sent
			if (client.getId() != null && client.getId().length() > 0) {
				// The client's ID is written first whenever it is non-empty, then removed from the
				// map so the loop at the end does not write it a second time.
				clientString.append(String.format("<ID>%s</ID>\n", client.getId()));
				param.requiredFields.remove("ID");
			}
			
			if (client.getGender() != null)
			{
				// Gender is compared ignoring case, so M and m count as unchanged; a missing new
				// gender never matches.
				String gender = client.getGender().toLowerCase();
				String newGender = param.requiredFields.get("Gender");
				if (newGender != null)
					newGender = newGender.toLowerCase();
				if (gender.equals(newGender))
					param.requiredFields.remove("Gender");
			}
			// Text fields count as unchanged only when the client's value is non-empty and equal,
			// case-sensitively, to the new value; an empty client value never removes the field.
			if (!StringUtil.isEmpty(client.getFirstName()) && client.getFirstName().equals(param.requiredFields.get("FirstName")))
				param.requiredFields.remove("FirstName");
			if (!StringUtil.isEmpty(client.getMiddleName()) && client.getMiddleName().equals(param.requiredFields.get("MiddleName")))
				param.requiredFields.remove("MiddleName");
			if (!StringUtil.isEmpty(client.getLastName()) && client.getLastName().equals(param.requiredFields.get("LastName")))
				param.requiredFields.remove("LastName");			
			// An unchanged email also drops the Username field, so neither is sent.
			if (!StringUtil.isEmpty(client.getEmail()) && client.getEmail().equals(param.requiredFields.get("Email"))) {
				param.requiredFields.remove("Email");
				param.requiredFields.remove("Username");
			}
			// An unchanged password also drops ConfirmPassword.
			if (!StringUtil.isEmpty(client.getPassword()) && client.getPassword().equals(param.requiredFields.get("Password")))
			{
				param.requiredFields.remove("Password");
				param.requiredFields.remove("ConfirmPassword");
			}
			if (!StringUtil.isEmpty(client.getAddressLine1()) && client.getAddressLine1().equals(param.requiredFields.get("AddressLine1")))
				param.requiredFields.remove("AddressLine1");
			// The birth date is compared as day-only text, so the map's BirthDate value must use
			// the same year-month-day pattern to count as unchanged.
			if (client.getBirthDate() != null) {
				SimpleDateFormat sf = new SimpleDateFormat(SOAP_REQUEST_DATE_FORMAT);
				String dateString = sf.format(client.getBirthDate());
				if (dateString.equals(param.requiredFields.get("BirthDate"))) {
					param.requiredFields.remove("BirthDate");
				}
			}
			if (!StringUtil.isEmpty(client.getCity()) && client.getCity().equals(param.requiredFields.get("City")))
				param.requiredFields.remove("City");
			if (!StringUtil.isEmpty(client.getState()) && client.getState().equals(param.requiredFields.get("State")))
				param.requiredFields.remove("State");
			if (!StringUtil.isEmpty(client.getPostalCode()) && client.getPostalCode().equals(param.requiredFields.get("PostalCode")))
				param.requiredFields.remove("PostalCode");
			if (!StringUtil.isEmpty(client.getCountry()) && client.getCountry().equals(param.requiredFields.get("Country")))
				param.requiredFields.remove("Country");
			if (!StringUtil.isEmpty(client.getMobilePhone()) && client.getMobilePhone().equals(param.requiredFields.get("MobilePhone")))
				param.requiredFields.remove("MobilePhone");
			if (!StringUtil.isEmpty(client.getHomePhone()) && client.getHomePhone().equals(param.requiredFields.get("HomePhone")))
				param.requiredFields.remove("HomePhone");
			if (!StringUtil.isEmpty(client.getWorkPhone()) && client.getWorkPhone().equals(param.requiredFields.get("WorkPhone")))
				param.requiredFields.remove("WorkPhone");
			if (!StringUtil.isEmpty(client.getReferredBy()) && client.getReferredBy().equals(param.requiredFields.get("ReferredBy")))
				param.requiredFields.remove("ReferredBy");
			if (!StringUtil.isEmpty(client.getEmergencyContactInfoName()) && client.getEmergencyContactInfoName().equals(param.requiredFields.get("EmergencyContactInfoName")))
				param.requiredFields.remove("EmergencyContactInfoName");
			if (!StringUtil.isEmpty(client.getEmergencyContactInfoPhone()) && client.getEmergencyContactInfoPhone().equals(param.requiredFields.get("EmergencyContactInfoPhone")))
				param.requiredFields.remove("EmergencyContactInfoPhone");
			if (!StringUtil.isEmpty(client.getEmergencyContactInfoRelationship()) && client.getEmergencyContactInfoRelationship().equals(param.requiredFields.get("EmergencyContactInfoRelationship")))
				param.requiredFields.remove("EmergencyContactInfoRelationship");
		}
		
		// Each field left in the map becomes an element named by its key holding the escaped
		// value, in the map's iteration order; keys are not escaped, so they must be valid element
		// names. For example FirstName mapped to "A & B" gives <FirstName>A &amp; B</FirstName>.
		for (String key : param.requiredFields.keySet()) {
			clientString.append(String.format("<%s>%s</%s>\n", key, escapeXml(param.requiredFields.get(key)), key));
		}
		
		return clientString.toString();
	}
	
	/**
	 * Builds AddClientsToClasses for one client and one or more class IDs.
	 */
	public static String buildAddClientsToClassesSoapMessage(GymCredentials gymCredentials,
			AddClientsToClassesParam addClientsToClassesParam) {

		Map<String, String> replacements = new HashMap<String, String>();
		
		// Add class ID's to message
		StringBuilder stringBuilder = new StringBuilder();
		// The IDs are joined as <int> elements with no separator; for example [5, 9] gives
		// <int>5</int><int>9</int>, and an empty array leaves ClassIDs empty.
		for(Integer classId : addClientsToClassesParam.getClassIds()) {
			stringBuilder.append("<int>");
			stringBuilder.append(classId);
			stringBuilder.append("</int>");
		}
		
		replacements.put(CLIENT_ID_PLACEHOLDER, addClientsToClassesParam.clientId);
		replacements.put(CLASS_IDS_PLACEHOLDER, stringBuilder.toString());
		// isWaitList is a Boolean; the shorter constructors set it to false.
		replacements.put(CLASS_IS_WAITLIST_PLACEHOLDER, addClientsToClassesParam.isWaitList.toString());
		addPlaceholdersReplacements(replacements, gymCredentials);

		return replacePlaceholder(ADD_CLIENTS_TO_CLASSES_SOAP_REQUEST_TEMPLATE, replacements);
	}

	/**
	 * Builds RemoveClientsFromClasses for one client and one class; the class ID and late-cancel
	 * flag are written with toString.
	 */
	public static String buildRemoveClientFromClassSoapMessage(GymCredentials gymCredentials,
			RemoveClientFromClassParam param) {
		Map<String, String> replacements = new HashMap<String, String>();
		replacements.put(CLIENT_ID_PLACEHOLDER, param.getClientID());
		replacements.put(CLASS_ID_PLACEHOLDER, param.getClassID().toString());
		replacements.put(LATE_CANCEL_PLACEHOLDER, param.isLateCancel().toString());
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(REMOVE_CLIENT_FROM_CLASS_SOAP_REQUEST_TEMPLATE, replacements);
	}

	/**
	 * Builds UpdateClientVisits, which cancels the visit with the given ID.
	 */
	public static String buildUpdateClientVisitsSoapMessage(GymCredentials gymCredentials,
			Long visitId) {
		Map<String, String> replacements = new HashMap<String, String>();
		replacements.put(VISIT_ID_PLACEHOLDER, visitId.toString());
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(UPDATE_CLIENT_VISITS_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	/**
	 * Builds AddClientsToEnrollments for one client and one class schedule; the waitlist flag and
	 * schedule ID are written with toString.
	 */
	public static String buildAddClientsToEnrollmentsSoapMessage(GymCredentials gymCredentials,
			AddClientsToEnrollmentsParam addClientsToEnrollmentsParam) {
		Map<String, String> replacements = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat(SOAP_REQUEST_DATE_FORMAT);
		replacements.put(CLASS_IS_WAITLIST_PLACEHOLDER, addClientsToEnrollmentsParam.getIsWaitlist().toString());
		replacements.put(CLIENT_ID_PLACEHOLDER, addClientsToEnrollmentsParam.clientId);
		replacements.put(CLASS_SCHEDULE_ID_PLACEHOLDER, addClientsToEnrollmentsParam.getClassScheduleId().toString());
		String optionalDateForward = "";
		// A forward date adds an EnrollDateForward element in day-only format; without it the
		// element is left out.
		if (addClientsToEnrollmentsParam.dateForward != null) {
			optionalDateForward = OPTIONAL_ENROLLMENT_DATE_FORWARD_TEMPLATE.replace(
					ENROLL_DATE_FORWARD_PLACEHOLDER, dateFormat.format(addClientsToEnrollmentsParam.dateForward));
		}
		replacements.put(OPTIONAL_ENROLLMENT_DATE_FORWARD, optionalDateForward);
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(ADD_CLIENTS_TO_ENROLLMENTS_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	/**
	 * Builds GetServices, choosing at most one booking option plus optional program and location
	 * filters.
	 */
	public static String buildGetServicesSoapMessage(GymCredentials gymCredentials,
			GetServicesParam params) {
		Map<String, String> replacements = new HashMap<String, String>();
		String optionalBookingOptions = "";
		Integer classID = params.getClassId();
		// The three checks run in order and each later match overwrites the earlier one, so a
		// positive class schedule ID wins over an appointment, which wins over a class ID. For
		// example class ID 4 with classScheduleID 0 keeps <ClassID>4</ClassID>, while
		// classScheduleID 8 replaces it with a ClassScheduleID element.
		if (classID != null)
			optionalBookingOptions = CLASS_IDS_TEMPLATE.replace(CLASS_IDS_PLACEHOLDER, classID + "");
		
		Appointment appointment = params.getAppointment();
		if (appointment!= null) {
			// The appointment's session type ID becomes the option; getSessionType must not return
			// null.
			optionalBookingOptions = 
					OPTIONAL_SESSION_TYPE_ID_TEMPLATE.replace(SESSION_TYPE_ID_PLACEHOLDER, appointment.getSessionType().getId()+ "");
		}
		
		if (params.classScheduleID > 0) {
			optionalBookingOptions = 
					OPTIONAL_CLASS_SCHEDULE_ID_TEMPLATE.replace(CLASS_SCHEDULE_ID_PLACEHOLDER, params.classScheduleID + "");
		}

		addPlaceholdersReplacements(replacements, gymCredentials);
		String optionalProgramIDs; 
		String[] programIDs = params.getProgramTypeIDs();
		// Program IDs are sent only when the array is non-empty and its first entry is not empty
		// text; the IDs are strings written as given inside <int> elements.
		if (programIDs != null && programIDs.length > 0 && !"".equals(programIDs[0])){
			StringBuilder sb = new StringBuilder();
			for (String programID : params.getProgramTypeIDs()){
				sb.append("<int>");
				sb.append(programID);
				sb.append("</int>\n");
			}
			optionalProgramIDs = OPTIONAL_PROGRAM_IDS_TEMPLATE.replace(PROGRAM_IDS_PLACEHOLDER, sb.toString());
		} else {
			optionalProgramIDs = "";
		}
		
		replacements.put(OPTIONAL_BOOKING_PLACEHOLDER, optionalBookingOptions);
		replacements.put(OPTIONAL_PROGRAM_IDS_PLACEHOLDER, optionalProgramIDs);
		// HideRelatedPrograms is true only when no booking option was chosen.
		replacements.put(HIDE_RELATED_PROGRAMS_PLACEHOLDER, String.valueOf("".equals(optionalBookingOptions)));
		String locationID =  gymCredentials.getLocationid();
		String locationIDreplacement;
		// A missing or empty location ID drops the LocationID element.
		if (locationID != null && !"".equals(locationID)) {
			locationIDreplacement = OPTIONAL_LOCATION_ID_TEMPLATE.replace(LOCATION_ID_PLACEHOLDER, locationID);
		}
		else {
			locationIDreplacement = "";
		}
		replacements.put(OPTIONAL_LOCATION_ID_PLACEHOLDER, locationIDreplacement);
		return replacePlaceholder(GET_SERVICES_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	/**
	 * Declared after their first use; as static final fields they are still visible to the builder
	 * above.
	 */
	private static final String HIDE_RELATED_PROGRAMS_PLACEHOLDER = "{HideRelatedPrograms}";
	private static final String OPTIONAL_BOOKING_PLACEHOLDER = "{OptionalBookingOptions}";
	/**
	 * Builds a FunctionDataXml request that passes the client ID as the string parameter
	 * ClientRSSID to a named server-side function.
	 */
	public static String buildGetServicesForClientSoapMessage(GymCredentials gymCredentials,
			GetServicesForClientParam params) {
		Map<String, String> replacements = new HashMap<String, String>();
		String dataFunctionParams = buildDataFunctionParameter("ClientRSSID", params.clientID, "string");
		
		// Place parameter into parameter wrapper
		replacements.put(DATA_FUNCTION_FUNCTION_PARAMS, DATA_FUNCTION_PARAMETERS_TEMPLATE.replace(DATA_FUNCTION_FUNCTION_PARAM, dataFunctionParams));
		replacements.put(DATA_FUNCTION_NAME, "FitnessMobile_getSQLServicesForClient");
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(DATA_FUNCTION_SOAP_REQUEST_TEMPLATE, replacements);
	}

	public static String buildGetAcceptedCardTypeSoapMessage(GymCredentials gymCredentials) {
		Map<String, String> replacements = new HashMap<String, String>();
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(GET_ACCEPTED_CARD_TYPE_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	public static String buildGetRequiredClientFieldsSoapMessage(GymCredentials gymCredentials) {
		Map<String, String> replacements = new HashMap<String, String>();
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(GET_REQUIRED_CLIENT_FIELDS_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	public static String buildGetClientReferralTypesSoapMessage(GymCredentials gymCredentials) {
		Map<String, String> replacements = new HashMap<String, String>();
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(GET_CLIENT_REFERRAL_TYPES_SOAP_REQUEST_TEMPLATE, replacements);
	}

	/**
	 * Calls a named data function with no parameters; the empty string still yields an empty
	 * FunctionParams element.
	 */
	public static String buildGetLiabilityInfoSQLSoapMessage(GymCredentials gymCredentials)
	{
		Map<String, String> replacements = new HashMap<String, String>();
		String dataFunctionParams = "";
		
		// Place parameter into parameter wrapper
		replacements.put(DATA_FUNCTION_FUNCTION_PARAMS, DATA_FUNCTION_PARAMETERS_TEMPLATE.replace(DATA_FUNCTION_FUNCTION_PARAM, dataFunctionParams));
		replacements.put(DATA_FUNCTION_NAME, "FitnessMobile_LiabilityInfo");
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(DATA_FUNCTION_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	public static String buildGetLocationMBOSettingsSQLSoapMessage(GymCredentials gymCredentials)
	{
		Map<String, String> replacements = new HashMap<String, String>();
		String locationID = gymCredentials.getLocationid();
		String dataFunctionParams = "";
		if (locationID != null && !"".equals(locationID)) {
			 dataFunctionParams = buildDataFunctionParameter("@LocationID", locationID, "int");	
		}
		
		// Place parameter into parameter wrapper
		replacements.put(DATA_FUNCTION_FUNCTION_PARAMS, DATA_FUNCTION_PARAMETERS_TEMPLATE.replace(DATA_FUNCTION_FUNCTION_PARAM, dataFunctionParams));
		replacements.put(DATA_FUNCTION_NAME, "FitnessMobile_getSQLSettings");
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(DATA_FUNCTION_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	/**
	 * Builds CheckoutShoppingCart from the cart's services, an optional booking block, the
	 * payments, and optional user credentials and location.
	 */
	public static String buildCheckoutShoppingCartSoapMessage
	(GymCredentials gymCredentials,
			CheckoutShoppingCartParam param) 
	{
		Map<String, String> replacements = new HashMap<String, String>();
		StringBuilder cartItems = new StringBuilder();
		// One CartItem per service, each carrying the same booking block; an empty service list
		// gives an empty CartItems element.
		for (Service service : param.services)
		{
			String bookItemString = "";
			// Booking choice, checked in order: a non-empty class ID array, then an appointment,
			// then a positive enrollment ID; with none of them the cart item has no booking block.
			if (param.classIDs != null && param.classIDs.length >0)
			{
				StringBuilder sb = new StringBuilder();
				for (Integer classID : param.classIDs)
				{
					// Each class ID becomes an <int> element surrounded by line breaks; for
					// example [5, 9] gives two int lines inside ClassIDs.
					sb.append("\n<int>");
					sb.append(classID);
					sb.append("</int>\n");
				}
				String classes = sb.toString();
				bookItemString = OPTIONAL_CLASS_IDS_LIST_TEMPLATE.replace(CLASS_ID_PLACEHOLDER, classes);
			}
			else if (param.appointment != null)
			{
				// The appointment start uses the date-time format, so its time of day is kept.
				SimpleDateFormat dateFormat = new SimpleDateFormat(SOAP_REQUEST_DATE_TIME_FORMAT);
				Appointment appointment = param.appointment;
				bookItemString = 
						"			<Appointments>\n" +
						"				<Appointment>\n" +
						"					<StartDateTime>{StartDateTime}</StartDateTime>\n" +
						"					<Location><ID>{LocationID}</ID></Location>\n" +
						"					<Staff><ID>{StaffID}</ID></Staff>\n" +
						"					<Client><ID>{ClientID}</ID></Client>\n" +
						"					<SessionType><ID>{SessionTypeIDs}</ID></SessionType>\n" +
						"					<Notes>{AppointmentNote}</Notes>\n" +
						"					{OptionalResourceID}" +
						"				</Appointment>\n" +
						"			</Appointments>\n";
				// Filled with chained String.replace, so the credentials' location ID and the
				// appointment notes must not be null, because String.replace throws
				// NullPointerException on a null replacement. The resource slot is always emptied
				// here.
				bookItemString = bookItemString
						.replace("{StartDateTime}", dateFormat.format(appointment.getStartDateTime()))
						.replace(SESSION_TYPE_ID_PLACEHOLDER, appointment.getSessionType().getId().toString())
						.replace(STAFF_ID_PLACEHOLDER, appointment.getStaff().getId().toString())
						.replace("{ClientID}", param.getClientID())
						.replace(LOCATION_ID_PLACEHOLDER, gymCredentials.getLocationid())
						.replace(APPOINTMENT_NOTE_PLACEHOLDER, escapeXml(appointment.getNotes()))
						.replace(OPTIONAL_RESOURCE_ID, "")
						;
			}
			else if (param.enrollmentID != null && param.enrollmentID > 0)
			{
				// Enrollment booking used only for a positive enrollment ID.
				bookItemString = OPTIONAL_ENROLLMENT_IDS_TEMPLATE.replace(ENROLLMENT_ID_PLACEHOLDER, String.valueOf(param.enrollmentID));
			}
			
			// The service ID is inserted as returned by getServiceID.
			String cartItem = CART_ITEM_TEMPLATE.replace(SERVICE_ID_PLACEHOLDER, service.getServiceID());
			cartItem = cartItem.replace(OPTIONAL_BOOK_ITEM, bookItemString);
			cartItems.append(cartItem);
		}

		replacements.put(CART_ITEM_PLACEHOLDER, cartItems.toString());
		StringBuilder paymentOptions = new StringBuilder();
		// The total is parsed from text; the param constructor turns a null amount into "0", and
		// text that is not a number makes parseDouble throw NumberFormatException.
		Double amount = Double.parseDouble(param.amount);
		String userCredentials = "";
		if (amount == 0.0) 
		{
			// Free purchases are paid with a comp payment
			paymentOptions.append(PAYMENT_INFO_COMP);
		}
		else 
		{
			// With the account balance in use, at most the balance is debited and the rest stays
			// in amount for a card payment. For example a total of 50 with a balance of 20 debits
			// 20.00 and leaves 30; a balance of 80 debits 50.00 and leaves exactly 0.
			if (param.isUseAccountBalance()) 
			{	
				Double balanceDebit = amount > param.getAccountBalance() 
						? param.getAccountBalance() : amount;
				amount = (amount - balanceDebit);	// In case debit amount is less than total amount, set up a CC transaction
				
				paymentOptions.append(
						PAYMENT_INFO_ACCOUNT_BALANCE
						.replace(AMOUNT_PLACEHOLDER, String.format(Locale.US, "%1$.2f", balanceDebit)));
			}
		}
		
		// The test uses the remaining amount, so a cart paid in full from the balance also gets
		// user credentials.
		if (amount == 0.0 || param.getSendLocationIDAtCheckout())
		{
			// User credentials are sent when nothing is left to pay or when the location is sent at checkout
			HashMap<String, String> userCredreplacements = new HashMap<String, String>();
			addPlaceholdersReplacements(userCredreplacements, gymCredentials);
			// The credentials block is resolved on its own here because replacePlaceholder never
			// scans inserted values; putting the raw template in the map would leave its tokens
			// unfilled.
			userCredentials = replacePlaceholder(SoapMessageBuilder.USER_CREDENTIALS_TEMPLATE, userCredreplacements);
		}
			
		// Handle CC transaction
		if (amount != 0.0 && param.lastFourStoredCC != null && !"".equals(param.lastFourStoredCC)) 
		{
			// A stored card takes priority over a typed card number, and at most one card payment
			// is added, only while something is left to pay. Amounts use two decimals, for example
			// 30 becomes "30.00".
			paymentOptions.append(
				PAYMENT_INFO_STORED_CC
				.replace(AMOUNT_PLACEHOLDER, String.format(Locale.US, "%1$.2f", amount))
				.replace(PAYMENT_LAST_FOUR_HOLDER, param.lastFourStoredCC));
		}
		else if (amount != 0.0 && param.creditCardNumber != null && !"".equals(param.creditCardNumber)) 
		{
		
			// Each typed card and billing field goes through escapeXml, and the amount is the
			// remainder after any balance debit. When neither a stored card nor a card number is
			// present, a remaining amount gets no card payment.
			paymentOptions.append(
				PAYMENT_INFO_SUPLIED_CC
				.replace(CREDIT_CARD_NUMBER_PLACEHOLDER, escapeXml(param.creditCardNumber))
				.replace(BILLING_ADDRESS_PLACEHOLDER, escapeXml(param.billingAddress))
				.replace(BILLING_CITY_PLACEHOLDER, escapeXml(param.billingCity))
				.replace(BILLING_STATE_PLACEHOLDER, escapeXml(param.billingState))
				.replace(BILLING_POSTAL_CODE_PLACEHOLDER, escapeXml(param.billingPostalCode))
				.replace(EXP_YEAR_PLACEHOLDER, escapeXml(param.expYear))
				.replace(EXP_MONTH_PLACEHOLDER, escapeXml(param.expMonth))
				.replace(BILLING_NAME_PLACEHOLDER, escapeXml(param.billingName))
				.replace(AMOUNT_PLACEHOLDER, String.format(Locale.US, "%1$.2f", amount)));
		}
		
		// These entries are put after the payments are built; addPlaceholdersReplacements then
		// adds the credential keys and does not touch these.
		replacements.put(OPTIONAL_USER_CREDENTIALS_PLACEHOLDER, userCredentials);
		replacements.put(CLIENT_ID_PLACEHOLDER, param.clientID);
		replacements.put(PAYMENT_OPTIONS_PLACEHOLDER, paymentOptions.toString());
		String locationID =  gymCredentials.getLocationid();
		String locationIDreplacement;
		// The LocationID element is added only when the flag is set and the credentials have a
		// non-empty location.
		if (param.getSendLocationIDAtCheckout() == true && locationID != null && !"".equals(locationID)) {
			locationIDreplacement = OPTIONAL_LOCATION_ID_TEMPLATE.replace(LOCATION_ID_PLACEHOLDER, locationID);
		}
		else {
			locationIDreplacement = "";
		}
		replacements.put(OPTIONAL_LOCATION_ID_PLACEHOLDER, locationIDreplacement);
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(CHECKOUT_SHOPPING_CART_SOAP_REQUEST_TEMPLATE, replacements);
	}

	/**
	 * Calls a named data function with no FunctionParams element at all, because the slot gets an
	 * empty string rather than the empty wrapper.
	 */
	public static String buildGetSessionTypesSQLSoapMessage(GymCredentials gymCredentials, Boolean wsDisabled)
	{
		Map<String, String> replacements = new HashMap<String, String>();
		
		replacements.put(DATA_FUNCTION_FUNCTION_PARAMS, "");
		replacements.put(DATA_FUNCTION_NAME, "FitnessMobile_GetSessionTypesFilteredID");
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(DATA_FUNCTION_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	/**
	 * Scheduling Services
	 */
	
	public static String buildGetBookableItemsSoapMessage (GymCredentials gymCredentials, 
			GetBookableItemsParam param) {
		// Builds GetBookableItems with day-only dates and one session type; the location list
		// comes from the credentials.
		Map<String, String> replacements = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat(SOAP_REQUEST_DATE_FORMAT);
		replacements.put(START_DATETIME_PLACEHOLDER, dateFormat.format(param.getFromDate()));
		replacements.put(END_DATETIME_PLACEHOLDER, dateFormat.format(param.getToDate()));
		// getSessionTypeID must not be null, since toString is called on it.
		replacements.put(SESSION_TYPE_ID_PLACEHOLDER, param.getSessionTypeID().toString());
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(GET_BOOKABLE_ITEMS_SOAP_REQUEST_TEMPLATE, replacements);
	}

	/**
	 * Builds GetActiveSessionTimes; unlike GetBookableItems it sends date-time values for the
	 * start and end.
	 */
	public static String buildGetActiveSessionTimesSoapMessage (GymCredentials gymCredentials, 
			GetActiveSessionTimesParam param) {
		Map<String, String> replacements = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat(SOAP_REQUEST_DATE_TIME_FORMAT);
		replacements.put(START_DATETIME_PLACEHOLDER, dateFormat.format(param.getFromDate()));
		replacements.put(END_DATETIME_PLACEHOLDER, dateFormat.format(param.getToDate()));
		replacements.put(SESSION_TYPE_ID_PLACEHOLDER, param.getSessionTypeID().toString());
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(GET_ACTIVE_SESSION_TIMES_SOAP_REQUEST_TEMPLATE, replacements);
	}

	/**
	 * Builds AddOrUpdateAppointments in one of two shapes, chosen by whether the param carries a
	 * command.
	 */
	public static String buildAddOrUpdateAppointmentsSoapMessage(GymCredentials gymCredentials,
			AddOrUpdateAppointmentsParam param) {
		Map<String, String> replacements = new HashMap<String, String>();
		String appointmentObject;
		// A command means an existing appointment: the enum name, such as cancel or latecancel,
		// becomes the Execute value and UpdateAction is fail.
		if (param.getCommand() != null) {
			// Action on an existing appointment
			appointmentObject = APPOINTMENT_OBJECT_FOR_ACTION
					.replace(ADD_OR_UPDATE_APPOINTMENTS_APPOINTMENT_ID, "" + param.getAppointmentID())
					.replace(ADD_OR_UPDATE_APPOINTMENTS_EXECUTE_COMMAND, param.getCommand().toString());
			replacements.put(ADD_OR_UPDATE_APPOINTMENTS_UPDATE_ACTION_HOLDER, ADD_OR_UPDATE_APPOINTMENTS_FAIL_ACTION);
		}
		else {
			// Without a command a new appointment is built with AddNew; as in checkout, the
			// location ID and notes must not be null because String.replace is used, and the staff
			// and session type IDs must not be null because of toString.
			SimpleDateFormat dateFormat = new SimpleDateFormat(SOAP_REQUEST_DATE_TIME_FORMAT);
			appointmentObject = ADD_APPOINTMENT_OBJECT
					.replace(START_DATETIME_PLACEHOLDER, dateFormat.format(param.getStartDateTime()))
					.replace(SESSION_TYPE_ID_PLACEHOLDER, param.getSessionTypeID().toString())
					.replace(STAFF_ID_PLACEHOLDER, param.getStaffID().toString())
					.replace(CLIENT_ID_PLACEHOLDER, param.getClientID())
					.replace(LOCATION_ID_PLACEHOLDER, gymCredentials.getLocationid())
					.replace(APPOINTMENT_NOTE_PLACEHOLDER, escapeXml(param.getNotes()));
			String resourceTemplate = "";
			// A resource ID adds a Resources element; without one the slot is removed.
			if (param.getResourceID() != null) {
				resourceTemplate = OPTIONAL_RESOURCE_ID_TEMPLATE.replace(APPOINTMENT_RESOURCE_ID_PLACEHOLDER, "" + param.getResourceID());
			}
			appointmentObject = appointmentObject.replace(OPTIONAL_RESOURCE_ID, resourceTemplate);
			replacements.put(ADD_OR_UPDATE_APPOINTMENTS_UPDATE_ACTION_HOLDER, ADD_OR_UPDATE_APPOINTMENTS_ADD_NEW_ACTION);
		}
		replacements.put(ADD_OR_UPDATE_APPOINTMENTS_APPOINTMENT_OBJECT_HOLDER, appointmentObject);
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(ADD_OR_UPDATE_APPOINTMENTS_SOAP_REQUEST_TEMPLATE, replacements);
	}

	/**
	 * Builds GetResources with date-time values, one session type and an optional single
	 * LocationID element.
	 */
	public static String buildGetResourcesSoapMessage(GymCredentials gymCredentials,
			GetResourcesParam param) {
		Map<String, String> replacements = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat(SOAP_REQUEST_DATE_TIME_FORMAT);
		String locationID = gymCredentials.getLocationid();
		String locationIDreplacement;
		if (locationID != null && !"".equals(locationID)) {
			locationIDreplacement = OPTIONAL_LOCATION_ID_TEMPLATE.replace(LOCATION_ID_PLACEHOLDER, locationID);
		}
		else {
			locationIDreplacement = "";
		}
		// Start and end keep their time of day because the date-time pattern is used.
		replacements.put(START_DATETIME_PLACEHOLDER, dateFormat.format(param.getStartDateTime()));
		replacements.put(END_DATETIME_PLACEHOLDER, dateFormat.format(param.getEndDateTime()));
		replacements.put(SESSION_TYPE_ID_PLACEHOLDER, param.getSessionTypeID().toString());
		replacements.put(OPTIONAL_LOCATION_ID_PLACEHOLDER, locationIDreplacement);
		addPlaceholdersReplacements(replacements, gymCredentials);
		return replacePlaceholder(GET_RESOURCES_SOAP_REQUEST_TEMPLATE, replacements);
	}
	
	/**
	 * Request values for buildGetBookableItemsSoapMessage; the two-argument constructor reuses
	 * fromDate as toDate, so both elements carry the same day.
	 */
	public static class GetBookableItemsParam {
		private Integer sessionTypeID;
		private Date fromDate;
		private Date toDate;
		
		public GetBookableItemsParam(Integer sessionTypeID, Date fromDate) {
			this(sessionTypeID, fromDate, fromDate);
		}
		
		public GetBookableItemsParam(Integer sessionTypeID, Date fromDate, Date toDate) {
			this.sessionTypeID = sessionTypeID;
			this.fromDate = fromDate;
			this.toDate = toDate;
		}

		public Integer getSessionTypeID() {
			return sessionTypeID;
		}

		public void setSessionTypeID(Integer sessionTypeID) {
			this.sessionTypeID = sessionTypeID;
		}

		public Date getFromDate() {
			return fromDate;
		}

		public void setFromDate(Date fromDate) {
			this.fromDate = fromDate;
		}

		public Date getToDate() {
			return toDate;
		}

		public void setToDate(Date toDate) {
			this.toDate = toDate;
		}
	}

	/**
	 * Request values for buildGetActiveSessionTimesSoapMessage; the two-argument constructor
	 * reuses fromDate as toDate, and with the date-time format both ends then carry the same
	 * instant.
	 */
	public static class GetActiveSessionTimesParam {
		private Integer sessionTypeID;
		private Date fromDate;
		private Date toDate;
		
		public GetActiveSessionTimesParam(Integer sessionTypeID, Date fromDate) {
			this(sessionTypeID, fromDate, fromDate);
		}
		
		public GetActiveSessionTimesParam(Integer sessionTypeID, Date fromDate, Date toDate) {
			this.sessionTypeID = sessionTypeID;
			this.fromDate = fromDate;
			this.toDate = toDate;
		}

		public Integer getSessionTypeID() {
			return sessionTypeID;
		}

		public void setSessionTypeID(Integer sessionTypeID) {
			this.sessionTypeID = sessionTypeID;
		}

		public Date getFromDate() {
			return fromDate;
		}

		public void setFromDate(Date fromDate) {
			this.fromDate = fromDate;
		}

		public Date getToDate() {
			return toDate;
		}

		public void setToDate(Date toDate) {
			this.toDate = toDate;
		}
	}
	
	/**
	 * Login name and password for ValidateLogin; both are escaped when the message is built.
	 */
	public static class ValidateLoginParam {
		private String userName;
		private String password;
		
		public ValidateLoginParam(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}
		
		public String getUserName() {
			return userName;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
	}

	/**
	 * Client ID and stored-card flag for GetClients; the builder reads the private fields
	 * directly.
	 */
	public static class GetClientsParam {
		private String clientID;
		// Requests the Clients.ClientCreditCard field when true
		private boolean retrieveStoredCC;
		
		public GetClientsParam(String clientID, boolean retrieveStoredCC) {
			super();
			this.clientID = clientID;
			this.retrieveStoredCC = retrieveStoredCC;
		}
		public String getClientID() {
			return clientID;
		}
		public boolean isRetrieveStoredCC() {
			return retrieveStoredCC;
		}
	}
	
	/**
	 * Client ID for GetClientAccountBalances.
	 */
	public static class GetClientAccountBalancesParam {
		private String clientID;
		
		public GetClientAccountBalancesParam(String clientID) {
			super();
			this.clientID = clientID;
		}

		public String getClientID() {
			return clientID;
		}
	}
	
	/**
	 * Client and date range for GetClientPurchases; the two-argument constructor uses fromDate for
	 * both ends.
	 */
	public static class GetPurchasesParam {
		private String clientID;
		private Date fromDate;
		private Date toDate;
		
		public GetPurchasesParam(String clientID, Date fromDate) {
			this(clientID, fromDate, fromDate);
		}
		
		public GetPurchasesParam(String clientID, Date fromDate, Date toDate) {
			this.clientID = clientID;
			this.fromDate = fromDate;
			this.toDate = toDate;
		}

		public String getClientID() {
			return clientID;
		}

		public void setClientID(String clientID) {
			this.clientID = clientID;
		}

		public Date getFromDate() {
			return fromDate;
		}

		public void setFromDate(Date fromDate) {
			this.fromDate = fromDate;
		}

		public Date getToDate() {
			return toDate;
		}

		public void setToDate(Date toDate) {
			this.toDate = toDate;
		}
	}

	/**
	 * Class schedule ID and day range for GetClassSchedules.
	 */
	public static class GetClassScheduleParam {
		private Integer classScheduleID;
		private Date fromDate;
		private Date toDate;
		
		public GetClassScheduleParam(Integer classScheduleID, Date fromDate,
				Date toDate) {
			super();
			this.classScheduleID = classScheduleID;
			this.fromDate = fromDate;
			this.toDate = toDate;
		}
		public Integer getClassScheduleID() {
			return classScheduleID;
		}
		public Date getFromDate() {
			return fromDate;
		}
		public Date getToDate() {
			return toDate;
		}
	}
	
	/**
	 * Client and day range for the client schedule request built by buildGetVisitsSoapMessage.
	 */
	public static class GetVisitsParam {
		private String clientID;
		private Date fromDate;
		private Date toDate;
		
		public GetVisitsParam(String clientID, Date fromDate, Date toDate) {
			super();
			this.clientID = clientID;
			this.fromDate = fromDate;
			this.toDate = toDate;
		}
		public String getClientID() {
			return clientID;
		}
		public Date getFromDate() {
			return fromDate;
		}
		public Date getToDate() {
			return toDate;
		}
	}

	/**
	 * Client, class and late-cancel flag for RemoveClientsFromClasses; classID and lateCancel must
	 * be non-null, as the builder calls toString on both.
	 */
	public static class RemoveClientFromClassParam {
		private String clientID;
		private Integer classID;
		private Boolean lateCancel;
		
		public RemoveClientFromClassParam(String clientID, Integer classID,
				Boolean lateCancel) {
			super();
			this.clientID = clientID;
			this.classID = classID;
			this.lateCancel = lateCancel;
		}

		public String getClientID() {
			return clientID;
		}
		public Integer getClassID() {
			return classID;
		}
		public Boolean isLateCancel() {
			return lateCancel;
		}
	}

	/**
	 * Values for GetClientServices; either ID array may be null or empty to leave its filter out.
	 */
	public static class GetClientServicesParam {
		private String clientID;
		private Date fromDate;
		private Date toDate;
		private int[] programIDs;
		private int[] sessionTypeIDs;
		private boolean showActiveOnly;
		
		
		public GetClientServicesParam(String clientID, Date fromDate,
				Date toDate, int[] programIDs, int[] sessionTypeIDs, boolean showActiveOnly) {
			super();
			this.clientID = clientID;
			this.fromDate = fromDate;
			this.toDate = toDate;
			this.sessionTypeIDs = sessionTypeIDs;
			this.showActiveOnly = showActiveOnly;
			this.programIDs = programIDs;
		}
		
		public String getClientID() {
			return clientID;
		}
		public Date getFromDate() {
			return fromDate;
		}
		public Date getToDate() {
			return toDate;
		}
		public int[] getProgramIDs() {
			return programIDs;
		}
		public boolean isShowActiveOnly() {
			return showActiveOnly;
		}
		public int[] getSessionTypeIDs() {
			return sessionTypeIDs;
		}
	}
	
	/**
	 * Start day for GetStaff.
	 */
	public static class GetStaffParam {
		private Date startDate;

		public GetStaffParam(Date startDate) {
			super();
			this.startDate = startDate;
		}
		
		public Date getStartDate() {
			return startDate;
		}

		public void setStartDate(Date startDate) {
			this.startDate = startDate;
		}
	}
	
	/**
	 * Online-only flag for GetPrograms.
	 */
	public static class GetProgramsParam {
		private boolean onlineOnly;
		
		public GetProgramsParam(boolean onlineOnly) {
			super();
			this.onlineOnly = onlineOnly;
		}
		
		public boolean isOnlineOnly() {
			return onlineOnly;
		}
		public void setOnlineOnly(boolean onlineOnly) {
			this.onlineOnly = onlineOnly;
		}
	}
	
	/**
	 * Class ID and day range for the one-class request.
	 */
	public static class GetClassParam {
		private Integer classId;
		private Date fromDate;
		private Date toDate;
		
		public GetClassParam(Integer classId, Date fromDate,
				Date toDate) {
			super();
			this.classId = classId;
			this.fromDate = fromDate;
			this.toDate = toDate;
		}

		public Integer getClassId() {
			return classId;
		}

		public Date getFromDate() {
			return fromDate;
		}

		public Date getToDate() {
			return toDate;
		}
	}

	/**
	 * Start date for GetEnrollments; the builder derives the end as one year later.
	 */
	public static class GetEnrollmentsParam {
		private Date fromDate;
		
		public GetEnrollmentsParam(Date fromDate) {
			this.fromDate = fromDate;
		}
		
		public Date getFromDate() {
			return fromDate;
		}
		public void setFromDate(Date fromDate) {
			this.fromDate = fromDate;
		}
	}

	/**
	 * Values for GetClasses. The description ID and class ID are each optional, and useLocationID
	 * controls the location filter.
	 */
	public static class GetClassesParam {
		private Integer classDescriptionId;
		private Date startDateTime;
		private Date endDateTime;
		private boolean useLocationID;
		private Integer classID;
		
		/**
		 * Description-based constructor; it always enables the location filter and leaves classID
		 * null.
		 */
		public GetClassesParam(Integer classDescriptionId, Date startDateTime,
				Date endDateTime) {
			this.classDescriptionId = classDescriptionId;
			this.startDateTime = startDateTime;
			this.endDateTime = endDateTime;
			this.useLocationID = true;
		}

		/**
		 * Class-ID constructor; it chains with a null description ID, so the request uses Full
		 * detail with no description filter.
		 */
		public GetClassesParam(Date startDateTime, Date endDateTime, Integer classID, boolean useLocationID) {
			this(null, startDateTime, endDateTime);
			this.useLocationID = useLocationID;
			this.classID = classID;
		}
		/**
		 * Shorthand that keeps the location filter on.
		 */
		public GetClassesParam(Date startDateTime, Date endDateTime, Integer classID) {
			this(startDateTime, endDateTime, classID, true);
		}
		
		public Integer getClassDescriptionId() {
			return classDescriptionId;
		}


		public void setClassDescriptionId(Integer classDescriptionId) {
			this.classDescriptionId = classDescriptionId;
		}


		public Date getStartDateTime() {
			return startDateTime;
		}


		public void setStartDateTime(Date startDateTime) {
			this.startDateTime = startDateTime;
		}


		public Date getEndDateTime() {
			return endDateTime;
		}


		public void setEndDateTime(Date endDateTime) {
			this.endDateTime = endDateTime;
		}

		public Integer getClassID() {
			return classID;
		}

		public void setClassID(Integer classID) {
			this.classID = classID;
		}

		public boolean useLocationID() {
			return useLocationID;
		}

		public void setUseLocationID(boolean useLocationID) {
			this.useLocationID = useLocationID;
		}
		
	}

	/**
	 * Values for AddClientsToEnrollments; dateForward may be null to leave EnrollDateForward out.
	 */
	public static class AddClientsToEnrollmentsParam {
		private String clientId;
		private Integer classScheduleId;
		private Boolean waitlist;
		private Date dateForward;
		
		public AddClientsToEnrollmentsParam(String clientId,
				Integer classScheduleId, Date dateForward, Boolean waitlist) {
			super();
			this.clientId = clientId;
			this.classScheduleId = classScheduleId;
			this.waitlist = waitlist;
			this.dateForward = dateForward;
		}
		public String getClientId() {
			return clientId;
		}
		public void setClientId(String clientId) {
			this.clientId = clientId;
		}
		public Integer getClassScheduleId() {
			return classScheduleId;
		}
		public void setClassScheduleId(Integer classScheduleId) {
			this.classScheduleId = classScheduleId;
		}
		public Boolean getIsWaitlist() {
			return waitlist;
		}
		public void setIsWaitlist(Boolean isWaitlist) {
			this.waitlist = isWaitlist;
		}
		public Date getDateForward() {
			return dateForward;
		}
		public void setDateForward(Date dateForward) {
			this.dateForward = dateForward;
		}
	}
	
	/**
	 * Client, class IDs and waitlist flag for AddClientsToClasses.
	 */
	public static class AddClientsToClassesParam {
		private String clientId;
		private Integer[] classIds;
		private Boolean isWaitList;
		
		public AddClientsToClassesParam(String clientId, Integer[] classIds, Boolean isWaitList) {
			this.clientId = clientId;
			this.classIds = classIds;
			this.isWaitList = isWaitList;
		}
		
		/**
		 * Defaults the waitlist flag to false.
		 */
		public AddClientsToClassesParam(String clientId, Integer[] classIds) {
			this(clientId, classIds, false);
		}
		
		/**
		 * Wraps a single class ID in a one-element array.
		 */
		public AddClientsToClassesParam(String clientId, Integer classId) {
			this(clientId, new Integer[] { classId });
		}
		
		public String getClientId() {
			return clientId;
		}
		
		public void setClientId(String clientId) {
			this.clientId = clientId;
		}
		public Integer[] getClassIds() {
			return classIds;
		}
		public void setClassIds(Integer[] classIds) {
			this.classIds = classIds;
		}
		public Boolean getIsWaitList() {
			return isWaitList;
		}
		public void setIsWaitList(Boolean isWaitList) {
			this.isWaitList = isWaitList;
		}
	}
	
	/**
	 * Client and field map for AddOrUpdateClients; the map is held by reference and is edited by
	 * addOrUpdateClientParsedParams.
	 */
	public static class AddOrUpdateClientParam {
		private Client client;
		private Map<String, String> requiredFields;
		
		public AddOrUpdateClientParam(Client client, Map<String, String> requiredFields) {
			super();
			this.client = client;
			this.requiredFields = requiredFields;
		}
		public Client getClient() {
			return client;
		}
		public Map<String, String> getRequiredFields() {
			return requiredFields;
		}
	}
	
	/**
	 * Values for CheckoutShoppingCart. Billing data and balance come from the client held by the
	 * CredentialsManager, while classIDs, enrollmentID and appointment are set only through
	 * setters.
	 */
	public static class CheckoutShoppingCartParam {
		private Appointment appointment;
		private Integer[] classIDs;
		private Integer enrollmentID;
		private String billingName;
		private String billingAddress;
		private String billingCity;
		private String billingState;
		private String billingPostalCode;
		private Double accountBalance;
		private String amount;
		private String creditCardNumber;
		private String expMonth;
		private String expYear;
		private List<Service> services;
		private String clientID;
		private String lastFourStoredCC;
		private Boolean useAccountBalance;
		private Boolean sendLocationIDAtCheckout;
		
		public CheckoutShoppingCartParam(
				CredentialsManager credentialsManager, 
				String creditCardNumber, 
				String expMonth,
				String expYear,
				List<Service> services,
				String amount, 
				Boolean useAccountBalance,
				String lastFourStoredCC,
				Boolean sendLocationIDAtCheckout){

			// getClient() must not return null, since its fields are read right away.
			Client client = credentialsManager.getClient();
			
			// The billing name is the first and last name joined by one space.
			billingName = client.getFirstName() + " " + client.getLastName();
			String address = client.getAddressLine1();
			// Missing address and city fall back to the text not available, and missing state and
			// postal code below fall back to NA, so those billing elements are never empty.
			if (address == null || "".equals(address))
				address = "not available";
			billingAddress = address;
			
			String city = client.getCity();
			if (city == null || "".equals(city))
				city = "not available";
			billingCity = city;
			
			String state = client.getState();
			if (state == null || "".equals(state))
				state = "NA";
			billingState = state;
			
			String postalCode = client.getPostalCode();
			if (postalCode == null || "".equals(postalCode))
				postalCode = "NA";
			billingPostalCode = postalCode;
			
			Double balance = client.getAccountBalance();
			// A null balance becomes 0.0; with account balance in use the builder then adds a
			// balance payment of 0.00 and the whole total stays for the card.
			accountBalance =  balance == null ? 0.0 : balance;
			
			// A null amount becomes "0", which the builder turns into a comp payment.
			this.amount = amount == null ? "0" : amount;
			this.creditCardNumber = creditCardNumber;
			this.expMonth = expMonth;
			this.expYear = expYear;
			this.services = services;
			this.clientID = client.getId();
			this.lastFourStoredCC = lastFourStoredCC;
			this.useAccountBalance = useAccountBalance;
			this.sendLocationIDAtCheckout = sendLocationIDAtCheckout;
		}
		
		public String getBillingName() {
			return billingName;
		}

		public String getExpMonth() {
			return expMonth;
		}

		public String getExpYear() {
			return expYear;
		}

		public String getBillingPostalCode() {
			return billingPostalCode;
		}

		public String getBillingState() {
			return billingState;
		}

		
		public String getBillingCity() {
			return billingCity;
		}

		public String getBillingAddress() {
			return billingAddress;
		}

		public String getAmount() {
			return amount;
		}

		public String getCreditCardNumber() {
			return creditCardNumber;
		}

		public List<Service> getServices() {
			return services;
		}
		
		public String getClientID() {
			return clientID;
		}
		
		/**
		 * A null flag counts as false.
		 */
		public boolean isUseAccountBalance() {
			return Boolean.TRUE.equals(useAccountBalance);
		}
		
		public String getLastFourStoredCC() {
			return lastFourStoredCC;
		}

		public Double getAccountBalance() {
			return accountBalance;
		}

		public Integer[] getClassIDs() {
			return classIDs;
		}

		public void setClassIDs(Integer[] classIDs) {
			this.classIDs = classIDs;
		}

		public Integer getEnrollmentID() {
			return enrollmentID;
		}

		public void setEnrollmentID(Integer enrollmentID) {
			this.enrollmentID = enrollmentID;
		}

		public Appointment getAppointment() {
			return appointment;
		}

		public void setAppointment(Appointment appointment) {
			this.appointment = appointment;
		}

		public Boolean getSendLocationIDAtCheckout() {
			return sendLocationIDAtCheckout;
		}
	}
	
	/**
	 * Booking options and program filter for GetServices; a classScheduleID of 0 or less means no
	 * class schedule option.
	 */
	public static class GetServicesParam {
		private Integer classId;
		private String[] programTypeIDs;
		private Appointment appointment;
		private int classScheduleID;
		
		/**
		 * Leaves every reference field null and classScheduleID at 0, so the request has no
		 * booking option.
		 */
		public GetServicesParam(){};
		
		public GetServicesParam (Integer classId, String[] programTypeIDs, Appointment appointment, int classScheduleID) {
			this.classId = classId;
			this.programTypeIDs = programTypeIDs;
			this.appointment = appointment;
			this.classScheduleID = classScheduleID;
		}

		public Integer getClassId() {
			return classId;
		}

		public void setClassId(Integer classId) {
			this.classId = classId;
		}

		public String[] getProgramTypeIDs() {
			return programTypeIDs;
		}

		public void setProgramTypeIDs(String[] programTypeIDs) {
			this.programTypeIDs = programTypeIDs;
		}

		public Appointment getAppointment() {
			return appointment;
		}

		public void setAppointment(Appointment appointment) {
			this.appointment = appointment;
		}

		public int getClassScheduleID() {
			return classScheduleID;
		}

		public void setClassScheduleID(int classScheduleID) {
			this.classScheduleID = classScheduleID;
		}
	}
	
	/**
	 * Client ID passed to the services-for-client data function.
	 */
	public static class GetServicesForClientParam {
		private String clientID;
		
		public GetServicesForClientParam(){};
		public GetServicesForClientParam (String clientID) {
			this.clientID = clientID;
		};
		public String getClientID() {
			return clientID;
		}
		public void setClientID(String clientID) {
			this.clientID = clientID;
		}
	}
	
	/**
	 * Values for AddOrUpdateAppointments. A non-null command marks an action on the appointment
	 * with appointmentID; a null command marks a new appointment built from the other fields.
	 */
	public static class AddOrUpdateAppointmentsParam {
		private String clientID;
		private Integer appointmentID;
		private AddOrUpdateAppointmentCommand command;
		// New appointment values
		private Date startDateTime;
		private Long staffID;
		private Integer sessionTypeID;
		private String notes;
		private Integer resourceID;
		
		// Cancels an existing appointment, as a late cancel when requested
		public AddOrUpdateAppointmentsParam(String clientID, Integer appointmentID, Boolean isLateCancel){
			this.clientID = clientID;
			this.appointmentID = appointmentID;
			// isLateCancel is unboxed here, so it must not be null; true selects latecancel and
			// false selects cancel.
			this.command = isLateCancel ? AddOrUpdateAppointmentCommand.latecancel : AddOrUpdateAppointmentCommand.cancel;
		}
		
		// Adds a new appointment
		public AddOrUpdateAppointmentsParam(String clientID, Long staffID, Integer resourceID, Integer sessionTypeID, Date startDateTime, String notes) {
			this.startDateTime = startDateTime;
			this.staffID = staffID;
			this.clientID = clientID;
			this.sessionTypeID = sessionTypeID;
			this.notes = notes;
			this.resourceID = resourceID;
			// A null command tells the builder to create a new appointment.
			this.command = null;
		}
		
		public Date getStartDateTime() {
			return startDateTime;
		}
		public void setStartDateTime(Date startDateTime) {
			this.startDateTime = startDateTime;
		}
		public Long getStaffID() {
			return staffID;
		}
		public void setStaffID(Long staffID) {
			this.staffID = staffID;
		}
		public String getClientID() {
			return clientID;
		}
		public void setClientID(String clientID) {
			this.clientID = clientID;
		}
		public Integer getSessionTypeID() {
			return sessionTypeID;
		}
		public void setSessionTypeID(Integer sessionTypeID) {
			this.sessionTypeID = sessionTypeID;
		}
		public String getNotes() {
			return notes;
		}
		public void setNotes(String notes) {
			this.notes = notes;
		}
		public Integer getAppointmentID() {
			return appointmentID;
		}
		public void setAppointmentID(Integer appointmentID) {
			this.appointmentID = appointmentID;
		}
		public AddOrUpdateAppointmentCommand getCommand() {
			return command;
		}
		public void setCommand(AddOrUpdateAppointmentCommand command) {
			this.command = command;
		}
		public Integer getResourceID() {
			return resourceID;
		}
		public void setResourceID(Integer resourceID) {
			this.resourceID = resourceID;
		}

		/**
		 * Execute commands; the builder writes the constant's name as is, so these lower-case
		 * names are the values sent.
		 */
		public enum AddOrUpdateAppointmentCommand {
			confirm,
			unconfirm,
			arrive,
			unarrive,
			cancel,
			latecancel,
			complete
		}
	}

	/**
	 * Time range and session type for GetResources.
	 */
	public static class GetResourcesParam {
		private Date startDateTime;
		private Date endDateTime;
		private Integer sessionTypeID;
		
		public GetResourcesParam(Date startDateTime, Date endDateTime, Integer sessionTypeID) {
			this.startDateTime = startDateTime;
			this.endDateTime = endDateTime;
			this.sessionTypeID = sessionTypeID;
		}

		public Date getStartDateTime() {
			return startDateTime;
		}

		public void setStartDateTime(Date startDateTime) {
			this.startDateTime = startDateTime;
		}

		public Date getEndDateTime() {
			return endDateTime;
		}

		public void setEndDateTime(Date endDateTime) {
			this.endDateTime = endDateTime;
		}

		public Integer getSessionTypeID() {
			return sessionTypeID;
		}

		public void setSessionTypeID(Integer sessionTypeID) {
			this.sessionTypeID = sessionTypeID;
		}
	}
	
	/**
	 * Lazily created single instance whose value() returns the text Null.
	 */
	public static class NullParam {
		private static NullParam instance = null;
		private NullParam(){}
		public String value() {return "Null";}
		
		public static NullParam instance() {
			// The instance is created on the first call and the same object is returned
			// afterwards.
			if (instance == null) {
				instance = new NullParam();
			}
			return instance;
		}
	};
	
	/**
	 * Builds a SOAP message using the template passed as arguments and 
	 * replaces placeholders in it with values from a map of replacements
	 * 
	 * @param template
	 * @param replacements
	 * @return built SOAP message
	 */
	private static String replacePlaceholder(String template, Map<String, String> replacements) {

		// The reluctant .+? matches from an opening brace to the nearest closing brace, so each
		// {Name} token is found on its own even when two share a line; because . does not match
		// line breaks, a token cannot span lines.
		Pattern pattern = Pattern.compile("(\\{.+?\\})");
		Matcher matcher = pattern.matcher(template);
		StringBuffer buffer = new StringBuffer();

		while (matcher.find()) {

            String placeholder = matcher.group(1);
            // Lookup uses the full token with its braces, matching the keys the builders put in
            // the map.
            String replacement = replacements.get(placeholder);

            if (replacement != null) {
                // appendReplacement copies the template text before the token and adds nothing for
                // the token; the value is then appended as literal text, so a $ or backslash in a
                // value is not read as a group reference ("$5" would otherwise make
                // appendReplacement look for group 5). Inserted values are never scanned again, so
                // nested parts must be filled before they go in the map.
                matcher.appendReplacement(buffer, "");
                buffer.append(replacement);
            } else {
                // A token with no entry, or with a null value, is logged and removed from the
                // output.
                Log.w(TAG, "No replacement was found for placeholder = " + placeholder);
                matcher.appendReplacement(buffer, "");
            }
		}

		// appendTail adds the text after the last token; without it the closing envelope tags
		// would be lost.
		matcher.appendTail(buffer);

		return buffer.toString();
	}

	// Escapes user-entered text for use as XML element content
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// "&" has to be replaced first. Otherwise the "&" inside the "&lt;", "&gt;", "&quot;" and
		// "&apos;" added later would be escaped again. Example: "a & b <c>" becomes "a &amp; b
		// &lt;c&gt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Adds source credentials, user credentials and optional location IDs replacements
	 * 
	 * @return
	 */
	private static Map<String, String> addPlaceholdersReplacements(Map<String, String> replacements, GymCredentials gymCredentials, boolean useLocationID) {
		// Fills the five credential tokens; a null getter result makes replacePlaceholder drop
		// that token and log a warning.
		replacements.put(SOURCE_NAME_PLACEHOLDER, gymCredentials.getSourcename());
		replacements.put(PASSWORD_PLACEHOLDER, gymCredentials.getSourcepass());
		replacements.put(SITE_ID_PLACEHOLDER, gymCredentials.getSiteid());
		replacements.put(USER_NAME_PLACEHOLDER, gymCredentials.getUsername());
		replacements.put(USER_PASSWORD_PLACEHOLDER, gymCredentials.getUserpass());
		
		String locationId = gymCredentials.getLocationid();
		String locationIdsPart;
		// The location list is added only when the credentials hold a non-empty location ID and
		// the caller allows it; otherwise the slot gets an empty string so the token is removed
		// without a warning.
		if ((locationId == null) || "".equals(locationId) || !useLocationID) {
			locationIdsPart = "";
		}
		else {
			locationIdsPart = OPTIONAL_LOCATION_IDS_TEMPLATE.replace(LOCATION_ID_PLACEHOLDER, locationId);
		}
		replacements.put(OPTIONAL_LOCATION_IDS_PLACEHOLDER, locationIdsPart);
		// Returns the same map it was given, after adding to it.
		return replacements;	
	}
	
	/**
	 * Overload that always allows the location list.
	 */
	private static Map<String, String> addPlaceholdersReplacements(Map<String, String> replacements, GymCredentials gymCredentials) {
		return addPlaceholdersReplacements(replacements, gymCredentials, true);
	}
	
	/**
	 * Adds the escaped login name and password for ValidateLogin; a null value gives a null entry,
	 * so that token is dropped.
	 */
	private static Map<String, String> addPlaceholdersReplacements(Map<String, String> replacements, ValidateLoginParam validateLoginParam) {
		replacements.put(LOGIN_USER_NAME_PLACEHOLDER, escapeXml(validateLoginParam.getUserName()));
		replacements.put(LOGIN_PASSWORD_PLACEHOLDER, escapeXml(validateLoginParam.getPassword()));
		return replacements;	
	}
}
