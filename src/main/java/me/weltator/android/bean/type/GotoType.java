/*
 * Enumerated jump targets; the first four constants are marked deprecated.
 */
package me.weltator.android.bean.type;

/**
 * 跳转类型
 */

public enum GotoType {
    @Deprecated post, @Deprecated user, @Deprecated game, @Deprecated category, weibo, doubanMove, na, newUser, newPost, newGame, userGameTimeline, postReply
}
