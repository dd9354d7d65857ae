package com.sina.weibo.sdk.api;

/** Stand-in for the Weibo SDK's message with a text and a media part. */
public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject mediaObject;
}
