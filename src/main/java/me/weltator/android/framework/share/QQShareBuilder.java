/*
 * Fluent builder that writes share fields straight into a QQShareHelper made for the activity,
 * then starts that helper's share.
 */
package me.weltator.android.framework.share;

import android.app.Activity;

public class QQShareBuilder {

    QQShareHelper helper;

    /**
     * Building the helper here also creates the QQ auth instance and share API at once.
     */
    public QQShareBuilder(Activity activiy) {
        this.helper = new QQShareHelper(activiy);
    }

    public QQShareBuilder setTitle(String title) {
        this.helper.title = title;
        return this;
    }

    public QQShareBuilder setSummary(String summary) {
        this.helper.summary = summary;
        return this;
    }

    public QQShareBuilder setTargetUrl(String targetUrl) {
        this.helper.targetUrl = targetUrl;
        return this;
    }

    public QQShareBuilder setImageUrl(String imageUrl) {
        this.helper.imageUrl = imageUrl;
        return this;
    }

    public QQShareBuilder enableQzoneFlag() {
        // Sets bit 1 of the value sent as cflag and leaves any other bits as they are.
        this.helper.shareFlags |= 1;
        return this;
    }

    public void share() {
        this.helper.share();
    }
}
