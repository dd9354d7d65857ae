package me.weltator.android.activity;

import android.text.style.ClickableSpan;

/**
 * Plain holder for a piece of text, an int position and a ClickableSpan, bound to a GameActivity.
 */
class GameSpanInfo {

    public String text;
    public int position;
    public ClickableSpan span;

    final GameActivity activity;
    GameSpanInfo(GameActivity activity) {
        this.activity = activity;
    }

}
