/*
 * Runs on the main thread after the rating screen is launched and snaps the shaft back to the
 * game's stored status type.
 */
package me.weltator.android.fragment;

class ShaftRefreshRunnable implements Runnable {

    final ShaftReleaseThread release;

    ShaftRefreshRunnable(ShaftReleaseThread thread) {
        release = thread;
    }

    @Override
    public void run() {
        release.shaft.snapTo(release.shaft.owner.gameEntity.type);
    }
}
