/*
 * The answer to a command: a result code and optional output parameters.
 */
package com.taldenex.sdk.iot.module.dto;

import java.util.Map;

/**
 * This class is the response to a command
 */
public class CommandRsp {
    /**
     * Because it is a primitive, it defaults to 0 and is always serialized, while a null paras is
     * left out.
     */
    private int resultCode;
    private Map<String, Object> paras;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public Map<String, Object> getParas() {
        return paras;
    }

    public void setParas(Map<String, Object> paras) {
        this.paras = paras;
    }
}
