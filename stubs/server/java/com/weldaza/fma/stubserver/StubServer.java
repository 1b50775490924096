/*
 * Stand-in for the studio's gym server and booking API, written for running and testing the app
 * here. One small HTTP server on 127.0.0.1 answers both: the gym server's JSON paths (/api2/...,
 * /gcm/...) and the booking API's SOAP services (/0_5/{Service}.asmx), from its own data file.
 * The app reaches it through the system property "fma.server.url" set to getBaseUrl().
 */
package com.weldaza.fma.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class StubServer {

    private static final Pattern SOAP_PATH = Pattern.compile("/0_5/([A-Za-z]+)\\.asmx");
    private static final Pattern IMAGE_PATH = Pattern.compile("/images/([A-Za-z0-9_-]+)\\.png");

    private final HttpServer http;
    private final ExecutorService executor;
    private final StubData data;
    private final BookingApi booking;

    private StubServer(HttpServer http, ExecutorService executor, StubData data) {
        this.http = http;
        this.executor = executor;
        this.data = data;
        this.booking = new BookingApi(data, this);
    }

    /**
     * Starts a server on 127.0.0.1 at the port (0 = any free port) with a fresh copy of the data.
     */
    public static StubServer start(int port) throws IOException {
        StubData data = StubData.load();
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        StubServer server = new StubServer(http, executor, data);
        http.createContext("/", server::handle);
        http.setExecutor(executor);
        http.start();
        return server;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * Chooses which owner record of the data file answers the init call for the app's owner id
     * ("two-gyms", "one-gym", "no-gyms", "api-user-disabled").
     */
    public void setOwner(String ownerRecordName) {
        synchronized (data) {
            if (!data.owners.containsKey(ownerRecordName)) {
                throw new IllegalArgumentException("no owner record named " + ownerRecordName);
            }
            data.currentOwner = ownerRecordName;
        }
    }

    /** Devices registered for push messages: each the JSON body it registered with. */
    public List<Map<String, String>> getRegisteredDevices() {
        synchronized (data) {
            List<Map<String, String>> copy = new ArrayList<>();
            for (Map<String, String> device : data.devices) {
                copy.add(new LinkedHashMap<>(device));
            }
            return copy;
        }
    }

    /** Bodies of the read-message calls, in order. */
    public List<Map<String, String>> getReadMessages() {
        synchronized (data) {
            List<Map<String, String>> copy = new ArrayList<>();
            for (Map<String, String> message : data.readMessages) {
                copy.add(new LinkedHashMap<>(message));
            }
            return copy;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port);
        System.out.println(server.getBaseUrl());
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            Matcher soap = SOAP_PATH.matcher(path);
            Matcher image = IMAGE_PATH.matcher(path);
            if (soap.matches() && "POST".equals(method)) {
                String action = exchange.getRequestHeaders().getFirst("SOAPAction");
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                Soap.Answer answer;
                synchronized (data) {
                    answer = booking.handle(soap.group(1), action, body);
                }
                send(exchange, answer.status, "text/xml; charset=utf-8",
                        answer.xml.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api2/") && "GET".equals(method)) {
                handleGymServer(exchange, path);
            } else if (path.startsWith("/gcm/") && "POST".equals(method)) {
                handleGcm(exchange, path);
            } else if (image.matches() && "GET".equals(method)) {
                send(exchange, 200, "image/png", png(image.group(1)));
            } else {
                sendJson(exchange, 404, error("no such path: " + method + " " + path));
            }
        } catch (RuntimeException e) {
            sendJson(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------- gym server (JSON)

    private void handleGymServer(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        // "", "api2", name, argument
        String name = parts.length > 2 ? parts[2] : "";
        String argument = parts.length > 3 ? decode(parts[3]) : "";
        if (parts.length != 4) {
            sendJson(exchange, 404, error("no such path: " + path));
            return;
        }
        synchronized (data) {
            if ("all_gym".equals(name)) {
                if (!argument.equals(data.ownerId)) {
                    sendJson(exchange, 404, error("unknown owner: " + argument));
                    return;
                }
                StubData.Owner owner = data.owners.get(data.currentOwner);
                List<Object> gyms = new ArrayList<>();
                for (String gymId : owner.gymIds) {
                    StubData.Gym gym = data.gyms.get(gymId);
                    Map<String, Object> g = new LinkedHashMap<>();
                    g.put("gym_id", gym.id);
                    g.put("studio", gym.studio);
                    gyms.add(g);
                }
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("api_user_enabled", owner.apiUserEnabled);
                answer.put("gyms", gyms);
                sendJson(exchange, 200, answer);
            } else if ("gym".equals(name)) {
                StubData.Gym gym = data.gyms.get(argument);
                if (gym == null) {
                    sendJson(exchange, 404, error("unknown gym: " + argument));
                    return;
                }
                sendJson(exchange, 200, gymInfo(gym));
            } else {
                sendJson(exchange, 404, error("no such path: " + path));
            }
        }
    }

    private Map<String, Object> gymInfo(StubData.Gym gym) {
        StubData.Site site = data.siteOf(gym);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("gym_id", gym.id);
        info.put("settings", new LinkedHashMap<String, Object>(gym.settings));
        info.put("source_name", site.sourceName);
        info.put("source_password", site.sourcePassword);
        info.put("site_id", site.id);
        info.put("location_id", gym.locationId);
        if (gym.hasContact) {
            Map<String, Object> contact = new LinkedHashMap<>(gym.contact);
            contact.put("links", new ArrayList<Object>(gym.links));
            info.put("contact", contact);
        }
        return info;
    }

    private void handleGcm(HttpExchange exchange, String path) throws IOException {
        Map<String, String> body = new LinkedHashMap<>();
        try {
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            for (Map.Entry<String, Object> e : Json.parseObject(text).entrySet()) {
                body.put(e.getKey(), plain(e.getValue()));
            }
        } catch (IllegalArgumentException e) {
            sendJson(exchange, 400, error("body is not a JSON object: " + e.getMessage()));
            return;
        }
        String registrationId = body.get("registration_id");
        synchronized (data) {
            if ("/gcm/registerDevice".equals(path) || "/gcm/unRegisterDevice".equals(path)) {
                if (registrationId == null || registrationId.isEmpty()) {
                    sendJson(exchange, 400, error("registration_id missing"));
                    return;
                }
                data.devices.removeIf(d -> registrationId.equals(d.get("registration_id")));
                if ("/gcm/registerDevice".equals(path)) {
                    data.devices.add(body);
                }
            } else if ("/gcm/readMessage".equals(path)) {
                data.readMessages.add(body);
            } else {
                sendJson(exchange, 404, error("no such path: " + path));
                return;
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "ok");
        sendJson(exchange, 200, answer);
    }

    private static String plain(Object value) {
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? null : value.toString();
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "error");
        answer.put("message", message);
        return answer;
    }

    // ---------------------------------------------------------------- images

    /** A small PNG in a solid colour chosen from the name, so each image looks different. */
    private static byte[] png(String name) throws IOException {
        int rgb = 0x404040 | (name.hashCode() & 0xBFBFBF);
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static String decode(String s) {
        return java.net.URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void sendJson(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json; charset=utf-8",
                Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
