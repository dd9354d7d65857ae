package me.weltator.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import me.weltator.android.R;
import me.weltator.android.util.FileUtils;

/**
 * Records the screen while a game is played, with the device's screenrecord run as root.
 * <ul>
 * <li>FileUtils.startRecording / stopRecording reach it with the broadcasts ACTION_START (extra
 * "package", the game) and ACTION_STOP (extra "path", where the recording goes). ScreenRecorder
 * starts and binds it, and sends ACTION_OUTPUT (extra "path") when its screen goes to the
 * background for the game, so that the recording is written under that path from then on.</li>
 * <li>screenrecord ends by itself after TIME_LIMIT seconds, so a recording is made in parts
 * "&lt;base&gt;-0.mp4", "&lt;base&gt;-1.mp4" ...; at the stop a recording of one part becomes
 * "&lt;base&gt;.mp4". Until a path is given the base is a new name in the recordings folder.</li>
 * <li>It answers ACTION_STARTED and, once the files are complete, ACTION_STOPPED, both with the
 * int "orientation": the degrees (clockwise) the recording must be turned by to stand upright, 0
 * when the screen was mostly upright, else 90 or 270 after the side the device was tilted to.</li>
 * <li>When screenrecord cannot be run as root, the person is told that recording needs root, and
 * the session ends with no answer.</li>
 * </ul>
 */
public class SRecorderService extends Service {

    public static final String ACTION_START = "me.weltator.screenrecorder.action.start";
    public static final String ACTION_STOP = "me.weltator.screenrecorder.action.stop";
    public static final String ACTION_OUTPUT = "me.weltator.screenrecorder.action.output";
    public static final String ACTION_STARTED = "me.weltator.screenrecorder.action.started";
    public static final String ACTION_STOPPED = "me.weltator.screenrecorder.action.stopped";

    /** Longest part screenrecord makes, in seconds. */
    private static final int TIME_LIMIT = 180;

    /** The running service, for the static calls. */
    private static SRecorderService instance;

    /** Runs the recorder's commands one after another, off the main thread. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IBinder binder = new Binder();

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleCommand(intent);
        }
    };

    private OrientationCounter orientationCounter;
    private OrientationTimeTracker timeTracker;
    /** The screen's latest orientation, a Configuration.ORIENTATION_* value. */
    private int orientation;
    private volatile boolean recording;

    // Used on the worker thread only.
    private Process recorder;
    private String base;
    private final List<File> parts = new ArrayList<File>();

    /**
     * Ends the recording still running, if any; its files keep the name they have.
     */
    public static void stopRecording() {
        if (instance != null) {
            instance.stopSession(null);
        }
    }

    public static boolean isRecording() {
        return instance != null && instance.recording;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        orientation = getResources().getConfiguration().orientation;
        IntentFilter filter = new IntentFilter(ACTION_START);
        filter.addAction(ACTION_STOP);
        if (Build.VERSION.SDK_INT >= 26) {
            registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleCommand(intent);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(commandReceiver);
        stopSession(null);
        worker.shutdown();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    void log(String message) {
        Log.d("SRecorderService", message);
    }

    /**
     * The screen turned (OrientationTimeTracker, on every configuration change).
     */
    void applyOrientation(int newOrientation) {
        if (newOrientation != orientation) {
            log("orientation " + orientation + " -> " + newOrientation);
        }
        orientation = newOrientation;
    }

    private void handleCommand(Intent intent) {
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            startSession(intent.getStringExtra("package"));
        } else if (ACTION_STOP.equals(action)) {
            stopSession(intent.getStringExtra("path"));
        } else if (ACTION_OUTPUT.equals(action)) {
            useOutput(intent.getStringExtra("path"), intent.getStringExtra("activity"));
        }
    }

    private void startSession(String packageName) {
        if (recording) {
            log("already recording");
            return;
        }
        recording = true;
        log("start recording for " + packageName);
        orientation = getResources().getConfiguration().orientation;
        orientationCounter = new OrientationCounter(this, this, SensorManager.SENSOR_DELAY_NORMAL);
        if (orientationCounter.canDetectOrientation()) {
            orientationCounter.enable();
        }
        timeTracker = new OrientationTimeTracker(this);
        registerReceiver(timeTracker, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        final String newBase = new File(FileUtils.getVideoDir(2), "record_" + System.currentTimeMillis()).getPath();
        final int rotation = rotationFor(orientation);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                base = newBase;
                parts.clear();
                if (recordPart()) {
                    sendBroadcast(new Intent(ACTION_STARTED).setPackage(getPackageName()).putExtra("orientation", rotation));
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SRecorderService.this, R.string.root_permission_needed, Toast.LENGTH_LONG).show();
                            stopSession(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * From now on the recording goes under path: the part being recorded is closed, the parts so
     * far are moved to "&lt;path base&gt;-N.mp4", and the next part is recorded there.
     */
    private void useOutput(final String path, String activityName) {
        if (!recording || path == null) {
            log("no recording for the output " + path);
            return;
        }
        log("output " + path + " for " + activityName);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (!recording) {
                    return;
                }
                finishPart();
                moveParts(baseOf(path), null);
                recordPart();
            }
        });
    }

    private void stopSession(final String path) {
        if (!recording) {
            return;
        }
        recording = false;
        final int rotation = rotationFor(timeTracker.hasMorePortraitTime()
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE);
        orientationCounter.disable();
        unregisterReceiver(timeTracker);
        log("stop recording into " + path + ", rotation " + rotation);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                finishPart();
                String target = path != null ? path : base + ".mp4";
                moveParts(baseOf(target), parts.size() == 1 ? target : null);
                if (!parts.isEmpty()) {
                    sendBroadcast(new Intent(ACTION_STOPPED).setPackage(getPackageName()).putExtra("orientation", rotation));
                }
            }
        });
    }

    /**
     * Degrees to turn a recording made in this orientation by: a landscape game is recorded on
     * its side, turned one way or the other after the side the device was held to.
     */
    private int rotationFor(int configOrientation) {
        if (configOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            return 0;
        }
        return orientationCounter != null && orientationCounter.isLargeTiltDominant() ? 270 : 90;
    }

    private static String baseOf(String path) {
        return path.endsWith(".mp4") ? path.substring(0, path.length() - 4) : path;
    }

    /**
     * Starts screenrecord on the next part; a watcher starts the part after it when this one
     * ends by the time limit while the recording goes on.
     */
    private boolean recordPart() {
        File file = new File(base + "-" + parts.size() + ".mp4");
        if (parts.isEmpty() && !FileUtils.runCommand("true", true).isSuccess()) {
            return false;
        }
        try {
            final Process process = Runtime.getRuntime().exec(new String[]{"su", "-c",
                    "screenrecord --time-limit " + TIME_LIMIT + " '" + file.getPath().replace("'", "'\\''") + "'"});
            recorder = process;
            parts.add(file);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        process.waitFor();
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (!worker.isShutdown()) {
                        worker.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (process == recorder && recording) {
                                    if (process.exitValue() != 0) {
                                        log("screenrecord exited with " + process.exitValue());
                                        if (!parts.get(parts.size() - 1).exists()) {
                                            parts.remove(parts.size() - 1);
                                        }
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(SRecorderService.this, R.string.root_permission_needed, Toast.LENGTH_LONG).show();
                                                stopSession(null);
                                            }
                                        });
                                        return;
                                    }
                                    log("part " + (parts.size() - 1) + " reached the time limit");
                                    recordPart();
                                }
                            }
                        });
                    }
                }
            }, "screenrecord-watcher").start();
            return true;
        } catch (IOException e) {
            log("screenrecord failed: " + e);
            return false;
        }
    }

    /** Stops the part being recorded and waits until its file is complete. */
    private void finishPart() {
        if (recorder != null) {
            Process process = recorder;
            recorder = null;
            // screenrecord finishes its file when it is signalled
            process.destroy();
            try {
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Moves the parts to "&lt;newBase&gt;-N.mp4", or the only part to single when that is given.
     */
    private void moveParts(String newBase, String single) {
        for (int i = 0; i < parts.size(); i++) {
            File from = parts.get(i);
            File to = single != null ? new File(single) : new File(newBase + "-" + i + ".mp4");
            if (!from.equals(to) && from.exists()) {
                to.getParentFile().mkdirs();
                if (!from.renameTo(to)) {
                    if (!FileUtils.copyFile(from, to)) {
                        continue;
                    }
                    from.delete();
                }
            }
            parts.set(i, to);
        }
        base = newBase;
    }
}
