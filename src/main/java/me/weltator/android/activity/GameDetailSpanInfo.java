/*
 * Plain holder for a piece of text, an int position and a ClickableSpan, bound to a
 * GameDetailActivity.
 */
package me.weltator.android.activity;

import android.text.style.ClickableSpan;

class GameDetailSpanInfo {

    public String text;
    public int position;
    public ClickableSpan span;

    final GameDetailActivity activity;
    GameDetailSpanInfo(GameDetailActivity activity) {
        this.activity = activity;
    }

}
