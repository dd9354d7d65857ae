package me.weltator.android.view;

/**
 * Interface definition for a callback to be invoked when an action is performed.
 *
 */
public interface ActionListener {
    /**
     * Called when the action is triggered.
     */
    public void onAction();
}
