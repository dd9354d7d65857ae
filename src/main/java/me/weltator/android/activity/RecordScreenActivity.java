package me.weltator.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import me.weltator.android.R;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.service.SRecorderService;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.ToastUtil;

/**
 * Records the screen for a game the app does not know: the recorder starts and the home screen
 * opens, so the user can start any game. Coming back stops the recording, which is returned as
 * the data Uri it was written to.
 */
public class RecordScreenActivity extends BaseActivity {

    private Uri dataUri;
    private boolean recording;
    private BroadcastReceiver stoppedReceiver;

    @Override
    protected int getLayoutId() {
        return R.layout.a_record_screen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getCustomActionBar().setTitle(R.string.record_screen_title);
        dataUri = getIntent().getData();
    }

    public void onClickStartRecord(View view) {
        if (!FileUtils.isExternalStorageReady()) {
            ToastUtil.show(getContext(), getString(R.string.no_sdcard_msg));
            return;
        }
        FileUtils.startRecording(null);
        recording = true;
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }

    /** Back here: the recording stops, and is returned once the recorder says it is complete. */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (recording) {
            recording = false;
            stoppedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    unregisterReceiver(this);
                    stoppedReceiver = null;
                    RecordScreenActivity.this.setResult(RESULT_OK, new Intent().setData(dataUri).putExtra("rotate", intent.getIntExtra("orientation", 0)));
                    finish();
                }
            };
            registerReceiver(stoppedReceiver, new IntentFilter(SRecorderService.ACTION_STOPPED));
            FileUtils.stopRecording(getContext(), dataUri.getPath());
        }
    }

    @Override
    protected void onDestroy() {
        if (stoppedReceiver != null) {
            unregisterReceiver(stoppedReceiver);
            stoppedReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public String toString() {
        return getString(R.string.record_screen_activity);
    }
}
