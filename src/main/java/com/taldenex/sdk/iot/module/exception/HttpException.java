package com.taldenex.sdk.iot.module.exception;

import java.io.IOException;

import org.apache.http.StatusLine;

/**
 * This class is HTTP exception: a non-2xx response or an I/O failure
 */
public class HttpException extends GeneraException {
    public HttpException(StatusLine statusLine, String body) {
        super(statusLine + ", " + body);
    }

    public HttpException(IOException cause) {
        super(cause.getMessage(), cause);
    }
}
