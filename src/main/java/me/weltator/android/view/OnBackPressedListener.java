package me.weltator.android.view;

/**
 * Interface definition for a callback to be invoked when the user may want to Return to (App) icon.
 *
 */
public interface OnBackPressedListener {
    /**
     * Called when the user may want to Return to (App) icon.
     */
    public void onBackPressed();
}
