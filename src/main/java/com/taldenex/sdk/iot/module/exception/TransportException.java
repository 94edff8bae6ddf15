/*
 * A transport failure that can be flagged as retryable; IotTransport reopens a lost connection
 * only when the flag is set.
 */
package com.taldenex.sdk.iot.module.exception;

/**
 * This class is transport exception
 */
public class TransportException extends GeneraException {
    /**
     * Defaults to false, because neither constructor sets it.
     */
    private boolean retryable;

    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }

    public boolean isRetryable() {
        return retryable;
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }
}
