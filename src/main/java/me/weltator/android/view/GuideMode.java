package me.weltator.android.view;

/**
 * Crop guide mode styleable attribute.
 *
 */
enum GuideMode {
	/**
	 * The order matters: loadStyle maps the style integer to a mode by ordinal.
	 */
	Changing,
	Always,
	Never
}
