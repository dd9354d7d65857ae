package me.weltator.android.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates around a pivot and translates in one transformation. Translation values are absolute
 * pixels, and the pivot is resolved against the view's own size.
 */
public class RotateTranslateAnimation extends Animation {
    private int startXType = ABSOLUTE;
    private int endXType = ABSOLUTE;
    private int startYType = ABSOLUTE;
    private int endYType = ABSOLUTE;
    private float startXValue = 0;
    private float endXValue = 0;
    private float startYValue = 0;
    private float endYValue = 0;
    private float startX;
    private float endX;
    private float startY;
    private float endY;

    private int pivotXType = ABSOLUTE;
    private int pivotYType = ABSOLUTE;
    private float pivotXValue = 0.5f;
    private float pivotYValue = 0.5f;
    private float pivotX;
    private float pivotY;

    private float fromDegrees;
    private float toDegrees;

    /**
     * Constructor to use when building a RotateTranslateAnimation from code.
     * The rotation pivots around the center of the view.
     *
     * @param startX      The starting X position of the translation
     * @param endX        The ending X position of the translation
     * @param startY      The starting Y position of the translation
     * @param endY        The ending Y position of the translation
     * @param fromDegrees The rotation at the start of the animation
     * @param toDegrees   The rotation at the end of the animation
     */
    public RotateTranslateAnimation(float startX, float endX, float startY, float endY, float fromDegrees, float toDegrees) {
        startXValue = startX;
        endXValue = endX;
        startYValue = startY;
        endYValue = endY;

        startXType = ABSOLUTE;
        endXType = ABSOLUTE;
        startYType = ABSOLUTE;
        endYType = ABSOLUTE;

        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;

        // A value of 0.5 RELATIVE_TO_SELF puts the pivot at the view's center. For example, width
        // 200 gives pivotX 100.
        pivotXValue = 0.5f;
        pivotXType = RELATIVE_TO_SELF;
        pivotYValue = 0.5f;
        pivotYType = RELATIVE_TO_SELF;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear angle interpolation. For example, 0 to 90 degrees at interpolatedTime 0.5 gives
        // 45.
        float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
        if (pivotX == 0.0f && pivotY == 0.0f) {
            // setRotate resets the matrix, so it must run before postTranslate or the translation
            // is lost.
            t.getMatrix().setRotate(degrees);
        } else {
            t.getMatrix().setRotate(degrees, pivotX, pivotY);
        }

        float dx = startX;
        float dy = startY;

        // When start equals end, dx simply stays at startX.
        if (startX != endX) {
            dx = startX + ((endX - startX) * interpolatedTime);
        }
        if (startY != endY) {
            dy = startY + ((endY - startY) * interpolatedTime);
        }

        // Applied after the rotation, so the offset moves the view in parent coordinates and is
        // not itself rotated.
        t.getMatrix().postTranslate(dx, dy);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        // Positions are resolved here because they need the view and parent sizes. Before this
        // runs, startX, endX, pivotX and the rest are all 0.
        super.initialize(width, height, parentWidth, parentHeight);
        startX = resolveSize(startXType, startXValue, width,
                parentWidth);
        endX = resolveSize(endXType, endXValue, width, parentWidth);
        startY = resolveSize(startYType, startYValue, height,
                parentHeight);
        endY = resolveSize(endYType, endYValue, height, parentHeight);

        pivotX = resolveSize(pivotXType, pivotXValue, width, parentWidth);
        pivotY = resolveSize(pivotYType, pivotYValue, height, parentHeight);
    }
}
