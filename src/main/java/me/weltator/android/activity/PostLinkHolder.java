/*
 * Groups a link's offset, text and ClickableSpan with the owning PostActivity.
 */
package me.weltator.android.activity;

import android.text.style.ClickableSpan;

class PostLinkHolder {
    final PostActivity activity;

    public int offset;
    public String text;
    public ClickableSpan span;

    PostLinkHolder(PostActivity activity){
        this.activity = activity;
    }
}
