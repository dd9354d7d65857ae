/*
 * Encodes bitmaps to PNG files or JPEG bytes and shrinks them to fit a box. compressImage measures
 * the image through toJpegBytes, fits that size inside maxWidth by maxHeight keeping the aspect
 * ratio, and draws the source scaled into a new ARGB_8888 bitmap. calculateSampleSize derives an
 * integer downsampling factor from a measured size and a target size.
 */
package me.weltator.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public enum ImageUtil {
    INSTANCE;

    private Paint paint;

    private ImageUtil() {
        paint = new Paint();
    }

    /**
     * Errors are printed and swallowed, so callers get no signal; PNG ignores the quality value.
     */
    public void saveAsPng(Bitmap bmp, String filePath) {
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(filePath);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // ---------- 将 bitmap 转为需要传输的 jpg Bytes ----------
    public byte[] toJpegBytes(Bitmap bitmap) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outStream); // 图片压缩效果
        return outStream.toByteArray();
    }

    public Bitmap compressImage(Bitmap image, float maxWidth, float maxHeight) {
        Log.i("ImageUtil", "compressImage");
        Bitmap scaledBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated, so they equal the source size.
        options.inJustDecodeBounds = true;
        int actualHeight = 0;
        int actualWidth = 0;
        byte[] byteArr = toJpegBytes(image);
        BitmapFactory.decodeByteArray(byteArr, 0, byteArr.length, options);

        actualHeight = options.outHeight;
        actualWidth = options.outWidth;

        float imgRatio = (float) actualWidth / actualHeight;
        float maxRatio = maxWidth/maxHeight;

        // Images inside the box keep their size; larger ones scale by the side that overflows
        // most. Example: 4000x3000 into 1280x1280 has imgRatio 1.33, above maxRatio 1, so the
        // scale is 0.32 and the target is 1280x960.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if(imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }

        options.inSampleSize = calculateSampleSize(options, actualWidth, actualHeight);
        options.inJustDecodeBounds = false;

        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        try {
            // Out of memory yields null, so callers must check the result.
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
            return null;
        }

        float scaleX = (float)actualWidth / (float)options.outWidth;
        float scaleY = (float)actualHeight / (float)options.outHeight;
        float pivotX = (float)actualWidth / 2;
        float pivotY = (float)actualHeight / 2;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // The source is centred on the pivot and scaled about that same point, so it fills the
        // target exactly; FILTER_BITMAP_FLAG smooths the result.
        canvas.drawBitmap(image, pivotX - image.getWidth()/2, pivotY - image.getHeight()/2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;

    }

    /**
     * Takes the smaller rounded side ratio, then raises it until the sampled pixel count is at
     * most twice the target area. Example: 4000x3000 to 1280x960 gives 3, and 12,000,000/9 is
     * under the 2,457,600 cap, so 3 is returned.
     */
    public int calculateSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > maxHeight || width > maxWidth) {
            int heightRatio = Math.round((float) height / (float) maxHeight);
            int widthRatio = Math.round((float) width / (float) maxWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        final float totalPixels = width * height;
        final float totalReqPixelsCap = maxWidth * maxHeight * 2;

        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }
}
