/*
 * Turns touches on the game header's status shaft into scrolling of three status groups (index 0
 * to 2) and a status choice. Each move sends its pixel delta to ShaftScrollHandler, which
 * translates and fades the groups. On release, travel beyond dragThreshold posts ShaftSnapRunnable
 * to choose the nearest group; a shorter touch becomes a click. snapTo computes the distance to
 * that group's rest position and starts a ShaftReleaseThread, which animates through the same
 * handler.
 */
package me.weltator.android.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import me.weltator.android.R;
import me.weltator.android.util.DimenUtil;
import me.weltator.android.util.ViewAnimUtils;

public class ShaftTouchListener implements View.OnTouchListener {

    /**
     * Pixel sizes from 49dp; the handler clamps with them and snapTo uses them for rest positions.
     */
    float gapHeight, lineOffset;
    final GameHeaderFragment owner;
    final float topOffset, shaftHeight;

    /**
     * Raw screen y at the previous event and at ACTION_DOWN; moves send per-event deltas, and
     * release checks the total travel.
     */
    private int lastY, downY;
    private final float dragThreshold;
    /**
     * Starts true and is cleared by ShaftReleaseThread after each snap; while it is true, the
     * release thread does not open the rating screen.
     */
    boolean dragging;
    private final long delayMillis;
    float alpha;
    /**
     * Index last passed to snapTo after clamping to 0..2; ACTION_CANCEL returns to it.
     */
    int currentIndex;
    /**
     * Each message carries a float shift under "y".
     */
    Handler handler;

    public ShaftTouchListener(GameHeaderFragment header) {
        owner = header;
        delayMillis = 10;
        dragThreshold = 10;
        dragging = true;
        handler = new ShaftScrollHandler(this);
        topOffset = DimenUtil.INSTANCE.dpToPx(57);
        shaftHeight = DimenUtil.INSTANCE.dpToPx(49);
        gapHeight = DimenUtil.INSTANCE.dpToPx(49);
        lineOffset = DimenUtil.INSTANCE.dpToPx(49);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (owner.guideMask != null) {
            owner.guideMask.dismiss();
        }
        // Raw screen y does not change with the view's own translation, so deltas stay consistent
        // while the groups move.
        final int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ViewAnimUtils.animateTranslation(owner.downloadIcon, -owner.downloadIcon.getWidth() / 6, 0, 300);
                owner.showView(owner.statusSelectedIcon);
                // Types 0 to 2 are valid statuses and the icon scales to 1.25; any other type uses
                // the emplify images, ending on shadow_emplify at about 0.86.
                if (owner.gameEntity.type >= 0 && owner.gameEntity.type <= 2) {
                    switchImage(R.drawable.game_current_status_selected_shadow, 0, 1.25f);
                } else {
                    switchImage(R.drawable.game_current_status_selected_shadow_emplify_more, R.drawable.game_current_status_selected_shadow_emplify, 0.86206895f);
                }
                lastY = downY = y;
                break;

            case MotionEvent.ACTION_UP:
                ViewAnimUtils.animateTranslation(owner.downloadIcon, 0, 0, 300);
                switchImage(R.drawable.game_current_status_selected_shadow_emplify, R.drawable.game_current_status_selected, 0.8f);
                // Travel beyond 10px counts as a drag; the snap is posted so it runs after this
                // event is handled.
                if (Math.abs(y - downY) > dragThreshold) {
                    view.post(new ShaftSnapRunnable(this));
                } else {
                    view.performClick();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // The raw delta is sent as is; ShaftScrollHandler clamps it.
                float dy = y - lastY;
                float dalta = dy;

                Message msg = handler.obtainMessage();
                msg.getData().putFloat("y", dalta);
                msg.sendToTarget();
                lastY = y;

                break;

            case MotionEvent.ACTION_CANCEL:
                ViewAnimUtils.animateTranslation(owner.downloadIcon, 0, 0, 300);
                switchImage(R.drawable.game_current_status_selected_shadow_emplify, R.drawable.game_current_status_selected, 0.8f);
                // Cancel returns to the last snapped index rather than the nearest group.
                snapTo(currentIndex);
                break;
        }

        return true;
    }

    /**
     * Sets resId at once and scales it from 1 to scale over 300 ms; when the animation ends,
     * ShaftAnimationListener shows afterImageResId unless it is 0.
     */
    private void switchImage(final int resId, final int afterImageResId, final float scale) {
        owner.statusSelectedIcon.setImageResource(resId);
        owner.statusSelectedIcon.setAnimation(
                ViewAnimUtils.createScaleAnimation(
                        1f, scale, 300, new ShaftAnimationListener(this, afterImageResId)));
        owner.statusSelectLayout.invalidate();
    }

    final void setGroupAlpha(ViewGroup group, float alpha) {
        group.setAlpha(alpha);
    }

    public void snapTo(int index) {
        // An out-of-range index moves to group 0, but the original index still goes to the release
        // thread as the status, where it is compared with the game's type.
        final int containerIndex = index >= 0 && index <= 2 ? index : 0;
        if (owner.gameEntity.type >= 0 && owner.gameEntity.type <= 2) {
            owner.showView(owner.statusSelectedIcon);
        } else {
            owner.hideView(owner.statusSelectedIcon);
        }
        currentIndex = containerIndex;
        // The signed distance is the current translation plus the group's rest offset. Example at
        // density 2: lineOffset 98px, 1dp is 2px, translation -63 gives diff 37, so 3 steps and a
        // remainder of -7, ending at -100.
        float diff = owner.statusGroups[containerIndex].getTranslationY();
        switch (containerIndex) {
            case 0:
                break;
            case 1:
                diff += lineOffset;
                diff += DimenUtil.INSTANCE.dpToPx(1);
                break;
            case 2:
                diff += gapHeight;
                diff += lineOffset;
                break;
            default:
                diff = 0;
        }

        int steps = (int) (Math.abs(diff) / 10);

        new ShaftReleaseThread(this, steps, diff, index).start();
    }

}
