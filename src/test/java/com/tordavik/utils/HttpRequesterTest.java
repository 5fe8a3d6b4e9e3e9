/*
 * Tests HttpRequester's blocking get and its callback-based getAsync against an in-process server
 * on 127.0.0.1. The server has an /echo context that answers with the query plus padding, and a
 * /broken context that always returns 500. The file also provides serve and closedPort, which
 * FroggieCPATest reuses to fake the ad server and an unreachable server.
 */
package com.tordavik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpRequesterTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // The leading spaces and trailing newline let the test see that get trims the answer.
        server = serve("/echo", uri -> "  got " + uri.getQuery() + "\n");
        server.createContext("/broken", exchange -> {
            // A length of -1 sends the status with no body at all.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getReturnsTheTrimmedAnswer() throws IOException {
        assertEquals("got q=1", HttpRequester.get(base + "/echo?q=1"));
    }

    @Test
    public void getThrowsOnAnErrorAnswerOrAnUnreachableServer() throws IOException {
        // Covers both error paths: an HTTP 500 answer and a refused connection.
        for (String url : new String[] {base + "/broken", "http://127.0.0.1:" + closedPort() + "/echo"}) {
            try {
                HttpRequester.get(url);
                fail("no IOException for " + url);
            } catch (IOException expected) {
                // the job's failure path
            }
        }
    }

    @Test
    public void getAsyncHandsTheAnswerOrTheErrorToTheHandlerOnItsOwnThread() throws Exception {
        Object[] ok = await(base + "/echo?q=2");
        assertTrue((Boolean) ok[0]);
        assertEquals("got q=2", ok[1]);
        assertNotSame(Thread.currentThread(), ok[2]);

        Object[] failed = await(base + "/broken");
        assertFalse((Boolean) failed[0]);
        // On an error the handler gets false and a message that names the 500 status.
        assertTrue((String) failed[1], ((String) failed[1]).contains("500"));
    }

    private static Object[] await(String url) throws Exception {
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        // The handler completes the future with its flag, its message and its own thread. get
        // waits at most 10 seconds, so a handler that is never called fails the test with a
        // timeout.
        HttpRequester.getAsync(url, (isOk, message) -> result.complete(new Object[] {isOk, message, Thread.currentThread()}));
        return result.get(10, TimeUnit.SECONDS);
    }

    /** Starts a server on 127.0.0.1 that answers the requests under path with answer(request URI). */
    static HttpServer serve(String path, Function<URI, String> answer) throws IOException {
        // Port 0 lets the system choose a free port, which callers read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] body = answer.apply(exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static int closedPort() throws IOException {
        // Binds a free port and closes it again on return, so the returned number names a port
        // with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
