/*
 * Stand-in for the studio's booking API, written for running and testing the app here: SOAP 1.1
 * helpers of the stand-in server. Requests are read with a namespace-aware DOM by local name;
 * answers are written into the namespace the request came in.
 */
package com.weldaza.fma.stubserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.StringReader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

final class Soap {

    static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private Soap() {
    }

    /** An HTTP status and the XML to send. */
    static final class Answer {
        final int status;
        final String xml;

        Answer(int status, String xml) {
            this.status = status;
            this.xml = xml;
        }
    }

    /** Thrown for a request that gets a SOAP Fault (HTTP 500). */
    static final class Fault extends Exception {
        private static final long serialVersionUID = 1L;

        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A parsed request: the method element in the Body and its Request child. */
    static final class Request {
        final String action;
        final String namespace;
        final Element method;
        final Element request;

        Request(String action, String namespace, Element method, Element request) {
            this.action = action;
            this.namespace = namespace;
            this.method = method;
            this.request = request;
        }

        /** Text of the element reached by the local names from the Request element, or null. */
        String text(String... path) {
            return Soap.text(request, path);
        }

        List<Element> all(String... path) {
            return Soap.all(request, path);
        }
    }

    /**
     * Parses the envelope; the method is named by the SOAPAction header (its last path part) and
     * must be the element in the Body.
     */
    static Request parse(String soapAction, String xml) throws Fault {
        // An absent or blank SOAPAction gets a Client fault here, and the quoted empty value ""
        // passes this check but is stripped to an empty action that fails the body-element match
        // below; SOAP 1.1 lets that quoted empty value mean the intent is given by the request
        // URI.
        if (soapAction == null || soapAction.trim().isEmpty()) {
            throw new Fault("soap:Client", "SOAPAction header missing");
        }
        String action = soapAction.trim();
        if (action.startsWith("\"") && action.endsWith("\"") && action.length() >= 2) {
            action = action.substring(1, action.length() - 1);
        }
        action = action.substring(action.lastIndexOf('/') + 1);
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new Fault("soap:Client", "Request is not well-formed XML: " + e.getMessage());
        }
        Element envelope = doc.getDocumentElement();
        if (!"Envelope".equals(envelope.getLocalName())
                || !ENVELOPE_NS.equals(envelope.getNamespaceURI())) {
            throw new Fault("soap:VersionMismatch", "Not a SOAP 1.1 envelope");
        }
        // Only the Body is read and any Header entries are skipped, so a header marked
        // mustUnderstand="1" gets no MustUnderstand fault here, though SOAP 1.1 asks a receiver to
        // answer one it does not understand with that fault.
        List<Element> bodies = StubData.children(envelope, "Body");
        List<Element> methods = bodies.isEmpty() ? new ArrayList<>()
                : StubData.children(bodies.get(0), null);
        if (methods.isEmpty()) {
            throw new Fault("soap:Client", "Empty SOAP Body");
        }
        Element method = methods.get(0);
        if (!action.equals(method.getLocalName())) {
            throw new Fault("soap:Client", "SOAPAction " + action + " does not match the body element "
                    + method.getLocalName());
        }
        List<Element> requests = StubData.children(method, "Request");
        Element request = requests.isEmpty() ? method : requests.get(0);
        return new Request(action, method.getNamespaceURI(), method, request);
    }

    static String text(Element from, String... path) {
        List<Element> found = all(from, path);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    /** All elements reached by following the local names, child by child. */
    static List<Element> all(Element from, String... path) {
        List<Element> current = new ArrayList<>();
        current.add(from);
        for (String name : path) {
            List<Element> next = new ArrayList<>();
            for (Element e : current) {
                next.addAll(StubData.children(e, name));
            }
            current = next;
        }
        return current;
    }

    static List<String> texts(Element from, String... path) {
        List<String> result = new ArrayList<>();
        for (Element e : all(from, path)) {
            result.add(e.getTextContent().trim());
        }
        return result;
    }

    /** The xsi:type of an element, without a prefix, or "". */
    static String xsiType(Element e) {
        String type = e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
        return type.substring(type.indexOf(':') + 1);
    }

    /** The answer envelope: {Action}Response / {Action}Result holding the given content. */
    static Answer result(Request request, String content) {
        String ns = request.namespace == null ? "" : " xmlns=\"" + escape(request.namespace) + "\"";
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<soap:Envelope xmlns:soap=\"" + ENVELOPE_NS + "\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body><" + request.action + "Response" + ns + ">"
                + "<" + request.action + "Result>" + content + "</" + request.action + "Result>"
                + "</" + request.action + "Response></soap:Body></soap:Envelope>";
        return new Answer(200, xml);
    }

    static Answer fault(Fault fault) {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<soap:Envelope xmlns:soap=\"" + ENVELOPE_NS + "\"><soap:Body><soap:Fault>"
                + "<faultcode>" + escape(fault.code) + "</faultcode>"
                + "<faultstring>" + escape(fault.getMessage()) + "</faultstring>"
                + "<detail/></soap:Fault></soap:Body></soap:Envelope>";
        return new Answer(500, xml);
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** Builds answer content. A null value leaves the element out. */
    static final class Xml {
        private final StringBuilder out = new StringBuilder();

        Xml open(String name) {
            out.append('<').append(name).append('>');
            return this;
        }

        Xml close(String name) {
            out.append("</").append(name).append('>');
            return this;
        }

        Xml leaf(String name, Object value) {
            if (value == null) {
                return this;
            }
            out.append('<').append(name).append('>').append(escape(format(value)))
                    .append("</").append(name).append('>');
            return this;
        }

        Xml raw(String xml) {
            out.append(xml);
            return this;
        }

        @Override
        public String toString() {
            return out.toString();
        }

        static String format(Object value) {
            if (value instanceof LocalDateTime) {
                return DATE_TIME.format((LocalDateTime) value);
            }
            if (value instanceof LocalDate) {
                return DATE_TIME.format(((LocalDate) value).atStartOfDay());
            }
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).toPlainString();
            }
            return String.valueOf(value);
        }
    }
}
