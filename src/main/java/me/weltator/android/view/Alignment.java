/*
 * The three horizontal alignments: left, middle and right.
 */
package me.weltator.android.view;

/**
 * Horizontal alignment.
 * 
 */

enum Alignment {
    LEFT, MIDDLE, RIGHT
}
