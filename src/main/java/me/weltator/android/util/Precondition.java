/*
 * Callback asked whether a condition holds, returning true when it does.
 */
package me.weltator.android.util;

public interface Precondition {
    boolean isSatisfied();
}
