// Stand-in for the PMS server (the property-management server whose POS web app the kiosk shows):
// a plain page at /pms/ and the supervisor check at /pms/pos/v2/api/verify_supervisor.php.
// Start by hand: java stubs/com/lorvanor/posprint/stubs/PmsServer.java [port] [supervisor password]
package com.lorvanor.posprint.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class PmsServer {
    private final HttpServer server;
    private final String supervisorPassword;

    /** Listens on 127.0.0.1:port (0 picks a free port). */
    public PmsServer(int port, String supervisorPassword) throws IOException {
        this.supervisorPassword = supervisorPassword;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/pms/", this::page);
        server.createContext("/pms/pos/v2/api/verify_supervisor.php", this::verifySupervisor);
        server.start();
    }

    /** The URL to save as the app's server URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pms/";
    }

    public void stop() {
        server.stop(0);
    }

    private void page(HttpExchange ex) throws IOException {
        send(ex, 200, "text/html", "<!doctype html><html><head><title>POS</title></head>"
            + "<body><h1>POS</h1></body></html>");
    }

    private void verifySupervisor(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "application/json", "{\"success\":false}");
            return;
        }
        String password = null;
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("password")) {
                password = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        boolean ok = supervisorPassword.equals(password);
        send(ex, 200, "application/json", "{\"success\":" + ok + "}");
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String password = args.length > 1 ? args[1] : "1234";
        PmsServer pms = new PmsServer(port, password);
        System.out.println("PMS stand-in at " + pms.url() + " (supervisor password: " + password + ")");
    }
}
