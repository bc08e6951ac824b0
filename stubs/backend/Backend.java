/*
 * Stand-in for HentMeg's backend server, which can't be had here: the calls the app makes, done for
 * real on 127.0.0.1, with the JDK alone. Start it from the project's root with
 *   java stubs/backend/Backend.java PORT UPLOAD_DIR user:password [user:password ...]
 * (PORT 0 takes a free port). It prints the address it listens on, then one line per request:
 * method, path, status.
 *   POST   /Service/Users/{user}/Devices        JSON {"id",...}: stores the device, 201
 *   DELETE /Service/Users/{user}/Devices/{id}   removes it, 200; 404 when it isn't stored
 *   GET    /Service/Nodes/Geo/Tiles?lat=&lon=&size=  the nodes of nodes.csv in that tile, GeoJSON
 *   PUT    any other path                        saves the body (an image) in UPLOAD_DIR, 200
 * Every call needs Basic credentials of one of the given users, else 401.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    private static final Pattern DEVICES = Pattern.compile("/Service/Users/([^/]+)/Devices");
    private static final Pattern DEVICE = Pattern.compile("/Service/Users/([^/]+)/Devices/([^/]+)");
    private static final Pattern DEVICE_ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");

    private final Set<String> credentials = new HashSet<>();
    private final Map<String, Set<String>> devices = new HashMap<>();
    private final List<String[]> nodes = new ArrayList<>();
    private final Path uploads;

    Backend(Path uploads, List<String> users, List<String> nodeLines) {
        this.uploads = uploads;
        for (String user : users) {
            credentials.add("Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        for (String line : nodeLines) {
            if (!line.isBlank() && !line.startsWith("#")) {
                nodes.add(line.split(","));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java Backend.java PORT UPLOAD_DIR user:password [user:password ...]");
            System.exit(2);
        }
        Backend backend = new Backend(Files.createDirectories(Paths.get(args[1])),
                List.of(args).subList(2, args.length), Files.readAllLines(Paths.get("stubs/backend/nodes.csv")));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", backend::handle);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status;
        String answer = "";
        Matcher matcher;
        if (!credentials.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (method.equals("POST") && (matcher = DEVICES.matcher(path)).matches()) {
            Matcher id = DEVICE_ID.matcher(new String(body, StandardCharsets.UTF_8));
            if (id.find()) {
                devices.computeIfAbsent(matcher.group(1), user -> new HashSet<>()).add(id.group(1));
                status = 201;
            } else {
                status = 400;
            }
        } else if (method.equals("DELETE") && (matcher = DEVICE.matcher(path)).matches()) {
            Set<String> userDevices = devices.get(matcher.group(1));
            status = userDevices != null && userDevices.remove(matcher.group(2)) ? 200 : 404;
        } else if (method.equals("GET") && path.equals("/Service/Nodes/Geo/Tiles")) {
            answer = tile(query(exchange.getRequestURI().getRawQuery()));
            status = answer == null ? 400 : 200;
        } else if (method.equals("PUT")) {
            Files.write(uploads.resolve(path.replaceAll("[^A-Za-z0-9]+", "_") + ".jpg"), body);
            status = 200;
        } else {
            status = 404;
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(method + " " + path + " " + status);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /** The nodes in [lat, lat+size) x [lon, lon+size) as a GeoJSON FeatureCollection; null on a bad query. */
    private String tile(Map<String, String> params) {
        double lat;
        double lon;
        double size;
        try {
            lat = Double.parseDouble(params.get("lat"));
            lon = Double.parseDouble(params.get("lon"));
            size = Double.parseDouble(params.get("size"));
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
        StringBuilder json = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        String separator = "";
        for (String[] node : nodes) {
            double nodeLat = Double.parseDouble(node[3]);
            double nodeLon = Double.parseDouble(node[4]);
            if (nodeLat >= lat && nodeLat < lat + size && nodeLon >= lon && nodeLon < lon + size) {
                json.append(separator).append(String.format(Locale.ROOT,
                        "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[%s,%s]},"
                                + "\"properties\":{\"Id\":\"%s\",\"Name\":\"%s\",\"Label\":\"%s\"}}",
                        node[4], node[3], node[0], node[1], node[2]));
                separator = ",";
            }
        }
        return json.append("]}").toString();
    }
}
