package com.taldenex.sdk.iot.module;

import com.taldenex.sdk.iot.module.dto.BusMessage;

/**
 * Called with each message on the bus input it is bound to.
 */
public interface BusMessageCallback {
    void onMessageReceived(BusMessage busMessage);
}
