/*
 * Loads recent games off the main thread and fills the activity's recent list with one tappable
 * row per game. doInBackground fetches the list, and onPostExecute passes it to showGames on the
 * main thread. Tapping a row stores an icon snapshot on the game and inserts the game as a tag at
 * the cursor of the activity's edit text. All state it reads or changes belongs to the owning
 * activity.
 */
package me.weltator.android.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import me.weltator.android.R;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.util.ToastUtil;

class GameTagLoadTask extends AsyncTask<String, Void, ArrayList<GameEntity>> {

    final AddGameTagToPostActivity activity;

    GameTagLoadTask(AddGameTagToPostActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ArrayList<GameEntity> doInBackground(String... url) {
        return loadRecentGames(url);
    }

    @Override
    protected void onPostExecute(ArrayList<GameEntity> result) {
        showGames(result);
    }

    /**
     * The url arguments are ignored. The list comes from the activity's database helper, called
     * with an argument of 10.
     */
    protected ArrayList<GameEntity> loadRecentGames(String... url) {
        return activity.dbHelper.loadGames(10);
    }

    /**
     * A null or empty list hides the scroll view and leaves recentLayout untouched. Otherwise the
     * old rows are removed first, so repeated loads never stack duplicate rows.
     */
    protected void showGames(ArrayList<GameEntity> gameArray) {
        if (gameArray == null || gameArray.size() == 0) {
            activity.hideView(activity.tagScrollView);
        } else {
            activity.showView(activity.tagScrollView);
            activity.recentLayout.removeAllViews();
            for (int i = 0; i < gameArray.size(); i++) {
                final GameEntity entity = gameArray.get(i);
                View gameBaseInfoView = activity.getLayoutInflater().inflate(R.layout.c_game_basic_info, activity.recentLayout, false);
                final View gameIconView = gameBaseInfoView.findViewById(R.id.game_icon);
                activity.bindString(gameBaseInfoView.findViewById(R.id.game_name), entity.name);
                activity.bindString(gameBaseInfoView.findViewById(R.id.game_icon), entity.icon);

                // The rating and score views appear only when ratingValue is positive. A value of
                // zero or below hides both.
                if (entity.ratingValue > 0) {
                    gameBaseInfoView.findViewById(R.id.rating).setVisibility(View.VISIBLE);
                    gameBaseInfoView.findViewById(R.id.game_score).setVisibility(View.VISIBLE);
                    activity.bindString(gameBaseInfoView.findViewById(R.id.rating), String.valueOf(entity.rating));
                    activity.bindString(gameBaseInfoView.findViewById(R.id.game_score), String.valueOf(entity.ratingValue));
                } else {
                    gameBaseInfoView.findViewById(R.id.rating).setVisibility(View.GONE);
                    gameBaseInfoView.findViewById(R.id.game_score).setVisibility(View.GONE);
                }

                // A null or empty platform list hides the platform row.
                if (entity.platforms != null && entity.platforms.size() > 0) {
                    activity.populateCategoryIcons(entity.platforms, (LinearLayout) gameBaseInfoView.findViewById(R.id.game_platforms));
                } else {
                    gameBaseInfoView.findViewById(R.id.game_platforms).setVisibility(View.GONE);
                }
                gameBaseInfoView.setTag(gameArray.get(i));
                gameBaseInfoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Once the edit text holds 10 or more games, the tap only shows a notice.
                        // No snapshot or insert happens.
                        if (activity.gameEditText.getGames().size() >= 10) {
                            ToastUtil.show(activity.getContext(), "游戏标签数已达到上限");
                            return;
                        }

                        if (entity.refBitmap == null) {
                            // snapshot the icon view as the tag's bitmap
                            gameIconView.setDrawingCacheEnabled(true);
                            gameIconView.buildDrawingCache();
                            Bitmap b = gameIconView.getDrawingCache();
                            // The cache bitmap is recycled and the cache destroyed right after
                            // this, so the entity keeps only this mutable ARGB_8888 copy. Later
                            // taps on the same game reuse the copy.
                            Bitmap copy = b.copy(Bitmap.Config.ARGB_8888, true);
                            b.recycle();
                            entity.refBitmap = copy;
                            gameIconView.destroyDrawingCache();
                        }
                        if (!activity.containsGame(entity)) {
                            // Converts the cursor into a tag index. The selection start is mapped
                            // through tagBuffer to a text index, and the tags before it are
                            // counted. For example, a cursor placed after two tags gives gameCount
                            // 2, so the new game becomes the third tag. restoring is set before
                            // insertGame runs.
                            activity.restoring = true;
                            int position = activity.gameEditText.getSelectionStart();
                            int textPosition = activity.toTextIndex(activity.tagBuffer, position);
                            int gameCount = activity.countTagsBefore(textPosition);
                            activity.gameEditText.insertGame(gameCount, entity);
                        }
                    }
                });
                activity.recentLayout.addView(gameBaseInfoView);
            }
            // The title is shown only when at least one row was added.
            if (activity.recentLayout.getChildCount() == 0) {
                activity.hideViewById(R.id.recent_title);
            } else {
                activity.showViewById(R.id.recent_title);
            }
            super.onPostExecute(gameArray);
        }
    }
}
