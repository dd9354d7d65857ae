/*
 * Enumerated kinds of item that can appear in a game timeline.
 */
package me.weltator.android.bean.type;

/**
 * 游戏时间轴项类型
 */

public enum UserGameFeedType {
    ArchivedUserGame, Post, Fav, Comment
}
