package me.weltator.android.view;

/**
 * Interface definition for a callback to be invoked when crop action is performed.
 *
 */
public interface CropListener {

    /**
     * Called when crop action begins.
     */
    void onCropStart();

    /**
     * Called when crop action ends.
     */
    void onCropEnd();

    /**
     * Called when image should be reset.
     */
    void onReset();

    /**
     * Called when zoom ratio changes.
     *
     * @param zoom new zoom ratio
     */
    void onZoom(double zoom);
    
}
