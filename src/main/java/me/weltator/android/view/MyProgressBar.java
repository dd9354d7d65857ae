/*
 * Progress bar drawn by hand as a pill-shaped track with rounded ends, filled from the left in
 * proportion to progress over max.
 */
package me.weltator.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import me.weltator.android.R;

public class MyProgressBar extends ProgressBar {

    public MyProgressBar(Context context) {
        super(context);
    }

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        int height = getHeight();
        int width = getWidth();
        float percent = getProgress() * 1f / getMax();
        //draw bg
        p.setColor(getResources().getColor(R.color.floor_bg_color));
        // The track's left cap is left to the progress circle, which is always drawn.
        canvas.drawRect(height / 2, 0, width - height / 2, height, p);
        canvas.drawCircle(width - height / 2, height / 2, height / 2, p);
        //draw progress bar
        p.setColor(getResources().getColor(R.color.normal_blue_color));
        canvas.drawCircle(height / 2, height / 2, height / 2, p);
        // The fill rectangle is drawn only once it reaches past the left cap. For example, width
        // 200, height 20 and progress 50 of 100 give percent 0.5 > 0.1, so the fill runs from 10
        // to 90.
        if (percent > height * 1.0 / width) {
            canvas.drawRect(height / 2, 0, width * percent - height / 2, height, p);
        }
    }
}
