/*
 * Caches the views of one album grid cell so that VideoAlbumAdapter can rebind a recycled cell
 * without looking its children up again.
 */
package me.weltator.android.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import me.weltator.android.view.CachedImageButton;

class VideoAlbumViewHolder {

    final VideoAlbumAdapter adapter;

    CachedImageButton preview;
    ImageButton previewCover;
    TextView title;
    TextView count;
    TextView hintText;
    View infoGroup;

    VideoAlbumViewHolder(VideoAlbumAdapter adapter) {
        this.adapter = adapter;
    }

}
