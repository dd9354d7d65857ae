/*
 * Callback with no arguments that ConfirmDialog runs when one of its two buttons is clicked.
 */
package me.weltator.android.dialog;

public interface ActionListener {

    void onAction();

}
