/*
 * Stand-in for the shed unit's Wi-Fi door controller (a device, not rebuilt): an HTTP server on
 * 127.0.0.1 that ScanResults reaches at R.string.local_ip (probe, 200) and R.string.url_wifi
 * (ACCESSCODE header = base64 of the user's AccessId). It opens its door for the access ids it was
 * given and answers "<unit>-Door OPENED", otherwise "<unit>-ACCESS DENIED".
 */
package stubs;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DoorController {

    private static DoorController running;

    private final HttpServer server;
    private final String unit;
    private final List<String> accessIds;
    /** How often the door was opened. */
    public int openings;

    private DoorController(int port, String unit, String... accessIds) throws IOException {
        this.unit = unit;
        this.accessIds = new ArrayList<>(Arrays.asList(accessIds));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the unit on this port (replacing one already running) for these access ids. */
    public static synchronized DoorController start(int port, String unit, String... accessIds) throws IOException {
        if (running != null) running.server.stop(0);
        running = new DoorController(port, unit, accessIds);
        return running;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer = "UP";
        if (exchange.getRequestURI().getPath().startsWith("/door")) {
            String code = exchange.getRequestHeaders().getFirst("ACCESSCODE");
            String accessId = code == null ? "" : new String(Base64.decode(code, Base64.DEFAULT), StandardCharsets.UTF_8);
            if (accessIds.contains(accessId)) {
                openings++;
                answer = unit + "-Door OPENED";
            } else {
                answer = unit + "-ACCESS DENIED";
            }
        }
        byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(8089, args.length > 0 ? args[0] : "Shed", Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
    }
}
