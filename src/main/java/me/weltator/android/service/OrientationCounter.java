/*
 * Tallies orientation readings into two counters and reports which counter is larger. The stored
 * service is never used in this class.
 */
package me.weltator.android.service;

import android.content.Context;
import android.view.OrientationEventListener;

class OrientationCounter extends OrientationEventListener {

    long largeTiltCount;

    long smallTiltCount;

    final SRecorderService service;

    public boolean isLargeTiltDominant() {
        // The comparison is strict, so equal counts return false.
        return largeTiltCount > smallTiltCount;
    }

    public OrientationCounter(SRecorderService service, Context context, int rate){
        super(context, rate);
        this.service = service;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Negative readings mean the orientation is unknown and are left out of both tallies.
        if (orientation < 0) {
            return;
        }

        // Readings from 1 to 180 count as small tilt, and 0 and 181 to 359 count as large tilt.
        if (orientation > 0 && orientation <= 180) {
            ++smallTiltCount;
        } else {
            ++largeTiltCount;
        }
    }

}
