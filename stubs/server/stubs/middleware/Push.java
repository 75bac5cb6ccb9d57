/*
 * Stand-in for the operator's middleware (a server that can't be had here): the push-message
 * channel. A client holds a long streaming GET open on its channel (its access token); each
 * message goes out as one chunk holding a JSON array, a ping as "%p%". Messages for a channel
 * with no open stream wait until it connects. State in memory.
 */
package stubs.middleware;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Push {

    private final Map<String, HttpExchange> open = new HashMap<>();
    private final Map<String, List<String>> waiting = new HashMap<>();
    private final long pingMillis;
    private volatile boolean stopped;

    Push(long pingMillis) {
        this.pingMillis = pingMillis;
    }

    /** Serves one streaming GET on the caller's thread until the client goes or is taken over. */
    void stream(HttpExchange exchange, String channel, boolean takeover) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        List<String> pending;
        synchronized (this) {
            HttpExchange previous = open.get(channel);
            if (previous != null) {
                if (!takeover) {
                    exchange.sendResponseHeaders(409, -1);
                    exchange.close();
                    return;
                }
                previous.close();
            }
            exchange.sendResponseHeaders(200, 0);
            open.put(channel, exchange);
            notifyAll();
            pending = waiting.remove(channel);
        }
        try {
            if (pending != null) {
                for (String message : pending) {
                    write(exchange, message);
                }
            }
            while (!stopped) {
                synchronized (this) {
                    if (open.get(channel) != exchange) {
                        return;
                    }
                    wait(pingMillis);
                    if (open.get(channel) != exchange) {
                        return;
                    }
                }
                write(exchange, "%p%");
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        } finally {
            synchronized (this) {
                if (open.get(channel) == exchange) {
                    open.remove(channel);
                }
            }
            exchange.close();
        }
    }

    /** Sends a message (a JSON array of messages) to a channel, or keeps it until the channel connects. */
    void send(String channel, String jsonArray) {
        HttpExchange exchange;
        synchronized (this) {
            exchange = open.get(channel);
            if (exchange == null) {
                waiting.computeIfAbsent(channel, k -> new ArrayList<>()).add(jsonArray);
                return;
            }
        }
        try {
            write(exchange, jsonArray);
        } catch (IOException e) {
            synchronized (this) {
                open.remove(channel);
                waiting.computeIfAbsent(channel, k -> new ArrayList<>()).add(jsonArray);
            }
        }
    }

    synchronized boolean isOpen(String channel) {
        return open.containsKey(channel);
    }

    synchronized void stop() {
        stopped = true;
        for (HttpExchange e : open.values()) {
            e.close();
        }
        open.clear();
        notifyAll();
    }

    private static void write(HttpExchange exchange, String text) throws IOException {
        OutputStream out = exchange.getResponseBody();
        synchronized (exchange) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
