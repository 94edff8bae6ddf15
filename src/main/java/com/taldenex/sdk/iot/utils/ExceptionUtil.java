package com.taldenex.sdk.iot.utils;

/**
 * This class is exception utilities
 */
public class ExceptionUtil {
    public static final String LINE_SEPARATOR = "\r\n";

    /**
     * get Some Exception Stack Track
     *
     * @param e       exception
     * @param lineNum max size of ele line number
     * @return exception stack track string
     */
    public static String getExceptionStackTrace(Throwable e, int lineNum) {
        if (e == null) {
            return "";
        }
        String message = e.toString();
        StringBuilder stackTrace = null;
        if (message.length() > 256) {
            stackTrace = new StringBuilder(message.substring(0, 255));
        } else {
            stackTrace = new StringBuilder(message);
        }
        StackTraceElement[] elements = e.getStackTrace();
        int size = lineNum > elements.length ? elements.length : lineNum;
        for (int i = 0; i < size; i++) {
            stackTrace.append(LINE_SEPARATOR).append("\tat ");
            if (elements[i].toString().length() > 256) {
                stackTrace.append(elements[i].toString().substring(0, 255));
            } else {
                stackTrace.append(elements[i].toString());
            }
        }
        return stackTrace.toString();
    }

    /**
     * get Some Exception Stack Track. (max line number is 15)
     *
     * @param e exception
     * @return exception stack track string
     */
    public static String getBriefExceptionStackTrace(Throwable e) {
        return getExceptionStackTrace(e, 15);
    }
}
