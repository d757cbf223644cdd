// Stand-in for the app's taxi backend (the dispatch server that sends orders to the drivers' devices)
// and for Google's Geocoding and Distance Matrix web APIs: one in-memory HTTP server on
// 127.0.0.1:8765. Tests play the drivers' side through the Java methods below.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TaxiServer {
    static final String[] CLASSES = {"standart", "comfort", "busines"};
    static final double[] BASE = {100, 150, 250}, PER_KM = {20, 30, 50};
    private static TaxiServer instance;

    public static class Driver {
        public long id;
        public String name, last_name = "Driver", phone, avatar_url = "", car = "Focus", color = "white", car_number;
        public float rating = 5;
        public volatile double lat, lon;
        public int carClass;
    }

    public static class Order {
        public long id, time, created, driverId, arriveTime, startTime, finishTime;
        public volatile int status;
        public int rate;
        public double lat, lon;
        public String token, phone, street, auto, destination, city, currency, appVersion, review;
        public boolean child, nosmoking, condition;
    }

    static class Address {
        double lat, lon;
        String street, house, city, region, country;
    }

    public final Map<Long, Order> orders = new ConcurrentHashMap<>();
    public final Map<String, String> googleIds = new ConcurrentHashMap<>();
    public volatile long maxTime = 300;
    private final Map<String, String> codes = new HashMap<>(), tokens = new HashMap<>();
    private final Map<Long, Driver> drivers = new HashMap<>();
    private final List<Address> addresses = new ArrayList<>();
    private final Random random = new Random();
    private long nextOrder = 1, nextDriver = 1;

    public static synchronized TaxiServer start() {
        if (instance == null) {
            try {
                final TaxiServer s = new TaxiServer();
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
                http.createContext("/", ex -> s.handle(ex));
                http.start();
                instance = s;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    public static void main(String[] args) {
        start();
    }

    public synchronized void reset() {
        orders.clear();
        googleIds.clear();
        codes.clear();
        tokens.clear();
        drivers.clear();
        addresses.clear();
        nextOrder = nextDriver = 1;
        maxTime = 300;
    }

    public synchronized String smsCode(String phone) {
        return codes.get(phone);
    }

    public synchronized String login(String phone) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, phone);
        return token;
    }

    public synchronized Driver addDriver(String name, int carClass, double lat, double lon) {
        Driver d = new Driver();
        d.id = nextDriver++;
        d.name = name;
        d.carClass = carClass;
        d.lat = lat;
        d.lon = lon;
        d.phone = String.format("+7900%07d", d.id);
        d.car_number = String.format("A%03dAA", d.id);
        drivers.put(d.id, d);
        return d;
    }

    public synchronized void accept(long orderId, long driverId) {
        Order o = orders.get(orderId);
        o.driverId = driverId;
        o.status = 1;
    }

    public synchronized void arrive(long orderId) {
        orders.get(orderId).arriveTime = now();
        orders.get(orderId).status = 2;
    }

    public synchronized void start(long orderId) {
        orders.get(orderId).startTime = now();
        orders.get(orderId).status = 3;
    }

    public synchronized void finish(long orderId) {
        orders.get(orderId).finishTime = now();
        orders.get(orderId).status = 4;
    }

    public synchronized void ban(long orderId) {
        orders.get(orderId).status = 7;
    }

    public synchronized void addAddress(double lat, double lon, String street, String house, String city, String region, String country) {
        Address a = new Address();
        a.lat = lat;
        a.lon = lon;
        a.street = street;
        a.house = house;
        a.city = city;
        a.region = region;
        a.country = country;
        addresses.add(a);
    }

    private synchronized void handle(HttpExchange ex) {
        int code = 200;
        JsonObject reply;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/maps/api/")) {
                reply = google(path.substring(10), query(ex.getRequestURI().getRawQuery()));
            } else {
                JsonElement body = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
                JsonObject in = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
                String method = path.startsWith("/api/") ? path.substring(5) : path;
                String phone = tokens.get(str(in, "token"));
                if (phone == null && !method.equals("get_code") && !method.equals("check_auth")) {
                    code = 401;
                    reply = error("token refused");
                } else {
                    expire();
                    reply = api(method, in, phone);
                    if (reply == null) {
                        code = 404;
                        reply = error("unknown method");
                    }
                }
            }
        } catch (Exception e) {
            code = 400;
            reply = error(String.valueOf(e));
        }
        try {
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(code, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception ignored) {
        }
    }

    private JsonObject api(String method, JsonObject in, String phone) {
        JsonObject r = new JsonObject();
        Order o = orders.get(in.has("order") ? in.get("order").getAsLong() : -1);
        if (o != null && !o.phone.equals(phone))
            o = null;
        switch (method) {
            case "get_code": {
                String p = str(in, "phone"), c = String.format("%04d", random.nextInt(10000));
                codes.put(p, c);
                System.out.println("SMS code for " + p + ": " + c);
                System.out.flush();
                return r;
            }
            case "check_auth": {
                String p = str(in, "phone"), c = codes.get(p);
                if (c == null || !c.equals(str(in, "code")))
                    return error("wrong code");
                codes.remove(p);
                r.addProperty("token", login(p));
                return r;
            }
            case "new_order": {
                o = new Order();
                o.id = nextOrder++;
                o.token = str(in, "token");
                o.phone = phone;
                o.lat = dbl(in, "lat");
                o.lon = dbl(in, "lon");
                o.street = str(in, "street");
                o.auto = str(in, "auto");
                o.city = str(in, "city");
                o.destination = str(in, "destination");
                o.created = now();
                o.time = str(in, "time").isEmpty() ? o.created : Long.parseLong(str(in, "time"));
                o.child = bool(in, "child");
                o.nosmoking = bool(in, "nosmoking");
                o.condition = bool(in, "condition");
                o.currency = str(in, "currency");
                o.appVersion = str(in, "app_version");
                orders.put(o.id, o);
                r.addProperty("order", o.id);
                r.addProperty("max_time", maxTime);
                r.addProperty("current_time", o.created);
                return r;
            }
            case "order_status": {
                if (o == null)
                    return error("unknown order");
                Driver d = drivers.get(o.driverId);
                r.addProperty("status", o.status);
                JsonArray cars = new JsonArray();
                if (d != null)
                    cars.add(car(d, true));
                else if (o.status == 0)
                    for (Driver c : near(classIndex(o.auto), o.lat, o.lon))
                        cars.add(car(c, busy(c)));
                r.add("taxi_array", cars);
                JsonObject dj = new JsonObject();
                dj.addProperty("id", d == null ? 0 : d.id);
                dj.addProperty("name", d == null ? "" : d.name);
                dj.addProperty("last_name", d == null ? "" : d.last_name);
                dj.addProperty("phone", d == null ? "" : d.phone);
                dj.addProperty("avatar_url", d == null ? "" : d.avatar_url);
                dj.addProperty("rating", d == null ? 0 : d.rating);
                dj.addProperty("car", d == null ? "" : d.car);
                dj.addProperty("color", d == null ? "" : d.color);
                dj.addProperty("car_number", d == null ? "" : d.car_number);
                dj.addProperty("lat", d == null ? 0 : d.lat);
                dj.addProperty("lon", d == null ? 0 : d.lon);
                r.add("driver", dj);
                JsonObject info = new JsonObject();
                info.addProperty("arrive_time", o.arriveTime);
                info.addProperty("max_time", maxTime);
                r.add("order_info", info);
                return r;
            }
            case "cancel_order":
                if (o == null || o.status >= 4)
                    return error("cannot cancel");
                o.status = 6;
                return r;
            case "order_cost": {
                if (o == null)
                    return error("unknown order");
                Driver d = drivers.get(o.driverId);
                double km = d == null ? 0 : km(o.lat, o.lon, d.lat, d.lon);
                r.addProperty("cost", tariff(classIndex(o.auto), km));
                r.addProperty("distance", km);
                r.addProperty("duration", o.startTime == 0 ? 0 : (o.finishTime > 0 ? o.finishTime : now()) - o.startTime);
                r.addProperty("cost_currency", "RUB");
                return r;
            }
            case "calc_cost": {
                String dest = str(in, "destination").toLowerCase();
                Address found = null;
                // The longest known "street house" in the destination, preferring one in a city it names.
                for (Address a : addresses)
                    if (dest.contains(line(a).toLowerCase()) && (found == null || (inCity(a, dest) != inCity(found, dest)
                            ? inCity(a, dest) : line(a).length() > line(found).length())))
                        found = a;
                if (found == null)
                    return error("unknown destination");
                double km = km(dbl(in, "lat"), dbl(in, "lon"), found.lat, found.lon);
                r.addProperty("cost", tariff(classIndex(str(in, "auto")), km));
                r.addProperty("distance", km);
                return r;
            }
            case "home_cars": {
                JsonArray cars = new JsonArray();
                for (Driver c : near(classIndex(str(in, "auto")), dbl(in, "lat"), dbl(in, "lon"))) {
                    JsonObject j = car(c, false);
                    j.addProperty("busy", busy(c) ? 1 : 0);
                    cars.add(j);
                }
                r.add("taxi_array", cars);
                return r;
            }
            case "pre_orders": {
                JsonArray list = new JsonArray();
                for (Order p : orders.values()) {
                    if (!p.phone.equals(phone) || p.status >= 4 || p.time <= now())
                        continue;
                    JsonObject j = new JsonObject();
                    j.addProperty("id", p.id);
                    j.addProperty("time", p.time);
                    j.addProperty("order_status", p.status);
                    j.addProperty("lat", p.lat);
                    j.addProperty("lon", p.lon);
                    j.addProperty("street", p.street);
                    for (String k : new String[]{"house", "building", "corpus", "entrance", "comment"})
                        j.addProperty(k, "");
                    j.addProperty("destination", p.destination);
                    list.add(j);
                }
                r.add("orders", list);
                return r;
            }
            case "set_review":
                if (o == null)
                    return error("unknown order");
                o.rate = in.get("rate").getAsInt();
                o.review = str(in, "review");
                return r;
            case "google_id":
                googleIds.put(str(in, "token"), str(in, "google_id"));
                return r;
        }
        return null;
    }

    private JsonObject google(String api, Map<String, String> q) {
        JsonObject r = new JsonObject();
        // Any non-empty key is accepted, and only a missing or empty key gives REQUEST_DENIED,
        // whereas the Geocoding and Distance Matrix APIs also reject keys they do not recognise.
        if (q.get("key") == null || q.get("key").isEmpty()) {
            r.addProperty("status", "REQUEST_DENIED");
            return r;
        }
        if (api.equals("geocode/json")) {
            double[] p = point(q.get("latlng"));
            Address best = null;
            // Reverse geocoding gives at most one result: the stored address nearest the point and
            // no more than 0.1 km from it, or ZERO_RESULTS when none is that close. The Geocoding
            // API usually returns several results for one point, from the street address up to the
            // country.
            for (Address a : addresses)
                if (km(p[0], p[1], a.lat, a.lon) <= 0.1 && (best == null || km(p[0], p[1], a.lat, a.lon) < km(p[0], p[1], best.lat, best.lon)))
                    best = a;
            JsonArray results = new JsonArray();
            if (best != null) {
                JsonObject res = new JsonObject();
                // The formatted address joins street and house, city, region and country with
                // commas in that order. Every component gets the same long and short name, while
                // the API gives short forms for some components, such as a country code.
                res.addProperty("formatted_address", line(best) + ", " + best.city + ", " + best.region + ", " + best.country);
                JsonArray comps = new JsonArray();
                comps.add(component(best.house, "street_number"));
                comps.add(component(best.street, "route"));
                comps.add(component(best.city, "locality", "political"));
                comps.add(component(best.region, "administrative_area_level_1", "political"));
                comps.add(component(best.country, "country", "political"));
                res.add("address_components", comps);
                results.add(res);
            }
            r.addProperty("status", best == null ? "ZERO_RESULTS" : "OK");
            r.add("results", results);
        } else if (api.equals("distancematrix/json")) {
            // Only one origin and one destination are read, where the Distance Matrix API accepts
            // pipe-separated lists. For example "a,b|c,d" splits into three fields, the second
            // ("b|c") fails Double.parseDouble, and handle answers with status 400.
            double[] a = point(q.get("origins")), b = point(q.get("destinations"));
            // Distance is the great-circle distance from km, not a road distance as the API gives.
            // Two points one degree of latitude apart give 6371 * π / 180 ≈ 111.195 km, reported
            // as 111195 metres.
            double metres = km(a[0], a[1], b[0], b[1]) * 1000;
            JsonObject el = new JsonObject(), dist = new JsonObject(), dur = new JsonObject();
            el.addProperty("status", "OK");
            dist.addProperty("value", Math.round(metres));
            // Duration assumes a steady 30 km/h (about 8.33 m/s) with no traffic or route, so 5000
            // metres gives round(600.0) = 600 seconds.
            dur.addProperty("value", Math.round(metres / (30000.0 / 3600)));
            // Elements carry only numeric value fields, without the text fields, and the reply has
            // no origin_addresses or destination_addresses lists, both of which the API includes.
            el.add("distance", dist);
            el.add("duration", dur);
            JsonArray els = new JsonArray(), rows = new JsonArray();
            els.add(el);
            JsonObject row = new JsonObject();
            row.add("elements", els);
            rows.add(row);
            r.addProperty("status", "OK");
            r.add("rows", rows);
        } else
            r.addProperty("status", "INVALID_REQUEST");
        return r;
    }

    /** Status 0 orders past their pickup (or creation) plus maxTime become 8, not found. */
    private void expire() {
        for (Order o : orders.values())
            if (o.status == 0 && now() > Math.max(o.time, o.created) + maxTime)
                o.status = 8;
    }

    private List<Driver> near(int carClass, double lat, double lon) {
        List<Driver> list = new ArrayList<>();
        for (Driver d : drivers.values())
            if (d.carClass == carClass && km(lat, lon, d.lat, d.lon) <= 5)
                list.add(d);
        return list;
    }

    private boolean busy(Driver d) {
        for (Order o : orders.values())
            if (o.driverId == d.id && o.status >= 1 && o.status <= 3)
                return true;
        return false;
    }

    private static JsonObject car(Driver d, boolean busy) {
        JsonObject j = new JsonObject();
        j.addProperty("id", d.id);
        j.addProperty("lat", d.lat);
        j.addProperty("lon", d.lon);
        j.addProperty("busy", busy);
        return j;
    }

    private static JsonObject component(String name, String... types) {
        JsonObject j = new JsonObject();
        j.addProperty("long_name", name);
        j.addProperty("short_name", name);
        JsonArray t = new JsonArray();
        for (String s : types)
            t.add(s);
        j.add("types", t);
        return j;
    }

    private static boolean inCity(Address a, String destination) {
        return a.city != null && destination.contains(a.city.toLowerCase());
    }

    private static String line(Address a) {
        return a.house == null || a.house.isEmpty() ? a.street : a.street + " " + a.house;
    }

    private static int classIndex(String auto) {
        for (int i = 0; i < CLASSES.length; i++)
            if (CLASSES[i].equals(auto) || String.valueOf(i).equals(auto))
                return i;
        return 0;
    }

    private static double tariff(int carClass, double km) {
        return Math.round((BASE[carClass] + PER_KM[carClass] * km) * 100) / 100.0;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static double[] point(String s) {
        String[] p = s.split(",");
        return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return q;
    }

    private static JsonObject error(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 1);
        r.addProperty("error", message);
        return r;
    }

    private static String str(JsonObject in, String key) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double dbl(JsonObject in, String key) {
        String s = str(in, key);
        return s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    private static boolean bool(JsonObject in, String key) {
        return Boolean.parseBoolean(str(in, key));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
