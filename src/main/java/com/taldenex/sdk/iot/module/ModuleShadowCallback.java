/*
 * Callback that InnerClient.startShadow invokes with each module shadow parsed from notifications.
 */
package com.taldenex.sdk.iot.module;

import com.taldenex.sdk.iot.module.dto.ModuleShadow;

public interface ModuleShadowCallback {
    /**
     * 影子变更通知回调
     * @param shadow 模块影子
     */
    void onShadowReceived(ModuleShadow shadow);
}
