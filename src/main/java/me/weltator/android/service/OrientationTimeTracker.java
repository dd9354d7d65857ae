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
     * Ties, including before any switch has been counted, return false.
     */
    public boolean hasMorePortraitTime() {
        return portraitTimeMillis > landscapeTimeMillis;
    }

    public OrientationTimeTracker(SRecorderService service) {
        super();
        this.service = service;
        // The first interval is measured from construction, against the orientation current at
        // that moment.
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
        // Applied on every call, even when the orientation has not changed.
        service.applyOrientation(latestOrientation);
        // Totals move only on a real switch. Configuration changes that keep the orientation leave
        // lastSwitchMillis alone, so the open interval keeps growing.
        if (orientation != latestOrientation) {
            long latestSwitchMillis = System.currentTimeMillis();
            orientation = latestOrientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                landscapeTimeMillis += latestSwitchMillis - lastSwitchMillis;
            }
            else {
                portraitTimeMillis += latestSwitchMillis - lastSwitchMillis;
            }
            service.log("timeAtOrientationPortrait = " + landscapeTimeMillis + ", timeAtOrientationLandscape = " + portraitTimeMillis);
            lastSwitchMillis = latestSwitchMillis;
        }
    }

}
