/*
 * Image button that ignores all touch input while disabled.
 */
package me.weltator.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PreviewImageButton extends CachedImageButton{
    public PreviewImageButton(Context context) {
        super(context);
    }

    public PreviewImageButton(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PreviewImageButton(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When disabled, returns false without passing the event on, so neither the button nor its
        // click handling sees it.
        return isEnabled() && super.dispatchTouchEvent(event);
    }
}
