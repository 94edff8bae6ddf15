package com.taldenex.sdk.iot.module.dto;

/**
 * This class is a message on a bus input
 */
public class BusMessage {
    private Object content;

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
