/*
 * Draws circular badge and play-button bitmaps using paints built once by init, which must run
 * first because the paints stay null until then. drawBadge copies a bitmap and overlays a numbered
 * circle, createBadge draws that circle on its own, and createPlayButton draws a ring around a
 * filled triangle. The badge methods share one TextPaint and resize it on every call.
 */
package me.weltator.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import me.weltator.android.R;

public enum BadgeRenderer {

    INSTANCE;

    private Context context;
    private Paint paint;
    private TextPaint textPaint;
    private Paint badgePaint;
    private Paint fillPaint;
    private Paint strokePaint;

    /**
     * Builds every paint from scratch and reads the colours from resources here, so a later change
     * of context needs another call to init.
     */
    public void init(Context context) {
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        badgePaint.setColor(this.context.getResources().getColor(
                R.color.message_prompt_color));

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG
                | Paint.DITHER_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        fillPaint.setColor(this.context.getResources().getColor(R.color.white));
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        strokePaint.setColor(this.context.getResources().getColor(R.color.white));
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Returns a new ARGB_8888 bitmap with the input drawn at the origin and the badge over it;
     * counts of zero or less give null, and counts of 99 or more show "++". A 60 px wide input
     * gives radius 12.6, text size 16 and centre (42, 22.8); both centre values come from the
     * width, not the height.
     */
    public Bitmap drawBadge(Bitmap bitmap, int num) {
        Bitmap outputBitmap;
        if (num <= 0) {
            return null;
        }
        String numberStr = num < 99 ? String.valueOf(num) : "++";
        int wwidth = bitmap.getWidth();
        float circleRadius = (wwidth * 1.05f) / 5f;
        Log.d("debug", circleRadius / 2.0f + " --- circleRadius ");

        // paint badge text.
        textPaint.setTextSize(wwidth * 4f / 15f);

        outputBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        float badgeCenterX = wwidth * 7 / 10f;
        float badgeCenterY = wwidth * 3.8f / 10f;
        Rect bounds = new Rect();
        textPaint.getTextBounds(numberStr, 0, numberStr.length(), bounds);
        float x = badgeCenterX - textPaint.measureText(numberStr) / 2;
        // The baseline sits half the glyph-bounds height below the centre, using integer division,
        // so the text is centred vertically.
        float y = badgeCenterY + bounds.height() / 2;
        canvas.drawCircle(badgeCenterX, badgeCenterY, circleRadius, badgePaint);
        canvas.drawText(numberStr, x, y, textPaint);

        return outputBitmap;
    }

    /**
     * Draws only the badge, with drawBadge's count rules, on a transparent square of side
     * (int)(2r)+1 centred at (r, r); r = 10 gives a 21 px bitmap and a text size of about 12.7.
     */
    public Bitmap createBadge(int num, float circleRadius) {
        Bitmap outputBitmap;
        if (num <= 0) {
            return null;
        }
        String numberStr = num < 99 ? String.valueOf(num) : "++";

        // paint badge text.
        textPaint.setTextSize(4 * circleRadius / 3.15f);

        outputBitmap = Bitmap.createBitmap((int) (circleRadius * 2) + 1, (int) (circleRadius * 2) + 1,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(outputBitmap);

        float badgeCenterX = circleRadius;
        float badgeCenterY = circleRadius;
        Rect bounds = new Rect();
        textPaint.getTextBounds(numberStr, 0, numberStr.length(), bounds);
        float x = badgeCenterX - textPaint.measureText(numberStr) / 2;
        float y = badgeCenterY + bounds.height() / 2;
        canvas.drawCircle(badgeCenterX, badgeCenterY, circleRadius, badgePaint);
        canvas.drawText(numberStr, x, y, textPaint);

        return outputBitmap;
    }

    /**
     * Makes a transparent square of side 2.4r with a ring centred at 1.2r and r/6 thick; r = 30
     * gives 72 px and a 5 px stroke. The triangle's vertical left edge is at x ≈ 0.76r from y ≈
     * 0.62r to 1.38r, and its apex is at (1.42r, r), all shifted by r/5. This makes it equilateral
     * with side 4√3/9·r.
     */
    public Bitmap createPlayButton(float circleRadius) {
        Bitmap outputBitmap = Bitmap.createBitmap((int) (circleRadius * 2 + 2 * circleRadius / 5),
                (int) (circleRadius * 2 + 2 * circleRadius / 5), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        strokePaint.setStrokeWidth(circleRadius / 6);
        canvas.drawCircle(circleRadius + circleRadius / 5, circleRadius + circleRadius / 5, circleRadius, strokePaint);
        Path path = new Path();
        path.moveTo((float) ((4 - Math.sqrt(3)) / 3 * circleRadius + circleRadius / 5),
                (float) ((1 - 2 * Math.sqrt(3) / 9) * circleRadius + circleRadius / 5));
        path.lineTo((float) ((4 - Math.sqrt(3)) / 3 * circleRadius + circleRadius / 5),
                (float) ((1 + 2 * Math.sqrt(3) / 9) * circleRadius + circleRadius / 5));
        path.lineTo((float) ((6 - Math.sqrt(3)) / 3 * circleRadius + circleRadius / 5),
                (circleRadius + circleRadius / 5));
        path.close();
        canvas.drawPath(path, fillPaint);
        return outputBitmap;
    }

}
