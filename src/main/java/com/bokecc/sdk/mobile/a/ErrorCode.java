/*
 * Negative SDK error codes that CachedMediaPlayer hands to error listeners as the what argument.
 */
package com.bokecc.sdk.mobile.a;

/**
 * Sdk内部错误码
 */
public enum ErrorCode {
    NETWORK_ERROR(-10),         // 网络异常
    PROCESS_FAIL(-11),          // 请求处理失败
    INVALID_REQUEST(-12);       // 无效请求

    private int code;

    private ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
