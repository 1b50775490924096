/*
 * Stand-in for the studio's booking API, written for running and testing the app here: the SOAP
 * side of the stand-in server. It checks the source credentials, sends each action to its handler
 * (ClassCalls, ClientCalls, SaleCalls, AppointmentCalls) and holds what they share: reading
 * request values, the class occurrences generated from the weekly schedules, and the payment
 * rules. An unknown action, or one posted to the wrong service, gets a SOAP Fault (HTTP 500).
 */
package com.weldaza.fma.stubserver;

import com.weldaza.fma.stubserver.StubData.Client;
import com.weldaza.fma.stubserver.StubData.ClientService;
import com.weldaza.fma.stubserver.StubData.Schedule;
import com.weldaza.fma.stubserver.StubData.Site;

import org.w3c.dom.Element;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class BookingApi {

    /** The service path each action is posted to. */
    private static final Map<String, String> SERVICE_OF = new HashMap<>();

    static {
        for (String a : new String[] {"GetClasses", "GetClassSchedules", "AddClientsToClasses",
                "GetEnrollments", "AddClientsToEnrollments"}) {
            SERVICE_OF.put(a, "ClassService");
        }
        for (String a : new String[] {"ValidateLogin", "GetClients", "GetClientAccountBalances",
                "GetClientSchedule", "GetClientServices", "GetClientPurchases"}) {
            SERVICE_OF.put(a, "ClientService");
        }
        for (String a : new String[] {"GetServices", "GetAcceptedCardType", "CheckoutShoppingCart"}) {
            SERVICE_OF.put(a, "SaleService");
        }
        for (String a : new String[] {"GetBookableItems", "AddOrUpdateAppointments"}) {
            SERVICE_OF.put(a, "AppointmentService");
        }
        SERVICE_OF.put("FunctionDataXml", "DataService");
    }

    static final String OK = status("Success", 200, "");

    private final StubData data;
    private final StubServer server;

    BookingApi(StubData data, StubServer server) {
        this.data = data;
        this.server = server;
    }

    /** Answers one SOAP request posted to /0_5/{service}.asmx. */
    Soap.Answer handle(String service, String soapAction, String body) {
        try {
            Soap.Request request = Soap.parse(soapAction, body);
            String expected = SERVICE_OF.get(request.action);
            if (expected == null) {
                throw new Soap.Fault("soap:Client", "Unknown action: " + request.action);
            }
            if (!expected.equals(service)) {
                throw new Soap.Fault("soap:Client",
                        request.action + " is not an operation of " + service + ".asmx");
            }
            Call call = new Call(data, request, server.getBaseUrl());
            String content;
            try {
                call.site = checkCredentials(request);
                content = dispatch(call);
            } catch (Failure f) {
                content = status(f.status, f.code, f.getMessage());
            }
            return Soap.result(request, content);
        } catch (Soap.Fault fault) {
            return Soap.fault(fault);
        } catch (RuntimeException e) {
            return Soap.fault(new Soap.Fault("soap:Server", String.valueOf(e)));
        }
    }

    private String dispatch(Call c) throws Soap.Fault {
        switch (c.req.action) {
            case "GetClasses": return ClassCalls.getClasses(c);
            case "GetClassSchedules": return ClassCalls.getClassSchedules(c);
            case "AddClientsToClasses": return ClassCalls.addClientsToClasses(c);
            case "GetEnrollments": return ClassCalls.getEnrollments(c);
            case "AddClientsToEnrollments": return ClassCalls.addClientsToEnrollments(c);
            case "ValidateLogin": return ClientCalls.validateLogin(c);
            case "GetClients": return ClientCalls.getClients(c);
            case "GetClientAccountBalances": return ClientCalls.getClientAccountBalances(c);
            case "GetClientSchedule": return ClientCalls.getClientSchedule(c);
            case "GetClientServices": return ClientCalls.getClientServices(c);
            case "GetClientPurchases": return ClientCalls.getClientPurchases(c);
            case "GetServices": return SaleCalls.getServices(c);
            case "GetAcceptedCardType": return SaleCalls.getAcceptedCardType(c);
            case "CheckoutShoppingCart": return SaleCalls.checkoutShoppingCart(c);
            case "GetBookableItems": return AppointmentCalls.getBookableItems(c);
            case "AddOrUpdateAppointments": return AppointmentCalls.addOrUpdateAppointments(c);
            case "FunctionDataXml":
                String function = c.text("FunctionName");
                if ("FitnessMobile_getSQLServicesForClient".equals(function)) {
                    return SaleCalls.servicesForClient(c);
                } else if ("FitnessMobile_GetClientIDWaitList".equals(function)) {
                    return ClientCalls.waitlist(c);
                } else if ("FitnessMobile_getSQLSettings".equals(function)) {
                    return ClientCalls.locationSettings(c);
                } else if ("FitnessMobile_GetSessionTypesFilteredID".equals(function)) {
                    return AppointmentCalls.sessionTypes(c);
                }
                throw new Soap.Fault("soap:Client", "Unknown function: " + function);
            default:
                throw new Soap.Fault("soap:Client", "Unknown action: " + c.req.action);
        }
    }

    private Site checkCredentials(Soap.Request request) {
        String name = request.text("SourceCredentials", "SourceName");
        String password = request.text("SourceCredentials", "Password");
        String siteId = request.text("SourceCredentials", "SiteIDs", "int");
        Site site = siteId == null ? null : data.sites.get(siteId);
        if (site == null || !site.sourceName.equals(name) || !site.sourcePassword.equals(password)) {
            throw new Failure("InvalidCredentials", 101,
                    "Invalid source credentials for site " + siteId + ".");
        }
        return site;
    }

    static String status(String status, int code, String message) {
        return new Soap.Xml().leaf("Status", status).leaf("ErrorCode", code)
                .leaf("Message", message).toString();
    }

    // ---------------------------------------------------------------- shared types

    /** A failed call: answered with just its Status, ErrorCode and Message. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final String status;
        final int code;

        Failure(String status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        static Failure invalid(String message) {
            return new Failure("InvalidParameters", 102, message);
        }
    }

    /** Why one item of a booking could not be done: an ErrorCode and a sentence. */
    static final class Problem {
        final int code;
        final String message;

        Problem(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /** One class on one date, generated from a weekly schedule (or a workshop's schedule). */
    static final class Occurrence {
        final Schedule schedule;
        final LocalDate date;

        Occurrence(Schedule schedule, LocalDate date) {
            this.schedule = schedule;
            this.date = date;
        }

        int classId() {
            return schedule.classId(date);
        }

        LocalDateTime start() {
            return date.atTime(schedule.start);
        }

        LocalDateTime end() {
            return date.atTime(schedule.end);
        }
    }

    /** One call: the request, the site its credentials name, and the shared rules. */
    static final class Call {
        final StubData data;
        final Soap.Request req;
        final String baseUrl;
        final LocalDateTime now = LocalDateTime.now();
        Site site;

        Call(StubData data, Soap.Request req, String baseUrl) {
            this.data = data;
            this.req = req;
            this.baseUrl = baseUrl;
        }

        // ------------------------------------------------ request values

        /** Trimmed text at the path under Request; null when missing or empty. */
        String text(String... path) {
            String t = req.text(path);
            return t == null || t.isEmpty() ? null : t;
        }

        String required(String... path) {
            String t = text(path);
            if (t == null) {
                throw Failure.invalid(String.join("/", path) + " is required.");
            }
            return t;
        }

        List<Element> all(String... path) {
            return req.all(path);
        }

        /** The numbers at the path (e.g. "ClassIDs", "int"); empty ones are skipped. */
        List<Integer> integers(String... path) {
            List<Integer> result = new ArrayList<>();
            for (String t : Soap.texts(req.request, path)) {
                if (!t.isEmpty()) {
                    result.add(parseInt(t, String.join("/", path)));
                }
            }
            return result;
        }

        LocalDate date(String... path) {
            return parseDate(required(path), String.join("/", path));
        }

        boolean flag(String... path) {
            return "true".equalsIgnoreCase(text(path));
        }

        /** A FunctionDataXml parameter's value by its ParamName; null when not sent. */
        String functionParam(String name) {
            for (Element p : all("FunctionParams", "FunctionParam")) {
                if (name.equals(Soap.text(p, "ParamName"))) {
                    String value = Soap.text(p, "ParamValue");
                    return value == null || value.isEmpty() ? null : value;
                }
            }
            return null;
        }

        Client client(String id) {
            Client client = site.clientById(id);
            if (client == null) {
                throw Failure.invalid("Client " + id + " does not exist.");
            }
            return client;
        }

        /** The signed-in client named by UserCredentials, or null (anonymous or not matching). */
        Client userClient() {
            String username = text("UserCredentials", "Username");
            String password = req.text("UserCredentials", "Password");
            Client client = username == null ? null : site.clientByUsername(username);
            return client != null && client.password.equals(password) ? client : null;
        }

        // ------------------------------------------------ classes

        LocalDate today() {
            return now.toLocalDate();
        }

        /** The class with this ID, or null when no schedule runs on its date. */
        Occurrence occurrence(int classId) {
            Schedule schedule = site.schedules.get(classId / StubData.CLASS_ID_FACTOR);
            if (schedule == null) {
                return null;
            }
            LocalDate date = LocalDate.ofEpochDay(classId % StubData.CLASS_ID_FACTOR);
            return schedule.runsOn(date) ? new Occurrence(schedule, date) : null;
        }

        int programOf(Schedule schedule) {
            return site.descriptions.get(schedule.descriptionId).programId;
        }

        String nameOf(Schedule schedule) {
            return site.descriptions.get(schedule.descriptionId).name;
        }

        boolean canceled(Occurrence o) {
            return site.canceledClassIds.contains(o.classId());
        }

        int totalBooked(Occurrence o) {
            int booked = o.schedule.booked;
            for (Client c : site.clients.values()) {
                if (isBooked(c, o)) {
                    booked++;
                }
            }
            return booked;
        }

        int waitlistCount(Occurrence o) {
            int count = 0;
            for (Client c : site.clients.values()) {
                if (isWaitlisted(c, o)) {
                    count++;
                }
            }
            return count;
        }

        boolean waitlistAvailable(Occurrence o) {
            return o.schedule.waitlist > 0 && waitlistCount(o) < o.schedule.waitlist;
        }

        boolean isFull(Occurrence o) {
            return totalBooked(o) >= o.schedule.capacity;
        }

        boolean isBooked(Client client, Occurrence o) {
            if (client == null) {
                return false;
            }
            for (StubData.Visit v : client.visits) {
                if (v.scheduleId == o.schedule.id && v.date.equals(o.date)) {
                    return true;
                }
            }
            return false;
        }

        boolean isWaitlisted(Client client, Occurrence o) {
            if (client == null) {
                return false;
            }
            for (StubData.WaitlistEntry w : client.waitlist) {
                if (w.scheduleId == o.schedule.id && w.date.equals(o.date)) {
                    return true;
                }
            }
            return false;
        }

        /** Not canceled and not started yet. */
        boolean isAvailable(Occurrence o) {
            return !canceled(o) && o.start().isAfter(now);
        }

        /** Clients enrolled in a workshop: the data's count plus clients with its visits. */
        int enrolledCount(Schedule schedule) {
            int count = schedule.booked;
            for (Client c : site.clients.values()) {
                if (isEnrolled(c, schedule)) {
                    count++;
                }
            }
            return count;
        }

        boolean isEnrolled(Client client, Schedule schedule) {
            for (StubData.Visit v : client.visits) {
                if (v.scheduleId == schedule.id) {
                    return true;
                }
            }
            return false;
        }

        /** Not over yet; a workshop also needs a free place. */
        boolean scheduleAvailable(Schedule schedule) {
            return !schedule.to.isBefore(today())
                    && (!schedule.enrollment || enrolledCount(schedule) < schedule.capacity);
        }

        boolean bookOnline(Schedule schedule) {
            return site.programs.get(programOf(schedule)).bookOnline;
        }

        // ------------------------------------------------ payment

        /**
         * A client service that pays for a session of the program on the date: Remaining > 0 (less
         * the sessions already planned in this call), active and not expired. Searched in the
         * pool given (the client's services, plus services being bought).
         */
        ClientService payment(List<ClientService> pool, int programId, LocalDate date,
                Map<ClientService, Integer> planned) {
            for (ClientService cs : pool) {
                int left = cs.remaining - planned.getOrDefault(cs, 0);
                if (cs.programId == programId && left > 0 && !date.isBefore(cs.active)
                        && !date.isAfter(cs.expires)) {
                    return cs;
                }
            }
            return null;
        }

        Problem noPayment(Client client, String itemName) {
            return new Problem(602, client.firstName + " " + client.lastName
                    + " has no payment option for " + itemName + ".");
        }

        // ------------------------------------------------ values

        int parseInt(String text, String what) {
            try {
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
                throw Failure.invalid(what + " is not a number: " + text);
            }
        }

        BigDecimal money(String text, String what) {
            try {
                return new BigDecimal(text.trim());
            } catch (NumberFormatException e) {
                throw Failure.invalid(what + " is not an amount: " + text);
            }
        }

        LocalDate parseDate(String text, String what) {
            return parseDateTime(text, what).toLocalDate();
        }

        /** Takes yyyy-MM-dd, yyyy-MM-ddTHH:mm:ss and a fraction of seconds. */
        LocalDateTime parseDateTime(String text, String what) {
            try {
                if (text.length() == 10) {
                    return LocalDate.parse(text).atStartOfDay();
                }
                return LocalDateTime.parse(text);
            } catch (DateTimeParseException e) {
                throw Failure.invalid(what + " is not a date: " + text);
            }
        }
    }
}
