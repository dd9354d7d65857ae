/*
 * Feeds the activity's albums list into a grid, where each cell shows either a take-photo tile or
 * an album cover with title and photo count. getView reuses cells through a PhotoAlbumViewHolder
 * stored as the view tag, sizes the previews to activity.columnWidth when first inflated, and
 * after layout narrows the title so title and count fit in one column. A touch listener on the
 * cover overlay highlights the cell while pressed. On release it either calls takePhoto or starts
 * the photo or portrait picker for result with that album's paths and ids.
 */
package me.weltator.android.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.weltator.android.R;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.view.CachedImageButton;

class PhotoAlbumAdapter extends BaseAdapter {
    /**
     * Source of albums, columnWidth, showPlaceholder and portraitMode; the adapter reads these on
     * each call rather than holding its own copy.
     */
    final PhotoAlbumActivity activity;

    @Override
    public Object getItem(int position) {
        return getAlbum(position);
    }

    public PhotoAlbumAdapter(PhotoAlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.albums.size();
    }

    /**
     * Returns null for a position at or past the end instead of throwing; a negative position
     * still reaches List.get and throws.
     */
    public PhotoAlbumEntry getAlbum(int position){
        return activity.albums.size() <= position ?
                null : activity.albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an album's id changes when entries before it are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PhotoAlbumViewHolder holder;
        // A holder is built and wired only for a fresh view; a recycled convertView brings its
        // holder back through the tag.
        if(convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.c_photo_album, null);
            holder = new PhotoAlbumViewHolder(this);
            holder.preview = (CachedImageButton)convertView.findViewById(R.id.album_preview);
            holder.previewCover = (ImageButton)convertView.findViewById(R.id.album_preview_cover);
            holder.title = (TextView)convertView.findViewById(R.id.album_title);
            holder.count = (TextView)convertView.findViewById(R.id.album_count);

            holder.infoGroup = convertView.findViewById(R.id.album_info_group);
            holder.widgetName = (TextView)convertView.findViewById(R.id.widget_name);

            // Sizing happens only at inflation, so recycled views keep the size they were given
            // then.
            activity.sizeView(holder.preview, activity.columnWidth);
            activity.sizeView(holder.previewCover, activity.columnWidth);

            convertView.setTag(holder);
        } else {
            holder = (PhotoAlbumViewHolder)convertView.getTag();
        }

        final PhotoAlbumEntry album = getAlbum(position);

        if (album.isTakePhoto) {
            Drawable drawable = activity.getResources().getDrawable(R.drawable.icon_take_photo);
            holder.preview.setImageDrawable(drawable);

            holder.widgetName.setVisibility(View.VISIBLE);
            holder.infoGroup.setVisibility(View.GONE);
            holder.widgetName.setText(activity.getString(R.string.take_photo));
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.widgetName.getLayoutParams();
            // Integer division puts the label five eighths down the tile: columnWidth 200 gives
            // 200/8 = 25, times 5 = 125 px; 203 also gives 125 because the remainder is dropped.
            param.topMargin = activity.columnWidth/8*5;
            holder.widgetName.setLayoutParams(param);
        } else {
            // When showPlaceholder is set, the reused preview first shows the empty-image drawable
            // instead of the previous album's cover.
            if (activity.showPlaceholder) holder.preview.setImageResource(R.drawable.bg_empty_image);

            ImageLoader.INSTANCE.displayImage(album.coverUrl, holder.preview);
            // TextView.setWidth fixes both minimum and maximum width, so a reused view narrowed by
            // the runnable below must be reset before the new title is measured.
            holder.title.setMinWidth(0);
            holder.title.setMaxWidth(Integer.MAX_VALUE);
            holder.title.setText(album.title);
            holder.count.setText(activity.getString(R.string.photo_count, album.photoCount));

            holder.infoGroup.setVisibility(View.VISIBLE);
            holder.widgetName.setVisibility(View.GONE);

            // Posted to run later on the UI thread, once the new title and count have been
            // measured.
            holder.infoGroup.post(new Runnable() {
                @Override
                public void run() {
                    // 设置视图的宽度
                    int lWidth = holder.title.getMeasuredWidth();
                    int rWidth = holder.count.getMeasuredWidth();

                    // Available width is the column minus the group's side padding. For example,
                    // columnWidth 300, padding 10 and 10, count 60 and title 250: 310 exceeds 280,
                    // so the title is fixed at 220.
                    if (lWidth + rWidth > activity.columnWidth - holder.infoGroup.getPaddingLeft() - holder.infoGroup.getPaddingRight()) {
                        holder.title.setWidth(activity.columnWidth - holder.infoGroup.getPaddingLeft() - holder.infoGroup.getPaddingRight() - rWidth);
                    }
                }
            });
        }

        // Set again on every bind so the listener acts on this position's album, not the one the
        // recycled view showed before.
        holder.previewCover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A semi-transparent white overlay shows while pressed and is cleared on
                    // release or cancel.
                    holder.previewCover.setBackgroundColor(Color.parseColor("#55FFFFFF"));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    holder.previewCover.setBackgroundColor(Color.parseColor("#00000000"));
                }

                // Only ACTION_UP triggers the action; a cancelled gesture just clears the
                // highlight.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (album.isTakePhoto) {
                        activity.takePhoto();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("photo_paths", album.photoPaths);
                        intent.putExtra("photo_ids", album.photoIds);
                        intent.putExtra(activity.getString(R.string.source_activity), activity.toString());

                        // Portrait mode opens SelectPortraitActivity without photo_count;
                        // otherwise SelectPhotoActivity also gets the album's photo count.
                        if (activity.portraitMode) {
                            intent.setComponent(new ComponentName(activity, SelectPortraitActivity.class));
                        } else {
                            intent.putExtra("photo_count", album.photoCount);
                            intent.setComponent(new ComponentName(activity, SelectPhotoActivity.class));
                        }

                        // Started for result with request code 1 on the activity itself.
                        activity.startActivityForResult(intent, 1);
                    }
                }

                // Returning true consumes every event, so the cover gets no ordinary click
                // callbacks and this listener is its only tap path.
                return true;
            }
        });

        return convertView;
    }
}
