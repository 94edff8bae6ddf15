package com.taldenex.sdk.iot.module;

import com.taldenex.sdk.iot.module.transport.ConnectionStatus;

/**
 * Called when the MQTT connection to the hub is opened, lost or closed.
 */
public interface ConnectionStatusChangeCallback {
    void onConnectionStatusChanged(ConnectionStatus connectionStatus);
}
