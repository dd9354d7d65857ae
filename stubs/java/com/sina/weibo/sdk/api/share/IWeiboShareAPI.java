package com.sina.weibo.sdk.api.share;

/** Stand-in for the Weibo SDK's share API. */
public interface IWeiboShareAPI {
    boolean registerApp();

    boolean sendRequest(SendMultiMessageToWeiboRequest request);
}
