/*
 * Reuses AddTextTagToPostActivity unchanged and only supplies its own screen name through
 * toString.
 */
package me.weltator.android.activity;

import me.weltator.android.R;

public class GameTagActivity extends AddTextTagToPostActivity {

    @Override
    public String toString() {
        return getString(R.string.game_tag_activity);
    }
}
