/*
 * Callback set for traffic addressed to sub-devices: messages, commands, property sets and gets,
 * shadow responses and events. The three methods that return a value produce the answer to a
 * request, while the three void ones only receive.
 */
package com.taldenex.sdk.iot.module;

import com.taldenex.sdk.iot.module.dto.Command;
import com.taldenex.sdk.iot.module.dto.CommandRsp;
import com.taldenex.sdk.iot.module.dto.Event;
import com.taldenex.sdk.iot.module.dto.IotResult;
import com.taldenex.sdk.iot.module.dto.Message;
import com.taldenex.sdk.iot.module.dto.PropsGet;
import com.taldenex.sdk.iot.module.dto.PropsGetRsp;
import com.taldenex.sdk.iot.module.dto.PropsSet;
import com.taldenex.sdk.iot.module.dto.ShadowGetRsp;

/**
 * Receives what is addressed to sub-devices; returned responses are sent with the same request id.
 */
public interface GatewayCallback {
    void onDeviceMessageReceived(Message message);

    CommandRsp onDeviceCommandCalled(String requestId, Command command);

    IotResult onDevicePropertiesSet(String requestId, PropsSet propsSet);

    PropsGetRsp onDevicePropertiesGet(String requestId, PropsGet propsGet);

    void onDeviceShadowReceived(String requestId, ShadowGetRsp shadowGetRsp);

    void onDeviceEventReceived(Event event);
}
