/*
 * Moves the status shaft to a target on a background thread by posting 10px steps to the shaft's
 * handler every 10 ms, followed by one remainder step. If the chosen status then differs from the
 * game's type, and the other conditions hold, it opens RankGameActivity with the game's details.
 * It also snaps the shaft back to the stored type. ShaftTouchListener.snapTo creates and starts
 * it.
 */
package me.weltator.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import me.weltator.android.R;
import me.weltator.android.activity.RankGameActivity;

class ShaftReleaseThread extends Thread {

    private final int steps;
    /**
     * Holds the signed distance to cover, computed in snapTo; steps is its absolute value divided
     * by 10.
     */
    private final float velocity;
    final ShaftTouchListener shaft;
    private final int status;

    ShaftReleaseThread(ShaftTouchListener shaft, int steps, float velocity, int status) {
        this.shaft = shaft;
        this.steps = steps;
        this.velocity = velocity;
        this.status = status;
    }

    @Override
    public void run() {
        float dalta;
        for (int i = 0; i < steps; ++i) {
            // Each step goes opposite to the sign of velocity. Example: velocity 37 gives 3 steps
            // of -10, then a remainder of -7, for -37 in total.
            dalta = velocity < 0 ? 10 : -10;
            Message msg = shaft.handler.obtainMessage();
            msg.getData().putFloat("y", dalta);
            msg.sendToTarget();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Java's % keeps the dividend's sign, so this remainder has the same sign as the full
        // steps.
        dalta = - velocity % 10;
        Message msg = shaft.handler.obtainMessage();
        msg.getData().putFloat("y", dalta);
        msg.sendToTarget();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        int newType = -1;
        // Statuses 0 to 2 pass through unchanged; any other status leaves newType at -1.
        switch (status) {
            case 0:
                newType = 0;
                break;
            case 1:
                newType = 1;
                break;
            case 2:
                newType = 2;
                break;
        }
        Activity activity = shaft.owner.getActivity();
        // dragging starts true in ShaftTouchListener and is cleared only at the end of this run,
        // so the first snap after the listener is created never opens the rating screen.
        if (shaft.owner.gameEntity.type != status && !shaft.dragging
                && shaft.owner.attended && activity != null) {
            Intent intent = new Intent(activity, RankGameActivity.class);
            intent.putExtra("id", shaft.owner.gameEntity.game.id);
            intent.putExtra("status", newType);
            intent.putExtra("name", shaft.owner.gameEntity.game.name);
            intent.putExtra("tags", (ArrayList) shaft.owner.gameEntity.tags);
            intent.putExtra("rating", shaft.owner.gameEntity.rating);
            intent.putExtra("icon", shaft.owner.gameEntity.game.icon);
            intent.putExtra("comment", shaft.owner.gameEntity.comment);
            intent.putExtra("author", shaft.owner.gameEntity.user.nickName);
            intent.putExtra(activity.getString(R.string.source_activity),
                    activity.toString());
            // The whole entity is handed over through a static field in addition to the extras.
            RankGameActivity.pendingEntity = shaft.owner.gameEntity;
            // After launching, the shaft is returned to the game's stored type, with the view work
            // posted to the main looper instead of running on this thread.
            activity.startActivityForResult(intent, 0);

            (new Handler(Looper.getMainLooper())).post(new ShaftRefreshRunnable(this));
        }
        // Reset after every run, whether or not the screen was opened.
        shaft.dragging = false;
        shaft.owner.attended = true;
    }
}
