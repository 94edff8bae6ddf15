package com.taldenex.sdk.iot.module.transport;

import com.taldenex.sdk.iot.module.exception.JsonException;

/**
 * Handles the messages received on the topic it is bound to.
 */
@FunctionalInterface
public interface InnerMessageCallback {
    void onMessageReceived(InnerMessage message) throws JsonException;
}
