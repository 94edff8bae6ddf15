package com.taldenex.sdk.iot.module.dto;

import java.util.List;

/**
 * This class is the response of a config sync
 */
public class SyncConfigRsp {
    private List<Config> configs;

    public List<Config> getConfigs() {
        return configs;
    }

    public void setConfigs(List<Config> configs) {
        this.configs = configs;
    }
}
