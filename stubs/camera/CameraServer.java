/*
 * The constructor binds a JDK HttpServer to the loopback address on port 0 and starts it, so
 * getUrl reads back whichever port was chosen. Each /cmd request hands its query to apply, which
 * logs it, splits it on & and =, changes the shared State under the object's lock and returns that
 * State as JSON. An IllegalArgumentException becomes a 400 with its message, and so does the
 * NumberFormatException thrown for a missing or non-numeric value. state() and commands() return
 * copies taken under the same lock, the first by a Gson round trip.
 */
package camera;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Wi-Fi pan/tilt camera (a device, not to be had): a small HTTP server on
 * 127.0.0.1, on a free port, that keeps the camera's state and answers each command of the
 * protocol, GET /cmd?name=NAME[&amp;k=v...], with the whole state as JSON, or with 400 for an
 * unknown name or a bad value. Whoever starts it may set its battery and free space.
 */
public class CameraServer {
    /** Bytes that one photo takes from the free space. */
    public static final long PHOTO_SIZE = 3 * 1024 * 1024;

    /** The camera's state, as it answers it. */
    public static class State {
        public boolean connected;
        public int battery = 80;
        public long free = 1073741824L;
        public int photos;
        public boolean recording;
        public boolean paused;
        public double zoom = 1.0;
        public boolean locked = true;
        public int h = 2048;
        public int v = 512;
        public String codec = "h264";
        public String stream = "rtsp://127.0.0.1:8554/live";
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final List<String> commands = new ArrayList<>();
    private final State state = new State();

    public CameraServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cmd", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                int code = 200;
                String answer;
                try {
                    answer = apply(query == null ? "" : query);
                } catch (IllegalArgumentException e) {
                    code = 400;
                    answer = String.valueOf(e.getMessage());
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(code, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void setBattery(int battery) {
        state.battery = battery;
    }

    public synchronized void setFree(long free) {
        state.free = free;
    }

    /** A copy of the state now. */
    public synchronized State state() {
        return gson.fromJson(gson.toJson(state), State.class);
    }

    /** The query of every request so far, oldest first. */
    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    private synchronized String apply(String query) {
        commands.add(query);
        Map<String, String> p = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String name = String.valueOf(p.get("name"));
        switch (name) {
            case "connect":
                state.connected = true;
                break;
            case "disconnect":
                state.connected = false;
                break;
            case "status":
            case "stop":
                break;
            case "appinfo":
                if (p.get("version") == null) {
                    throw new IllegalArgumentException("appinfo needs version");
                }
                break;
            case "capture":
                state.photos++;
                state.free = Math.max(0, state.free - PHOTO_SIZE);
                break;
            case "record_start":
                state.recording = true;
                state.paused = false;
                break;
            case "record_stop":
                state.recording = false;
                state.paused = false;
                break;
            case "record_pause":
                state.paused = state.recording;
                break;
            case "record_resume":
                state.paused = false;
                break;
            case "zoom":
                state.zoom = Math.max(1.0, Math.min(4.0, Double.parseDouble(String.valueOf(p.get("ratio")))));
                break;
            case "move":
                state.h = clamp(state.h + clamp(number(p, "h"), -100, 100) / 10, 0, 4095);
                state.v = clamp(state.v + clamp(number(p, "v"), -100, 100) / 10, 0, 1023);
                break;
            case "center":
                state.h = 2048;
                state.v = 512;
                break;
            case "tilt_up":
                state.v = 1023;
                break;
            case "tilt_down":
                state.v = 0;
                break;
            case "position":
                state.h = clamp(number(p, "h"), 0, 4095);
                state.v = clamp(number(p, "v"), 0, 1023);
                break;
            case "lock":
                state.locked = true;
                break;
            case "unlock":
                state.locked = false;
                break;
            default:
                throw new IllegalArgumentException("unknown command " + name);
        }
        return gson.toJson(state);
    }

    private static int number(Map<String, String> p, String key) {
        return Integer.parseInt(String.valueOf(p.get(key)));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
