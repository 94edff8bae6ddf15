/*
 * The module's shadow as two maps from property name to value, desired and reported. Either map
 * stays null if it was never set.
 */
package com.taldenex.sdk.iot.module.dto;

import java.util.Map;

/**
 * This class is the shadow of the module
 */
public class ModuleShadow {
    private Map<String, Object> desired;
    private Map<String, Object> reported;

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
