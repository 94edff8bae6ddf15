/*
 * An event raised by a single service: its service id, an event type and optional parameters.
 * Several of these make up an Event's services list.
 */
package com.taldenex.sdk.iot.module.dto;

import java.util.Map;

/**
 * This class is an event of one service
 */
public class ServiceEvent {
    private String serviceId;
    private String eventType;
    private Map<String, Object> paras;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public Map<String, Object> getParas() {
        return paras;
    }

    public void setParas(Map<String, Object> paras) {
        this.paras = paras;
    }
}
