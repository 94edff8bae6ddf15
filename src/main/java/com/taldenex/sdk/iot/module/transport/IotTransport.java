/*
 * Wraps one MQTT connection for a module. Each received message is routed by topic to the
 * InnerMessageCallback registered for it, and status changes go to a single
 * ConnectionStatusChangeCallback. A retryable loss starts a background thread that reopens with
 * the same topic list. open, close and each reopen attempt are serialized on the instance lock,
 * and the volatile closed flag lets a pending reopen see that close() was called.
 */
package com.taldenex.sdk.iot.module.transport;

import com.taldenex.sdk.iot.module.ClientConfig;
import com.taldenex.sdk.iot.module.ConnectionStatusChangeCallback;
import com.taldenex.sdk.iot.module.exception.TransportException;
import com.taldenex.sdk.iot.module.transport.mqtt.MqttConnection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQTT transport: owns one MqttConnection, routes received messages to the handler bound to their
 * topic, and opens the connection again when it is lost.
 */
public class IotTransport implements IotListener {
    private static final Logger LOG = LoggerFactory.getLogger(IotTransport.class);

    /**
     * Retry delay in milliseconds: 1000 * 10 = 10 000 ms, so reopen tries about every 10 s.
     */
    private static final long RETRY_INTERVAL = 1000 * 10;

    private final IotConnection connection;
    /**
     * Set at construction and reused by every open and reopen, so the same topics are requested
     * after a reconnect.
     */
    private final List<String> topics;
    /**
     * A ConcurrentHashMap lets setMessageCallback run while onMessageReceived reads or iterates
     * the map.
     */
    private final Map<String, InnerMessageCallback> messageCallbacks = new ConcurrentHashMap<>();
    private ConnectionStatusChangeCallback connectionStatusChangeCallback;
    private volatile boolean closed;

    public IotTransport(ClientConfig config, List<String> topics) {
        this.topics = topics;
        this.connection = new MqttConnection(config);
        // The transport is its own listener, so the connection's messages and losses come back
        // into this class.
        connection.setListener(this);
    }

    public void setConnectionStatusChangeCallback(ConnectionStatusChangeCallback callback) {
        this.connectionStatusChangeCallback = callback;
    }

    public void setMessageCallback(String topic, InnerMessageCallback callback) {
        messageCallbacks.put(topic, callback);
    }

    public synchronized void open() throws TransportException {
        // Cleared before opening, so a loss after a close() followed by a new open() can reopen
        // again.
        closed = false;
        connection.open(topics);
        reportStatus(ConnectionStatus.CONNECTED);
    }

    public synchronized void close() throws TransportException {
        // Set before closing, so a reopen thread waiting for the lock sees it and stops instead of
        // reopening.
        closed = true;
        connection.close();
        reportStatus(ConnectionStatus.DISCONNECTED);
    }

    public void sendMessage(InnerMessage message) {
        try {
            connection.sendMessage(message);
        } catch (TransportException e) {
            LOG.error("Send message to {} fail, error = {}", message.getTopic(), e.getMessage());
        }
    }

    /**
     * The handler of the exact topic, else the one whose topic followed by "/" starts it.
     */
    @Override
    public void onMessageReceived(InnerMessage message) {
        // Exact match first; for example, a handler bound to "a/b" gets topic "a/b" here.
        InnerMessageCallback callback = messageCallbacks.get(message.getTopic());
        if (callback == null) {
            for (Map.Entry<String, InnerMessageCallback> entry : messageCallbacks.entrySet()) {
                // The added "/" stops a key from matching part of a segment: key "a/b" matches
                // "a/b/c" but not "a/bc". When several keys match, the first one in the map's
                // unspecified iteration order wins.
                if (message.getTopic().startsWith(entry.getKey() + "/")) {
                    callback = entry.getValue();
                    break;
                }
            }
        }
        if (callback == null) {
            LOG.warn("No callback for topic {}", message.getTopic());
            return;
        }
        try {
            callback.onMessageReceived(message);
        } catch (Exception e) {
            LOG.error("Handle message of {} fail, error = {}", message.getTopic(), e.getMessage());
        }
    }

    @Override
    public void onConnectionLost(String connectionId, TransportException cause) {
        LOG.error("Connection {} lost, error = {}", connectionId, cause.getMessage());
        // DISCONNECTED is reported for every loss, retryable or not.
        reportStatus(ConnectionStatus.DISCONNECTED);
        if (cause.isRetryable()) {
            // Reopening runs on a new thread, so this callback returns at once instead of waiting
            // through the retries.
            new Thread(this::reopen, "iot-transport-reopen").start();
        }
    }

    /**
     * Opens again every 10 s until it succeeds or close() is called.
     */
    private void reopen() {
        while (true) {
            // Holding the lock during the attempt keeps close() from running in the middle of it.
            // The closed check sits inside the lock so it sees a close() that finished first.
            synchronized (this) {
                if (closed) {
                    return;
                }
                try {
                    connection.open(topics);
                    reportStatus(ConnectionStatus.CONNECTED);
                    return;
                } catch (TransportException e) {
                    LOG.error("Reopen mqtt connection fail, error = {}", e.getMessage());
                }
            }
            try {
                // The sleep is outside the lock, so close() is not held up for as long as 10 s.
                Thread.sleep(RETRY_INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt ends the retries.
                return;
            }
        }
    }

    private void reportStatus(ConnectionStatus status) {
        if (connectionStatusChangeCallback != null) {
            connectionStatusChangeCallback.onConnectionStatusChanged(status);
        }
    }
}
