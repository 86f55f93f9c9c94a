/*
 * Runs a JDK HttpServer on a free loopback port around each test and points the
 * hybridplayer.server system property at it, clearing the property again afterwards. A test sets
 * canned replies by path, drives the Robolectric main looper with await until some condition
 * holds, and then checks the traffic with count or finds views with find.
 */
package com.qualetro.hybridplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * A local HTTP server for each test, which hybridplayer.server points the player at: each path
 * answers its set reply (404 when none) and every request is recorded as "URI BODY".
 */
final class TestServer extends ExternalResource {
    /**
     * The handler appends from the server's own thread while the test thread reads through count,
     * hence a copy-on-write list.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Each entry is {status, content type, body} keyed by URI path alone, so the query string
     * never picks the reply, and a later reply call for the same path replaces the earlier one.
     */
    private final Map<String, String[]> replies = new ConcurrentHashMap<>();
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getRequestURI keeps the query string, so a recorded line looks like "/x?display_id=3
            // " with the body after the space.
            requests.add(exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] reply = replies.getOrDefault(exchange.getRequestURI().getPath(),
                    new String[] {"404", "text/plain", "missing"});
            byte[] body = reply[2].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply[1]);
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // This is set only after start, so the port in the URL is the one actually bound.
        System.setProperty("hybridplayer.server", url());
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void reply(String path, int status, String type, String body) {
        replies.put(path, new String[] {String.valueOf(status), type, body});
    }

    /**
     * This is a plain substring match over the whole recorded line, so count("display_id=3")
     * matches text in the query or the body alike.
     */
    long count(String part) {
        return requests.stream().filter(request -> request.contains(part)).count();
    }

    @Override
    protected void after() {
        server.stop(0);
        System.clearProperty("hybridplayer.server");
    }

    /** Runs the main looper 100 ms of its clock at a time until the condition holds, 25 s at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 250 steps of 100 ms each gives 25 s of looper time, and the 20 ms sleeps give
        // other threads real time between steps.
        for (int step = 0; step < 250 && !condition.getAsBoolean(); step++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * This is a depth-first search that checks the view itself before its children in index order,
     * returning the first match or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            T found = find(((ViewGroup) view).getChildAt(index), type);
            if (found != null) return found;
        }
        return null;
    }
}
