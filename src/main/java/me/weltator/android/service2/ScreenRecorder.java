package me.weltator.android.service2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import me.weltator.android.service.SRecorderService;

/**
 * A screen's handle on the screen recorder service: it starts and binds the service when made,
 * so the service is there for FileUtils' start and stop broadcasts, and keeps the path the
 * screen wants the recording at.
 */
public class ScreenRecorder {

    /** Where the recording goes; the screen sets it before it starts a recording. */
    public String outputPath;

    private final Context context;
    private boolean bound;

    /**
     * Keeps the recorder, but both connection callbacks do nothing: the binding only ties the
     * service to the screen.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * owner is the screen the recorder works for (ServiceMarker has no methods).
     */
    public ScreenRecorder(Context context, ServiceMarker owner) {
        this.context = context;
        Intent intent = new Intent(context, SRecorderService.class);
        context.startService(intent);
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public boolean isRecording() {
        return SRecorderService.isRecording();
    }

    /**
     * The screen (className) goes to the background while the recording goes on: the service is
     * told to record into outputPath from now on, and the screen lets go of its binding.
     */
    public void stopForActivity(String className) {
        context.startService(new Intent(context, SRecorderService.class)
                .setAction(SRecorderService.ACTION_OUTPUT)
                .putExtra("path", outputPath)
                .putExtra("activity", className));
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
    }
}
