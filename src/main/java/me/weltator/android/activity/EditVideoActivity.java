package me.weltator.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.weltator.android.R;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.video.NativeVideo;
import me.weltator.android.view.CropListener;

/**
 * Video editor: shows a recording with a strip of its frames, lets the user pick the part to keep
 * and saves it, trimmed and turned upright, in place of the source file. Recordings made in parts
 * ("name-0.mp4", "name-1.mp4" ... plus the sound in "name-a.mp4") are merged first.
 */
public class EditVideoActivity extends BaseActivity implements SurfaceHolder.Callback {

    /** mergeOptions flag: numbered video parts are to be joined. */
    static final int MERGE_PARTS = 1;
    /** mergeOptions flag: a separate sound track is to be added. */
    static final int MERGE_AUDIO = 2;

    /** The file shown and played. */
    String videoPath;
    /** The file edited; the edited video replaces it. */
    String sourcePath;
    /** Degrees the video still has to be turned (the "rotate" extra of a screen recording). */
    int rotation;
    int videoWidth;
    int videoHeight;
    /** Milliseconds. */
    int videoDuration;
    /** The video's size could only be read from a thumbnail, so there is no frame strip. */
    boolean thumbnailOnly;
    boolean prepared;
    /** The whole video is selected. */
    boolean cropReset = true;
    /** Finish without a result when done: the caller closed itself and is told by broadcast. */
    boolean closeOnDone;
    /** Returned as "sync": the user wants to post the video. */
    boolean sync;
    /** MERGE_* flags for the parts found next to videoPath. */
    int mergeOptions;

    ImageView previewImage;
    View playButton;
    SurfaceHolder surfaceHolder;
    MediaPlayer mediaPlayer;
    ProgressDialog progressDialog;
    FrameStrip frameStrip;
    TrimBar trimBar;

    private SurfaceView surfaceView;
    private View previewLayout;
    private MediaMetadataRetriever retriever;
    private final Handler playbackHandler = new Handler();

    /** Stops the playback at the end of the selected part. */
    private final Runnable trimWatcher = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (mediaPlayer.getCurrentPosition() >= trimBar.getEndTime() * 1000) {
                    mediaPlayer.pause();
                    onPlaybackCompleted();
                } else {
                    playbackHandler.postDelayed(this, 100);
                }
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.a_edit_video;
    }

    @Override
    protected int getMenuId() {
        return R.menu.edit_video;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        videoPath = getIntent().getData().getPath();
        sourcePath = videoPath;
        rotation = getIntent().getIntExtra("rotate", 0);
        closeOnDone = getIntent().getBooleanExtra("restartSelect", false);
        String gameName = getIntent().getStringExtra("game_name");
        getCustomActionBar().setTitle(gameName != null ? gameName : getString(R.string.edit_video_title));

        previewLayout = findViewById(R.id.preview_layout);
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);
        previewImage = (ImageView) findViewById(R.id.preview_image);
        playButton = findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });
        hideView(playButton);

        frameStrip = new FrameStrip(this);
        ((ViewGroup) findViewById(R.id.frame_strip_layout)).addView(frameStrip,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        trimBar = new TrimBar((TextView) findViewById(R.id.trim_range));

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.video_processing));
        progressDialog.setCancelable(false);

        String basename = videoPath.substring(0, videoPath.length() - 4);
        if (new File(basename + "-0.mp4").exists()) {
            mergeOptions |= MERGE_PARTS;
        }
        if (new File(basename + "-a.mp4").exists()) {
            mergeOptions |= MERGE_AUDIO;
        }
        if (mergeOptions != 0) {
            progressDialog.show();
            new MergeVideoTask(this).execute();
        } else {
            startEditing();
        }
    }

    /**
     * Loads the source video into the editor: size, frame strip and player.
     */
    void startEditing() {
        progressDialog.show();
        releasePlayer();
        frameStrip.clearFrames();
        cropReset = true;
        thumbnailOnly = false;
        videoPath = sourcePath;
        showView(previewImage);
        new ThumbnailTask(this).execute(videoPath);
    }

    void onVideoMerged() {
        startEditing();
    }

    /**
     * Sizes the preview to the video's shape inside the preview area.
     */
    void onVideoSizeReady() {
        int areaWidth = previewLayout.getWidth() > 0 ? previewLayout.getWidth() : getScreenSize().x;
        int areaHeight = previewLayout.getHeight() > 0 ? previewLayout.getHeight() : getScreenSize().y;
        int width = areaWidth;
        int height = (int) ((long) areaWidth * videoHeight / videoWidth);
        if (height > areaHeight) {
            height = areaHeight;
            width = (int) ((long) areaHeight * videoWidth / videoHeight);
        }
        for (View view : new View[]{surfaceView, previewImage}) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
        trimBar.setDuration(videoDuration);
        if (thumbnailOnly) {
            hideView(frameStrip);
        } else {
            showView(frameStrip);
        }
    }

    void onPlaybackCompleted() {
        playbackHandler.removeCallbacks(trimWatcher);
        showView(playButton);
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo((int) (trimBar.getStartTime() * 1000));
        }
    }

    void pausePlayback() {
        playbackHandler.removeCallbacks(trimWatcher);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        showView(playButton);
    }

    /**
     * Plays the selected part, from its start unless playback is already inside it.
     */
    void startPlayback() {
        if (mediaPlayer == null || !prepared) {
            return;
        }
        hideView(previewImage);
        hideView(playButton);
        int start = (int) (trimBar.getStartTime() * 1000);
        int position = mediaPlayer.getCurrentPosition();
        if (position < start || position >= trimBar.getEndTime() * 1000) {
            mediaPlayer.seekTo(start);
        }
        mediaPlayer.start();
        playbackHandler.post(trimWatcher);
    }

    /**
     * Copies the strip's selection to the trim bar.
     */
    void updateCropRange() {
        if (cropReset) {
            frameStrip.resetRange();
        }
        trimBar.setRange(frameStrip.getStartFraction(), frameStrip.getEndFraction());
    }

    public void onClickSave(View view) {
        saveVideo(false);
    }

    public void onClickPost(View view) {
        saveVideo(true);
    }

    private void saveVideo(boolean post) {
        sync = post;
        pausePlayback();
        progressDialog.show();
        new VideoEditTask(this).execute();
    }

    // ---- video functions ----

    /**
     * Opens the video for frame reading. Returns {width, height, duration in ms, rotation in
     * degrees} as stored in the file, or null when it cannot be read.
     */
    int[] getVideoInfo(String path) {
        releaseRetriever();
        retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (width == null || height == null || duration == null) {
                return null;
            }
            return new int[]{Integer.parseInt(width), Integer.parseInt(height), Integer.parseInt(duration),
                    rotation == null ? 0 : Integer.parseInt(rotation)};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The frame at a fraction of the video opened by getVideoInfo, as ARGB pixels of a strip cell
     * 100 pixels wide and 100 * videoWidth / videoHeight high. A frame of the other orientation is
     * turned a quarter turn to fill the cell. Exact asks for the nearest frame rather than the
     * nearest key frame. Null when no frame can be read.
     */
    int[] getFrameAt(double fraction, boolean exact) {
        if (retriever == null) {
            return null;
        }
        Bitmap frame;
        try {
            frame = retriever.getFrameAtTime((long) (fraction * videoDuration * 1000),
                    exact ? MediaMetadataRetriever.OPTION_CLOSEST : MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            return null;
        }
        if (frame == null) {
            return null;
        }
        int width = 100;
        int height = 100 * videoWidth / videoHeight;
        if ((frame.getWidth() > frame.getHeight()) != (width > height)) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        }
        Bitmap cell = Bitmap.createScaledBitmap(frame, width, height, true);
        int[] pixels = new int[width * height];
        cell.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    /**
     * Wraps ARGB pixels in the byte order of an ARGB_8888 bitmap in memory (R, G, B, A), for
     * Bitmap.copyPixelsFromBuffer.
     */
    Buffer toPixelBuffer(int[] pixels) {
        int[] memory = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            memory[i] = (p & 0xFF00FF00) | ((p >> 16) & 0xFF) | ((p & 0xFF) << 16);
        }
        return IntBuffer.wrap(memory);
    }

    /**
     * Writes the part from start to end (seconds) of src to dst, turned by rotation degrees; an end
     * not after start means up to the end of the video. Returns a negative value on failure.
     */
    int processVideo(String src, String dst, double start, double end, int rotation) {
        return NativeVideo.processVideo(src, dst, start, end, rotation);
    }

    /**
     * Joins the parts "base-0.mp4", "base-1.mp4" ... and the sound track audio into out, as the
     * MERGE_* options say; the offsets (seconds) shift the sound and the picture. Returns a
     * negative value on failure.
     */
    int mergeVideo(String base, String audio, double audioOffset, double videoOffset, String out, int options) {
        return NativeVideo.mergeVideo(base, audio, audioOffset, videoOffset, out, options);
    }

    // ---- surface ----

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
        playbackHandler.removeCallbacks(trimWatcher);
        releasePlayer();
        releaseRetriever();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void releaseRetriever() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            retriever = null;
        }
    }

    @Override
    public String toString() {
        return getString(R.string.edit_video_activity);
    }

    /**
     * The selected part of the video, in seconds, shown as text.
     */
    static class TrimBar {
        private final TextView rangeText;
        private double duration;
        private double startTime;
        private double endTime;

        TrimBar(TextView rangeText) {
            this.rangeText = rangeText;
        }

        /** Sets the video length in milliseconds and selects all of it. */
        void setDuration(int durationMs) {
            duration = durationMs / 1000.0;
            setRange(0, 1);
        }

        void setRange(double startFraction, double endFraction) {
            startTime = startFraction * duration;
            endTime = endFraction * duration;
            rangeText.setText(String.format(Locale.US, "%s - %s  (%d秒)", formatTime(startTime), formatTime(endTime),
                    Math.round(endTime - startTime)));
        }

        double getStartTime() {
            return startTime;
        }

        double getEndTime() {
            return endTime;
        }

        private static String formatTime(double seconds) {
            long s = Math.round(seconds);
            return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
        }
    }

    /**
     * Vertical strip of video frames with a selected part between two handles. Dragging a handle
     * moves it (never closer than secondFraction to the other); a double tap selects everything.
     */
    public static class FrameStrip extends View {

        public CropListener cropListener;
        /** One second as a fraction of the video. */
        public double secondFraction;

        private final List<Bitmap> frames = new ArrayList<Bitmap>();
        private final Paint shadePaint = new Paint();
        private final Paint handlePaint = new Paint();
        private final GestureDetector gestureDetector;
        private final int padding;
        private final int touchSlop;
        private double startFraction = 0;
        private double endFraction = 1;
        /** 0 none, 1 start handle, 2 end handle. */
        private int dragging = 0;

        public FrameStrip(Context context) {
            super(context);
            float density = getResources().getDisplayMetrics().density;
            padding = (int) (10 * density);
            touchSlop = (int) (20 * density);
            shadePaint.setColor(0xAA000000);
            handlePaint.setColor(Color.WHITE);
            handlePaint.setStrokeWidth(3 * density);
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    resetRange();
                    if (cropListener != null) {
                        cropListener.onReset();
                    }
                    return true;
                }
            });
        }

        public void addFrame(Bitmap frame) {
            frames.add(frame);
            invalidate();
        }

        /** Shows the frame at index once more, right after itself. */
        public void repeatFrame(int index) {
            frames.add(index + 1, frames.get(index));
            invalidate();
        }

        void clearFrames() {
            frames.clear();
            resetRange();
        }

        void resetRange() {
            startFraction = 0;
            endFraction = 1;
            invalidate();
        }

        double getStartFraction() {
            return startFraction;
        }

        double getEndFraction() {
            return endFraction;
        }

        private int stripHeight() {
            return getHeight() - 2 * padding;
        }

        private float yOf(double fraction) {
            return (float) (padding + fraction * stripHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (frames.isEmpty() || stripHeight() <= 0) {
                return;
            }
            float cellHeight = (float) stripHeight() / frames.size();
            for (int i = 0; i < frames.size(); i++) {
                Bitmap frame = frames.get(i);
                float top = padding + i * cellHeight;
                // fit the frame into its cell, centred
                float scale = Math.min(getWidth() / (float) frame.getWidth(), cellHeight / frame.getHeight());
                float w = frame.getWidth() * scale;
                float h = frame.getHeight() * scale;
                float left = (getWidth() - w) / 2;
                canvas.drawBitmap(frame, new Rect(0, 0, frame.getWidth(), frame.getHeight()),
                        new RectF(left, top + (cellHeight - h) / 2, left + w, top + (cellHeight + h) / 2), null);
            }
            float startY = yOf(startFraction);
            float endY = yOf(endFraction);
            canvas.drawRect(0, padding, getWidth(), startY, shadePaint);
            canvas.drawRect(0, endY, getWidth(), getHeight() - padding, shadePaint);
            canvas.drawLine(0, startY, getWidth(), startY, handlePaint);
            canvas.drawLine(0, endY, getWidth(), endY, handlePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }
            if (stripHeight() <= 0) {
                return false;
            }
            double fraction = Math.max(0, Math.min(1, (event.getY() - padding) / stripHeight()));
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (Math.abs(event.getY() - yOf(startFraction)) < touchSlop) {
                        dragging = 1;
                    } else if (Math.abs(event.getY() - yOf(endFraction)) < touchSlop) {
                        dragging = 2;
                    } else {
                        dragging = 0;
                        return true;
                    }
                    if (cropListener != null) {
                        cropListener.onCropStart();
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (dragging == 1) {
                        startFraction = Math.min(fraction, endFraction - secondFraction);
                        startFraction = Math.max(0, startFraction);
                        if (cropListener != null) {
                            cropListener.onZoom(startFraction);
                        }
                    } else if (dragging == 2) {
                        endFraction = Math.max(fraction, startFraction + secondFraction);
                        endFraction = Math.min(1, endFraction);
                        if (cropListener != null) {
                            cropListener.onZoom(endFraction);
                        }
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging != 0 && cropListener != null) {
                        cropListener.onCropEnd();
                    }
                    dragging = 0;
                    return true;
                default:
                    return true;
            }
        }
    }
}
