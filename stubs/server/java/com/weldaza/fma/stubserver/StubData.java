/*
 * Stand-in for the studio's gym server and booking API, written for running and testing the app
 * here: the data model of the stand-in server, read from its data file (stub-server-data.xml on
 * the class path). Each server start reads a fresh copy, so nothing leaks between runs.
 */
package com.weldaza.fma.stubserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

final class StubData {

    static final String RESOURCE = "/stub-server-data.xml";

    /** Class occurrence IDs are scheduleId * CLASS_ID_FACTOR + epoch day of the date. */
    static final int CLASS_ID_FACTOR = 100000;

    final LocalDate today = LocalDate.now();
    String ownerId;
    String currentOwner;
    final Map<String, Owner> owners = new LinkedHashMap<>();
    final Map<String, Gym> gyms = new LinkedHashMap<>();
    final Map<String, Site> sites = new LinkedHashMap<>();
    final List<Map<String, String>> devices = new ArrayList<>();
    final List<Map<String, String>> readMessages = new ArrayList<>();
    private int nextId = 20001;

    static final class Owner {
        String name;
        boolean apiUserEnabled;
        List<String> gymIds = new ArrayList<>();
    }

    static final class Gym {
        String id, studio, siteId, locationId;
        Map<String, String> settings = new LinkedHashMap<>();
        Map<String, String> contact = new LinkedHashMap<>();
        List<String> links = new ArrayList<>();
        boolean hasContact;
    }

    static final class Site {
        String id, sourceName, sourcePassword;
        List<String> cardTypes = new ArrayList<>();
        Map<Integer, Location> locations = new LinkedHashMap<>();
        Map<Integer, Program> programs = new LinkedHashMap<>();
        Map<Long, Staff> staff = new LinkedHashMap<>();
        Map<Integer, Description> descriptions = new LinkedHashMap<>();
        Map<Integer, Schedule> schedules = new LinkedHashMap<>();
        Map<Integer, SessionType> sessionTypes = new LinkedHashMap<>();
        List<Availability> availabilities = new ArrayList<>();
        Map<String, Service> services = new LinkedHashMap<>();
        Map<String, Client> clients = new LinkedHashMap<>();
        Set<Integer> canceledClassIds = new TreeSet<>();

        Client clientById(String id) {
            return id == null ? null : clients.get(id.trim());
        }

        Client clientByUsername(String username) {
            for (Client c : clients.values()) {
                if (c.username.equalsIgnoreCase(username == null ? "" : username.trim())) {
                    return c;
                }
            }
            return null;
        }
    }

    static final class Location {
        int id;
        String name, address, address2, phone;
        Map<String, String> settings = new LinkedHashMap<>();
    }

    static final class Program {
        int id;
        String name, scheduleType;
        boolean bookOnline;
    }

    static final class Staff {
        long id;
        String firstName, lastName, bio, image;

        String name() {
            return firstName + " " + lastName;
        }
    }

    static final class Description {
        int id, programId;
        String name, html;
    }

    /** A weekly class schedule, or a workshop (enrollment) when {@code enrollment} is set. */
    static final class Schedule {
        int id, descriptionId, locationId, capacity, booked, waitlist;
        long staffId;
        Set<DayOfWeek> days;
        LocalTime start, end;
        LocalDate from, to;
        boolean enrollment;

        boolean runsOn(LocalDate date) {
            return !date.isBefore(from) && !date.isAfter(to) && days.contains(date.getDayOfWeek());
        }

        int classId(LocalDate date) {
            return id * CLASS_ID_FACTOR + (int) date.toEpochDay();
        }
    }

    static final class SessionType {
        int id, programId, duration;
        String name;
    }

    static final class Availability {
        long staffId;
        int locationId;
        Set<Integer> sessionTypes = new TreeSet<>();
        Set<DayOfWeek> days;
        LocalTime start, end;
    }

    static final class Service {
        String id, name, description;
        BigDecimal price, onlinePrice, taxRate;
        int programId, count, expires;
        boolean sellOnline, introOffer;

        /** Tax of one item at the online price, rounded to cents. */
        BigDecimal tax() {
            return onlinePrice.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
        }
    }

    static final class Client {
        String id, username, password, firstName, lastName, email, address, city, state,
                postalCode, country, mobilePhone, gender;
        LocalDate birthDate;
        BigDecimal balance;
        boolean inactive;
        Card card;
        List<ClientService> services = new ArrayList<>();
        List<Visit> visits = new ArrayList<>();
        List<WaitlistEntry> waitlist = new ArrayList<>();
        List<Appointment> appointments = new ArrayList<>();
        List<Sale> sales = new ArrayList<>();
    }

    static final class Card {
        String type, lastFour;
        int expMonth, expYear;
    }

    static final class ClientService {
        int id, programId, count, remaining;
        String serviceId, name;
        LocalDate paid, active, expires;

        boolean usableOn(LocalDate date) {
            return remaining > 0 && !date.isBefore(active) && !date.isAfter(expires);
        }
    }

    /** A booking of one class occurrence (a past one counts as attended). */
    static final class Visit {
        int id, scheduleId;
        LocalDate date;
        /** The client service it used (0 = none). */
        int clientServiceId;
    }

    static final class WaitlistEntry {
        int id, scheduleId;
        LocalDate date;
        LocalDateTime requested;
    }

    static final class Appointment {
        int id, sessionTypeId, locationId, clientServiceId;
        long staffId;
        LocalDateTime start, end;
        String status = "Booked", notes = "";
    }

    static final class Sale {
        int id;
        LocalDateTime dateTime;
        List<SaleItem> items = new ArrayList<>();
        List<String[]> payments = new ArrayList<>();
    }

    static final class SaleItem {
        String serviceId, description;
        int quantity;
        BigDecimal price, tax, amountPaid;
    }

    synchronized int newId() {
        return nextId++;
    }

    Site siteOf(Gym gym) {
        return gym == null ? null : sites.get(gym.siteId);
    }

    // ---------------------------------------------------------------- loading

    static StubData load() {
        try (InputStream in = StubData.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("data file not on the class path: " + RESOURCE);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(in);
            StubData data = new StubData();
            data.read(doc.getDocumentElement());
            return data;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        }
    }

    private void read(Element root) {
        Element ownersEl = children(root, "owners").get(0);
        ownerId = ownersEl.getAttribute("ownerId");
        currentOwner = ownersEl.getAttribute("default");
        for (Element e : children(ownersEl, "owner")) {
            Owner o = new Owner();
            o.name = e.getAttribute("name");
            o.apiUserEnabled = Boolean.parseBoolean(e.getAttribute("apiUserEnabled"));
            o.gymIds = list(e.getAttribute("gyms"));
            owners.put(o.name, o);
        }
        for (Element e : children(root, "gym")) {
            Gym g = new Gym();
            g.id = e.getAttribute("id");
            g.studio = e.getAttribute("studio");
            g.siteId = e.getAttribute("site");
            g.locationId = e.getAttribute("location");
            for (Element s : children(e, "settings")) {
                for (Element v : children(s, null)) {
                    g.settings.put(v.getLocalName(), v.getTextContent().trim());
                }
            }
            for (Element c : children(e, "contact")) {
                g.hasContact = true;
                for (Element v : children(c, null)) {
                    if ("link".equals(v.getLocalName())) {
                        g.links.add(v.getTextContent().trim());
                    } else {
                        g.contact.put(v.getLocalName(), v.getTextContent().trim());
                    }
                }
            }
            gyms.put(g.id, g);
        }
        for (Element e : children(root, "site")) {
            Site s = readSite(e);
            sites.put(s.id, s);
        }
    }

    private Site readSite(Element e) {
        Site s = new Site();
        s.id = e.getAttribute("id");
        s.sourceName = e.getAttribute("sourceName");
        s.sourcePassword = e.getAttribute("sourcePassword");
        for (Element c : children(e, "cardTypes")) {
            s.cardTypes.addAll(list(c.getTextContent()));
        }
        for (Element c : children(e, "location")) {
            Location l = new Location();
            l.id = integer(c, "id");
            l.name = c.getAttribute("name");
            l.address = c.getAttribute("address");
            l.address2 = c.getAttribute("address2");
            l.phone = c.getAttribute("phone");
            for (Element st : children(c, "settings")) {
                for (int i = 0; i < st.getAttributes().getLength(); i++) {
                    Node a = st.getAttributes().item(i);
                    l.settings.put(a.getNodeName(), a.getNodeValue());
                }
            }
            s.locations.put(l.id, l);
        }
        for (Element c : children(e, "program")) {
            Program p = new Program();
            p.id = integer(c, "id");
            p.name = c.getAttribute("name");
            p.scheduleType = c.getAttribute("scheduleType");
            p.bookOnline = !"false".equals(c.getAttribute("bookOnline"));
            s.programs.put(p.id, p);
        }
        for (Element c : children(e, "staff")) {
            Staff st = new Staff();
            st.id = Long.parseLong(c.getAttribute("id"));
            st.firstName = c.getAttribute("firstName");
            st.lastName = c.getAttribute("lastName");
            st.bio = c.getAttribute("bio");
            st.image = c.getAttribute("image");
            s.staff.put(st.id, st);
        }
        for (Element c : children(e, "classDescription")) {
            Description d = new Description();
            d.id = integer(c, "id");
            d.name = c.getAttribute("name");
            d.programId = integer(c, "program");
            List<Element> html = children(c, "description");
            d.html = html.isEmpty() ? "" : html.get(0).getTextContent().trim();
            s.descriptions.put(d.id, d);
        }
        for (Element c : children(e, null)) {
            boolean enrollment = "enrollment".equals(c.getLocalName());
            if (!enrollment && !"classSchedule".equals(c.getLocalName())) {
                continue;
            }
            Schedule sc = new Schedule();
            sc.enrollment = enrollment;
            sc.id = integer(c, "id");
            sc.descriptionId = integer(c, "description");
            sc.locationId = integer(c, "location");
            sc.staffId = Long.parseLong(c.getAttribute("staff"));
            sc.days = days(c.getAttribute("days"));
            sc.start = LocalTime.parse(c.getAttribute("start"));
            sc.end = LocalTime.parse(c.getAttribute("end"));
            sc.from = today.plusDays(integer(c, "fromDay"));
            sc.to = today.plusDays(integer(c, "toDay"));
            sc.capacity = integer(c, "capacity");
            sc.booked = integer(c, "booked");
            sc.waitlist = integer(c, "waitlist");
            s.schedules.put(sc.id, sc);
        }
        for (Element c : children(e, "cancellation")) {
            Schedule sc = s.schedules.get(integer(c, "schedule"));
            s.canceledClassIds.add(sc.classId(today.plusDays(integer(c, "day"))));
        }
        for (Element c : children(e, "sessionType")) {
            SessionType t = new SessionType();
            t.id = integer(c, "id");
            t.name = c.getAttribute("name");
            t.programId = integer(c, "program");
            t.duration = integer(c, "duration");
            s.sessionTypes.put(t.id, t);
        }
        for (Element c : children(e, "availability")) {
            Availability a = new Availability();
            a.staffId = Long.parseLong(c.getAttribute("staff"));
            a.locationId = integer(c, "location");
            for (String id : list(c.getAttribute("sessionTypes"))) {
                a.sessionTypes.add(Integer.valueOf(id));
            }
            a.days = days(c.getAttribute("days"));
            a.start = LocalTime.parse(c.getAttribute("start"));
            a.end = LocalTime.parse(c.getAttribute("end"));
            s.availabilities.add(a);
        }
        for (Element c : children(e, "service")) {
            Service sv = new Service();
            sv.id = c.getAttribute("id");
            sv.name = c.getAttribute("name");
            sv.description = c.getAttribute("description");
            sv.price = new BigDecimal(c.getAttribute("price")).setScale(2);
            sv.onlinePrice = c.hasAttribute("onlinePrice")
                    ? new BigDecimal(c.getAttribute("onlinePrice")).setScale(2) : sv.price;
            sv.sellOnline = !"false".equals(c.getAttribute("sellOnline"));
            sv.taxRate = new BigDecimal(c.getAttribute("taxRate"));
            sv.programId = integer(c, "program");
            sv.count = integer(c, "count");
            sv.expires = integer(c, "expires");
            sv.introOffer = Boolean.parseBoolean(c.getAttribute("introOffer"));
            s.services.put(sv.id, sv);
        }
        for (Element c : children(e, "client")) {
            Client cl = readClient(s, c);
            s.clients.put(cl.id, cl);
        }
        return s;
    }

    private Client readClient(Site s, Element e) {
        Client c = new Client();
        c.id = e.getAttribute("id");
        c.username = e.getAttribute("username");
        c.password = e.getAttribute("password");
        c.firstName = e.getAttribute("firstName");
        c.lastName = e.getAttribute("lastName");
        c.email = e.getAttribute("email");
        c.address = e.getAttribute("address");
        c.city = e.getAttribute("city");
        c.state = e.getAttribute("state");
        c.postalCode = e.getAttribute("postalCode");
        c.country = e.getAttribute("country");
        c.birthDate = e.hasAttribute("birthDate") ? LocalDate.parse(e.getAttribute("birthDate")) : null;
        c.mobilePhone = e.getAttribute("mobilePhone");
        c.gender = e.getAttribute("gender");
        c.balance = new BigDecimal(e.getAttribute("balance")).setScale(2);
        c.inactive = Boolean.parseBoolean(e.getAttribute("inactive"));
        for (Element k : children(e, "card")) {
            Card card = new Card();
            card.type = k.getAttribute("type");
            card.lastFour = k.getAttribute("lastFour");
            card.expMonth = integer(k, "expMonth");
            card.expYear = today.getYear() + integer(k, "expYearsAhead");
            c.card = card;
        }
        for (Element k : children(e, "clientService")) {
            Service sv = s.services.get(k.getAttribute("service"));
            ClientService cs = new ClientService();
            cs.id = integer(k, "id");
            cs.serviceId = sv.id;
            cs.name = sv.name;
            cs.programId = sv.programId;
            cs.count = sv.count;
            cs.remaining = integer(k, "remaining");
            cs.paid = today.plusDays(integer(k, "paidDay"));
            cs.active = cs.paid;
            cs.expires = today.plusDays(integer(k, "expiresDay"));
            c.services.add(cs);
        }
        for (Element k : children(e, "visit")) {
            Visit v = new Visit();
            v.id = integer(k, "id");
            v.scheduleId = integer(k, "schedule");
            v.date = today.plusDays(integer(k, "day"));
            if (!"true".equals(k.getAttribute("unpaid"))) {
                int program = s.descriptions.get(s.schedules.get(v.scheduleId).descriptionId).programId;
                for (ClientService cs : c.services) {
                    if (v.clientServiceId == 0 && cs.programId == program) {
                        v.clientServiceId = cs.id;
                    }
                }
            }
            c.visits.add(v);
        }
        for (Element k : children(e, "waitlist")) {
            WaitlistEntry w = new WaitlistEntry();
            w.id = integer(k, "id");
            w.scheduleId = integer(k, "schedule");
            w.date = today.plusDays(integer(k, "day"));
            w.requested = today.minusDays(1).atTime(9, 30);
            c.waitlist.add(w);
        }
        for (Element k : children(e, "appointment")) {
            Appointment a = new Appointment();
            a.id = integer(k, "id");
            a.sessionTypeId = integer(k, "sessionType");
            a.staffId = Long.parseLong(k.getAttribute("staff"));
            a.start = today.plusDays(integer(k, "day")).atTime(LocalTime.parse(k.getAttribute("start")));
            a.end = a.start.plusMinutes(s.sessionTypes.get(a.sessionTypeId).duration);
            Availability av = null;
            for (Availability x : s.availabilities) {
                if (x.staffId == a.staffId && x.sessionTypes.contains(a.sessionTypeId)) {
                    av = x;
                }
            }
            a.locationId = av == null ? s.locations.keySet().iterator().next() : av.locationId;
            int program = s.sessionTypes.get(a.sessionTypeId).programId;
            for (ClientService cs : c.services) {
                if (a.clientServiceId == 0 && cs.programId == program) {
                    a.clientServiceId = cs.id;
                }
            }
            c.appointments.add(a);
        }
        for (Element k : children(e, "purchase")) {
            Sale sale = new Sale();
            sale.id = integer(k, "id");
            sale.dateTime = today.plusDays(integer(k, "day")).atTime(11, 15);
            for (Element i : children(k, "item")) {
                Service sv = s.services.get(i.getAttribute("service"));
                SaleItem item = new SaleItem();
                item.serviceId = sv.id;
                item.description = sv.name;
                item.quantity = integer(i, "quantity");
                item.price = sv.onlinePrice;
                item.tax = sv.tax().multiply(BigDecimal.valueOf(item.quantity));
                item.amountPaid = sv.onlinePrice.multiply(BigDecimal.valueOf(item.quantity)).add(item.tax);
                sale.items.add(item);
            }
            c.sales.add(sale);
        }
        return c;
    }

    // ---------------------------------------------------------------- DOM helpers

    /** Child elements with the given local name (all child elements for null). */
    static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        if (parent == null) {
            return result;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(localNameOf(n)))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    static String localNameOf(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static int integer(Element e, String attribute) {
        return Integer.parseInt(e.getAttribute(attribute).trim());
    }

    private static List<String> list(String text) {
        List<String> result = new ArrayList<>();
        for (String part : text.split(",")) {
            if (!part.trim().isEmpty()) {
                result.add(part.trim());
            }
        }
        return result;
    }

    private static Set<DayOfWeek> days(String text) {
        if ("daily".equalsIgnoreCase(text.trim())) {
            return EnumSet.allOf(DayOfWeek.class);
        }
        Set<DayOfWeek> result = EnumSet.noneOf(DayOfWeek.class);
        for (String day : list(text)) {
            for (DayOfWeek d : DayOfWeek.values()) {
                if (d.name().substring(0, 3).equalsIgnoreCase(day)) {
                    result.add(d);
                }
            }
        }
        return result;
    }
}
