/*
 * Fluent builder that writes text, image, link and hashtags into a WeiboShareHelper made for the
 * activity, then starts its share.
 */
package me.weltator.android.framework.share;

import android.app.Activity;

import java.util.List;

public class WeiboShareBuilder {

    WeiboShareHelper helper;

    public WeiboShareBuilder(Activity activity) {
        this.helper = new WeiboShareHelper(activity);
    }

    public WeiboShareBuilder setText(String text) {
        this.helper.text = text;
        return this;
    }

    public WeiboShareBuilder setImageUrl(String imageUrl) {
        this.helper.imageUrl = imageUrl;
        return this;
    }

    public WeiboShareBuilder setLink(String link) {
        this.helper.link = link;
        return this;
    }

    /**
     * The list is kept as given. Each tag is later appended to the text as #tag#.
     */
    public WeiboShareBuilder setHashTags(List<String> hashTags) {
        this.helper.hashTags = hashTags;
        return this;
    }

    public void share() {
        this.helper.share();
    }
}
