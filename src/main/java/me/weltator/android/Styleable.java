package me.weltator.android;

/**
 * Attribute sets read with obtainStyledAttributes. Each array lists its attributes in the index
 * order its reader uses, which is also ascending id order (see res/values/hact1.xml).
 */
public final class Styleable {

    /**
     * Read by view.CropOverlay from the cropImageStyle of the theme: 0 colour, 1 overlay flag,
     * 2 guide mode.
     */
    public static final int[] CropImageView = {
            R.attr.cropColor, R.attr.cropOverlay, R.attr.cropShowGuides
    };

    private Styleable() {
    }
}
