/*
 * Collects everything a checked-out cart booked. readResultChild finds ShoppingCart, walks each
 * CartItems list and passes every CartItem to readCartItem, which reads that item's Classes,
 * Appointments and Enrollments with the shared record readers. A single seen set, alive for the
 * whole ShoppingCart element, makes sure each booked record is added to the response only once, in
 * the order it first appears.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.CheckoutShoppingCartResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads what the cart booked from CheckoutShoppingCartResult/ShoppingCart/CartItems/CartItem:
 * its Classes, Appointments and Enrollments, each item once even when several cart items list it.
 */
public class CheckoutShoppingCartResponseParser extends BaseResponseParser<CheckoutShoppingCartResponse> {

	private CheckoutShoppingCartResponseParser() {
		super("CheckoutShoppingCartResult");
	}

	public static CheckoutShoppingCartResponseParser getParser() {
		return new CheckoutShoppingCartResponseParser();
	}

	@Override
	protected CheckoutShoppingCartResponse newResponse() {
		return new CheckoutShoppingCartResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, CheckoutShoppingCartResponse response)
			throws Exception {
		if (!"ShoppingCart".equals(name)) {
			skip(parser);
			return;
		}
		// One set for all cart items of the cart. Keys carry the kind as a prefix, so "Class12"
		// and "Appointment12" are different keys and both records are kept, while a second
		// "Class12" is ignored.
		Set<String> seen = new HashSet<String>();
		while (nextChild(parser)) {
			if (!"CartItems".equals(parser.getName())) {
				skip(parser);
				continue;
			}
			while (nextChild(parser)) {
				readCartItem(parser, response, seen);
			}
		}
	}

	private void readCartItem(XmlPullParser parser, CheckoutShoppingCartResponse response, Set<String> seen)
			throws Exception {
		while (nextChild(parser)) {
			String name = parser.getName();
			if ("Classes".equals(name)) {
				while (nextChild(parser)) {
					// Errors are not collected here, because the null ItemError makes readClass
					// skip any ErrorCode or Messages in a booked class.
					ClassData classData = readClass(parser, null);
					if (seen.add("Class" + classData.getId())) {
						response.addClass(classData);
					}
				}
			} else if ("Appointments".equals(name)) {
				while (nextChild(parser)) {
					Appointment appointment = readAppointment(parser, null);
					if (seen.add("Appointment" + appointment.getId())) {
						response.addAppointment(appointment);
					}
				}
			} else if ("Enrollments".equals(name)) {
				while (nextChild(parser)) {
					ClassSchedule enrollment = readClassSchedule(parser, null);
					if (seen.add("Enrollment" + enrollment.getId())) {
						response.addEnrollment(enrollment);
					}
				}
			} else {
				skip(parser);
			}
		}
	}
}
