/*
 * Stand-in for the studio's booking API, written for running and testing the app here: the class
 * service of the stand-in server (GetClasses, GetClassSchedules, AddClientsToClasses,
 * GetEnrollments, AddClientsToEnrollments). Classes are generated from the weekly schedules for
 * the asked dates; a booking uses up one session of a client service of the class's program.
 */
package com.weldaza.fma.stubserver;

import com.weldaza.fma.stubserver.BookingApi.Call;
import com.weldaza.fma.stubserver.BookingApi.Failure;
import com.weldaza.fma.stubserver.BookingApi.Occurrence;
import com.weldaza.fma.stubserver.BookingApi.Problem;
import com.weldaza.fma.stubserver.Soap.Xml;
import com.weldaza.fma.stubserver.StubData.Client;
import com.weldaza.fma.stubserver.StubData.ClientService;
import com.weldaza.fma.stubserver.StubData.Schedule;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClassCalls {

    /** The longest date range a class query may span. */
    private static final int MAX_DAYS = 400;

    private ClassCalls() {
    }

    static String getClasses(Call c) {
        Client client = c.userClient();
        LocalDate from = c.date("StartDateTime");
        LocalDate to = c.date("EndDateTime");
        if (to.isAfter(from.plusDays(MAX_DAYS))) {
            throw Failure.invalid("The date range may not exceed " + MAX_DAYS + " days.");
        }
        List<Integer> descriptionIds = c.integers("ClassDescriptionIDs", "int");
        List<Integer> locationIds = c.integers("LocationIDs", "int");
        List<Integer> classIds = c.integers("ClassIDs", "int");
        boolean hideCanceled = c.flag("HideCanceledClasses");
        List<Occurrence> classes = new ArrayList<>();
        for (LocalDate date = from; !date.isAfter(to); date = date.plusDays(1)) {
            for (Schedule s : c.site.schedules.values()) {
                Occurrence o = new Occurrence(s, date);
                if (s.runsOn(date)
                        && (descriptionIds.isEmpty() || descriptionIds.contains(s.descriptionId))
                        && (locationIds.isEmpty() || locationIds.contains(s.locationId))
                        && (classIds.isEmpty() || classIds.contains(o.classId()))
                        && !(hideCanceled && c.canceled(o))) {
                    classes.add(o);
                }
            }
        }
        classes.sort(Comparator.comparing(Occurrence::start)
                .thenComparing(o -> o.schedule.id));
        Xml x = new Xml().raw(BookingApi.OK).open("Classes");
        for (Occurrence o : classes) {
            Records.classRecord(x, c, o, client, false, null, null);
        }
        return x.close("Classes").toString();
    }

    static String getClassSchedules(Call c) {
        c.date("StartDate");
        c.date("EndDate");
        Xml x = new Xml().raw(BookingApi.OK).open("ClassSchedules");
        for (int id : c.integers("ClassScheduleIDs", "int")) {
            Schedule s = c.site.schedules.get(id);
            if (s == null) {
                throw Failure.invalid("Class schedule " + id + " does not exist.");
            }
            Records.classSchedule(x, c, s, null, null);
        }
        return x.close("ClassSchedules").toString();
    }

    static String addClientsToClasses(Call c) {
        Client client = c.client(c.required("ClientIDs", "string"));
        List<Integer> classIds = c.integers("ClassIDs", "int");
        if (classIds.isEmpty()) {
            throw Failure.invalid("ClassIDs is required.");
        }
        boolean waitlist = c.flag("Waitlist");
        Map<ClientService, Integer> planned = new HashMap<>();
        Set<Integer> seen = new HashSet<>();
        List<Plan> plans = new ArrayList<>();
        for (int id : classIds) {
            Occurrence o = c.occurrence(id);
            if (o == null) {
                throw Failure.invalid("Class " + id + " does not exist.");
            }
            Plan plan = planClass(c, client, o, waitlist, client.services, planned);
            if (plan.problem == null && !seen.add(id)) {
                plan.problem = new Problem(604, "Class " + id + " is asked for twice.");
            }
            plans.add(plan);
        }
        Problem first = firstProblem(plans);
        Xml x = new Xml();
        if (first == null) {
            for (Plan plan : plans) {
                applyClass(c, client, plan);
            }
            x.raw(BookingApi.OK);
        } else {
            x.raw(BookingApi.status("FailedAction", first.code, "The client could not be added to "
                    + failed(plans) + " of " + plans.size() + " classes."));
        }
        x.open("Classes");
        for (Plan plan : plans) {
            Records.classRecord(x, c, plan.occurrence, client, true,
                    plan.problem == null ? "Added" : "Failed", plan.problem);
        }
        return x.close("Classes").toString();
    }

    static String getEnrollments(Call c) {
        LocalDate from = c.date("StartDate");
        LocalDate to = c.date("EndDate");
        List<Integer> locationIds = c.integers("LocationIDs", "int");
        List<Schedule> enrollments = new ArrayList<>();
        for (Schedule s : c.site.schedules.values()) {
            if (s.enrollment && !s.to.isBefore(from) && !s.from.isAfter(to)
                    && (locationIds.isEmpty() || locationIds.contains(s.locationId))) {
                enrollments.add(s);
            }
        }
        enrollments.sort(Comparator.comparing((Schedule s) -> s.from.atTime(s.start))
                .thenComparing(s -> s.id));
        Xml x = new Xml().raw(BookingApi.OK).open("Enrollments");
        for (Schedule s : enrollments) {
            Records.classSchedule(x, c, s, null, null);
        }
        return x.close("Enrollments").toString();
    }

    static String addClientsToEnrollments(Call c) {
        Client client = c.client(c.required("ClientIDs", "string"));
        List<Integer> ids = c.integers("ClassScheduleIDs", "int");
        if (ids.isEmpty()) {
            throw Failure.invalid("ClassScheduleIDs is required.");
        }
        boolean waitlist = c.flag("Waitlist");
        String forward = c.text("EnrollDateForward");
        LocalDate from = forward == null ? null : c.parseDate(forward, "EnrollDateForward");
        Map<ClientService, Integer> planned = new HashMap<>();
        List<Plan> plans = new ArrayList<>();
        for (int id : ids) {
            Schedule s = c.site.schedules.get(id);
            if (s == null || !s.enrollment) {
                throw Failure.invalid("Enrollment " + id + " does not exist.");
            }
            plans.add(planEnrollment(c, client, s, from, waitlist, client.services, planned));
        }
        Problem first = firstProblem(plans);
        Xml x = new Xml();
        if (first == null) {
            for (Plan plan : plans) {
                applyEnrollment(c, client, plan);
            }
            x.raw(BookingApi.OK);
        } else {
            x.raw(BookingApi.status("FailedAction", first.code, "The client could not be enrolled in "
                    + failed(plans) + " of " + plans.size() + " enrollments."));
        }
        x.open("Enrollments");
        for (Plan plan : plans) {
            Records.classSchedule(x, c, plan.schedule, plan.problem == null ? "Added" : "Failed",
                    plan.problem);
        }
        return x.close("Enrollments").toString();
    }

    // ---------------------------------------------------------------- planning and booking

    /** What booking one class or enrollment would do, checked before anything changes. */
    static final class Plan {
        Occurrence occurrence;
        Schedule schedule;
        /** The sessions an enrollment books. */
        List<Occurrence> sessions = new ArrayList<>();
        ClientService pay;
        boolean waitlist;
        Problem problem;
    }

    /**
     * Checks one class booking: open, not already booked, a free place (or a waitlist place when
     * asked), and a client service of the class's program from the pool.
     */
    static Plan planClass(Call c, Client client, Occurrence o, boolean waitlist,
            List<ClientService> pool, Map<ClientService, Integer> planned) {
        Plan plan = new Plan();
        plan.occurrence = o;
        plan.schedule = o.schedule;
        String name = c.nameOf(o.schedule);
        if (c.canceled(o)) {
            plan.problem = new Problem(605, name + " on " + o.date + " is canceled.");
        } else if (!c.isAvailable(o)) {
            plan.problem = new Problem(605, name + " on " + o.date + " has already started.");
        } else if (!c.bookOnline(o.schedule)) {
            plan.problem = new Problem(605, name + " can't be booked online.");
        } else if (c.isBooked(client, o)) {
            plan.problem = new Problem(604, fullName(client) + " is already booked for " + name + ".");
        } else if (c.isWaitlisted(client, o)) {
            plan.problem = new Problem(604, fullName(client) + " is already on the waitlist for "
                    + name + ".");
        } else if (c.isFull(o)) {
            if (waitlist && c.waitlistAvailable(o)) {
                plan.waitlist = true;
            } else {
                plan.problem = new Problem(603, name + " on " + o.date + " is full"
                        + (o.schedule.waitlist > 0 && !waitlist ? "; a waitlist place can be asked for."
                        : "."));
            }
        } else {
            plan.pay = c.payment(pool, c.programOf(o.schedule), o.date, planned);
            if (plan.pay == null) {
                plan.problem = c.noPayment(client, name);
            } else {
                planned.merge(plan.pay, 1, Integer::sum);
            }
        }
        return plan;
    }

    static void applyClass(Call c, Client client, Plan plan) {
        if (plan.waitlist) {
            StubData.WaitlistEntry w = new StubData.WaitlistEntry();
            w.id = c.data.newId();
            w.scheduleId = plan.schedule.id;
            w.date = plan.occurrence.date;
            w.requested = c.now;
            client.waitlist.add(w);
        } else {
            plan.pay.remaining--;
            client.visits.add(visit(c, plan.occurrence, plan.pay));
        }
    }

    /**
     * Checks one enrollment: sessions left from the enrolment date on, not enrolled yet, a free
     * place (or a waitlist place when asked) and a client service of the workshop's program.
     */
    static Plan planEnrollment(Call c, Client client, Schedule s, LocalDate from, boolean waitlist,
            List<ClientService> pool, Map<ClientService, Integer> planned) {
        Plan plan = new Plan();
        plan.schedule = s;
        LocalDate start = from == null || from.isBefore(s.from) ? s.from : from;
        for (LocalDate d = start; !d.isAfter(s.to); d = d.plusDays(1)) {
            Occurrence o = new Occurrence(s, d);
            if (s.runsOn(d) && c.isAvailable(o)) {
                plan.sessions.add(o);
            }
        }
        String name = c.nameOf(s);
        if (plan.sessions.isEmpty()) {
            plan.problem = new Problem(605, name + " has no sessions left to enroll in.");
            return plan;
        }
        plan.occurrence = plan.sessions.get(0);
        if (!c.bookOnline(s)) {
            plan.problem = new Problem(605, name + " can't be booked online.");
        } else if (c.isEnrolled(client, s)) {
            plan.problem = new Problem(604, fullName(client) + " is already enrolled in " + name + ".");
        } else if (c.isWaitlisted(client, plan.occurrence)) {
            plan.problem = new Problem(604, fullName(client) + " is already on the waitlist for "
                    + name + ".");
        } else if (c.enrolledCount(s) >= s.capacity) {
            if (waitlist && c.waitlistAvailable(plan.occurrence)) {
                plan.waitlist = true;
            } else {
                plan.problem = new Problem(603, name + " is full.");
            }
        } else {
            plan.pay = c.payment(pool, c.programOf(s), plan.occurrence.date, planned);
            if (plan.pay == null) {
                plan.problem = c.noPayment(client, name);
            } else {
                planned.merge(plan.pay, 1, Integer::sum);
            }
        }
        return plan;
    }

    /** Enrolls: one session of the service pays for every session of the workshop. */
    static void applyEnrollment(Call c, Client client, Plan plan) {
        if (plan.waitlist) {
            applyClass(c, client, plan);
            return;
        }
        plan.pay.remaining--;
        for (Occurrence o : plan.sessions) {
            client.visits.add(visit(c, o, plan.pay));
        }
    }

    private static StubData.Visit visit(Call c, Occurrence o, ClientService pay) {
        StubData.Visit v = new StubData.Visit();
        v.id = c.data.newId();
        v.scheduleId = o.schedule.id;
        v.date = o.date;
        v.clientServiceId = pay.id;
        return v;
    }

    /** The result's problem: a payment problem when any item has one, else the first. */
    static Problem firstProblem(List<Plan> plans) {
        Problem first = null;
        for (Plan plan : plans) {
            if (plan.problem != null && plan.problem.code == 602) {
                return plan.problem;
            }
            if (first == null) {
                first = plan.problem;
            }
        }
        return first;
    }

    private static int failed(List<Plan> plans) {
        int n = 0;
        for (Plan plan : plans) {
            if (plan.problem != null) {
                n++;
            }
        }
        return n;
    }

    static String fullName(Client client) {
        return client.firstName + " " + client.lastName;
    }
}
