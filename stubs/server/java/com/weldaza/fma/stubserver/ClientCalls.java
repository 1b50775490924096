/*
 * Stand-in for the studio's booking API, written for running and testing the app here: the client
 * service of the stand-in server (ValidateLogin, GetClients, GetClientAccountBalances,
 * GetClientSchedule, GetClientServices, GetClientPurchases) and the client's waitlist and the
 * location-settings studio functions.
 */
package com.weldaza.fma.stubserver;

import com.weldaza.fma.stubserver.BookingApi.Call;
import com.weldaza.fma.stubserver.BookingApi.Failure;
import com.weldaza.fma.stubserver.BookingApi.Occurrence;
import com.weldaza.fma.stubserver.Soap.Xml;
import com.weldaza.fma.stubserver.StubData.Appointment;
import com.weldaza.fma.stubserver.StubData.Client;
import com.weldaza.fma.stubserver.StubData.ClientService;
import com.weldaza.fma.stubserver.StubData.Location;
import com.weldaza.fma.stubserver.StubData.Sale;
import com.weldaza.fma.stubserver.StubData.SaleItem;
import com.weldaza.fma.stubserver.StubData.Schedule;
import com.weldaza.fma.stubserver.StubData.Staff;
import com.weldaza.fma.stubserver.StubData.Visit;
import com.weldaza.fma.stubserver.StubData.WaitlistEntry;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClientCalls {

    private ClientCalls() {
    }

    static String validateLogin(Call c) {
        String username = c.text("Username");
        String password = c.req.text("Password");
        Client client = username == null ? null : c.site.clientByUsername(username);
        if (client == null || !client.password.equals(password)) {
            throw new Failure("FailedAction", 104, "Invalid username or password.");
        }
        Xml x = new Xml().raw(BookingApi.OK);
        Records.client(x, client, false);
        return x.toString();
    }

    static String getClients(Call c) {
        boolean withCard = Soap.texts(c.req.request, "Fields", "string")
                .contains("Clients.ClientCreditCard");
        Xml x = new Xml().raw(BookingApi.OK).open("Clients");
        for (Client client : clients(c)) {
            Records.client(x, client, withCard);
        }
        return x.close("Clients").toString();
    }

    static String getClientAccountBalances(Call c) {
        Xml x = new Xml().raw(BookingApi.OK).open("Clients");
        for (Client client : clients(c)) {
            x.open("Client").leaf("ID", client.id).leaf("FirstName", client.firstName)
                    .leaf("LastName", client.lastName).leaf("AccountBalance", client.balance)
                    .close("Client");
        }
        return x.close("Clients").toString();
    }

    /** The client's visits: booked classes, and booked appointments, in the date range. */
    static String getClientSchedule(Call c) {
        LocalDate from = c.date("StartDate");
        LocalDate to = c.date("EndDate");
        Client client = c.client(c.required("ClientID"));
        List<VisitRow> visits = new ArrayList<>();
        for (Visit v : client.visits) {
            if (!v.date.isBefore(from) && !v.date.isAfter(to)) {
                Schedule s = c.site.schedules.get(v.scheduleId);
                Occurrence o = new Occurrence(s, v.date);
                visits.add(new VisitRow(v.id, o.classId(), c.nameOf(s), o.start(), o.end(),
                        s.staffId, s.locationId, v.clientServiceId));
            }
        }
        for (Appointment a : client.appointments) {
            LocalDate day = a.start.toLocalDate();
            if ("Booked".equals(a.status) && !day.isBefore(from) && !day.isAfter(to)) {
                visits.add(new VisitRow(a.id, null, c.site.sessionTypes.get(a.sessionTypeId).name,
                        a.start, a.end, a.staffId, a.locationId, a.clientServiceId));
            }
        }
        visits.sort(Comparator.comparing(VisitRow::start).thenComparing(VisitRow::id));
        Xml x = new Xml().raw(BookingApi.OK).open("Visits");
        for (VisitRow v : visits) {
            x.open("Visit").leaf("ID", v.id()).leaf("ClassID", v.classId()).leaf("Name", v.name())
                    .leaf("StartDateTime", v.start()).leaf("EndDateTime", v.end());
            Records.staff(x, c, v.staffId());
            Records.location(x, c, v.locationId());
            ClientService paid = service(client, v.serviceId());
            if (paid != null) {
                x.open("Service").leaf("ID", paid.id).leaf("Name", paid.name).close("Service");
            }
            x.close("Visit");
        }
        return x.close("Visits").toString();
    }

    static String getClientServices(Call c) {
        LocalDate from = c.date("StartDate");
        LocalDate to = c.date("EndDate");
        Client client = c.client(c.required("ClientID"));
        Set<Integer> programs = new HashSet<>(c.integers("ProgramIDs", "int"));
        for (int sessionTypeId : c.integers("SessionTypeIDs", "int")) {
            StubData.SessionType t = c.site.sessionTypes.get(sessionTypeId);
            programs.add(t == null ? -1 : t.programId);
        }
        boolean activeOnly = c.flag("ShowActiveOnly");
        LocalDate today = c.today();
        Xml x = new Xml().raw(BookingApi.OK).open("ClientServices");
        for (ClientService cs : client.services) {
            boolean current = cs.usableOn(today);
            if (!cs.expires.isBefore(from) && !cs.active.isAfter(to)
                    && (programs.isEmpty() || programs.contains(cs.programId))
                    && (!activeOnly || current)) {
                x.open("ClientService").leaf("ID", cs.id).leaf("Name", cs.name)
                        .leaf("PaymentDate", cs.paid).leaf("ActiveDate", cs.active)
                        .leaf("ExpirationDate", cs.expires).leaf("Count", cs.count)
                        .leaf("Remaining", cs.remaining).leaf("Current", current)
                        .close("ClientService");
            }
        }
        return x.close("ClientServices").toString();
    }

    static String getClientPurchases(Call c) {
        LocalDate from = c.date("StartDate");
        LocalDate to = c.date("EndDate");
        Client client = c.client(c.required("ClientID"));
        List<Sale> sales = new ArrayList<>();
        for (Sale sale : client.sales) {
            LocalDate day = sale.dateTime.toLocalDate();
            if (!day.isBefore(from) && !day.isAfter(to)) {
                sales.add(sale);
            }
        }
        sales.sort(Comparator.comparing((Sale s) -> s.dateTime).thenComparing(s -> s.id).reversed());
        Xml x = new Xml().raw(BookingApi.OK).open("Purchases");
        for (Sale sale : sales) {
            for (SaleItem item : sale.items) {
                x.open("SaleItem").open("Sale").leaf("ID", sale.id)
                        .leaf("SaleDateTime", sale.dateTime).close("Sale")
                        .leaf("Description", item.description).leaf("Price", item.price)
                        .leaf("AmountPaid", item.amountPaid).leaf("Tax", item.tax)
                        .leaf("Quantity", item.quantity).close("SaleItem");
            }
        }
        return x.close("Purchases").toString();
    }

    /** FitnessMobile_GetClientIDWaitList: the client's waitlist entries of classes to come. */
    static String waitlist(Call c) {
        String clientId = c.functionParam("ClientRSSID");
        if (clientId == null) {
            throw Failure.invalid("The ClientRSSID parameter is required.");
        }
        Client client = c.client(clientId);
        List<WaitlistEntry> entries = new ArrayList<>();
        for (WaitlistEntry w : client.waitlist) {
            if (w.date.atTime(c.site.schedules.get(w.scheduleId).start).isAfter(c.now)) {
                entries.add(w);
            }
        }
        entries.sort(Comparator.comparing(
                (WaitlistEntry w) -> w.date.atTime(c.site.schedules.get(w.scheduleId).start)));
        Xml x = new Xml().raw(BookingApi.OK).open("Results");
        for (WaitlistEntry w : entries) {
            Schedule s = c.site.schedules.get(w.scheduleId);
            Occurrence o = new Occurrence(s, w.date);
            Staff staff = c.site.staff.get(s.staffId);
            x.open("Row").leaf("ID", w.id).leaf("Position", position(c, w))
                    .leaf("ClassID", o.classId()).leaf("ClassScheduleID", s.id)
                    .leaf("ClassName", c.nameOf(s)).leaf("StartDateTime", o.start())
                    .leaf("EndDateTime", o.end())
                    .leaf("TrFirstName", staff == null ? null : staff.firstName)
                    .leaf("TrLastName", staff == null ? null : staff.lastName)
                    .leaf("LocationName", c.site.locations.get(s.locationId).name).close("Row");
        }
        return x.close("Results").toString();
    }

    /** 1 = next in line: entries for the same class asked for earlier come first. */
    private static int position(Call c, WaitlistEntry entry) {
        int position = 1;
        for (Client other : c.site.clients.values()) {
            for (WaitlistEntry w : other.waitlist) {
                if (w != entry && w.scheduleId == entry.scheduleId && w.date.equals(entry.date)
                        && (w.requested.isBefore(entry.requested)
                        || (w.requested.equals(entry.requested) && w.id < entry.id))) {
                    position++;
                }
            }
        }
        return position;
    }

    /** FitnessMobile_getSQLSettings: the location's settings, one Row. */
    static String locationSettings(Call c) {
        String locationId = c.functionParam("@LocationID");
        Location location = locationId == null ? c.site.locations.values().iterator().next()
                : c.site.locations.get(c.parseInt(locationId, "@LocationID"));
        if (location == null) {
            throw Failure.invalid("Location " + locationId + " does not exist.");
        }
        Xml x = new Xml().raw(BookingApi.OK).open("Results").open("Row");
        for (Map.Entry<String, String> e : location.settings.entrySet()) {
            String key = e.getKey();
            x.leaf(Character.toUpperCase(key.charAt(0)) + key.substring(1), e.getValue());
        }
        return x.close("Row").close("Results").toString();
    }

    /** A class booked, or an appointment, as the client's schedule lists it. */
    private record VisitRow(int id, Integer classId, String name, LocalDateTime start,
            LocalDateTime end, long staffId, int locationId, int serviceId) {
    }

    private static List<Client> clients(Call c) {
        List<Client> result = new ArrayList<>();
        for (String id : Soap.texts(c.req.request, "ClientIDs", "string")) {
            if (!id.isEmpty()) {
                result.add(c.client(id));
            }
        }
        if (result.isEmpty()) {
            throw Failure.invalid("ClientIDs is required.");
        }
        return result;
    }

    private static ClientService service(Client client, int id) {
        for (ClientService cs : client.services) {
            if (cs.id == id) {
                return cs;
            }
        }
        return null;
    }
}
