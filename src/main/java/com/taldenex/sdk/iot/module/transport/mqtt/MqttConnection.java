/*
 * Keeps one MQTT session over TLS and converts between MQTT messages and InnerMessage. The
 * listener should be set before open: open registers this object as the Paho callback, and
 * arriving messages and connection loss are passed straight to the listener. open connects
 * synchronously, logging in with the module id and an HMAC of the client id, then subscribes each
 * topic at QoS 0. Outgoing topics get the request id appended, and incoming topics have it split
 * off again. Failures become TransportException, marked retryable except for protocol, client id
 * or authorization errors.
 */
package com.taldenex.sdk.iot.module.transport.mqtt;

import com.taldenex.sdk.iot.module.ClientConfig;
import com.taldenex.sdk.iot.module.exception.CryptException;
import com.taldenex.sdk.iot.module.exception.TransportException;
import com.taldenex.sdk.iot.module.transport.InnerMessage;
import com.taldenex.sdk.iot.module.transport.IotConnection;
import com.taldenex.sdk.iot.module.transport.IotListener;
import com.taldenex.sdk.iot.utils.ExceptionUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is mqtt connection
 */
public class MqttConnection implements IotConnection, MqttCallback {
    private static final Logger LOG = LoggerFactory.getLogger(MqttConnection.class);

    /**
     * 请求ID标识
     */
    private static final String REQUEST_ID = "/request_id=";

    /**
     * 默认MQTT连接超时时间(秒)
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 1;

    /**
     * 默认MQTT消息Qos值(0 - QoS 0：消息仅发送一次。 1 - QoS 1：消息至少下发一次。)
     */
    private static final int DEFAULT_QOS = 0;

    /**
     * 默认MQTT心跳间隔时间(秒)
     */
    private static final int DEFAULT_KEEP_ALIVE_TIME = 60;

    /**
     * 服务端能够接受的最大mqtt报文个数
     */
    public static final int MAX_INFLIGHT = 2000;

    private MqttAsyncClient client;
    private IotListener listener;
    /**
     * Replaced by a new random UUID on every setListener call and handed to the listener on
     * connection loss, so the listener can tell which connection dropped.
     */
    private String connectionId;
    private ClientConfig config;

    /**
     * Constructor
     *
     * @param config client config
     */
    public MqttConnection(ClientConfig config) {
        this.config = config;
    }

    @Override
    public void setListener(IotListener listener) {
        this.listener = listener;
        this.connectionId = UUID.randomUUID().toString();
    }

    @Override
    public void open(List<String> topics) throws TransportException {
        try {
            // The client id is both the MQTT client id and the input to the HMAC password.
            String clientId = config.getClientId();

            // create client
            client = new MqttAsyncClient(config.getMqttServerURI(), clientId, new MemoryPersistence());
            // Set before connecting so that no message or connection-loss callback is missed.
            client.setCallback(this);

            // create connect options
            MqttConnectOptions options = new MqttConnectOptions();
            // With a clean session the broker keeps no subscriptions between connects, which is
            // why open subscribes every topic again each time.
            options.setCleanSession(true);
            options.setKeepAliveInterval(DEFAULT_KEEP_ALIVE_TIME);
            options.setConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT);
            // Automatic reconnect is off, so a dropped link is only reported through
            // connectionLost, and a new session needs another open.
            options.setAutomaticReconnect(false);
            options.setHttpsHostnameVerificationEnabled(true);
            options.setMaxInflight(MAX_INFLIGHT);
            options.setSocketFactory(config.getSslContext().getSocketFactory());
            options.setUserName(config.getModuleId());
            // The password is the hex HMAC of the client id; a failure here raises CryptException,
            // which is caught below.
            options.setPassword(config.hmacHex(clientId).toCharArray());

            LOG.debug("To connect mqtt server {}", config.getMqttServerURI());
            IMqttToken token = client.connect(options);
            // Blocks until the connect succeeds or fails; on failure it throws MqttException and
            // no topic is subscribed.
            token.waitForCompletion();

            // Subscribe tokens are not awaited, so open can return before the broker has confirmed
            // the subscriptions.
            for (String topic : topics) {
                // 订阅MQTT主题
                client.subscribe(topic, DEFAULT_QOS);
                LOG.debug("Subscribe topic {}", topic);
            }
        } catch (MqttException | CryptException e) {
            LOG.error("Open MQTT connection fail, error = {}", e.getMessage());
            throw convertException(e);
        }
    }

    /**
     * 将异常转换
     *
     * @param e 捕获的异常
     * @return 转换后的异常
     */
    private TransportException convertException(Throwable e) {
        // The logged trace is shortened to at most 15 stack frames.
        LOG.error("MqttConnection occur exception, {}",
            ExceptionUtil.getBriefExceptionStackTrace(e));
        TransportException transportException = new TransportException(e.getMessage(), e);
        if (e instanceof MqttException) {
            MqttException mqttException = (MqttException) e;
            LOG.error("MqttException, reasonCode = {}, message = {}", mqttException.getReasonCode(),
                mqttException.getMessage());
            // For example, a wrong password gives REASON_CODE_FAILED_AUTHENTICATION and stays
            // non-retryable, while a timeout or broken socket falls to default and is retryable;
            // non-MQTT exceptions such as CryptException are never marked retryable here.
            switch (mqttException.getReasonCode()) {
                // 不是可重试异常
                case MqttException.REASON_CODE_INVALID_PROTOCOL_VERSION:
                case MqttException.REASON_CODE_INVALID_CLIENT_ID:
                case MqttException.REASON_CODE_FAILED_AUTHENTICATION:
                case MqttException.REASON_CODE_NOT_AUTHORIZED:
                    break;
                default:
                    transportException.setRetryable(true);
                    break;
            }
        }
        return transportException;
    }

    /**
     * 将MQTT protocol定义的MqttMessage转为InnerMessage
     *
     * @param topic        topic
     * @param mqttMessage: MQTT消息内容
     * @return InnerMessage
     */
    private InnerMessage convertMessage(String topic, MqttMessage mqttMessage) {
        InnerMessage message = new InnerMessage(topic, new String(mqttMessage.getPayload(), StandardCharsets.UTF_8));
        // A null or empty topic yields null, and messageArrived then drops the message.
        if (topic == null || topic.isEmpty()) {
            return null;
        }
        int pos = topic.indexOf(REQUEST_ID);
        // Example: "a/b/request_id=42" gives topic "a/b" and request id "42"; the marker must not
        // be at index 0, so a topic that starts with it is kept whole with no request id.
        if (pos > 0) {
            message.setTopic(topic.substring(0, pos));
            message.setRequestId(topic.substring(pos + REQUEST_ID.length()));
        }
        return message;
    }

    @Override
    public void close() throws TransportException {
        try {
            // Disconnect runs only while connected and is awaited before close frees the client's
            // resources.
            if (client.isConnected()) {
                client.disconnect().waitForCompletion();
            }
            client.close();
            LOG.error("Close MQTT connection success");
        } catch (MqttException e) {
            LOG.error("Close MQTT connection fail, error = {}", e.getMessage());
            throw convertException(e);
        }
    }

    @Override
    public void sendMessage(InnerMessage message) throws TransportException {
        try {
            // 报文不完整
            if (message.getTopic() == null || message.getPayload() == null) {
                LOG.error("Invalid mqtt message, topic or payload is null");
                return;
            }

            // 将请求ID追加到报文topic末尾
            String topic = message.getTopic();
            if (message.getRequestId() != null) {
                // Mirrors convertMessage: topic "x" with request id "7" is published on
                // "x/request_id=7".
                topic = topic + REQUEST_ID + message.getRequestId();
            }
            // The message keeps MqttMessage's default QoS rather than DEFAULT_QOS, and the publish
            // token is not awaited.
            client.publish(topic, new MqttMessage(message.getPayload().getBytes(StandardCharsets.UTF_8)));
        } catch (Throwable e) {
            throw convertException(e);
        }
    }

    @Override
    public String getConnectionId() {
        return connectionId;
    }

    @Override
    public void connectionLost(Throwable throwable) {
        listener.onConnectionLost(connectionId, convertException(throwable));
    }

    /**
     * Delivery acknowledgements are ignored.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
    }

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        InnerMessage innerMessage = convertMessage(topic, mqttMessage);
        if (innerMessage != null) {
            listener.onMessageReceived(innerMessage);
        }
    }
}
