package com.taldenex.sdk.iot.module.transport;

/**
 * This class is a message on the hub: its topic without the request id, the payload and the request id
 */
public class InnerMessage {
    private String topic;
    private final String payload;
    private String requestId;

    public InnerMessage(String topic, String payload) {
        this(topic, payload, null);
    }

    public InnerMessage(String topic, String payload, String requestId) {
        this.topic = topic;
        this.payload = payload;
        this.requestId = requestId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getPayload() {
        return payload;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
