/*
 * Tests FroggieCPA against a local HTTP server that plays the ad server. Each test routes the
 * JVM's HTTP proxy to that server, calls launchPixel or launchAction, then checks both the exact
 * URLs the server saw and the lines FroggieCPA logged. The lines appear asynchronously, so tests
 * poll with awaitLogs. Where two calls are made, the test waits for the first line before the
 * second call, so list indexes follow call order. The server echoes the decoded query as its
 * answer, so each logged message shows the answer FroggieCPA got back.
 */
package com.tordavik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FroggieCPATest {

    /**
     * JUnit makes a new instance for each test, so this copy is taken before the proxy properties
     * are set. stopServer restores it, which keeps the proxy settings from leaking into other
     * tests.
     */
    private final Properties saved = (Properties) System.getProperties().clone();
    /**
     * The server's handler thread adds to this list while the test thread reads it, so it must be
     * a thread-safe list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private FroggieCPA froggie;

    @Before
    public void startServer() throws IOException {
        // Plays the ad server: the proxy setting sends the fixed address's requests here.
        server = HttpRequesterTest.serve("/ad", uri -> {
            received.add(uri.toString());
            return "ok " + uri.getQuery();
        });
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        froggie = new FroggieCPA(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.setProperties(saved);
    }

    @Test
    public void pixelSendsTheCcidBeforeTheLocatorAndLogsTheAnswer() throws InterruptedException {
        froggie.launchPixel("abc|1");

        ShadowLog.LogItem item = awaitLogs(1).get(0);
        // The part of the ccid from the "|" on is never sent, so "abc|1" goes out as ccid=abc.
        assertEquals(List.of("http://203.0.113.10/ad/pixel.aspx?ccid=abc"), received);
        assertEquals(Log.INFO, item.type);
        assertEquals("Pixel lanzado: ok ccid=abc", item.msg);
    }

    @Test
    public void actionSendsCcidAndActionAndLogsTheAnswer() throws InterruptedException {
        froggie.launchAction("abc|1", "compra");

        ShadowLog.LogItem item = awaitLogs(1).get(0);
        assertEquals(List.of("http://203.0.113.10/ad/action.aspx?ccid=abc&action=compra"), received);
        assertEquals(Log.INFO, item.type);
        assertEquals("Acción lanzada: ok ccid=abc&action=compra", item.msg);
    }

    @Test
    public void reservedCharactersInCcidAndActionAreEncoded() throws InterruptedException {
        froggie.launchPixel("a b#1");
        // Without this wait the action's line could be logged first, and the index checks below
        // would fail.
        awaitLogs(1);
        froggie.launchAction("a&b", "compra&action=x y");

        List<ShadowLog.LogItem> logs = awaitLogs(2);
        // The handler answers with the decoded query, so the log shows "a b#1" while the recorded
        // URI keeps the encoded form.
        assertEquals("Pixel lanzado: ok ccid=a b#1", logs.get(0).msg);
        assertEquals("Acción lanzada: ok ccid=a&b&action=compra&action=x y", logs.get(1).msg);
        // A space becomes %20, # becomes %23, & becomes %26 and = becomes %3D, so a ccid or action
        // cannot add or cut query parameters.
        assertEquals(List.of("http://203.0.113.10/ad/pixel.aspx?ccid=a%20b%231",
                "http://203.0.113.10/ad/action.aspx?ccid=a%26b&action=compra%26action%3Dx%20y"), received);
    }

    @Test
    public void nullCcidSendsNothingAndWarns() throws InterruptedException {
        froggie.launchPixel(null);
        froggie.launchAction(null, "compra");

        List<ShadowLog.LogItem> logs = awaitLogs(2);
        assertEquals("No hay id único para lanzar pixel", logs.get(0).msg);
        assertEquals("No hay id único para lanzar acción", logs.get(1).msg);
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals(Log.WARN, logs.get(1).type);
        assertTrue(received.isEmpty());
    }

    @Test
    public void unreachableServerLogsTheFailure() throws Exception {
        // Points the proxy at a port with nothing listening, so both requests fail to connect.
        System.setProperty("http.proxyPort", String.valueOf(HttpRequesterTest.closedPort()));

        froggie.launchPixel("abc");
        awaitLogs(1);
        froggie.launchAction("abc", "compra");

        List<ShadowLog.LogItem> logs = awaitLogs(2);
        assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("Fallo al lanzar el pixel: "));
        assertTrue(logs.get(1).msg, logs.get(1).msg.startsWith("Fallo al lanzar la acción: "));
        assertEquals(Log.WARN, logs.get(1).type);
    }

    /** Waits until FroggieCPA has logged at least count lines, and returns them. */
    static List<ShadowLog.LogItem> awaitLogs(int count) throws InterruptedException {
        // Polls every 20 ms for at most 30 seconds. On timeout the assertion below fails and lists
        // whatever was logged.
        long deadline = System.currentTimeMillis() + 30_000;
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FroggieCPA");
        while (logs.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            logs = ShadowLog.getLogsForTag("FroggieCPA");
        }
        assertTrue("FroggieCPA logged " + logs, logs.size() >= count);
        return logs;
    }
}
