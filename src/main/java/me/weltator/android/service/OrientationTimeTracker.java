/*
 * Accumulates how long the service's configuration spends in landscape versus any other
 * orientation. Each configuration-changed broadcast calls updateOrientation. That method always
 * forwards the current orientation to the service, and only when it differs from the stored one
 * does it credit the elapsed interval to the orientation just left. hasMorePortraitTime compares
 * both totals after adding the still-open interval.
 */
package me.weltator.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

class OrientationTimeTracker extends BroadcastReceiver {

    int orientation;

    long portraitTimeMillis;

    long landscapeTimeMillis;

    long lastSwitchMillis;

    final SRecorderService service;

    /**
     * Counts the time since the last switch too. Ties return false.
     */
    public boolean hasMorePortraitTime() {
        long open = System.currentTimeMillis() - lastSwitchMillis;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Example: with portrait 5000, landscape 3000, landscape current and 2500 open, the test
        // is 5000 > 5500, so the result is false.
        return portraitTimeMillis + (landscape ? 0 : open) > landscapeTimeMillis + (landscape ? open : 0);
    }

    public OrientationTimeTracker(SRecorderService service) {
        super();
        this.service = service;
        // The first interval runs from construction and goes to the orientation read here.
        lastSwitchMillis = System.currentTimeMillis();
        orientation = service.getResources().getConfiguration().orientation;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
            // update orientation
            service.log("update orientation");
            updateOrientation();
        }
    }

    public void updateOrientation() {
        int latestOrientation = service.getResources().getConfiguration().orientation;
        service.applyOrientation(latestOrientation);
        if (orientation != latestOrientation) {
            long latestSwitchMillis = System.currentTimeMillis();
            // The interval is credited to the orientation just left.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                landscapeTimeMillis += latestSwitchMillis - lastSwitchMillis;
            }
            else {
                // Any non-landscape value, including undefined, is credited to portrait.
                portraitTimeMillis += latestSwitchMillis - lastSwitchMillis;
            }
            orientation = latestOrientation;
            service.log("timeAtOrientationPortrait = " + portraitTimeMillis + ", timeAtOrientationLandscape = " + landscapeTimeMillis);
            // This resets only on an actual change, so unchanged broadcasts keep extending the
            // open interval.
            lastSwitchMillis = latestSwitchMillis;
        }
    }

}
