/*
 * Applies vertical shifts sent by ShaftTouchListener and ShaftReleaseThread to the three status
 * groups. The shift is clamped to a fixed range, and each group fades by how far it sits above
 * topOffset. It uses the default Handler constructor, so it is bound to the Looper of the thread
 * that builds the ShaftTouchListener.
 */
package me.weltator.android.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import me.weltator.android.util.ViewAnimUtils;

class ShaftScrollHandler extends Handler {

    final ShaftTouchListener shaft;

    ShaftScrollHandler(ShaftTouchListener listener) {
        shaft = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        float y = msg.getData().getFloat("y");
        // Group 0 never goes below translation 0, and group 2 never above -(lineOffset +
        // gapHeight). Example: at translation -5, a step of +20 is cut to +5, ending at 0.
        if (shaft.owner.statusGroups[0].getTranslationY() + y > 0) {
            y = -shaft.owner.statusGroups[0].getTranslationY();
        } else if (shaft.owner.statusGroups[2].getTranslationY() + y < -(shaft.lineOffset + shaft.gapHeight)) {
            y = -(shaft.lineOffset + shaft.gapHeight) - shaft.owner.statusGroups[2].getTranslationY();
        }

        for (ViewGroup viewGroup : shaft.owner.statusGroups) {
            float currentY = viewGroup.getY() + y - shaft.topOffset;

            // alpha = 1 - clamp(-currentY / shaftHeight, 0, 1). A group at or below topOffset is
            // opaque; one at half a shaftHeight above it gets 0.5; one a full shaftHeight above is
            // invisible.
            shaft.alpha = - currentY / shaft.shaftHeight;
            shaft.alpha = ViewAnimUtils.clamp(shaft.alpha, 0, 1);
            shaft.alpha = - shaft.alpha + 1;
            shaft.alpha = ViewAnimUtils.clamp(shaft.alpha, 0, 1);

            shaft.setGroupAlpha(viewGroup, shaft.alpha);
        }

        // All three groups share one translation, taken from group 0 plus the clamped step.
        y += shaft.owner.statusGroups[0].getTranslationY();

        shaft.owner.statusGroups[0].setTranslationY(y);
        shaft.owner.statusGroups[1].setTranslationY(y);
        shaft.owner.statusGroups[2].setTranslationY(y);

    }


}
