/*
 * Stand-in for the game's purchase-verification server (a game's server, not rebuilt here): a
 * small HTTP server on 127.0.0.1 at a free port. A POST of signature, response, func=google and
 * package answers "success" when the signature of "response" checks against the public key the
 * server was started with, else "fail".
 */
package com.velverel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks the signature with SHA1withRSA and always replies with status 200, even for "fail". The
 * context "/" catches every request, whatever its path. The port is picked when binding port 0, so
 * read it back through getUrl().
 */
public class VerifyServer {
    private final HttpServer server;
    private final PublicKey key;

    public VerifyServer(String base64PublicKey) throws Exception {
        key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                byte[] answer = ("POST".equals(exchange.getRequestMethod()) && verified(form(body)) ? "success" : "fail")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/verify";
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private boolean verified(Map<String, String> form) {
        if (!"google".equals(form.get("func")) || form.get("response") == null || form.get("signature") == null) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(form.get("response").getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getDecoder().decode(form.get("signature")));
        } catch (Exception e) {
            return false;
        }
    }
}
