/*
 * Swaps the selected-status icon to a follow-up image when the scale animation started by
 * ShaftTouchListener.switchImage ends.
 */
package me.weltator.android.fragment;

import android.view.animation.Animation;

class ShaftAnimationListener implements Animation.AnimationListener {

    final ShaftTouchListener shaft;
    private final int imageRes;

    ShaftAnimationListener(ShaftTouchListener shaft, int imageRes) {
        this.shaft = shaft;
        this.imageRes = imageRes;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // do nothing
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // An imageRes of 0 means there is no follow-up, and the animated image stays; otherwise
        // the animation is cleared before the new image is set.
        if (imageRes != 0) {
            shaft.owner.statusSelectedIcon.clearAnimation();
            shaft.owner.statusSelectedIcon.setImageResource(imageRes);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // do nothing
    }
}
