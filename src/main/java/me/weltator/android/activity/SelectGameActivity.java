package me.weltator.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.service.SRecorderService;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.GameListCallback;
import me.weltator.android.util.LocalGameManager;
import me.weltator.android.util.ToastUtil;

/**
 * Picks the game to record. A game with a package is launched with the screen recorder on; the
 * "other game" entry records through RecordScreenActivity. The recording, written to the data Uri,
 * then goes through EditVideoActivity, whose result is this screen's result.
 */
public class SelectGameActivity extends BaseActivity {

    /** Handed over by the caller; when null the installed games are looked up here. */
    static List<GameEntity> games;

    String packageName;
    String gameName;
    /** Where the recording is written. */
    Uri dataUri;
    int iconSize;

    private SelectGameAdapter adapter;
    /** A game was launched with the recorder on and has not come back yet. */
    private boolean recording;
    /** Waits for the recorder to say the recording is complete. */
    private BroadcastReceiver stoppedReceiver;

    @Override
    protected int getLayoutId() {
        return R.layout.a_select_game;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getCustomActionBar().setTitle(R.string.select_game_title);
        dataUri = getIntent().getData();

        GridView gridView = (GridView) findViewById(R.id.grid_view);
        // four icons a row, with 12dp around each
        iconSize = getScreenSize().x / 4 - dpToPx(24);
        adapter = new SelectGameAdapter(this, this, games != null ? games : new ArrayList<GameEntity>());
        gridView.setAdapter(adapter);

        if (games == null) {
            showLoading();
            LocalGameManager.loadLocalGames(getContext(), true, new GameListCallback() {
                @Override
                public void onGamesLoaded(List<GameEntity> gameList) {
                    hideLoading();
                    if (gameList != null) {
                        games = gameList;
                        adapter.games = gameList;
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    void setIconSize(ImageView icon, int width, int height) {
        ViewGroup.LayoutParams params = icon.getLayoutParams();
        params.width = width;
        params.height = height;
        icon.setLayoutParams(params);
    }

    /**
     * Launches the chosen game, with the screen recorder on when the storage can take the
     * recording.
     */
    void openGame() {
        Intent launch = packageName == null ? null : getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch == null) {
            ToastUtil.show(getContext(), getString(R.string.game_not_installed));
            return;
        }
        if (FileUtils.isExternalStorageReady()) {
            FileUtils.startRecording(packageName);
            recording = true;
        } else {
            ToastUtil.show(getContext(), getString(R.string.no_sdcard_msg));
        }
        startActivity(launch);
    }

    /**
     * Back from the game: the recording stops and, once the recorder says it is complete, goes to
     * the editor.
     */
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
                    editRecording(intent.getIntExtra("orientation", 0));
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

    private void editRecording(int rotation) {
        Intent intent = new Intent(this, EditVideoActivity.class).setData(dataUri).putExtra("rotate", rotation);
        intent.putExtra("custome_name", true);
        intent.putExtra("game_name", gameName);
        intent.putExtra(getString(R.string.source_activity), toString());
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 1) {
            // RecordScreenActivity wrote the recording to dataUri.
            editRecording(data.getIntExtra("rotate", 0));
        } else if (requestCode == 2) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public String toString() {
        return getString(R.string.select_game_activity);
    }
}
