package com.taldenex.sdk.iot.module.exception;

/**
 * This class is authorization exception
 */
public class AuthException extends GeneraException {
    public AuthException(String message) {
        super(message);
    }
}
