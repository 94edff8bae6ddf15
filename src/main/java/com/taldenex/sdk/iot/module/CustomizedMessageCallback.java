package com.taldenex.sdk.iot.module;

/**
 * Called with each customized input message; topic is the part after "customized/inputs/".
 */
public interface CustomizedMessageCallback {
    void onCustomizedMessage(String topic, String payload);
}
