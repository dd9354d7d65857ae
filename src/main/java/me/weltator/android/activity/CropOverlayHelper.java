/*
 * Builds a crop overlay sized to CropImageActivity's current image and attaches it to the
 * activity's image view. refreshOverlay posts that work to the activity's handler, then redraws
 * the view and selects the overlay. Every piece of state it touches lives on the activity: image,
 * aspect values, image view overlays and selectedOverlay.
 */
package me.weltator.android.activity;

import android.graphics.Rect;
import android.graphics.RectF;

import me.weltator.android.view.CropOverlay;

class CropOverlayHelper {
	final CropImageActivity activity;
	
	CropOverlayHelper(CropImageActivity activity){
		this.activity = activity;
	}
	/**
	 * Adds a centered crop overlay spanning four fifths of the image's shorter side,
	 * fitted to the aspect ratio when one is set.
	 */
	final void updateCropRect() {
		if (activity.image != null) {
			CropOverlay cropOverlay = new CropOverlay(activity.imageView);
			int imageWidth = activity.image.getWidth();
			int imageHeight = activity.image.getHeight();

			Rect imageRect = new Rect(0, 0, imageWidth, imageHeight);
			// Example: a 1000x600 image gives cropSize 480. An aspect of 4:3 gives cropHeight
			// 480*3/4 = 360, so x = (1000-480)/2 = 260 and y = (600-360)/2 = 120.
			int cropSize = Math.min(imageWidth, imageHeight) * 4 / 5;
			int cropWidth = cropSize;
			int cropHeight = cropSize;
			
			// A zero on either side means no fixed ratio, and the last initialize argument passes
			// the same test to the overlay.
			if ((activity.aspectX != 0)
					&& (activity.aspectY != 0)) {
				if (activity.aspectX > activity.aspectY) {
					cropHeight = (cropSize * activity.aspectY) / activity.aspectX;
				} else {
					cropWidth = (cropSize * activity.aspectX) / activity.aspectY;
				}
			}
			int x = (imageWidth - cropWidth) / 2;
			int y = (imageHeight - cropHeight) / 2;
			RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
			cropOverlay.initialize(activity.imageView.getUnrotatedMatrix(),
					imageRect, cropRect,
					((activity.aspectX != 0)
							&& (activity.aspectY != 0)));
			activity.imageView.addOverlay(cropOverlay);
		}
	}

	/**
	 * Refresh the overlay. Maintains the current aspect ratio.
	 */
	public void refreshOverlay() {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {						
				updateCropRect();
				activity.imageView.invalidate();
				// The overlay is selected only when exactly one is attached; with more than one,
				// nothing is selected here.
				if (activity.imageView.overlays.size() == 1) {
					activity.selectedOverlay = activity.imageView.overlays.get(0);
					activity.selectedOverlay.setFrameEnabled(true);	
				}
			}
		});
	}
}
