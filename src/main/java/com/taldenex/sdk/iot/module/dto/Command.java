/*
 * A command addressed to one service of a device, identified by objectDeviceId and serviceId,
 * carrying its name and free-form parameters.
 */
package com.taldenex.sdk.iot.module.dto;

import java.util.Map;

/**
 * This class is a command to a service of a device
 */
public class Command {
    /**
     * In the JSON this field is object_device_id, through snake_case naming.
     */
    private String objectDeviceId;
    private String serviceId;
    private String commandName;
    private Map<String, Object> paras;

    public String getObjectDeviceId() {
        return objectDeviceId;
    }

    public void setObjectDeviceId(String objectDeviceId) {
        this.objectDeviceId = objectDeviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public Map<String, Object> getParas() {
        return paras;
    }

    public void setParas(Map<String, Object> paras) {
        this.paras = paras;
    }
}
