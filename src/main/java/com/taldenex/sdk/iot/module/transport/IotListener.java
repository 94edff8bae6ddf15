/*
 * Receives what an IotConnection delivers: each incoming message, and a loss of the connection
 * together with its cause, whose retryable flag decides whether IotTransport reopens.
 */
package com.taldenex.sdk.iot.module.transport;

import com.taldenex.sdk.iot.module.exception.TransportException;

/**
 * Listener of an IotConnection
 */
public interface IotListener {
    void onMessageReceived(InnerMessage message);

    void onConnectionLost(String connectionId, TransportException cause);
}
