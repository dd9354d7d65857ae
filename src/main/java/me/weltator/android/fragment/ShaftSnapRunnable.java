/*
 * After a drag, picks the status group nearest its resting position and snaps to it;
 * ShaftTouchListener posts it on ACTION_UP.
 */
package me.weltator.android.fragment;

class ShaftSnapRunnable implements Runnable {

    final ShaftTouchListener shaft;

    ShaftSnapRunnable(ShaftTouchListener t) {
        shaft = t;
    }

    @Override
    public void run() {
        float minDistance = Float.MAX_VALUE;
        int minIndex = 0;
        // The resting translations are 0, -shaftHeight and -(shaftHeight + lineOffset); the strict
        // < below sends ties to the lower index.
        float[] distances = new float[]{
                Math.abs(shaft.owner.wannaGroup.getTranslationY()),
                Math.abs(shaft.owner.ongoingGroup.getTranslationY() + shaft.shaftHeight),
                Math.abs(shaft.owner.playedGroup.getTranslationY() + shaft.shaftHeight + shaft.lineOffset),
        };

        for (int i = 0; i < distances.length; ++i) {
            if (distances[i] < minDistance) {
                minDistance = distances[i];
                minIndex = i;
            }
        }

        shaft.snapTo(minIndex);
    }
}
