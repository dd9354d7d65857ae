/*
 * Plain field holder for a reply's uri, draft path, post id, title, content and image paths.
 */
package me.weltator.android.receiver;

import java.util.List;

class ReplyPayload {

    public String uri;

    public String draftPath;

    public String postId;

    public String title;

    public String content;

    public List<String> imagePaths;
}
