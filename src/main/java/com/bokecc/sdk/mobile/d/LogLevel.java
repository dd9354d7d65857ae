package com.bokecc.sdk.mobile.d;

/**
 * How much the SDK writes to the log: DETAIL adds the requests, answers and play URLs.
 */
public enum LogLevel {
    GENERAL,
    DETAIL
}
