/*
 * Answers the app's proxied requests from in-memory users, rides and one-time codes, computing
 * every answer under one lock, and fakes the two Maps services from the places table. Unlike
 * Google's Geocoding API, an address matches only when it equals a place's first column ignoring
 * case, and no API key is ever checked.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the app's back end (cab-api.example, cab-service.example) and for the two Google Maps
 * web services it calls (Geocoding, Distance Matrix), which can't be had here. JDK only, all in memory.
 * It is reached as the HTTP(S) proxy: a request line holds the absolute URI, https comes as CONNECT and is
 * answered with TLS under the key in javax.net.ssl.keyStore; plain http gets only {"message":"HTTPS Required"}.
 * Places come from places.csv beside this file.
 * The SMS that carries an OTP is printed on the console (the SMS gateway's stand-in) and kept in {@link #sms}.
 * Start: java stubs/server/CabServer.java [port]
 */
public class CabServer {
    static final double AVERAGE_MPH = 20;
    static final DateTimeFormatter RIDE_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    /** the last SMS sent to each mobile */
    public final Map<String, String> sms = new ConcurrentHashMap<>();
    final Map<String, String[]> places = new HashMap<>();
    final List<Map<String, String>> users = new ArrayList<>();
    final List<Map<String, String>> rides = new ArrayList<>();
    final Map<String, String> otps = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final ServerSocket serverSocket;

    public CabServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/server/places.csv"))) {
            String[] place = line.split(",");
            places.put(place[0].toLowerCase(Locale.ROOT), place);
        }
        serverSocket = new ServerSocket(port);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new CabServer(port);
        System.out.println("CabServer listening on port " + port);
        Thread.currentThread().join();
    }

    void serve(Socket socket) {
        try (Socket raw = socket) {
            Socket s = raw;
            Map<String, String> request = read(s.getInputStream());
            if (request.get(" method").equals("CONNECT")) {
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                SSLSocket tls = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(raw, "localhost", raw.getPort(), true);
                tls.setUseClientMode(false);
                s = tls;
                request = read(s.getInputStream());
            }
            String body;
            synchronized (this) {
                body = s == raw ? message("HTTPS Required") : answer(request);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** the request's headers by lower-case name, with " method", " target" and " body" */
    static Map<String, String> read(InputStream in) throws IOException {
        Map<String, String> request = new HashMap<>();
        String[] first = line(in).split(" ");
        request.put(" method", first[0]);
        request.put(" target", first[1]);
        for (String line = line(in); !line.isEmpty(); line = line(in)) {
            int colon = line.indexOf(':');
            request.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        byte[] body = new byte[Integer.parseInt(request.getOrDefault("content-length", "0"))];
        new DataInputStream(in).readFully(body);
        request.put(" body", new String(body, StandardCharsets.UTF_8));
        return request;
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    String answer(Map<String, String> request) throws Exception {
        URI uri = URI.create(request.get(" target"));
        String path = uri.getRawPath();
        if (path.startsWith("/maps/api/")) {
            return maps(path, query(uri.getRawQuery()));
        }
        StringBuilder route = new StringBuilder();
        for (String segment : path.substring(path.indexOf("index.php/") + 10).split("/")) {
            if (!segment.isEmpty()) {
                route.append(route.length() == 0 ? "" : "/").append(segment);
            }
        }
        Map<String, String> user = user(request.get("email"));
        switch (route.toString()) {
            case "Sign_Up/signup": {
                Map<String, String> form = new HashMap<>();
                Matcher field = Pattern.compile("name=\"([^\"]+)\"\r\n\r\n(.*?)\r\n", Pattern.DOTALL).matcher(request.get(" body"));
                while (field.find()) {
                    form.put(field.group(1), field.group(2));
                }
                if (user(form.get("user_cab_id")) != null || user(form.get("contact_mobile")) != null) {
                    return message("User Already Exist");
                }
                Map<String, String> created = new HashMap<>();
                created.put("user_cab_id", form.get("user_cab_id"));
                created.put("password", form.get("user_pass_cab"));
                created.put("contact_mobile", form.get("contact_mobile"));
                created.put("user_full_name", form.get("user_name_shiva"));
                users.add(created);
                return message("User Created");
            }
            case "Sign_Up/login":
                user = user(request.get("userid"));
                return message(user != null && user.get("password").equals(request.get("password")) ? "Successfully login" : "Invalid User");
            case "GOtp/generateotp":
                user = byMobile(request.get("mobile"));
                if (user == null) {
                    return message("Mobile Not Registered");
                }
                String otp = String.format("%04d", random.nextInt(10000));
                otps.put(request.get("mobile"), otp);
                sms.put(request.get("mobile"), otp + " is your Cab OTP. Do not share it.");
                System.out.println("SMS to " + request.get("mobile") + ": " + sms.get(request.get("mobile")));
                return message("OTP Generate Successfully");
            case "Verify_Otp/verifyotp":
                return message(verify(request) ? "OTP Verify" : "OTP Not Verify");
            case "Sign_Up/forgetpass":
                if (!verify(request)) {
                    return message("OTP Not Verify");
                }
                byMobile(request.get("mobile")).put("password", request.get("password"));
                return message("Password Changed");
            case "CabBookDetail/cab_book_detail":
                if (user == null) {
                    return message("User Not Found");
                }
                Map<String, String> ride = new HashMap<>(request);
                ride.put("id", "" + (rides.size() + 1));
                ride.put("user", user.get("user_cab_id"));
                ride.put("cab_book_datetime", request.get("cabtimedate"));
                ride.put("cab_sr_name", request.get("source"));
                ride.put("cab_dest_name", request.get("destination"));
                ride.put("status", "Pending");
                ride.put("cancel_status", "no");
                rides.add(ride);
                return message("Cab Booked");
            case "Up_Ride/upride":
            case "Past_Ride/pastride":
                List<String> found = new ArrayList<>();
                for (Map<String, String> r : rides) {
                    boolean past = rideDate(r).isBefore(LocalDate.now());
                    if (user != null && r.get("user").equals(user.get("user_cab_id")) && past == route.toString().startsWith("Past")) {
                        found.add(json(r, "id", "cab_book_datetime", "cab_sr_name", "cab_dest_name", "status", "city", "endcity", "cancel_status"));
                    }
                }
                return "{\"detail\":[" + String.join(",", found) + "]}";
            case "Status_Change/statuschange":
                ride = find(rides, r -> r.get("id").equals(request.get("id")));
                if (ride == null) {
                    return message("Not Updated");
                }
                ride.put("status", request.get("status"));
                ride.put("cancel_status", request.get("cancelstatus"));
                return message("Updated");
            case "Setting_Ride/settingride":
                return "{\"detail\":[" + (user == null ? "" : json(user, "user_cab_id", "user_full_name", "contact_mobile")) + "]}";
            default:
                return message("Not Found");
        }
    }

    String maps(String path, Map<String, String> query) {
        if (path.endsWith("/geocode/json")) {
            // The query is matched against place names exactly, after lower-casing, with no fuzzy
            // search.
            String[] place = places.get(query.get("address").toLowerCase(Locale.ROOT));
            if (place == null) {
                return "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
            }
            // Only the location and one locality component are returned, without the
            // formatted_address and place_id fields that Google's results carry.
            return "{\"status\":\"OK\",\"results\":[{\"geometry\":{\"location\":{\"lat\":" + place[1] + ",\"lng\":" + place[2]
                    + "}},\"address_components\":[{\"long_name\":" + quote(place[3]) + ",\"types\":[\"locality\"]}]}]}";
        }
        String[] from = places.get(query.get("origins").toLowerCase(Locale.ROOT));
        String[] to = places.get(query.get("destinations").toLowerCase(Locale.ROOT));
        String element = "{\"status\":\"NOT_FOUND\"}";
        if (from != null && to != null) {
            double lat1 = Math.toRadians(Double.parseDouble(from[1])), lat2 = Math.toRadians(Double.parseDouble(to[1]));
            double dLng = Math.toRadians(Double.parseDouble(to[2]) - Double.parseDouble(from[2]));
            // This is straight-line great-circle distance on a sphere of mean Earth radius in
            // miles, not the road distance that Google's Distance Matrix reports. Math.min(1, …)
            // keeps rounding from pushing acos past its domain when the two points coincide.
            double miles = 3958.8 * Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLng)));
            // as Google words it in imperial units: feet under a tenth of a mile, thousands separated
            String distance = miles < 0.1 ? String.format(Locale.ROOT, "%.0f ft", miles * 5280) : String.format(Locale.ROOT, "%,.1f mi", miles);
            // Duration assumes a steady AVERAGE_MPH, so 25 miles gives "75 mins"; Google would
            // write this in hours and minutes and bases it on roads. Both distance and duration
            // carry only text, without the value fields in metres and seconds that Google adds.
            element = String.format(Locale.ROOT, "{\"status\":\"OK\",\"distance\":{\"text\":\"%s\"},\"duration\":{\"text\":\"%d mins\"}}",
                    distance, Math.round(miles / AVERAGE_MPH * 60));
        }
        return "{\"status\":\"OK\",\"rows\":[{\"elements\":[" + element + "]}]}";
    }

    static Map<String, String> query(String raw) throws Exception {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        return query;
    }

    /** the user whose id or mobile this is */
    Map<String, String> user(String key) {
        return find(users, u -> u.get("user_cab_id").equals(key) || u.get("contact_mobile").equals(key));
    }

    Map<String, String> byMobile(String mobile) {
        return find(users, u -> u.get("contact_mobile").equals(mobile));
    }

    static Map<String, String> find(List<Map<String, String>> list, Predicate<Map<String, String>> test) {
        for (Map<String, String> item : list) {
            if (test.test(item)) {
                return item;
            }
        }
        return null;
    }

    boolean verify(Map<String, String> request) {
        boolean verified = request.get("otp") != null && request.get("otp").equals(otps.get(request.get("mobile")));
        if (verified) {
            otps.remove(request.get("mobile"));
        }
        return verified;
    }

    /** the date before the time in "dd-MM-yyyy [time]"; a date that doesn't parse counts as upcoming */
    static LocalDate rideDate(Map<String, String> ride) {
        try {
            return LocalDate.parse(ride.get("cab_book_datetime").split(" ")[0], RIDE_DATE);
        } catch (RuntimeException e) {
            return LocalDate.MAX;
        }
    }

    static String message(String text) {
        return "{\"message\":" + quote(text) + "}";
    }

    static String json(Map<String, String> map, String... keys) {
        List<String> fields = new ArrayList<>();
        for (String key : keys) {
            fields.add(quote(key) + ":" + quote(map.get(key)));
        }
        return "{" + String.join(",", fields) + "}";
    }

    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : ("" + text).toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
        }
        return out.append('"').toString();
    }
}
