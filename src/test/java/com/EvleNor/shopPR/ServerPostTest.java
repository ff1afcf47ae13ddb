/*
 * Points ServerPost at a local HttpServer and checks what it writes to the "shoppr" preferences
 * for a "menuget" JSON reply and a "saloninfo" XML reply. It also checks that error statuses and
 * incomplete XML make ServerPost report false.
 */
package com.EvleNor.shopPR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

public class ServerPostTest extends ShopTestSupport {
    private HttpServer server;
    private String received;

    /** Answers every POST with the given status and body, keeping the posted form. */
    private String serve(final int status, final String body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Keeps the raw form body so the tests can see exactly what was posted.
                received = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/forApp/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static boolean post(String url, String flag) throws Exception {
        // Runs ServerPost on its executor and blocks up to 30 seconds for its Boolean result.
        // "REG-1" is the registration id it should store on success.
        return new ServerPost(url, "app=1001&os=android", "REG-1", flag, context()).execute().get(30, TimeUnit.SECONDS);
    }

    @Test
    public void menugetStoresMenuUserAndRegistration() throws Exception {
        String json = "{\"uid\":\"U000042\",\"up\":\"pw42\",\"ml\":[]}";
        assertTrue(post(serve(200, json), "menuget"));
        // The form string is posted byte for byte.
        assertEquals("app=1001&os=android", received);
        assertEquals("U000042", prefs().getString("uid", ""));
        assertEquals("pw42", prefs().getString("up", ""));
        assertEquals("REG-1", prefs().getString("registid", ""));
        // The whole reply is kept as lastjsondata, alongside uid, up and the registration id.
        assertEquals(json, prefs().getString("lastjsondata", ""));
        assertTrue(prefs().getBoolean("succeedflag", false));
    }

    @Test
    public void saloninfoStoresShopFromXml() throws Exception {
        String xml = "<?xml version=\"1.0\"?><article><lat>35.5</lat><lon>139.25</lon>"
                + "<distance>1.5</distance><shopname>ShopA</shopname></article>";
        assertTrue(post(serve(200, xml), "saloninfo"));
        // Numeric XML elements are stored as floats under the same names.
        assertEquals(35.5f, prefs().getFloat("lat", 0), 0);
        assertEquals(139.25f, prefs().getFloat("lon", 0), 0);
        assertEquals(1.5f, prefs().getFloat("distance", 0), 0);
        assertEquals("ShopA", prefs().getString("shopname", ""));
    }

    @Test
    public void errorStatusFailsAndClearsMenuFlag() throws Exception {
        prefs().edit().putBoolean("succeedflag", true).putString("registid", "OLD").commit();
        // A 500 reply to menuget returns false, clears succeedflag and blanks the stored
        // registration id.
        assertFalse(post(serve(500, "error"), "menuget"));
        assertFalse(prefs().getBoolean("succeedflag", true));
        assertEquals("", prefs().getString("registid", "x"));

        // Each serve call replaces the server field, so the previous server is stopped first. The
        // @After method stops only the last one.
        server.stop(0);
        assertFalse(post(serve(404, "<article><lat>1</lat></article>"), "saloninfo"));
        // A 404 reply stores nothing, even though its body holds a lat.
        assertFalse(prefs().contains("lat"));

        server.stop(0);
        // A 200 reply whose lat element is empty also counts as a failure.
        assertFalse(post(serve(200, "<article><lat></lat></article>"), "saloninfo"));
    }
}
