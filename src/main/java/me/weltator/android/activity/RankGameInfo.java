/*
 * Holds a title, subtitle, icon URL and summary, with a reference to its RankGameActivity.
 */
package me.weltator.android.activity;

class RankGameInfo {
    final RankGameActivity activity;

    public String title;
    public String subtitle;
    public String iconUrl;
    public String summary;

    RankGameInfo(RankGameActivity activity){
        this.activity = activity;
    }
}
