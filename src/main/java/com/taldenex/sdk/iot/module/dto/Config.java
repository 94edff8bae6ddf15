/*
 * A module config entry: an id and its content as text.
 */
package com.taldenex.sdk.iot.module.dto;

/**
 * This class is a module config
 */
public class Config {
    private String id;
    private String content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
