package me.weltator.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.weltator.android.R;
import me.weltator.android.view.CropImageView;
import me.weltator.android.view.CropOverlay;

/**
 * Crops the image at the intent's data Uri, as util.CropIntentBuilder starts it: extras
 * MediaStore.EXTRA_OUTPUT (where the JPEG goes), aspect_x and aspect_y (0 for a free ratio).
 * Returns RESULT_OK with the output Uri, or result 404 with the Throwable under "error".
 */
public class CropImageActivity extends BaseLifecycleActivity {

    // the longest side a picked image is decoded to
    private static final int MAX_SIDE = 2048;

    Bitmap image;
    CropImageView imageView;
    int aspectX;
    int aspectY;
    final Handler handler = new Handler();
    CropOverlay selectedOverlay;

    private Uri outputUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_CropImage);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_crop_image);
        imageView = (CropImageView) findViewById(R.id.crop_image);

        Intent intent = getIntent();
        aspectX = intent.getIntExtra("aspect_x", 0);
        aspectY = intent.getIntExtra("aspect_y", 0);
        outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        try {
            image = decodeImage(intent.getData());
        } catch (IOException e) {
            finishWithError(e);
            return;
        }
        imageView.setImageBitmap(image);
        // the overlay is fitted to the view, so it is added once the view is laid out
        imageView.post(new Runnable() {
            @Override
            public void run() {
                new CropOverlayHelper(CropImageActivity.this).refreshOverlay();
            }
        });
    }

    /**
     * Decodes the image, sampled down so that its longest side is at most MAX_SIDE.
     */
    private Bitmap decodeImage(Uri source) throws IOException {
        if (source == null) {
            throw new IOException("no image to crop");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = openImage(source);
        BitmapFactory.decodeStream(in, null, options);
        in.close();

        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        in = openImage(source);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        if (bitmap == null) {
            throw new IOException("not an image: " + source);
        }
        return bitmap;
    }

    // a Uri without a scheme is a plain file path
    private InputStream openImage(Uri source) throws IOException {
        if (source.getScheme() == null) {
            return new FileInputStream(source.getPath());
        }
        return getContentResolver().openInputStream(source);
    }

    public void onClickCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Cuts the selected rect out of the image and writes it as JPEG to the output Uri, off the
     * main thread.
     */
    public void onClickDone(View view) {
        if (selectedOverlay == null) {
            return;
        }
        Rect rect = selectedOverlay.getScaledRect(1);
        rect.intersect(0, 0, image.getWidth(), image.getHeight());
        if (aspectX != 0 && aspectY != 0) {
            // truncating the float rect can cost a pixel on one side; keep the ratio exact
            int width = Math.min(rect.width(), rect.height() * aspectX / aspectY);
            rect.right = rect.left + width;
            rect.bottom = rect.top + width * aspectY / aspectX;
        }
        final Rect cropRect = rect;
        view.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap cropped = Bitmap.createBitmap(image, cropRect.left, cropRect.top,
                            cropRect.width(), cropRect.height());
                    if (outputUri == null) {
                        throw new IOException("no output Uri");
                    }
                    OutputStream out = getContentResolver().openOutputStream(outputUri);
                    cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, outputUri));
                            finish();
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            finishWithError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private void finishWithError(Throwable error) {
        setResult(404, new Intent().putExtra("error", error));
        finish();
    }
}
