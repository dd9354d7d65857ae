/*
 * Plain holder of text, subtitle, url and tag name for a GameActivity; url starts non-null.
 */
package me.weltator.android.activity;

class GameInfoHolder {

    public String text;
    public String subtitle;
    public String url = "";
    public String tagName;

    final GameActivity activity;
    GameInfoHolder(GameActivity activity) {
        this.activity = activity;
    }

}
