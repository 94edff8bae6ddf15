/*
 * The answer to a properties read: the service id and a map from property name to value, for
 * example service s9 with {t=21}.
 */
package com.taldenex.sdk.iot.module.dto;

import java.util.Map;

/**
 * This class is the response to a properties get request
 */
public class PropsGetRsp {
    private String serviceId;
    private Map<String, Object> properties;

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
