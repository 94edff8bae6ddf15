/*
 * The shadow returned for a device, as desired and reported maps of property values. It is tagged
 * with the device id so a gateway can tell which sub-device it belongs to.
 */
package com.taldenex.sdk.iot.module.dto;

import java.util.Map;

/**
 * This class is the shadow of a device
 */
public class ShadowGetRsp {
    private String objectDeviceId;
    private Map<String, Object> desired;
    private Map<String, Object> reported;

    public String getObjectDeviceId() {
        return objectDeviceId;
    }

    public void setObjectDeviceId(String objectDeviceId) {
        this.objectDeviceId = objectDeviceId;
    }

    public Map<String, Object> getDesired() {
        return desired;
    }

    public void setDesired(Map<String, Object> desired) {
        this.desired = desired;
    }

    public Map<String, Object> getReported() {
        return reported;
    }

    public void setReported(Map<String, Object> reported) {
        this.reported = reported;
    }
}
