package com.bokecc.sdk.mobile.c;

import com.bokecc.sdk.mobile.a.ApiException;

/**
 * 文件上传回调接口。
 */
public interface UploadListener {

    /**
     * 错误时的回调事件。
     */
    void onError(ApiException e, int progress);

    /**
     * 进度改变时的回调。
     */
    void onProgress(long total, long value, String msg);

    /**
     * 文件上传成功。
     */
    void onSuccess(UploadInfo uploadInfo, int progress);

    /**
     * 完成时的回调。
     */
    void onFinish(String msg);
}
