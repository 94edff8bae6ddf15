package com.taldenex.sdk.iot.module.dto;

import java.util.List;

/**
 * This class is the request of a config confirm
 */
public class ConfirmConfigReq {
    private List<Config> configs;

    public List<Config> getConfigs() {
        return configs;
    }

    public void setConfigs(List<Config> configs) {
        this.configs = configs;
    }
}
