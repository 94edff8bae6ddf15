package com.taldenex.sdk.iot.module.transport;

/**
 * Status of the connection to the hub
 */
public enum ConnectionStatus {
    CONNECTED,
    DISCONNECTED
}
