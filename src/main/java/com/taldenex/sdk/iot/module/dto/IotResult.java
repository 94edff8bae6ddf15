/*
 * The outcome of a request, such as a property set, as a numeric code with an optional text
 * description.
 */
package com.taldenex.sdk.iot.module.dto;

/**
 * This class is a result code and its description
 */
public class IotResult {
    private int resultCode;
    private String resultDesc;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }
}
