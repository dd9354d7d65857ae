/*
 * Bundles a ClickableSpan with its int position and text, tied to the FeedAdapter given at
 * construction.
 */
package me.weltator.android.feed;

import android.text.style.ClickableSpan;

class ClickableSpanHolder {

    public ClickableSpan span;
    public int position;
    public String text;

    final FeedAdapter owner;

    ClickableSpanHolder(FeedAdapter owner) {
        this.owner = owner;
    }

}
