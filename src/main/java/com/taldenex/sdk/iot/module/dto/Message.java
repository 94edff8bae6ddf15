package com.taldenex.sdk.iot.module.dto;

/**
 * This class is a message to or from a device
 */
public class Message {
    private String objectDeviceId;
    private Object content;

    public String getObjectDeviceId() {
        return objectDeviceId;
    }

    public void setObjectDeviceId(String objectDeviceId) {
        this.objectDeviceId = objectDeviceId;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
