/*
 * Wires a CachedMediaPlayer to a surface and a small control bar for one video. onCreate reads the
 * extras, fills the header and starts preparing in the background, while the surface callbacks
 * attach or detach the display on their own schedule. onPrepared starts playback, or defers it to
 * onResume through startOnResume when the activity is paused. While playing, progressUpdater
 * reposts itself on the main handler to move the seek bar and time text, and each stop of playback
 * removes it. onDestroy releases the player and logs the time spent on screen with the post and
 * video ids.
 */
package com.bokecc.sdk.mobile.demo.play;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bokecc.sdk.mobile.b.CachedMediaPlayer;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import me.weltator.android.R;
import me.weltator.android.util.DateFormatter;
import me.weltator.android.util.TimeUtil;

/**
 * Plays a post's video from the video cloud over CachedMediaPlayer, which looks up the play URL
 * by the video id: a play/pause button, a seek bar with the time, and the post's game, author
 * and date on top. Extras: videoId, videoAuthor, videoPostId, gameName ("" when none), videoDate
 * (ms) and source_activity. A failure shows R.string.video_load_failed.
 */
public class MediaPlayActivity extends Activity implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * The video cloud account and its key (uploads use them too). They are not in the app's
     * recovered code, so they are null here, as the other services' keys come out; the cloud
     * stand-in takes any.
     */
    public static final String CC_USER_ID = null;
    public static final String CC_API_KEY = null;

    /**
     * Milliseconds between two refreshes of the seek bar and time text.
     */
    private static final int PROGRESS_INTERVAL = 500;

    private final Handler handler = new Handler();
    private CachedMediaPlayer player;
    private SurfaceView surfaceView;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView timeText;
    /**
     * Gates seeking, the play button and onPause, so no call reaches the player before onPrepared;
     * onError clears it again.
     */
    private boolean prepared;
    private boolean paused;
    /**
     * Set when preparation ends while the activity is paused, so that onResume starts playback
     * instead.
     */
    private boolean startOnResume;
    private String videoId;
    private String postId;
    /**
     * Wall-clock milliseconds at creation, which onDestroy turns into the time spent on this
     * screen.
     */
    private long startTime;

    /**
     * Reschedules itself until removed; each start posts it once, so each stop must remove it, or
     * the next start would run two refresh loops.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            showProgress();
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.a_media_play);
        startTime = System.currentTimeMillis();

        videoId = getIntent().getStringExtra("videoId");
        postId = getIntent().getStringExtra("videoPostId");
        String gameName = getIntent().getStringExtra("gameName");
        ((TextView) findViewById(R.id.title)).setText(gameName == null || gameName.length() == 0 ? "" : "《" + gameName + "》");
        String author = getIntent().getStringExtra("videoAuthor");
        // A missing videoDate is read as 0 and formatted like any other value.
        String date = DateFormatter.INSTANCE.format(getIntent().getLongExtra("videoDate", 0));
        ((TextView) findViewById(R.id.info)).setText(getString(R.string.video_info, author == null ? "" : author, date));

        surfaceView = (SurfaceView) findViewById(R.id.surface);
        surfaceView.getHolder().addCallback(this);
        playButton = (ImageButton) findViewById(R.id.play);
        timeText = (TextView) findViewById(R.id.time);
        seekBar = (SeekBar) findViewById(R.id.seek);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (prepared) {
                    // Maps the bar position to a time: progress 250 of max 1000 on a 200000 ms
                    // video seeks to 50000 ms. The long cast keeps duration times progress from
                    // overflowing int, which with a max of 1000 would happen past about 35
                    // minutes.
                    player.seekTo((int) ((long) player.getDuration() * bar.getProgress() / bar.getMax()));
                    showProgress();
                }
            }
        });

        player = new CachedMediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        player.setVideoInfo(videoId, CC_USER_ID, CC_API_KEY, this);
        // The play info is fetched in the background; the surface joins when it is there.
        player.prepareAsync();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is null once onDestroy has run, which can happen before the surface is
        // destroyed.
        if (player != null) {
            player.setDisplay(null);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        findViewById(R.id.loading).setVisibility(View.GONE);
        // Uses the parent's current size; if it is not laid out yet, fitSurface leaves the surface
        // as it is.
        fitSurface(mp.getVideoWidth(), mp.getVideoHeight());
        // Preparation can end after onPause, and starting then would play while the screen is
        // hidden, so the start waits for onResume.
        if (paused) {
            startOnResume = true;
            return;
        }
        mp.start();
        playButton.setImageResource(android.R.drawable.ic_media_pause);
        handler.post(progressUpdater);
    }

    /**
     * SDK errors come from the thread that fetches the play info, so the screen is changed on the
     * main thread.
     */
    @Override
    public boolean onError(MediaPlayer mp, final int what, int extra) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prepared = false;
                handler.removeCallbacks(progressUpdater);
                findViewById(R.id.loading).setVisibility(View.GONE);
                findViewById(R.id.message).setVisibility(View.VISIBLE);
                playButton.setImageResource(android.R.drawable.ic_media_play);
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressUpdater);
        // A last refresh, so the bar and time show the final position after the loop is removed.
        showProgress();
        playButton.setImageResource(android.R.drawable.ic_media_play);
    }

    public void onClickPlay(View view) {
        if (!prepared) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
            handler.removeCallbacks(progressUpdater);
            playButton.setImageResource(android.R.drawable.ic_media_play);
        } else {
            player.start();
            handler.post(progressUpdater);
            playButton.setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (startOnResume) {
            startOnResume = false;
            // With prepared true and the player not playing, onClickPlay takes its start branch
            // and posts the refresh loop.
            onClickPlay(playButton);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // The prepared check keeps isPlaying from being asked of a player that is not ready yet.
        if (prepared && player.isPlaying()) {
            player.pause();
            handler.removeCallbacks(progressUpdater);
            playButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(progressUpdater);
        player.release();
        player = null;
        Map<String, String> params = new HashMap<String, String>();
        // String.valueOf turns a missing id into the text "null" instead of failing.
        params.put("postId", String.valueOf(postId));
        params.put("videoId", String.valueOf(videoId));
        params.put("duration", TimeUtil.formatDuration(startTime, System.currentTimeMillis()));
        FlurryAgent.logEvent(toString(), params);
        super.onDestroy();
    }

    private void showProgress() {
        int duration = player.getDuration();
        int position = player.getCurrentPosition();
        if (duration > 0) {
            // A position of 30000 ms in 120000 ms with a max of 100 gives 25; a duration of 0 or
            // less leaves the bar where it is.
            seekBar.setProgress((int) ((long) seekBar.getMax() * position / duration));
        }
        timeText.setText(formatTime(position) + "/" + formatTime(duration));
    }

    /** Keeps the video's aspect inside the screen. */
    private void fitSurface(int videoWidth, int videoHeight) {
        View parent = (View) surfaceView.getParent();
        // Unknown video sizes or an unmeasured parent skip the sizing, which also avoids dividing
        // by zero.
        if (videoWidth <= 0 || videoHeight <= 0 || parent.getWidth() <= 0 || parent.getHeight() <= 0) {
            return;
        }
        // The smaller ratio makes both sides fit: 1280x720 in a 1080x1920 parent gives
        // min(0.84375, 2.667), so the surface becomes 1080x608.
        float scale = Math.min((float) parent.getWidth() / videoWidth, (float) parent.getHeight() / videoHeight);
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.width = Math.round(videoWidth * scale);
        params.height = Math.round(videoHeight * scale);
        ((FrameLayout.LayoutParams) params).gravity = android.view.Gravity.CENTER;
        surfaceView.setLayoutParams(params);
    }

    private static String formatTime(int millis) {
        // Negative positions count as 0; 125000 ms is shown as "02:05".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public String toString() {
        // Serves as the name of the analytics event logged in onDestroy.
        return getString(R.string.media_play_activity);
    }
}
