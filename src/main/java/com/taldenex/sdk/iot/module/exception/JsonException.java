package com.taldenex.sdk.iot.module.exception;

/**
 * This class is json exception
 */
public class JsonException extends GeneraException {
    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
