/*
 * Caches one album cell's views so PhotoAlbumAdapter.getView can rebind a recycled row without
 * repeated lookups; it is stored as the view's tag.
 */
package me.weltator.android.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import me.weltator.android.view.CachedImageButton;

class PhotoAlbumViewHolder {
    final PhotoAlbumAdapter adapter;

    CachedImageButton preview;
    ImageButton previewCover;

    TextView title, count;
    View infoGroup;

    TextView widgetName;

    PhotoAlbumViewHolder(PhotoAlbumAdapter adapter){
        this.adapter = adapter;
    }
}
