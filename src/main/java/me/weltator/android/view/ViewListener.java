package me.weltator.android.view;

/**
 * Interface definition for a callback to be invoked when a view is hidden or shown
 *
 */
interface ViewListener {
    /**
     * Called when the view is shown.
     */
    public void onShow();

    /**
     * Called when the view is hidden.
     */
    public void onHide();
}
