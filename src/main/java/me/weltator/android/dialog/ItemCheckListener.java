/*
 * Notified by MultiChoiceAdapter after a row toggles, with its position and new state.
 */
package me.weltator.android.dialog;

public interface ItemCheckListener {

    void onItemChecked(ConfirmDialog dialog, int position, boolean selected);

}
