package me.weltator.android.framework;

/**
 * Pull direction: UP, DOWN, or STATIC for neither.
 */
enum PullDirection {
    UP, //向上
    DOWN, //向下
    STATIC
}
