/*
 * Stand-in for the studio's booking API, written for running and testing the app here: the
 * appointment service of the stand-in server (GetBookableItems, AddOrUpdateAppointments) and the
 * session-types studio function. Bookable times are the staff's weekly availability for the
 * session type minus the appointments already booked with them.
 */
package com.weldaza.fma.stubserver;

import com.weldaza.fma.stubserver.BookingApi.Call;
import com.weldaza.fma.stubserver.BookingApi.Failure;
import com.weldaza.fma.stubserver.BookingApi.Problem;
import com.weldaza.fma.stubserver.Soap.Xml;
import com.weldaza.fma.stubserver.StubData.Appointment;
import com.weldaza.fma.stubserver.StubData.Availability;
import com.weldaza.fma.stubserver.StubData.Client;
import com.weldaza.fma.stubserver.StubData.ClientService;
import com.weldaza.fma.stubserver.StubData.SessionType;

import org.w3c.dom.Element;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AppointmentCalls {

    /** The longest date range a bookable-times query may span. */
    private static final int MAX_DAYS = 62;

    private AppointmentCalls() {
    }

    /** FitnessMobile_GetSessionTypesFilteredID: the session types bookable online. */
    static String sessionTypes(Call c) {
        Xml x = new Xml().raw(BookingApi.OK).open("Results");
        for (SessionType t : c.site.sessionTypes.values()) {
            if (c.site.programs.get(t.programId).bookOnline) {
                x.open("Row").leaf("ID", t.id).leaf("Name", t.name)
                        .leaf("DefaultTimeLength", t.duration).close("Row");
            }
        }
        return x.close("Results").toString();
    }

    static String getBookableItems(Call c) {
        List<Integer> locationIds = c.integers("LocationIDs", "int");
        List<Integer> typeIds = c.integers("SessionTypeIDs", "int");
        if (typeIds.isEmpty()) {
            throw Failure.invalid("SessionTypeIDs is required.");
        }
        LocalDate from = c.date("StartDate");
        LocalDate to = c.date("EndDate");
        if (to.isAfter(from.plusDays(MAX_DAYS))) {
            throw Failure.invalid("The date range may not exceed " + MAX_DAYS + " days.");
        }
        List<Item> items = new ArrayList<>();
        for (int typeId : typeIds) {
            SessionType type = sessionType(c, typeId);
            for (LocalDate date = from; !date.isAfter(to); date = date.plusDays(1)) {
                for (Availability a : c.site.availabilities) {
                    if (!a.sessionTypes.contains(typeId) || !a.days.contains(date.getDayOfWeek())
                            || !(locationIds.isEmpty() || locationIds.contains(a.locationId))) {
                        continue;
                    }
                    for (LocalDateTime[] block : freeBlocks(c, a, date)) {
                        if (!block[0].plusMinutes(type.duration).isAfter(block[1])) {
                            items.add(new Item(block[0], block[1], a, type));
                        }
                    }
                }
            }
        }
        items.sort(Comparator.comparing(Item::start).thenComparing(i -> i.availability().staffId));
        Xml x = new Xml().raw(BookingApi.OK).open("ScheduleItems");
        for (Item item : items) {
            x.open("ScheduleItem").leaf("StartDateTime", item.start())
                    .leaf("EndDateTime", item.end());
            Records.staff(x, c, item.availability().staffId);
            Records.sessionType(x, item.type());
            Records.location(x, c, item.availability().locationId);
            x.close("ScheduleItem");
        }
        return x.close("ScheduleItems").toString();
    }

    /** A block of a staff member's free time for a session type. */
    private record Item(LocalDateTime start, LocalDateTime end, Availability availability,
            SessionType type) {
    }

    static String addOrUpdateAppointments(Call c) {
        List<Element> appointments = c.all("Appointments", "Appointment");
        if (appointments.isEmpty()) {
            throw Failure.invalid("Appointments is required.");
        }
        Element e = appointments.get(0);
        if ("AddNew".equalsIgnoreCase(c.text("UpdateAction"))) {
            return book(c, e);
        }
        return execute(c, e);
    }

    private static String book(Call c, Element e) {
        Client client = c.client(required(e, "Client", "ID"));
        Plan plan = plan(c, client, e, client.services, new HashMap<>());
        Xml x = new Xml();
        if (plan.problem == null) {
            apply(c, client, plan);
            x.raw(BookingApi.OK);
        } else {
            x.raw(BookingApi.status("FailedAction", plan.problem.code, plan.problem.message));
        }
        x.open("Appointments");
        Records.appointment(x, c, plan.appointment, client,
                plan.problem == null ? "Added" : "Failed", plan.problem);
        return x.close("Appointments").toString();
    }

    /** Cancel or late-cancel a booked appointment; a cancel gives its session back. */
    private static String execute(Call c, Element e) {
        String idText = required(e, "ID");
        int id = c.parseInt(idText, "Appointment/ID");
        String command = required(e, "Execute");
        if (!"cancel".equalsIgnoreCase(command) && !"latecancel".equalsIgnoreCase(command)) {
            throw Failure.invalid("Execute " + command + " is not supported.");
        }
        for (Client client : c.site.clients.values()) {
            for (Appointment a : client.appointments) {
                if (a.id != id) {
                    continue;
                }
                Xml x = new Xml();
                if (!"Booked".equals(a.status)) {
                    Problem problem = new Problem(605, "Appointment " + id + " is already cancelled.");
                    x.raw(BookingApi.status("FailedAction", 605, problem.message))
                            .open("Appointments");
                    Records.appointment(x, c, a, client, "Failed", problem);
                    return x.close("Appointments").toString();
                }
                a.status = "Cancelled";
                if ("cancel".equalsIgnoreCase(command)) {
                    for (ClientService cs : client.services) {
                        if (cs.id == a.clientServiceId) {
                            cs.remaining++;
                        }
                    }
                }
                x.raw(BookingApi.OK).open("Appointments");
                Records.appointment(x, c, a, client, "Added", null);
                return x.close("Appointments").toString();
            }
        }
        throw Failure.invalid("Appointment " + id + " does not exist.");
    }

    // ---------------------------------------------------------------- planning and booking

    /** A new appointment checked before anything changes. */
    static final class Plan {
        Appointment appointment = new Appointment();
        ClientService pay;
        Problem problem;
    }

    /**
     * Checks a booking from an Appointment element (StartDateTime, Location/ID, Staff/ID,
     * SessionType/ID, Notes): the time has not passed, the staff member takes the session type
     * then and is free for its whole length, and the client has a service of its program.
     */
    static Plan plan(Call c, Client client, Element e, List<ClientService> pool,
            Map<ClientService, Integer> planned) {
        Plan plan = new Plan();
        Appointment a = plan.appointment;
        SessionType type = sessionType(c, c.parseInt(required(e, "SessionType", "ID"), "SessionType/ID"));
        String staffText = required(e, "Staff", "ID");
        try {
            a.staffId = Long.parseLong(staffText);
        } catch (NumberFormatException ex) {
            throw Failure.invalid("Staff/ID is not a number: " + staffText);
        }
        if (!c.site.staff.containsKey(a.staffId)) {
            throw Failure.invalid("Staff " + a.staffId + " does not exist.");
        }
        a.sessionTypeId = type.id;
        a.start = c.parseDateTime(required(e, "StartDateTime"), "StartDateTime");
        a.end = a.start.plusMinutes(type.duration);
        String notes = Soap.text(e, "Notes");
        a.notes = notes == null ? "" : notes;
        String location = Soap.text(e, "Location", "ID");
        Integer locationId = location == null || location.isEmpty() ? null
                : c.parseInt(location, "Location/ID");
        Availability availability = null;
        for (Availability av : c.site.availabilities) {
            if (av.staffId == a.staffId && av.sessionTypes.contains(type.id)
                    && (locationId == null || locationId == av.locationId)) {
                for (LocalDateTime[] block : freeBlocks(c, av, a.start.toLocalDate())) {
                    if (!a.start.isBefore(block[0]) && !a.end.isAfter(block[1])) {
                        availability = av;
                    }
                }
            }
        }
        String staffName = c.site.staff.get(a.staffId).name();
        if (availability == null) {
            a.locationId = locationId == null ? 0 : locationId;
            plan.problem = new Problem(605, staffName + " is not available for " + type.name + " at "
                    + Soap.Xml.format(a.start) + ".");
            return plan;
        }
        a.locationId = availability.locationId;
        plan.pay = c.payment(pool, type.programId, a.start.toLocalDate(), planned);
        if (plan.pay == null) {
            plan.problem = c.noPayment(client, type.name);
        } else {
            planned.merge(plan.pay, 1, Integer::sum);
        }
        return plan;
    }

    static void apply(Call c, Client client, Plan plan) {
        plan.pay.remaining--;
        plan.appointment.id = c.data.newId();
        plan.appointment.clientServiceId = plan.pay.id;
        client.appointments.add(plan.appointment);
    }

    /**
     * The availability's hours on the date without the staff member's booked appointments and
     * without the time already past (cut at the next quarter hour).
     */
    private static List<LocalDateTime[]> freeBlocks(Call c, Availability a, LocalDate date) {
        List<LocalDateTime[]> blocks = new ArrayList<>();
        if (!a.days.contains(date.getDayOfWeek())) {
            return blocks;
        }
        LocalDateTime start = date.atTime(a.start);
        LocalDateTime earliest = c.now.truncatedTo(ChronoUnit.HOURS)
                .plusMinutes((c.now.getMinute() / 15 + 1) * 15);
        if (start.isBefore(earliest)) {
            start = earliest;
        }
        LocalDateTime end = date.atTime(a.end);
        if (!start.isBefore(end)) {
            return blocks;
        }
        blocks.add(new LocalDateTime[] {start, end});
        for (Client client : c.site.clients.values()) {
            for (Appointment booked : client.appointments) {
                if (booked.staffId != a.staffId || !"Booked".equals(booked.status)) {
                    continue;
                }
                List<LocalDateTime[]> next = new ArrayList<>();
                for (LocalDateTime[] b : blocks) {
                    if (!booked.start.isBefore(b[1]) || !booked.end.isAfter(b[0])) {
                        next.add(b);
                        continue;
                    }
                    if (booked.start.isAfter(b[0])) {
                        next.add(new LocalDateTime[] {b[0], booked.start});
                    }
                    if (booked.end.isBefore(b[1])) {
                        next.add(new LocalDateTime[] {booked.end, b[1]});
                    }
                }
                blocks = next;
            }
        }
        blocks.sort(Comparator.comparing(b -> b[0]));
        return blocks;
    }

    private static SessionType sessionType(Call c, int id) {
        SessionType type = c.site.sessionTypes.get(id);
        if (type == null) {
            throw Failure.invalid("Session type " + id + " does not exist.");
        }
        return type;
    }

    private static String required(Element e, String... path) {
        String text = Soap.text(e, path);
        if (text == null || text.isEmpty()) {
            throw Failure.invalid("Appointment/" + String.join("/", path) + " is required.");
        }
        return text;
    }
}
