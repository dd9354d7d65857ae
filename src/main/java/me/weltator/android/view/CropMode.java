package me.weltator.android.view;

/**
 * Crop interaction mode.
 *
 */
enum CropMode {
	/**
	 * Grow shows the handles in Changing guide mode; initialize resets the mode to None.
	 */
	None,
	Move,
	Grow
}
