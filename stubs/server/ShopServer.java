// Stand-in for the shop's app server (shop-api.example), which can't be had here: a small working
// replacement that answers the app's menu request from menu.json beside it and serves the menu
// images in img/. It listens on 127.0.0.1:443 with the self-signed certificate the build makes.
// Run: java stubs/server/ShopServer.java DATA_DIR KEYSTORE PASSWORD
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {
    private static final Map<String, String> users = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static Path dataDir;

    public static void main(String[] args) throws Exception {
        dataDir = Paths.get(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/forApp/getBase.aspx", ShopServer::getBase);
        server.createContext("/img/", ShopServer::image);
        server.start();
        System.out.println("shop server listening on 127.0.0.1:443");
    }

    /** The menu for a user: a blank userID is given a new id and password; a known one keeps its own. */
    private static void getBase(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String uid = form.getOrDefault("userID", "");
        String up = form.getOrDefault("userPass", "");
        synchronized (users) {
            if (uid.isEmpty()) {
                uid = String.format("U%06d", users.size() + 1);
                up = Long.toHexString(random.nextLong());
                users.put(uid, up);
            } else if (!up.equals(users.get(uid))) {
                send(exchange, 403, "text/plain", "unknown user".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        String menu = new String(Files.readAllBytes(dataDir.resolve("menu.json")), StandardCharsets.UTF_8).trim();
        String json = String.format("{\"uid\":\"%s\",\"up\":\"%s\",%s", uid, up, menu.substring(1));
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void image(HttpExchange exchange) throws IOException {
        Path file = dataDir.resolve("img").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
        if (Files.isRegularFile(file)) {
            send(exchange, 200, "image/png", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
