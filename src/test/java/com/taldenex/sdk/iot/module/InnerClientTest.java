/*
 * Integration test of InnerClient against an MQTT broker that the Platform helper can stop and
 * start. One shared client is opened before all tests, with callbacks that write into static
 * queues. Each test publishes from the platform side and checks what the callbacks queued or what
 * the client published back. Order annotations put the opening check first and the reconnect and
 * close tests last, because those two disturb the shared connection.
 */
package com.taldenex.sdk.iot.module;

import static com.taldenex.sdk.iot.module.Platform.DEVICE_ID;
import static com.taldenex.sdk.iot.module.Platform.MODULE;
import static com.taldenex.sdk.iot.module.Platform.SYS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.taldenex.sdk.iot.module.dto.BusMessage;
import com.taldenex.sdk.iot.module.dto.Command;
import com.taldenex.sdk.iot.module.dto.CommandRsp;
import com.taldenex.sdk.iot.module.dto.Event;
import com.taldenex.sdk.iot.module.dto.IotResult;
import com.taldenex.sdk.iot.module.dto.Message;
import com.taldenex.sdk.iot.module.dto.ModuleShadow;
import com.taldenex.sdk.iot.module.dto.PropsGet;
import com.taldenex.sdk.iot.module.dto.PropsGetRsp;
import com.taldenex.sdk.iot.module.dto.PropsSet;
import com.taldenex.sdk.iot.module.dto.ServiceEvent;
import com.taldenex.sdk.iot.module.dto.ShadowGetRsp;
import com.taldenex.sdk.iot.module.exception.TransportException;
import com.taldenex.sdk.iot.module.transport.ConnectionStatus;
import com.taldenex.sdk.iot.module.transport.mqtt.MqttConnection;

import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InnerClientTest {
    private static final Platform PLATFORM = new Platform();
    /**
     * Each queue collects values pushed by callbacks. The tests poll with a timeout, so a value
     * that never arrives fails the test rather than hanging it.
     */
    private static final BlockingQueue<ConnectionStatus> STATUSES = new LinkedBlockingQueue<>();
    private static final BlockingQueue<ModuleShadow> SHADOWS = new LinkedBlockingQueue<>();
    /**
     * Shared by every plain callback and by the Gateway. clear() empties it before each test, so
     * values left over from one test don't reach the next test's assertions.
     */
    private static final BlockingQueue<Object> RECEIVED = new LinkedBlockingQueue<>();
    private static final BlockingQueue<Integer> KEEP_ALIVES = new LinkedBlockingQueue<>();
    /**
     * An unclosed JSON prefix for sub-device sub-1; tests append the remaining fields and the
     * closing brace. For example, SUB + "\"content\":\"hi\"}" gives
     * {"object_device_id":"sub-1","content":"hi"}.
     */
    private static final String SUB = "{\"object_device_id\":\"sub-1\",";
    private static InnerClient client;

    @BeforeAll
    static void open() throws Exception {
        Platform.node();
        // The platform connects before the intercept handler is added, so the first keep-alive
        // recorded belongs to the client's connection.
        PLATFORM.connect();
        Platform.node().getBroker().addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "keep-alive";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onConnect(InterceptConnectMessage message) {
                // Records the keep-alive seconds of every CONNECT the broker sees after this
                // handler is added.
                KEEP_ALIVES.add(message.getKeepAlive());
            }
        });
        client = InnerClient.createFromEnv();
        client.setConnectionStatusChangeCallback(STATUSES::add);
        client.setServiceCommandCallback("s1", (requestId, command) -> {
            RECEIVED.add(requestId + " " + command.getCommandName());
            return commandRsp(0);
        });
        client.setServiceEventCallback("s1", event -> RECEIVED.add("s1:" + event.getServiceId()));
        client.setServiceEventCallback("s2", event -> RECEIVED.add("s2:" + event.getServiceId()));
        client.setCustomizedMessageCallback((topic, payload) -> RECEIVED.add(topic + " " + payload));
        client.setBusInputCallback("in1", RECEIVED::add);
        // Sub-device traffic goes to this Gateway. It answers with codes that differ from the s1
        // callback's, so tests can tell which path handled a command.
        client.setGatewayCallback(new Gateway());
        client.open();
        // Setup returns only once the client has answered a command, which shows it receives
        // messages before any test runs.
        assertCommandAnswered();
    }

    private static void assertCommandAnswered() throws Exception {
        String command = "{\"object_device_id\":\"" + DEVICE_ID + "\",\"service_id\":\"s1\",\"command_name\":\"ping\"}";
        // publishUntil must return the text that the s1 command callback queued, "ready ping"; the
        // response is then expected on commands/response with the same request id.
        assertEquals("ready ping", PLATFORM.publishUntil(SYS + "commands/request_id=ready", command, RECEIVED));
        // Element [1] of the awaited pair is the payload. CommandRsp's null paras is left out,
        // leaving {"result_code":0}.
        assertEquals("{\"result_code\":0}", PLATFORM.await(SYS + "commands/response/request_id=ready")[1]);
    }

    private static CommandRsp commandRsp(int resultCode) {
        CommandRsp rsp = new CommandRsp();
        rsp.setResultCode(resultCode);
        return rsp;
    }

    private static Object poll() throws InterruptedException {
        // Returns null if nothing is queued within 10 s, which makes the calling assertEquals
        // fail.
        return RECEIVED.poll(10, TimeUnit.SECONDS);
    }

    @BeforeEach
    void clear() {
        RECEIVED.clear();
    }

    @Test
    @Order(1)
    void opensAndServesTheShadow() throws Exception {
        // The first status queued is the CONNECTED from the open() during setup.
        assertEquals(ConnectionStatus.CONNECTED, STATUSES.poll(10, TimeUnit.SECONDS));
        // 60 is the keep-alive, in seconds, that the client is expected to put in its CONNECT.
        assertEquals(60, KEEP_ALIVES.poll(10, TimeUnit.SECONDS));
        // The client must ask for its shadow on open, before startShadow is called.
        assertNotNull(PLATFORM.await(MODULE + "shadows/get"));
        client.startShadow(SHADOWS::add);
        ModuleShadow shadow = SHADOWS.poll(10, TimeUnit.SECONDS);
        // The shadow that reaches the callback must keep desired and reported apart: interval is
        // 30 in desired and 60 in reported.
        assertEquals(30, shadow.getDesired().get("interval"));
        assertEquals(60, shadow.getReported().get("interval"));
        // A null callback is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> client.startShadow(null));
    }

    @Test
    void commandsAreAnsweredForRegisteredServicesOnly() throws Exception {
        // c0 names a service with no callback, so it must be neither delivered nor answered.
        PLATFORM.publish(SYS + "commands/request_id=c0", "{\"service_id\":\"unknown\",\"command_name\":\"x\"}");
        PLATFORM.publish(SYS + "commands/request_id=c1", "{\"service_id\":\"s1\",\"command_name\":\"reboot\"}");
        assertEquals("c1 reboot", poll());
        // await is given the prefix shared by both possible responses. The first response seen
        // must be c1's, which shows that c0 got no response.
        assertEquals(SYS + "commands/response/request_id=c1", PLATFORM.await(SYS + "commands/response/request_id=c")[0]);
    }

    @Test
    void eventsReachTheirServicesAndGoUp() throws Exception {
        // One events/down message for the module's own device with two services must reach each
        // service's callback separately, in list order.
        PLATFORM.publish(SYS + "events/down", "{\"object_device_id\":\"" + DEVICE_ID
            + "\",\"services\":[{\"service_id\":\"s1\"},{\"service_id\":\"s2\"}]}");
        assertEquals("s1:s1", poll());
        assertEquals("s2:s2", poll());
        ServiceEvent event = new ServiceEvent();
        event.setServiceId("s1");
        event.setEventType("alarm");
        // sendServiceEvent wraps the event in an Event for DEVICE_ID with a one-element services
        // list; the null paras is left out of the JSON.
        client.sendServiceEvent(event);
        assertEquals("{\"object_device_id\":\"" + DEVICE_ID + "\",\"services\":[{\"service_id\":\"s1\",\"event_type\":\"alarm\"}]}",
            PLATFORM.await(SYS + "events/up")[1]);
    }

    @Test
    void customizedMessagesGoOutAndComeIn() throws Exception {
        client.sendCustomizedMessage("a/b", "one");
        // A leading "/" in the topic must be dropped, so both "a/b" and "/a/b" go to
        // customized/outputs/a/b.
        client.sendCustomizedMessage("/a/b", "two");
        assertEquals("one", PLATFORM.await(MODULE + "customized/outputs/a/b")[1]);
        assertEquals("two", PLATFORM.await(MODULE + "customized/outputs/a/b")[1]);
        // Only the part after customized/inputs/ is handed to the callback, so "x/y three" is
        // expected.
        PLATFORM.publish(MODULE + "customized/inputs/x/y", "three");
        assertEquals("x/y three", poll());
    }

    @Test
    void busInputDropsWhatItCannotParse() throws Exception {
        // The unparsable message must be dropped without stopping the input, so the valid message
        // that follows still arrives and is the first value queued.
        PLATFORM.publish(MODULE + "messages/inputs/in1", "not json");
        PLATFORM.publish(MODULE + "messages/inputs/in1", "{\"content\":\"hello\"}");
        assertEquals("hello", ((BusMessage) poll()).getContent());
    }

    @Test
    void subDeviceTrafficReachesTheGateway() throws Exception {
        // A message for the module's own device must not reach the gateway, so the first value
        // queued is the sub-device's "hi".
        PLATFORM.publish(SYS + "messages/down", "{\"object_device_id\":\"" + DEVICE_ID + "\",\"content\":\"own\"}");
        PLATFORM.publish(SYS + "messages/down", SUB + "\"content\":\"hi\"}");
        assertEquals("hi", poll());
        // A sub-device command goes to the Gateway, which answers 7, and not to the s1 callback,
        // which answers 0.
        PLATFORM.publish(SYS + "commands/request_id=g1", SUB + "\"command_name\":\"open\"}");
        assertEquals("g1 open", poll());
        assertEquals("{\"result_code\":7}", PLATFORM.await(SYS + "commands/response/request_id=g1")[1]);
        PLATFORM.publish(SYS + "properties/set/request_id=g2", SUB + "\"properties\":{\"on\":true}}");
        // {on=true} is the toString of the properties map parsed from the JSON.
        assertEquals("g2 {on=true}", poll());
        assertEquals("{\"result_code\":1,\"result_desc\":\"done\"}",
            PLATFORM.await(SYS + "properties/set/response/request_id=g2")[1]);
        PLATFORM.publish(SYS + "properties/get/request_id=g3", SUB + "\"service_id\":\"s9\"}");
        assertEquals("g3 s9", poll());
        assertEquals("{\"service_id\":\"s9\",\"properties\":{\"t\":21}}",
            PLATFORM.await(SYS + "properties/get/response/request_id=g3")[1]);
        // A shadow response for a sub-device reaches onDeviceShadowReceived with its request id,
        // g4.
        PLATFORM.publish(SYS + "shadow/get/response/request_id=g4", SUB + "\"desired\":{\"x\":1}}");
        assertEquals("g4 {x=1}", poll());
        PLATFORM.publish(SYS + "events/down", SUB + "\"services\":[{\"service_id\":\"s9\"}]}");
        // The Gateway queues the device id and the id of the event's first service.
        assertEquals("sub-1 s9", poll());
    }

    /**
     * The hub's certificate names localhost and 127.0.0.1, not sys-edge-apigw; a silent hub is given up
     * on after the connect timeout.
     */
    @Test
    void openRefusesAWrongHostAndASilentHub() throws Exception {
        assertThrows(TransportException.class, () -> new MqttConnection(config("ssl://sys-edge-apigw:8883"))
            .open(Collections.emptyList()));
        // Port 0 takes any free loopback port. Nothing reads from or writes to this socket, so the
        // client's handshake gets no reply.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MqttConnection connection = new MqttConnection(config("ssl://localhost:" + silent.getLocalPort()));
            // The client's connect timeout must end the attempt within 10 s, or
            // assertTimeoutPreemptively fails the test.
            assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(TransportException.class, () -> connection.open(Collections.emptyList())));
        }
    }

    private static ClientConfig config(String mqttServerURI) throws Exception {
        ClientConfig env = BaseClient.createConfigFromEnv();
        // Client id module-2 differs from the shared client's id, which is its module id, so these
        // attempts don't clash with the shared client's session.
        return new ClientConfig("module-2", env.getDeviceId(), env.getProjectId(), mqttServerURI,
            System.getenv("MODULE_SECRET"), env.getSslContext());
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void reconnectsWhenTheHubComesBack() throws Exception {
        // Older statuses are dropped, so the next poll sees only what stopping the broker causes.
        STATUSES.clear();
        Platform.node().stopBroker();
        assertEquals(ConnectionStatus.DISCONNECTED, STATUSES.poll(10, TimeUnit.SECONDS));
        Platform.node().startBroker();
        // 30 s leaves room for more than one reopen attempt at the 10 s retry interval.
        assertEquals(ConnectionStatus.CONNECTED, STATUSES.poll(30, TimeUnit.SECONDS));
        // The platform side connects again, because the broker restart dropped its connection too.
        PLATFORM.connect();
        // A command round trip confirms that the reopened connection receives messages again.
        assertCommandAnswered();
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void closeReportsDisconnected() throws Exception {
        STATUSES.clear();
        // This test runs last because it closes the client that every other test uses; close()
        // itself must report DISCONNECTED.
        client.close();
        assertEquals(ConnectionStatus.DISCONNECTED, STATUSES.poll(10, TimeUnit.SECONDS));
    }

    /**
     * Each method queues what it received in a form the tests compare as text, and returns values
     * that differ from the s1 callback's.
     */
    static class Gateway implements GatewayCallback {
        @Override
        public void onDeviceMessageReceived(Message message) {
            RECEIVED.add(message.getContent());
        }

        @Override
        public CommandRsp onDeviceCommandCalled(String requestId, Command command) {
            RECEIVED.add(requestId + " " + command.getCommandName());
            return commandRsp(7);
        }

        @Override
        public IotResult onDevicePropertiesSet(String requestId, PropsSet propsSet) {
            RECEIVED.add(requestId + " " + propsSet.getProperties());
            IotResult result = new IotResult();
            result.setResultCode(1);
            result.setResultDesc("done");
            return result;
        }

        @Override
        public PropsGetRsp onDevicePropertiesGet(String requestId, PropsGet propsGet) {
            RECEIVED.add(requestId + " " + propsGet.getServiceId());
            PropsGetRsp rsp = new PropsGetRsp();
            rsp.setServiceId(propsGet.getServiceId());
            rsp.setProperties(Collections.singletonMap("t", 21));
            return rsp;
        }

        @Override
        public void onDeviceShadowReceived(String requestId, ShadowGetRsp shadow) {
            RECEIVED.add(requestId + " " + shadow.getDesired());
        }

        @Override
        public void onDeviceEventReceived(Event event) {
            // Only the first service of the event is queued.
            RECEIVED.add(event.getObjectDeviceId() + " " + event.getServices().get(0).getServiceId());
        }
    }
}
