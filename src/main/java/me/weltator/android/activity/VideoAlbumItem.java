/*
 * Holds one entry of the video album grid. It is either an album with a cover, a title, a count
 * and parallel lists of video paths and ids, or an action tile chosen by shootVideo or shootGame.
 */
package me.weltator.android.activity;

import java.util.ArrayList;

class VideoAlbumItem {

    public boolean shootVideo;
    public boolean shootGame;
    public String coverPath;
    public String title;
    public int videoCount;
    public ArrayList<String> videoPaths;
    public ArrayList<Integer> videoIds;

    final VideoAlbumActivity activity;

    VideoAlbumItem(VideoAlbumActivity activity) {
        this.activity = activity;
        // Both lists start empty, never null, so callers can add to them and pass them as extras
        // directly.
        videoPaths = new ArrayList<String>();
        videoIds = new ArrayList<Integer>();
    }

}
