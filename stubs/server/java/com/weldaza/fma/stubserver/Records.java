/*
 * Stand-in for the studio's booking API, written for running and testing the app here: the
 * records (Class, ClassSchedule, Appointment, Client, Staff, Location, ...) that the stand-in
 * server's answers are made of, with only the children the app reads.
 */
package com.weldaza.fma.stubserver;

import com.weldaza.fma.stubserver.BookingApi.Call;
import com.weldaza.fma.stubserver.BookingApi.Occurrence;
import com.weldaza.fma.stubserver.BookingApi.Problem;
import com.weldaza.fma.stubserver.Soap.Xml;
import com.weldaza.fma.stubserver.StubData.Appointment;
import com.weldaza.fma.stubserver.StubData.Client;
import com.weldaza.fma.stubserver.StubData.Description;
import com.weldaza.fma.stubserver.StubData.Location;
import com.weldaza.fma.stubserver.StubData.Program;
import com.weldaza.fma.stubserver.StubData.Schedule;
import com.weldaza.fma.stubserver.StubData.SessionType;
import com.weldaza.fma.stubserver.StubData.Staff;

import java.time.DayOfWeek;
import java.time.LocalDate;

final class Records {

    private Records() {
    }

    static void staff(Xml x, Call c, long staffId) {
        Staff s = c.site.staff.get(staffId);
        if (s == null) {
            return;
        }
        x.open("Staff").leaf("ID", s.id).leaf("Name", s.name())
                .leaf("ImageURL", s.image.isEmpty() ? null : c.baseUrl + s.image)
                .leaf("Bio", s.bio.isEmpty() ? null : s.bio).close("Staff");
    }

    static void location(Xml x, Call c, int locationId) {
        Location l = c.site.locations.get(locationId);
        if (l == null) {
            return;
        }
        x.open("Location").leaf("ID", l.id).leaf("Name", l.name).leaf("Address", l.address)
                .leaf("Address2", l.address2).close("Location");
    }

    static void program(Xml x, Program p) {
        x.open("Program").leaf("ID", p.id).leaf("Name", p.name).leaf("ScheduleType", p.scheduleType)
                .leaf("BookOnline", p.bookOnline).close("Program");
    }

    static void sessionType(Xml x, SessionType t) {
        x.open("SessionType").leaf("ID", t.id).leaf("Name", t.name)
                .leaf("DefaultTimeLength", t.duration).close("SessionType");
    }

    static void classDescription(Xml x, Call c, int descriptionId) {
        Description d = c.site.descriptions.get(descriptionId);
        x.open("ClassDescription").leaf("ID", d.id).leaf("Name", d.name).leaf("Description", d.html);
        program(x, c.site.programs.get(d.programId));
        x.close("ClassDescription");
    }

    /**
     * A Class record as seen by the client (null = anonymous). withClient adds Clients/Client
     * (booking answers); action and problem add the per-item outcome.
     */
    static void classRecord(Xml x, Call c, Occurrence o, Client client, boolean withClient,
            String action, Problem problem) {
        Schedule s = o.schedule;
        x.open("Class").leaf("ID", o.classId()).leaf("ClassScheduleID", s.id)
                .leaf("StartDateTime", o.start()).leaf("EndDateTime", o.end())
                .leaf("IsCanceled", c.canceled(o)).leaf("IsAvailable", c.isAvailable(o))
                .leaf("IsEnrolled", c.isBooked(client, o))
                .leaf("IsWaitlisted", c.isWaitlisted(client, o))
                .leaf("IsWaitlistAvailable", c.waitlistAvailable(o))
                .leaf("Substitute", false)
                .leaf("MaxCapacity", s.capacity).leaf("TotalBooked", c.totalBooked(o));
        classDescription(x, c, s.descriptionId);
        staff(x, c, s.staffId);
        location(x, c, s.locationId);
        if (withClient && client != null) {
            x.open("Clients").open("Client").leaf("ID", client.id)
                    .leaf("FirstName", client.firstName).leaf("LastName", client.lastName)
                    .close("Client").close("Clients");
        }
        outcome(x, action, problem);
        x.close("Class");
    }

    /**
     * A ClassSchedule record. A workshop's dates are its first and last session; a weekly
     * schedule's are the span it runs.
     */
    static void classSchedule(Xml x, Call c, Schedule s, String action, Problem problem) {
        LocalDate first = s.from;
        LocalDate last = s.to;
        if (s.enrollment) {
            while (first.isBefore(s.to) && !s.runsOn(first)) {
                first = first.plusDays(1);
            }
            while (last.isAfter(first) && !s.runsOn(last)) {
                last = last.minusDays(1);
            }
        }
        x.open("ClassSchedule").leaf("ID", s.id).leaf("IsAvailable", c.scheduleAvailable(s));
        classDescription(x, c, s.descriptionId);
        staff(x, c, s.staffId);
        location(x, c, s.locationId);
        x.leaf("DaySunday", s.days.contains(DayOfWeek.SUNDAY))
                .leaf("DayMonday", s.days.contains(DayOfWeek.MONDAY))
                .leaf("DayTuesday", s.days.contains(DayOfWeek.TUESDAY))
                .leaf("DayWednesday", s.days.contains(DayOfWeek.WEDNESDAY))
                .leaf("DayThursday", s.days.contains(DayOfWeek.THURSDAY))
                .leaf("DayFriday", s.days.contains(DayOfWeek.FRIDAY))
                .leaf("DaySaturday", s.days.contains(DayOfWeek.SATURDAY))
                .leaf("StartDate", first).leaf("EndDate", last)
                .leaf("StartTime", first.atTime(s.start)).leaf("EndTime", first.atTime(s.end));
        outcome(x, action, problem);
        x.close("ClassSchedule");
    }

    static void appointment(Xml x, Call c, Appointment a, Client client, String action,
            Problem problem) {
        x.open("Appointment").leaf("ID", a.id == 0 ? null : a.id).leaf("Status", a.status)
                .leaf("StartDateTime", a.start).leaf("EndDateTime", a.end).leaf("Notes", a.notes);
        staff(x, c, a.staffId);
        SessionType t = c.site.sessionTypes.get(a.sessionTypeId);
        if (t != null) {
            sessionType(x, t);
        }
        location(x, c, a.locationId);
        if (client != null) {
            x.open("Client").leaf("ID", client.id).close("Client");
        }
        outcome(x, action, problem);
        x.close("Appointment");
    }

    /** The client's details; withCard adds the stored card when there is one. */
    static void client(Xml x, Client cl, boolean withCard) {
        x.open("Client").leaf("ID", cl.id).leaf("FirstName", cl.firstName)
                .leaf("LastName", cl.lastName).leaf("Email", blankToNull(cl.email))
                .leaf("Gender", blankToNull(cl.gender)).leaf("BirthDate", cl.birthDate)
                .leaf("AddressLine1", blankToNull(cl.address)).leaf("City", blankToNull(cl.city))
                .leaf("State", blankToNull(cl.state)).leaf("PostalCode", blankToNull(cl.postalCode))
                .leaf("Country", blankToNull(cl.country))
                .leaf("MobilePhone", blankToNull(cl.mobilePhone))
                .leaf("AccountBalance", cl.balance).leaf("Inactive", cl.inactive);
        if (withCard && cl.card != null) {
            x.open("ClientCreditCard").leaf("CardType", cl.card.type)
                    .leaf("LastFour", cl.card.lastFour).leaf("ExpMonth", cl.card.expMonth)
                    .leaf("ExpYear", cl.card.expYear).close("ClientCreditCard");
        }
        x.close("Client");
    }

    /** Action Added, or Action Failed with the ErrorCode and message. */
    private static void outcome(Xml x, String action, Problem problem) {
        if (action == null) {
            return;
        }
        x.leaf("Action", action);
        if (problem != null) {
            x.leaf("ErrorCode", problem.code).open("Messages").leaf("string", problem.message)
                    .close("Messages");
        }
    }

    private static String blankToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}
