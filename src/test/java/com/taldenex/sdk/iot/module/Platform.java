package com.taldenex.sdk.iot.module;

import com.taldenex.sdk.iot.stubs.EdgeNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Test helper: starts the edge node stand-in once per run, and acts as the platform on the hub with
 * a plain paho client that keeps what it receives.
 */
class Platform implements MqttCallback {
    static final String MODULE_ID = System.getenv("MODULE_ID");
    static final String DEVICE_ID = System.getenv("DEVICE_ID");
    static final String SYS = "$oc/modules/" + MODULE_ID + "/sys/";
    static final String MODULE = "/modules/" + MODULE_ID + "/";

    private static EdgeNode node;
    private List<String[]> received;
    private MqttClient client;

    /**
     * Synchronized and static, so callers from any test share one node. It is never stopped here
     * and runs for the life of the JVM.
     */
    static synchronized EdgeNode node() throws IOException {
        if (node == null) {
            node = new EdgeNode();
            node.start();
        }
        return node;
    }

    void connect() throws Exception {
        // A new list on each connect drops messages from any earlier connection.
        received = new ArrayList<>();
        ClientConfig config = BaseClient.createConfigFromEnv();
        client = new MqttClient("ssl://localhost:8883", "platform", new MemoryPersistence());
        // The callback is set before connecting and subscribing, so no delivery happens without
        // it.
        client.setCallback(this);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(config.getSslContext().getSocketFactory());
        options.setUserName("platform");
        options.setPassword(config.hmacHex("platform").toCharArray());
        client.connect(options);
        // SYS starts with "$", and under MQTT rules a filter beginning with a wildcard does not
        // match such topics, so each prefix gets its own filter.
        client.subscribe(new String[] {SYS + "#", MODULE + "#"});
    }

    void publish(String topic, String payload) throws Exception {
        // The message is sent at QoS 0 and not retained, so anything sent before the module
        // subscribes is simply lost.
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 0, false);
    }

    /**
     * Publishes until the module's first answer reaches the queue: the module's subscribes are not
     * awaited when it opens.
     */
    <T> T publishUntil(String topic, String payload, BlockingQueue<T> queue) throws Exception {
        // Up to 20 tries of 500 ms each, about 10 s in all; the method returns null if the queue
        // stays empty.
        for (int i = 0; i < 20; i++) {
            publish(topic, payload);
            T item = queue.poll(500, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * Takes the first message received on a topic starting with the prefix, waiting up to 10 s.
     */
    String[] await(String topicPrefix) throws InterruptedException {
        // The deadline is fixed once, and the remaining time is recomputed after each wake-up, so
        // unrelated messages do not extend the total wait.
        long end = System.currentTimeMillis() + 10000;
        synchronized (this) {
            for (long left = 10000; left > 0; left = end - System.currentTimeMillis()) {
                for (Iterator<String[]> it = received.iterator(); it.hasNext(); ) {
                    String[] message = it.next();
                    if (message[0].startsWith(topicPrefix)) {
                        // Removing the match returns each message at most once. Other messages
                        // with the same prefix stay in arrival order for later calls.
                        it.remove();
                        return message;
                    }
                }
                // Waiting releases the monitor so messageArrived can add to the list. Its
                // notifyAll wakes this loop to rescan.
                wait(left);
            }
        }
        // Reached only when 10 s pass with no matching message.
        return null;
    }

    @Override
    public synchronized void messageArrived(String topic, MqttMessage message) {
        // Each entry is a topic and its payload decoded as UTF-8.
        received.add(new String[] {topic, new String(message.getPayload(), StandardCharsets.UTF_8)});
        notifyAll();
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
