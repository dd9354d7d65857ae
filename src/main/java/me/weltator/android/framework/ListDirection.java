package me.weltator.android.framework;

/**
 * List movement: UP, DOWN, or STATIC for neither.
 */
enum ListDirection {
    UP, //向上
    DOWN, //向下
    STATIC
}
