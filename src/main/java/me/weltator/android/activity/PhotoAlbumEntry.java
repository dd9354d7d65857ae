/*
 * One grid entry for PhotoAlbumAdapter: cover, title, count, and the photo paths and ids handed to
 * the picker, or a take-photo marker.
 */
package me.weltator.android.activity;

import java.util.ArrayList;

class PhotoAlbumEntry {
    final PhotoAlbumActivity activity;

    public String coverUrl;
    public String title;
    public int photoCount;
    public ArrayList<String> photoPaths;
    public ArrayList<Integer> photoIds;
    public boolean isTakePhoto;

    PhotoAlbumEntry(PhotoAlbumActivity activity) {
        this.activity = activity;
        photoPaths = new ArrayList<String>();
        photoIds = new ArrayList();
    }
}
