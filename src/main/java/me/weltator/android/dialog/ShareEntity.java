/*
 * Mutable holder that buildShareEntity fills with the fields a share builder needs, together with
 * the ShareDialog that created it.
 */
package me.weltator.android.dialog;

import java.util.List;

class ShareEntity {
    public String title;
    public String summary;
    public String url;
    public String imageUrl;
    public String author;

    public List<String> gameNames;

    final ShareDialog dialog;

    ShareEntity(ShareDialog dialog) {
        this.dialog = dialog;
    }
}
