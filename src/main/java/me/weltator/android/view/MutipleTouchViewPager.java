/*
 * View pager that still handles multi-finger gestures after a child has disallowed interception,
 * and that swallows errors thrown during dispatch.
 */
package me.weltator.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 支持多点触摸
 */
public class MutipleTouchViewPager extends ViewPager {
    public MutipleTouchViewPager(Context context) {
        super(context);
    }

    public MutipleTouchViewPager(Context context, AttributeSet attms){
        super(context, attms);
    }

    private boolean disallowIntercept = false;

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Remembers the latest request so that dispatchTouchEvent can tell whether interception is
        // disallowed.
        this.disallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // For events with two or more pointers, interception is briefly allowed so that the
            // pager's own handling sees the event. The child's request is then restored.
            if( ev.getPointerCount() > 1 && this.disallowIntercept ) {
                requestDisallowInterceptTouchEvent(false);
                boolean handled = super.dispatchTouchEvent(ev);
                requestDisallowInterceptTouchEvent(true);
                return handled;
            } else
                return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            // Any exception during dispatch is reported as an unhandled event.
            return false;
        }
    }
}
