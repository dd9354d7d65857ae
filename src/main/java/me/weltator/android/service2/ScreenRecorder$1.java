package me.weltator.android.service2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the recorder, but both connection callbacks do nothing.
 */
class ScreenRecorder$1 implements ServiceConnection {
   final ScreenRecorder screenRecorder;

   ScreenRecorder$1(ScreenRecorder recorder) {
      this.screenRecorder = recorder;
   }

   @Override
   public void onServiceConnected(ComponentName name, IBinder binder) {
   }

   @Override
   public void onServiceDisconnected(ComponentName name) {
   }
}
