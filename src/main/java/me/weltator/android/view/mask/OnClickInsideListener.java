package me.weltator.android.view.mask;

/**
 * Called when a tap lands inside the open area of a guide mask.
 */
public interface OnClickInsideListener {
    void onClickInside();
}
