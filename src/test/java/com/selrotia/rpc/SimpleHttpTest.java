/*
 * Runs a local JDK HTTP server to check SimpleHttp's one-shot requests. The handler answers /echo
 * by echoing the method, the Authorization header and the body. It redirects /moved to /echo with
 * a 302 and answers every other path with 429 and a JSON message. Each result therefore shows
 * exactly what was sent and how errors surface.
 */
package com.selrotia.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SimpleHttpTest {
    private HttpServer server;
    private String base;

    @Before public void start() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = path.equals("/echo") ? 200 : path.equals("/moved") ? 302 : 429;
            // The handler reads base when a request arrives, which is after start has assigned it.
            if (status == 302) exchange.getResponseHeaders().add("Location", base + "/echo");
            byte[] reply = (status == 429 ? "{\"message\":\"slow down\"}"
                    : exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After public void stop() { server.stop(0); }

    @Test public void returnsBodiesAndRaisesStatusAndBody() throws Exception {
        // Token t is sent as Bearer t; with a null token no header is sent, so getFirst yields
        // null and the GET body is empty.
        assertEquals("POST Bearer t {\"a\":1}", SimpleHttp.postJsonOnce(base + "/echo", "{\"a\":1}", 5_000, "t"));
        assertEquals("GET null ", SimpleHttp.getOnce(base + "/echo", 5_000, null));
        SimpleHttp.HttpException error = assertThrows(SimpleHttp.HttpException.class,
                () -> SimpleHttp.getOnce(base + "/busy", 5_000, null));
        assertEquals(429, error.status);
        assertEquals("{\"message\":\"slow down\"}", error.body);
        // requestNoRedirect reports the 302 as an HttpException instead of following Location to
        // /echo.
        assertEquals(302, assertThrows(SimpleHttp.HttpException.class,
                () -> SimpleHttp.requestNoRedirect("POST", base + "/moved", "{}", 5_000, null)).status);
    }
}
