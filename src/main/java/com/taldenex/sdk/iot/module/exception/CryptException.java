package com.taldenex.sdk.iot.module.exception;

/**
 * This class is crypt exception
 */
public class CryptException extends GeneraException {
    public CryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
