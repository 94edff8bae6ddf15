/*
 * STAND-IN, for tests and the README's run only: a small edge node on this machine. The hub's
 * broker is the real Moquette broker (TLS only, 127.0.0.1:8883, key in stubs/hub.p12), with the
 * hub's shadow service as an intercept handler; the edge API gateway is a small HTTP server on
 * 127.0.0.1:8900. Both check the HMAC of MODULE_SECRET as the SDK signs it.
 */
package com.taldenex.sdk.iot.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Runs a TLS MQTT broker that accepts a client only when its password equals the hex HMAC-SHA-256
 * of its client id under MODULE_SECRET, plus an HTTP server that requires an Authorization header
 * whose semicolon-separated items give Algorithm HMAC_SHA_256, an AK, and a Signature matching the
 * HMAC of SignedTime. Call start before stop, because stop uses the broker and gateway that start
 * creates. Configs read from stubs/configs.json are returned by a sync GET and removed by id on
 * batch confirm. Other requests use a path-keyed document store, answering 404 when an entry is
 * missing. A publish to a module's shadow get topic is answered with the shadow file on that
 * module's notify topic.
 */
public class EdgeNode {
    private static final String KEY_STORE_PASSWORD = "edgenode";
    private static final Pattern SHADOW_GET = Pattern.compile("/modules/([^/]+)/shadows/get");

    private final String moduleSecret = System.getenv("MODULE_SECRET");
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, byte[]> documents = new ConcurrentHashMap<>();
    private final Map<String, JsonNode> configs = Collections.synchronizedMap(new LinkedHashMap<>());
    private Server broker;
    private HttpServer gateway;

    public static void main(String[] args) throws IOException {
        new EdgeNode().start();
        System.out.println("Edge node stand-in: hub on ssl://localhost:8883, gateway on http://127.0.0.1:8900");
    }

    public void start() throws IOException {
        startBroker();
        for (JsonNode config : mapper.readTree(new File("stubs/configs.json"))) {
            configs.put(config.path("id").asText(), config);
        }
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 8900), 0);
        gateway.createContext("/", this::handle);
        gateway.start();
    }

    public void stop() {
        stopBroker();
        gateway.stop(0);
    }

    public void startBroker() throws IOException {
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", "disabled");
        props.setProperty("ssl_port", "8883");
        props.setProperty("jks_path", "stubs/hub.p12");
        props.setProperty("key_store_type", "pkcs12");
        props.setProperty("key_store_password", KEY_STORE_PASSWORD);
        props.setProperty("key_manager_password", KEY_STORE_PASSWORD);
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("allow_anonymous", "false");
        byte[] shadow = Files.readAllBytes(new File("stubs/shadow.json").toPath());
        broker = new Server();
        broker.startServer(new MemoryConfig(props), Collections.singletonList(new ShadowService(shadow)), null,
            (clientId, userName, password) -> password != null
                && hmacHex(clientId).equals(new String(password, StandardCharsets.UTF_8)), null);
    }

    public Server getBroker() {
        return broker;
    }

    public void stopBroker() {
        broker.stopServer();
    }

    private String hmacHex(String data) {
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, moduleSecret).hmacHex(data);
    }

    private boolean authorized(String authorization) {
        if (authorization == null) {
            return false;
        }
        Map<String, String> items = new HashMap<>();
        for (String item : authorization.split(";")) {
            String[] pair = item.split("=", 2);
            items.put(pair[0], pair.length == 2 ? pair[1] : null);
        }
        String signedTime = items.get("SignedTime");
        return "HMAC_SHA_256".equals(items.get("Algorithm")) && items.get("AK") != null && signedTime != null
            && hmacHex(signedTime).equals(items.get("Signature"));
    }

    /**
     * Config sync and confirm; any other path is a document store.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange);
        byte[] answer;
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            respond(exchange, 401, "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if ("GET".equals(method) && path.endsWith("/configs") && "sync=true".equals(exchange.getRequestURI().getQuery())) {
            synchronized (configs) {
                answer = mapper.writeValueAsBytes(Collections.singletonMap("configs", configs.values()));
            }
        } else if ("POST".equals(method) && path.endsWith("/configs/batch-confirm")) {
            for (JsonNode config : mapper.readTree(body).path("configs")) {
                configs.remove(config.path("id").asText());
            }
            answer = "{}".getBytes(StandardCharsets.UTF_8);
        } else if ("GET".equals(method)) {
            answer = documents.get(path);
        } else if ("DELETE".equals(method)) {
            answer = documents.remove(path);
        } else {
            documents.put(path, body);
            answer = body;
        }
        respond(exchange, answer == null ? 404 : 200, answer == null ? new byte[0] : answer);
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * The hub's shadow service: answers a module's shadow get with the shadow on its notify topic.
     */
    private class ShadowService extends AbstractInterceptHandler {
        private final byte[] shadow;

        ShadowService(byte[] shadow) {
            this.shadow = shadow;
        }

        @Override
        public String getID() {
            return "shadow-service";
        }

        @Override
        public void onSessionLoopError(Throwable error) {
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            Matcher matcher = SHADOW_GET.matcher(msg.getTopicName());
            if (matcher.matches()) {
                broker.internalPublish(MqttMessageBuilders.publish()
                    .topicName("/modules/" + matcher.group(1) + "/shadows/notify")
                    .qos(MqttQoS.AT_MOST_ONCE).retained(false)
                    .payload(Unpooled.copiedBuffer(shadow)).build(), "shadow-service");
            }
            super.onPublish(msg);
        }
    }
}
