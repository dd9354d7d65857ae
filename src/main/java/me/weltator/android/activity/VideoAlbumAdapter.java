/*
 * A grid adapter over the activity's albums list, where each cell is either a video album or a
 * shoot-game or shoot-video action tile. Views are reused through a VideoAlbumViewHolder stored in
 * the view tag. Album cells show a cover, a title and a video count. Action tiles show an icon and
 * a hint line instead. Tapping an album opens SelectVideoActivity for its videos with request code
 * 1, while the action tiles call the activity's pickVideo or recordVideo.
 */
package me.weltator.android.activity;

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
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.VideoThumbnails;
import me.weltator.android.view.CachedImageButton;

class VideoAlbumAdapter extends BaseAdapter {

    final VideoAlbumActivity activity;

    public Object getItem(int position) {
        return getAlbum(position);
    }

    public VideoAlbumAdapter(VideoAlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.albums.size();
    }

    /**
     * Returns null when the position is at or past the end of albums.
     */
    public VideoAlbumItem getAlbum(int position) {
        return activity.albums.size() <= position ? null : activity.albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final VideoAlbumViewHolder holder;
        // Views are looked up and sized only when a cell is first inflated. Reused cells take them
        // from the holder in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.c_photo_album, null);
            holder = new VideoAlbumViewHolder(this);
            holder.preview = (CachedImageButton) convertView.findViewById(R.id.album_preview);
            holder.previewCover = (ImageButton) convertView.findViewById(R.id.album_preview_cover);
            holder.title = (TextView) convertView.findViewById(R.id.album_title);
            holder.count = (TextView) convertView.findViewById(R.id.album_count);
            holder.infoGroup = convertView.findViewById(R.id.album_info_group);
            holder.hintText = (TextView) convertView.findViewById(R.id.widget_name);
            activity.setViewSize(holder.preview, activity.columnWidth);
            activity.setViewSize(holder.previewCover, activity.columnWidth);
            convertView.setTag(holder);
        } else {
            holder = (VideoAlbumViewHolder) convertView.getTag();
        }

        final VideoAlbumItem item = getAlbum(position);

        // An item with neither flag set is an album. If both flags are set, the else branch
        // chooses the shoot-game icon and hint.
        if (!item.shootGame && !item.shootVideo) {
            // Once hasLoadedAlbums is true, the placeholder is shown before the cover loads.
            if (activity.hasLoadedAlbums) {
                holder.preview.setImageResource(R.drawable.bg_empty_image);
            }

            if (FileUtils.isImage(item.coverPath)) {
                ImageLoader.INSTANCE.displayImage(item.coverPath, holder.preview);
            } else {
                holder.preview.setImageBitmap(VideoThumbnails.createThumbnail(activity.getContext(), item.coverPath, 1));
            }

            holder.title.setText(item.title);
            // Formats the video_count string with the album's videoCount.
            holder.count.setText(activity.getString(R.string.video_count, item.videoCount));
            holder.hintText.setVisibility(View.GONE);
            holder.infoGroup.setVisibility(View.VISIBLE);

            // shrink the title once measured so that title and count fit the column
            holder.infoGroup.post(new Runnable() {
                public void run() {
                    int titleWidth = holder.title.getMeasuredWidth();
                    int countWidth = holder.count.getMeasuredWidth();
                    if (titleWidth + countWidth > activity.columnWidth - holder.infoGroup.getPaddingLeft() - holder.infoGroup.getPaddingRight()) {
                        holder.title.setWidth(activity.columnWidth - holder.infoGroup.getPaddingLeft() - holder.infoGroup.getPaddingRight() - countWidth);
                    }
                }
            });
        } else {
            Drawable drawable = item.shootGame ? activity.getResources().getDrawable(R.drawable.icon_shoot_game) :
                    activity.getResources().getDrawable(R.drawable.icon_shoot_video);
            holder.preview.setImageDrawable(drawable);
            holder.hintText.setVisibility(View.VISIBLE);
            holder.infoGroup.setVisibility(View.GONE);
            holder.hintText.setText(item.shootGame ? activity.getString(R.string.shoot_game) :
                    activity.getString(R.string.shoot_video));

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.hintText.getLayoutParams();
            // Integer division happens first. A columnWidth of 240 gives 240 / 8 × 5 = 150, while
            // 100 gives 12 × 5 = 60 rather than 62.
            layoutParams.topMargin = activity.columnWidth / 8 * 5;
            holder.hintText.setLayoutParams(layoutParams);
        }

        // A new listener is attached on every bind so that it captures the current item, not the
        // one the recycled view showed before.
        holder.previewCover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    holder.previewCover.setBackgroundColor(Color.parseColor("#55FFFFFF"));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    holder.previewCover.setBackgroundColor(Color.parseColor("#00000000"));
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The flags are checked in the same order as in the binding above, so
                    // shootGame wins if both are set.
                    if (item.shootGame) {
                        activity.pickVideo();
                    } else if (item.shootVideo) {
                        activity.recordVideo();
                    } else {
                        Intent intent = new Intent(activity, SelectVideoActivity.class);
                        // Passes the album's count, paths and ids along with the source activity's
                        // string under the source_activity key.
                        intent.putExtra("video_count", item.videoCount);
                        intent.putExtra("video_paths", item.videoPaths);
                        intent.putExtra("video_ids", item.videoIds);
                        intent.putExtra(activity.getString(R.string.source_activity), activity.toString());
                        activity.startActivityForResult(intent, 1);
                    }
                }
                return true;
            }
        });

        return convertView;
    }

}
