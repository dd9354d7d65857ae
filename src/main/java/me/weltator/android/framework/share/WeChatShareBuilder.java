/*
 * Fluent builder that writes share fields into a WeChatShareHelper made for the context, then
 * starts that helper's share.
 */
package me.weltator.android.framework.share;

import android.content.Context;

public class WeChatShareBuilder {

    WeChatShareHelper helper;

    public WeChatShareBuilder(Context context) {
        this.helper = new WeChatShareHelper(context);
    }

    public WeChatShareBuilder setTargetUrl(String url) {
        this.helper.targetUrl = url;
        return this;
    }

    public WeChatShareBuilder setTitle(String title) {
        this.helper.title = title;
        return this;
    }

    public WeChatShareBuilder setDescription(String description) {
        this.helper.description = description;
        return this;
    }

    /**
     * Changes the scene from its default 0 to 1, which is sent as req.scene. No builder method
     * sets it back.
     */
    public WeChatShareBuilder setTimeline() {
        this.helper.scene = 1;
        return this;
    }

    public WeChatShareBuilder setImageUrl(String imageUrl) {
        this.helper.imageUrl = imageUrl;
        return this;
    }

    public void share() {
        this.helper.share();
    }
}
