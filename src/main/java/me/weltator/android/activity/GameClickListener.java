/*
 * Records the tapped game's package and name on the activity, then either opens the game or starts
 * RecordScreenActivity for a result with request code 1. The intent carries the activity's data
 * URI and its toString under the source_activity key.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.view.View;

import me.weltator.android.R;
import me.weltator.android.util.FileUtils;

class GameClickListener implements View.OnClickListener {
    final SelectGameAdapter adapter;
    private final int position;

    GameClickListener(SelectGameAdapter selectGameAdapter, int index) {
        this.adapter = selectGameAdapter;
        this.position = index;
    }

    @Override
    public void onClick(View view) {
        this.adapter.activity.packageName = this.adapter.getGame(this.position).packageName;
        this.adapter.activity.gameName = this.adapter.getGame(this.position).name;
        // packageName was just copied from the game, so recording starts only when that game's
        // packageName is null and external storage is ready; otherwise openGame runs.
        if (!FileUtils.isExternalStorageReady() || this.adapter.activity.packageName != null) {
            this.adapter.activity.openGame();
            return;
        }
        Intent intent = new Intent(this.adapter.activity, RecordScreenActivity.class);
        intent.setData(this.adapter.activity.dataUri);
        intent.putExtra(this.adapter.activity.getString(R.string.source_activity), this.adapter.activity.toString());
        this.adapter.activity.startActivityForResult(intent, 1);
    }
}
