/*
 * Stand-in for the ad server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers GET /ad/pixel.aspx and GET /ad/action.aspx with 200 and an answer made from the query
 * it received, and prints each request. The JVM's proxy settings (http.proxyHost=127.0.0.1,
 * http.proxyPort=its port) send FroggieCPA's requests for the fixed address here.
 *
 * Start: java stubs/AdServer.java [PORT]   (default port 8089)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AdServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ad/pixel.aspx", exchange -> answer(exchange, "pixel"));
        server.createContext("/ad/action.aspx", exchange -> answer(exchange, "action"));
        server.start();
        System.out.println("Ad server stand-in listening on 127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange, String kind) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        byte[] body = (kind + " recibido: " + exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
