/*
 * Handles each service event InnerClient routes by serviceId to the module's own device.
 */
package com.taldenex.sdk.iot.module;

import com.taldenex.sdk.iot.module.dto.ServiceEvent;

public interface ServiceEventCallback {
    /**
     * 服务事件回调
     * @param serviceEvent 服务事件
     */
    void onServiceEventReceived(ServiceEvent serviceEvent);
}
