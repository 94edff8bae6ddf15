/*
 * A request to write properties of one service on a named device.
 */
package com.taldenex.sdk.iot.module.dto;

import java.util.Map;

/**
 * This class is a properties set request
 */
public class PropsSet {
    private String objectDeviceId;
    private String serviceId;
    /**
     * Maps property names to the values to set. A JSON payload such as {"on":true} arrives as a
     * map whose toString is {on=true}.
     */
    private Map<String, Object> properties;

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

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
