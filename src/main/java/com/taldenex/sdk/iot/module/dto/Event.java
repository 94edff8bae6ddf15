/*
 * The event of one device, carrying a list of service events. The two-argument constructor covers
 * the case of a single service.
 */
package com.taldenex.sdk.iot.module.dto;

import java.util.Collections;
import java.util.List;

/**
 * This class is an event of a device, with its service events
 */
public class Event {
    private String objectDeviceId;
    private List<ServiceEvent> services;

    public Event() {
    }

    public Event(String objectDeviceId, ServiceEvent service) {
        this.objectDeviceId = objectDeviceId;
        // singletonList is immutable, so adding to this list throws UnsupportedOperationException;
        // setServices can replace it with a mutable list.
        this.services = Collections.singletonList(service);
    }

    public String getObjectDeviceId() {
        return objectDeviceId;
    }

    public void setObjectDeviceId(String objectDeviceId) {
        this.objectDeviceId = objectDeviceId;
    }

    public List<ServiceEvent> getServices() {
        return services;
    }

    public void setServices(List<ServiceEvent> services) {
        this.services = services;
    }
}
