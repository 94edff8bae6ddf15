package com.taldenex.sdk.iot.module.exception;

/**
 * This class is the base exception of the SDK
 */
public class GeneraException extends Exception {
    public GeneraException(String message) {
        super(message);
    }

    public GeneraException(String message, Throwable cause) {
        super(message, cause);
    }
}
