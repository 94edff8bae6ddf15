package com.taldenex.sdk.iot.module;

import com.taldenex.sdk.iot.module.dto.Command;
import com.taldenex.sdk.iot.module.dto.CommandRsp;

/**
 * The returned response is sent on the command response topic with the same request id.
 */
public interface ServiceCommandCallback {
    /**
     * 服务命令回调
     * @param requestId 请求ID
     * @param command 命令
     * @return 命令响应
     */
    CommandRsp onCommandCalled(String requestId, Command command);
}
