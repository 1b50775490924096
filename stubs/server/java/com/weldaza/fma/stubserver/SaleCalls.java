/*
 * Stand-in for the studio's booking API, written for running and testing the app here: the sale
 * service of the stand-in server (GetServices, GetAcceptedCardType, CheckoutShoppingCart) and the
 * services-for-client studio function. A checkout checks the payments against the cart, takes the
 * account-balance part, charges the card, records the sale, gives the client the services and
 * books what the cart carries.
 */
package com.weldaza.fma.stubserver;

import com.weldaza.fma.stubserver.BookingApi.Call;
import com.weldaza.fma.stubserver.BookingApi.Failure;
import com.weldaza.fma.stubserver.BookingApi.Occurrence;
import com.weldaza.fma.stubserver.BookingApi.Problem;
import com.weldaza.fma.stubserver.Soap.Xml;
import com.weldaza.fma.stubserver.StubData.Client;
import com.weldaza.fma.stubserver.StubData.ClientService;
import com.weldaza.fma.stubserver.StubData.Sale;
import com.weldaza.fma.stubserver.StubData.SaleItem;
import com.weldaza.fma.stubserver.StubData.Schedule;
import com.weldaza.fma.stubserver.StubData.Service;

import org.w3c.dom.Element;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SaleCalls {

    private static final BigDecimal CENT = new BigDecimal("0.01");

    private SaleCalls() {
    }

    /**
     * Services (sold online when SellOnline is true) narrowed to the program of the class,
     * session type or enrollment asked about, and to ProgramIDs when given.
     */
    static String getServices(Call c) {
        boolean sellOnline = c.flag("SellOnline");
        Set<Integer> programs = null;
        String classId = c.text("ClassID");
        List<Integer> sessionTypes = c.integers("SessionTypeIDs", "int");
        String scheduleId = c.text("ClassScheduleID");
        if (classId != null) {
            Occurrence o = c.occurrence(c.parseInt(classId, "ClassID"));
            if (o == null) {
                throw Failure.invalid("Class " + classId + " does not exist.");
            }
            programs = Set.of(c.programOf(o.schedule));
        } else if (!sessionTypes.isEmpty()) {
            programs = new LinkedHashSet<>();
            for (int id : sessionTypes) {
                StubData.SessionType t = c.site.sessionTypes.get(id);
                if (t == null) {
                    throw Failure.invalid("Session type " + id + " does not exist.");
                }
                programs.add(t.programId);
            }
        } else if (scheduleId != null) {
            Schedule s = c.site.schedules.get(c.parseInt(scheduleId, "ClassScheduleID"));
            if (s == null) {
                throw Failure.invalid("Class schedule " + scheduleId + " does not exist.");
            }
            programs = Set.of(c.programOf(s));
        }
        List<Integer> programIds = c.integers("ProgramIDs", "int");
        Xml x = new Xml().raw(BookingApi.OK).open("Services");
        for (Service s : c.site.services.values()) {
            if ((!sellOnline || s.sellOnline) && (programs == null || programs.contains(s.programId))
                    && (programIds.isEmpty() || programIds.contains(s.programId))) {
                x.open("Service").leaf("ID", s.id).leaf("Name", s.name).leaf("Price", s.price)
                        .leaf("OnlinePrice", s.onlinePrice).leaf("TaxRate", s.taxRate)
                        .leaf("ProgramID", s.programId).leaf("Count", s.count).close("Service");
            }
        }
        return x.close("Services").toString();
    }

    /**
     * FitnessMobile_getSQLServicesForClient: the services sold online that the client may buy;
     * intro offers only for clients who have never bought anything.
     */
    static String servicesForClient(Call c) {
        String clientId = c.functionParam("ClientRSSID");
        Client client = clientId == null ? null : c.client(clientId);
        boolean newClient = client != null && client.sales.isEmpty();
        Xml x = new Xml().raw(BookingApi.OK).open("Results");
        for (Service s : c.site.services.values()) {
            if (s.sellOnline && (!s.introOffer || newClient)) {
                StubData.Program p = c.site.programs.get(s.programId);
                x.open("Row").leaf("ID", s.id).leaf("Name", s.name)
                        .leaf("Description", s.description.isEmpty() ? null : s.description)
                        .leaf("TypeGroup", p.name).leaf("TypeGroupID", p.id).close("Row");
            }
        }
        return x.close("Results").toString();
    }

    static String getAcceptedCardType(Call c) {
        Xml x = new Xml().raw(BookingApi.OK).open("CardTypes");
        for (String type : c.site.cardTypes) {
            x.leaf("string", type);
        }
        return x.close("CardTypes").toString();
    }

    static String checkoutShoppingCart(Call c) {
        Client client = c.client(c.required("ClientID"));
        List<Element> cartItems = c.all("CartItems", "CartItem");
        if (cartItems.isEmpty()) {
            throw Failure.invalid("The cart is empty.");
        }

        // the cart: its services, totals, and the one booking element it carries
        List<Service> services = new ArrayList<>();
        List<Integer> quantities = new ArrayList<>();
        BigDecimal subTotal = BigDecimal.ZERO.setScale(2);
        BigDecimal taxTotal = BigDecimal.ZERO.setScale(2);
        Set<Integer> classIds = new LinkedHashSet<>();
        Element appointment = null;
        Integer enrollmentId = null;
        for (Element item : cartItems) {
            String serviceId = Soap.text(item, "Item", "ID");
            Service service = serviceId == null ? null : c.site.services.get(serviceId);
            if (service == null || !service.sellOnline) {
                throw Failure.invalid("Service " + serviceId + " is not sold online.");
            }
            if (service.introOffer && !client.sales.isEmpty()) {
                throw Failure.invalid(service.name + " is only for new clients.");
            }
            String q = Soap.text(item, "Quantity");
            int quantity = q == null || q.isEmpty() ? 1 : c.parseInt(q, "Quantity");
            if (quantity < 1) {
                throw Failure.invalid("Quantity must be at least 1.");
            }
            services.add(service);
            quantities.add(quantity);
            subTotal = subTotal.add(service.onlinePrice.multiply(BigDecimal.valueOf(quantity)));
            taxTotal = taxTotal.add(service.tax().multiply(BigDecimal.valueOf(quantity)));
            for (String id : Soap.texts(item, "ClassIDs", "int")) {
                if (!id.isEmpty()) {
                    classIds.add(c.parseInt(id, "ClassIDs"));
                }
            }
            List<Element> appointments = Soap.all(item, "Appointments", "Appointment");
            if (appointment == null && !appointments.isEmpty()) {
                appointment = appointments.get(0);
            }
            String enrollment = Soap.text(item, "EnrollmentIDs", "int");
            if (enrollmentId == null && enrollment != null && !enrollment.isEmpty()) {
                enrollmentId = c.parseInt(enrollment, "EnrollmentIDs");
            }
        }
        BigDecimal grandTotal = subTotal.add(taxTotal);

        // the payments
        BigDecimal paid = BigDecimal.ZERO;
        BigDecimal debit = BigDecimal.ZERO;
        List<String[]> payments = new ArrayList<>();
        for (Element p : c.all("Payments", "PaymentInfo")) {
            String type = Soap.xsiType(p);
            String amountText = Soap.text(p, "Amount");
            if (amountText == null || amountText.isEmpty()) {
                throw Failure.invalid("PaymentInfo/Amount is required.");
            }
            BigDecimal amount = c.money(amountText, "PaymentInfo/Amount");
            if (amount.signum() < 0) {
                throw Failure.invalid("A payment amount may not be negative.");
            }
            switch (type) {
                case "CompInfo":
                    break;
                case "DebitAccountInfo":
                    debit = debit.add(amount);
                    break;
                case "StoredCardInfo":
                    if (amount.signum() > 0) {
                        // A stored card is checked only against the client's own stored card, by
                        // last four digits and expiry month. Nothing is charged in this stub,
                        // whereas a real checkout charges the stored card.
                        checkStoredCard(c, client, Soap.text(p, "LastFour"));
                    }
                    break;
                case "CreditCardInfo":
                    if (amount.signum() > 0) {
                        // A typed card passes only when its number is 12 to 19 digits with a valid
                        // Luhn check digit and its expiry is not in the past. No card is sent
                        // anywhere or charged here, unlike a real checkout, which charges the card
                        // before recording the sale.
                        checkCard(c, Soap.text(p, "CreditCardNumber"), Soap.text(p, "ExpMonth"),
                                Soap.text(p, "ExpYear"));
                    }
                    break;
                default:
                    throw Failure.invalid("Unknown payment type: " + type);
            }
            paid = paid.add(amount);
            payments.add(new String[] {type, amount.setScale(2).toPlainString()});
        }
        BigDecimal tolerance = CENT.multiply(BigDecimal.valueOf(services.size()));
        if (paid.subtract(grandTotal).abs().compareTo(tolerance) > 0) {
            throw new Failure("FailedAction", 701, "The payments (" + paid.setScale(2)
                    + ") do not add up to the cart total (" + grandTotal + ").");
        }
        if (debit.compareTo(client.balance) > 0) {
            throw new Failure("FailedAction", 703, "The account balance (" + client.balance
                    + ") is too small to pay " + debit.setScale(2) + ".");
        }

        // the services the client gets, and the booking checked with them
        List<ClientService> bought = new ArrayList<>();
        for (int i = 0; i < services.size(); i++) {
            Service s = services.get(i);
            ClientService cs = new ClientService();
            cs.id = c.data.newId();
            cs.serviceId = s.id;
            cs.name = s.name;
            cs.programId = s.programId;
            cs.count = s.count * quantities.get(i);
            cs.remaining = cs.count;
            cs.paid = c.today();
            cs.active = cs.paid;
            cs.expires = cs.paid.plusDays(s.expires);
            bought.add(cs);
        }
        List<ClientService> pool = new ArrayList<>(bought);
        pool.addAll(client.services);
        Map<ClientService, Integer> planned = new HashMap<>();
        List<ClassCalls.Plan> classPlans = new ArrayList<>();
        AppointmentCalls.Plan appointmentPlan = null;
        ClassCalls.Plan enrollmentPlan = null;
        if (!classIds.isEmpty()) {
            for (int id : classIds) {
                Occurrence o = c.occurrence(id);
                if (o == null) {
                    throw Failure.invalid("Class " + id + " does not exist.");
                }
                ClassCalls.Plan plan = ClassCalls.planClass(c, client, o, false, pool, planned);
                failOn(plan.problem);
                classPlans.add(plan);
            }
        } else if (appointment != null) {
            appointmentPlan = AppointmentCalls.plan(c, client, appointment, pool, planned);
            failOn(appointmentPlan.problem);
        } else if (enrollmentId != null) {
            Schedule s = c.site.schedules.get(enrollmentId);
            if (s == null || !s.enrollment) {
                throw Failure.invalid("Enrollment " + enrollmentId + " does not exist.");
            }
            enrollmentPlan = ClassCalls.planEnrollment(c, client, s, null, false, pool, planned);
            failOn(enrollmentPlan.problem);
        }

        // done: take the balance, record the sale, give the services, book
        client.balance = client.balance.subtract(debit).setScale(2);
        Sale sale = new Sale();
        sale.id = c.data.newId();
        sale.dateTime = c.now.withNano(0);
        sale.payments.addAll(payments);
        for (int i = 0; i < services.size(); i++) {
            Service s = services.get(i);
            BigDecimal quantity = BigDecimal.valueOf(quantities.get(i));
            SaleItem item = new SaleItem();
            item.serviceId = s.id;
            item.description = s.name;
            item.quantity = quantities.get(i);
            item.price = s.onlinePrice;
            item.tax = s.tax().multiply(quantity);
            item.amountPaid = s.onlinePrice.multiply(quantity).add(item.tax);
            sale.items.add(item);
        }
        client.sales.add(sale);
        client.services.addAll(bought);

        Xml booked = new Xml();
        if (!classPlans.isEmpty()) {
            booked.open("Classes");
            for (ClassCalls.Plan plan : classPlans) {
                ClassCalls.applyClass(c, client, plan);
                Records.classRecord(booked, c, plan.occurrence, client, true, "Added", null);
            }
            booked.close("Classes");
        } else if (appointmentPlan != null) {
            AppointmentCalls.apply(c, client, appointmentPlan);
            booked.open("Appointments");
            Records.appointment(booked, c, appointmentPlan.appointment, client, "Added", null);
            booked.close("Appointments");
        } else if (enrollmentPlan != null) {
            ClassCalls.applyEnrollment(c, client, enrollmentPlan);
            booked.open("Enrollments");
            Records.classSchedule(booked, c, enrollmentPlan.schedule, "Added", null);
            booked.close("Enrollments");
        }

        Xml x = new Xml().raw(BookingApi.OK).open("ShoppingCart").leaf("ID", sale.id)
                .open("CartItems");
        for (int i = 0; i < services.size(); i++) {
            Service s = services.get(i);
            x.open("CartItem").leaf("Quantity", quantities.get(i)).open("Item").leaf("ID", s.id)
                    .leaf("Name", s.name).leaf("OnlinePrice", s.onlinePrice)
                    .leaf("TaxRate", s.taxRate).close("Item");
            if (i == 0) {
                x.raw(booked.toString());
            }
            x.close("CartItem");
        }
        return x.close("CartItems").leaf("SubTotal", subTotal).leaf("TaxTotal", taxTotal)
                .leaf("GrandTotal", grandTotal).close("ShoppingCart").toString();
    }

    private static void failOn(Problem problem) {
        if (problem != null) {
            throw new Failure("FailedAction", problem.code, problem.message);
        }
    }

    private static void checkStoredCard(Call c, Client client, String lastFour) {
        if (client.card == null || !client.card.lastFour.equals(lastFour)) {
            throw new Failure("FailedAction", 702, "There is no stored card ending in " + lastFour + ".");
        }
        if (YearMonth.of(client.card.expYear, client.card.expMonth).isBefore(YearMonth.from(c.now))) {
            throw new Failure("FailedAction", 702, "The stored card ending in " + lastFour
                    + " has expired.");
        }
    }

    /** A typed card: a number that passes the Luhn check, and an expiry not in the past. */
    private static void checkCard(Call c, String number, String month, String year) {
        String digits = number == null ? "" : number.replaceAll("[ -]", "");
        if (!digits.matches("\\d{12,19}") || !luhn(digits)) {
            throw new Failure("FailedAction", 702, "The card number is not valid.");
        }
        YearMonth expiry;
        try {
            int y = Integer.parseInt(year.trim());
            // A year below 100 counts as 2000 plus that year, so a two-digit and a four-digit form
            // of the same year give the same expiry. Unparsable or out-of-range text, including a
            // null month or year, ends in the shared "not valid" failure.
            expiry = YearMonth.of(y < 100 ? 2000 + y : y, Integer.parseInt(month.trim()));
        } catch (RuntimeException e) {
            throw new Failure("FailedAction", 702, "The card's expiry date is not valid.");
        }
        if (expiry.isBefore(YearMonth.from(c.now))) {
            throw new Failure("FailedAction", 702, "The card has expired.");
        }
    }

    static boolean luhn(String digits) {
        int sum = 0;
        boolean twice = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (twice) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }
}
