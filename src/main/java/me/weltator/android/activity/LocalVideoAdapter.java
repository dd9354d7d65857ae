/*
 * Backs the local video list. loadedVideos supplies the row count and the path used for the
 * thumbnail and tag. Name, date, size, sharing and editing read videoPaths at the same position.
 * Selection lives in the activity as positions stored as strings in selectedVideos, and a long
 * press turns it on by clearing canSelect. getView binds one recycled row, shows either the share
 * area or a checkbox, and attaches handlers that toggle selection, share to a new post or open the
 * editor.
 */
package me.weltator.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.weltator.android.R;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.VideoThumbnails;
import me.weltator.android.view.CachedImageButton;

@SuppressLint("SimpleDateFormat")
class LocalVideoAdapter extends BaseAdapter {

    final LocalVideoActivity activity;
    /**
     * Formats the last-modified time to the minute; SimpleDateFormat is not thread-safe, and in
     * this adapter it is used only from getView.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    LocalVideoAdapter(LocalVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object getItem(int position) {
        return getVideoPath(position);
    }

    @Override
    public int getCount() {
        return activity.loadedVideos.size();
    }

    /**
     * Past the end of loadedVideos this returns null instead of throwing.
     */
    public String getVideoPath(int position) {
        if(position >=  activity.loadedVideos.size()) {
            return null;
        }
        return activity.loadedVideos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Positions are kept as strings, for example row 3 as "3", so lookup and removal match by
        // string equality.
        final boolean isSelected = activity.selectedVideos.contains(position+"");
        if(convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.c_video, null);
        }
        assert convertView != null;

        final String video = getVideoPath(position);

        // File details come from videoPaths while the thumbnail and tag use loadedVideos, so both
        // lists must stay index-aligned.
        File file = new File(activity.videoPaths.get(position));
        String videoName = (new File(activity.videoPaths.get(position))).getName();
        String videoTime = dateFormat.format(new Date(file.lastModified()));
        String videoSize = activity.formatSize(file.length());

        CachedImageButton viewThumbnail = (CachedImageButton)convertView.findViewById(R.id.photo_preview);
        TextView nameView = (TextView)convertView.findViewById(R.id.video_name);
        TextView timeView = (TextView)convertView.findViewById(R.id.video_time);
        TextView videoSizeView = (TextView)convertView.findViewById(R.id.video_size);
        TextView shareView = (TextView) convertView.findViewById(R.id.share);
        ImageView videoFlag = (ImageView)convertView.findViewById(R.id.video_flag);
        final CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.selectVideo);



        // Every row shows the same activity-wide bitmap as its video badge.
        videoFlag.setImageBitmap(activity.thumbnail);


        // With canSelect true the checkbox is hidden and this row's share area shown. With it
        // false, selection mode shows the checkbox instead.
        if(activity.canSelect) {
            checkBox.setVisibility(View.GONE);
            activity.showView(convertView.findViewById(R.id.share_layout));
        } else {
            checkBox.setVisibility(View.VISIBLE);
            activity.hideView(convertView.findViewById(R.id.share_layout));
            if(isSelected) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        }

        timeView.setText(videoTime);
        videoSizeView.setText(videoSize);
        nameView.setText(videoName);
        // The thumbnail is reloaded only when the recycled view last showed a different path.
        // Listeners are rebound every time so they use the current position.
        if (!video.equals(convertView.getTag())) {
            convertView.setTag(video);

            // When the activity's loaded flag is set, a placeholder replaces the old image before
            // the new thumbnail is set.
            if (activity.loaded) {
            	viewThumbnail.setImageResource(R.drawable.bg_empty_image);
            }
            
            // Image paths go through the shared ImageLoader; any other path gets a video thumbnail
            // built synchronously inside getView.
            if (FileUtils.isImage(video)) {
                ImageLoader.INSTANCE.displayImage(video, viewThumbnail);
            } else {
                viewThumbnail.setImageBitmap(VideoThumbnails.createThumbnail(activity.getContext(), video, 1));
            }
        }

            // Sharing builds a thumbnail only to read the video's width and height for the new
            // post screen.
            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bitmap bitmap = null;
                    bitmap = VideoThumbnails.createThumbnail(activity, activity.videoPaths.get(position), 1);
                    Intent intent = new Intent(activity.getContext(), NewPostActivity.class);
                    intent.putExtra("video_path", activity.videoPaths.get(position));
                    intent.putExtra("video_width", bitmap.getWidth());
                    intent.putExtra("video_height", bitmap.getHeight());
                    intent.putExtra(activity.getString(R.string.source_activity),activity.toString());
                    activity.startActivity(intent);
                }
            });
            // The checkbox ignores direct touches, so the row click handler is the only thing that
            // changes selection, which keeps selectedVideos in step with the checkboxes.
            checkBox.setClickable(false);
            checkBox.setLongClickable(false);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A visible checkbox means selection mode. updateSelectAllState runs only when
                    // a toggle can change the all-selected state: unchecking while all were
                    // selected, or checking while not all were.
                    if(checkBox.isShown()) {
                        if(checkBox.isChecked()) {
                            checkBox.setChecked(false);
                            activity.selectedVideos.remove(position+"");
                            if(activity.allSelected) {
                                activity.updateSelectAllState();
                            }
                        } else {
                            checkBox.setChecked(true);
                            activity.selectedVideos.add(position+"");
                            if(!activity.allSelected){
                                activity.updateSelectAllState();
                            }
                        }
                    } else {
                        // Outside selection mode, a tap opens the editor for this video with
                        // restartSelect set and finishes the list screen.
                        Intent editIntent = new Intent(activity.getContext(), EditVideoActivity.class);
                        editIntent.setData(Uri.parse(activity.videoPaths.get(position)));
                        editIntent.putExtra("draft_path",activity.videoPaths.get(position));
                        editIntent.putExtra("restartSelect", true);
                        editIntent.putExtra(activity.getString(R.string.source_activity), activity.toString());
                        activity.startActivity(editIntent);
                        activity.finish();
                    }
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press outside selection mode enters it and selects this row, and
                    // consumes the press. Otherwise it returns false.
                    if(!checkBox.isShown()) {
                        // Clearing canSelect switches rows to checkbox mode, and the options menu
                        // is rebuilt for that mode.
                        activity.canSelect = false;
                        activity.supportInvalidateOptionsMenu();
                        checkBox.setChecked(true);
                        activity.selectedVideos.add(position + "");
                        activity.updateSelectAllState();
                        return true;
                    }
                    return false;
                }
            });

        return convertView;
    }
}
