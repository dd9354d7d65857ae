/*
 * Checked exception pairing an ErrorCode with a message built by joining the given strings, each
 * followed by one space.
 */
package com.bokecc.sdk.mobile.a;

/**
 * Api异常，可通过错误码查看故障原因
 */
public class ApiException extends Exception {

    /**
     * 错误码
     */
    private ErrorCode errorCode;
    /**
     * 异常描述
     */
    private String message;

    /**
     * 构造方法
     * @param errorCode 错误码
     * @param params 错误描述
     */
    public ApiException(ErrorCode errorCode, String... params) {
        this.errorCode = errorCode;
        // With no params the message stays null and getMessage returns null; for ("a", "b") it is
        // "a b " with a trailing space.
        if (params != null && params.length > 0){
            StringBuffer sb = new StringBuffer();
            for (String param : params) {
                sb.append(param).append(" ");
            }
            this.message = sb.toString();
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
