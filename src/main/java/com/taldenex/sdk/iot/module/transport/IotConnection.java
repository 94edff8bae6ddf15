/*
 * The contract for one connection to the hub. open takes the topics to receive, messages and
 * losses go to the IotListener set on it, and getConnectionId identifies the connection in loss
 * reports.
 */
package com.taldenex.sdk.iot.module.transport;

import com.taldenex.sdk.iot.module.exception.TransportException;

import java.util.List;

/**
 * A connection to the hub
 */
public interface IotConnection {
    void setListener(IotListener listener);

    void open(List<String> topics) throws TransportException;

    void close() throws TransportException;

    void sendMessage(InnerMessage message) throws TransportException;

    String getConnectionId();
}
