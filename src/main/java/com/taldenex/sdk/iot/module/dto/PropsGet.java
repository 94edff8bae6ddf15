/*
 * A request to read the properties of one service of a device. It names the device and the service
 * and carries no values.
 */
package com.taldenex.sdk.iot.module.dto;

/**
 * This class is a properties get request
 */
public class PropsGet {
    private String objectDeviceId;
    private String serviceId;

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
}
