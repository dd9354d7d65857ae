/*
 * Receives a loaded game list, or null when loading fails.
 */
package me.weltator.android.util;

import java.util.List;

import me.weltator.android.bean.GameEntity;

public interface GameListCallback {
    public void onGamesLoaded(List<GameEntity> gameList);
}
