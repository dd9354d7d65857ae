package me.weltator.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import me.weltator.android.R;

/**
 * A class representing the on-screen cropping interface.
 */
public class CropOverlay {

	private final Paint shadePaint = new Paint();
	private final Paint borderPaint = new Paint();
	private final Paint handlePaint = new Paint();
	private final Paint clearPaint = new Paint();
	
    private RectF imageBounds;
	private boolean showOverlay;
	private int overlayColor;
	private float handleRadius;
	// 边框的宽度
	private float strokeWidth;
    private boolean fixAspectRatio;
	private float aspectRatio;
	private boolean frameEnabled;

    private GuideMode guideMode = GuideMode.Changing;
    

	// 最终矩形，即被放入到dense density区域的原始坐标系下的矩形
    RectF cropRect;
    
    // 实际矩形,这个位置是在视图中看得到
    Rect displayRect;

    // 平移和缩放
    Matrix matrix;

    // the original view
    private View view;

    // the crop mode
    private CropMode cropMode = CropMode.None;
    
    /**
     * @param view parent view
     */
    public CropOverlay(View view) {
    	// on dense density
        this.view = view;
        // initialize must be called before draw or any drag, because matrix and cropRect stay null
        // until then.
        loadStyle(view.getContext());
    }
    
    /**
     * Load the crop style from the theme.
     * 
     * @param context the context which contains the style
     */
    private void loadStyle(Context context) {
    	
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.cropImageStyle, outValue, true);
    	
        TypedArray styledAttributes = context.obtainStyledAttributes(
                outValue.resourceId, R.styleable.CropImageView);
        
        try {
            // Index 0 is the colour, 1 the overlay flag, and 2 a GuideMode ordinal with default 1
            // (Always). An ordinal out of range throws.
            showOverlay = styledAttributes.getBoolean(1, false);
            overlayColor = styledAttributes.getColor(0, Color.WHITE);
            guideMode = GuideMode.values()[styledAttributes.getInt(2, 1)];
        } finally {
            styledAttributes.recycle();
        }
    }

    /**
     * do initialization;
     * @param m : transform matrix；
     * @param bounds : original bounds；
     * @param targetRect : crop original coordinate rect;
     * @param keepAspectRatio : fixAspectRatio
     */
    public void initialize(Matrix m, Rect bounds, RectF targetRect, boolean keepAspectRatio) {

        // on dense density
        this.matrix = new Matrix(m);
        // Not copied: moves and resizes write into the caller's RectF. The matrix, by contrast, is
        // copied.
        this.cropRect = targetRect;
        this.imageBounds = new RectF(bounds); // original coordinate
        
        this.fixAspectRatio = keepAspectRatio;
        // Fixed at initialize time from the starting rect. A zero height gives Infinity or NaN.
        this.aspectRatio = cropRect.width() / cropRect.height();
        
        displayRect = getDisplayRect();
        
        shadePaint.setARGB(172, 0, 0, 0);
        
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        
        // dp转像素
        strokeWidth = dpToPx(0.2f);
        
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        
        handlePaint.setColor(overlayColor);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setAntiAlias(true);
        
        // dp转像素
        handleRadius = dpToPx(7);
        
        cropMode = CropMode.None;
    }

	/**
	 * Convert Dp to Pixel
	 */
	private float dpToPx(float dp) {
		return (view.getResources().getDisplayMetrics().density * dp);
	}

    /**
     * @param canvas the canvas on which the shadow will be drawn
     */
	protected void draw(Canvas canvas) {
        canvas.save();
        
        borderPaint.setStrokeWidth(strokeWidth);
		if (!isFrameEnabled()) {
			borderPaint.setColor(Color.BLACK);
			canvas.drawRect(displayRect, borderPaint);
			canvas.restore();
		} else {
            Path path = new Path();
			Rect screenRect = new Rect();
			view.getDrawingRect(screenRect); // the canvas rect on which the overlay will be drawn
			path.addRect(new RectF(displayRect), Path.Direction.CW);
			
			// overlayColor = 0xffffffff by default, but you can configure it via styles
			borderPaint.setColor(this.overlayColor);
	
			// Draw outer fill.
			if (supportsClipDifference(canvas)) {
				Path circle = new Path();
				// The radius is half the width, so the clear area is a circle based on the width
				// alone, even when the rect is not square.
				circle.addCircle(displayRect.centerX(), displayRect.centerY(), displayRect.width()/2, Path.Direction.CW);
				// Clipping out the circle leaves the shade covering everything except the circle.
				canvas.clipPath(circle, Region.Op.DIFFERENCE);
				
				// now we know that the screenRect is already cliped with the circle path in it
				canvas.drawRect(screenRect, shadePaint);
			} else {
				drawDimOutside(canvas);
			}
	        
	        // Drops the circle clip so the border and handles are not clipped away.
	        canvas.restore();
	
	        // Draw the border.
	        canvas.drawPath(path, borderPaint);
	        
	        // Draw the guidelines.
	        if (guideMode == GuideMode.Always || (guideMode == GuideMode.Changing && cropMode == CropMode.Grow))
	        	drawHandles(canvas);
		}
    }

	/**
	 * Fallback for when DIFFERENCE clipping is not used. Each half of the canvas is shaded minus
	 * its half of the ellipse inscribed in displayRect, split at xMiddle. The left arc runs 90° to
	 * 270° and the right arc 270° to 90°.
	 */
	private void drawDimOutside(Canvas canvas) {
		int xMiddle = displayRect.left + (displayRect.width()/2);
		Path leftSide = new Path();
		leftSide.moveTo(xMiddle, canvas.getHeight());
		leftSide.lineTo(xMiddle, displayRect.bottom); // bottom half
		leftSide.addArc(new RectF(displayRect), 90f, 180f); // arc
		leftSide.lineTo(xMiddle, displayRect.top); // top half
		leftSide.moveTo(xMiddle, 0); // top left to go
		leftSide.lineTo(0, 0);
		leftSide.lineTo(0, canvas.getHeight()); // bottom left
		leftSide.lineTo(xMiddle, canvas.getHeight());
		leftSide.close();
		canvas.drawPath(leftSide, shadePaint);

		Path rightSide = new Path();
		rightSide.moveTo(xMiddle, 0);
		rightSide.lineTo(xMiddle, displayRect.top); // top half
		rightSide.addArc(new RectF(displayRect), 270f, 180f); // arc
		rightSide.lineTo(xMiddle, displayRect.bottom); // bottom half
		rightSide.lineTo(xMiddle, canvas.getHeight());
		rightSide.lineTo(canvas.getWidth(), canvas.getHeight());
		rightSide.lineTo(canvas.getWidth(), 0);
		rightSide.lineTo(xMiddle, 0);
		rightSide.close();
		canvas.drawPath(rightSide, shadePaint);
	}
	
	/**
	 * Whether the shade may be drawn by clipping with Region.Op.DIFFERENCE:
	 * never on SDK 17, on SDK 14 and 15 only without hardware acceleration.
	 *
	 * @param canvas canvas from the onDraw() call
	 * @return true if clipping can be used
	 */
	@SuppressLint("NewApi")
    private boolean supportsClipDifference(Canvas canvas) {
		Log.d("debug", Build.VERSION.SDK_INT+" sdk_int ");
		if (Build.VERSION.SDK_INT == 17) {
			return false;
		}
		if (Build.VERSION.SDK_INT < 14 || Build.VERSION.SDK_INT > 15) {
			return true;
		}
		else {
			if (canvas.isHardwareAccelerated()) {
				return false;
			} 
			else {
				return true;
			}
		}
	}

	/**
	 * Draw the center drag handles.
	 */
	private void drawHandles(Canvas canvas) {

        int xMiddle = displayRect.left + ((displayRect.right - displayRect.left) / 2);
		int yMiddle = displayRect.top + ((displayRect.bottom - displayRect.top) / 2);
		
        // Left handle.
		canvas.drawCircle(displayRect.left, yMiddle, handleRadius, handlePaint);
		
        // Top handle.
		canvas.drawCircle(xMiddle, displayRect.top, handleRadius, handlePaint);
		
        // Right handle.
		canvas.drawCircle(displayRect.right, yMiddle, handleRadius, handlePaint);
		
        // Bottom handle.
		canvas.drawCircle(xMiddle, displayRect.bottom, handleRadius, handlePaint);
	}

    /**
	 * Sets the mode and redraws the view if it changed.
	 * 
     * @param mode
     */
    public void setCropMode(CropMode mode) {
        if (mode != this.cropMode) {
            this.cropMode = mode;
            view.invalidate();
        }
    }
    
	/**
	 * Returns the handle that is currently pressed if any.
	 * Bits: 1 none, 2 left, 4 right, 8 top, 16 bottom; 32 means the whole rect is moved.
	 * 
     * @param x the x coordinate of the touch down position
     * @param y the y coordinate of the touch down position
     * @return a bitmask indicating what type of drag will be performed via dragHandle(dx, dy)
	 */
    public int getHandleAt(float x, float y) {
		Rect r = getDisplayRect();
		// Touch tolerance is 20 dp around each edge, e.g. 40 px at density 2. Near a corner two
		// bits are set, e.g. left plus top gives 1|2|8 = 11. A bare 1 outside the rect means
		// nothing was hit.
		boolean verticalCheck = y >= (r.top - dpToPx(20)) && y < (r.bottom + dpToPx(20));
		boolean horizontalCheck = x >= (r.left - dpToPx(20)) && x < (r.right + dpToPx(20));
		int result = 1;
		if (Math.abs(r.left - x) < dpToPx(20) && verticalCheck)
			result |= 2;
		if (Math.abs(r.right - x) < dpToPx(20) && verticalCheck)
			result |= 4;
		if (Math.abs(r.top - y) < dpToPx(20) && horizontalCheck)
			result |= 8;
		if (Math.abs(r.bottom - y) < dpToPx(20) && horizontalCheck)
			result |= 16;
		return result == 1 && r.contains((int) x, (int) y) ? 32 : result;
	}
	
    /**
	 * Handles cropping and dragging based on the type of the handle mask passed
	 * 让抓住的handle随你拖动到任意位置
	 * 
     * @param type the type of drag
     * @param dx the change in x coordinate (observed from scrolling the content with your finger)
     * @param dy the change in y coordinate (observed from scrolling the content with your finger)
	 */
    public void dragHandle(int type, float dx, float dy) {
    	
		Rect r = getDisplayRect();

		if (type == 32) {
			// Converts view pixels to crop coordinates, e.g. a crop 400 wide shown at 200 px
			// doubles dx.
			dx *= cropRect.width() / r.width();
			dy *= cropRect.height() / r.height();
			moveCropRect(dx, dy);
		} else {
			// A left or top handle inverts the sign so that dragging outward grows the rect. No
			// horizontal bit gives 0, and when both left and right are set, left wins.
			dx *= (type & 6) == 0 ? 0 : (type & 2) == 0 ? 1 : -1;
			dy *= (type & 24) == 0 ? 0 : (type & 8) == 0 ? 1 : -1;
			dx *= cropRect.width() / r.width();
			dy *= cropRect.height() / r.height();
			resizeCropRect(dx, dy);
		}
    }

	/**
     * @param dx the change in x coordinate
     * @param dy the change in y coordinate
     */
    private void moveCropRect(float dx, float dy) {
    	
    	Rect r = new Rect(displayRect);
		cropRect.offset(dx, dy);
		// Pushes the rect back inside the image, first from the left and top, then from the right
		// and bottom. If the rect is larger than the image, the right and bottom edges win.
		cropRect.offset(Math.max(0, imageBounds.left - cropRect.left), Math.max(0, imageBounds.top - cropRect.top));
		cropRect.offset(Math.min(0, imageBounds.right - cropRect.right),
		        Math.min(0, imageBounds.bottom - cropRect.bottom));
		displayRect = getDisplayRect();
		r.union(displayRect);
    	
		// Redraws the union of the old and new rects, widened by the handle radius so that the
		// edge circles are repainted.
		r.inset((int) -handleRadius, (int) -handleRadius);
		view.invalidate(r);
    }

    /**
	 * Resize the crop rect by an offset.
	 * 
     * @param dw the change in width of the crop rect
     * @param dh the change in height of the crop rect
	 */
    private void resizeCropRect(float dw, float dh) {
		// Under a fixed ratio a non-zero width change drives the height, e.g. ratio 2 and dw 10
		// give dh 5.
		if (fixAspectRatio) {
			// 如果定义了宽度的比例
			if (dw != 0)
				dh = dw / aspectRatio;
			else if (dh != 0) {
				// 如果定义了高度的比例
				dw = dh * aspectRatio;
			}
		}
        
		RectF r = new RectF(cropRect);
		
		// Each side grows by dw, so the cap is half the spare width, e.g. image 500, rect 400 and
		// dw 80 give dw 50.
		if (dw > 0 && r.width() + (2 * dw) > imageBounds.width()) {
			// 常用
			dw = (imageBounds.width() - r.width()) / 2;
			if (fixAspectRatio)
				// 使用新的dw，求出dh
				dh = dw / aspectRatio;
		}
		if (dh > 0 && r.height() + (2 * dh) > imageBounds.height()) {
			dh = (imageBounds.height() - r.height()) / 2;
			if (fixAspectRatio)
				// 使用新的dh，求出dw
				dw = aspectRatio * dh;
		}

		// 向四个方向延展
		r.inset(-dw, -dh);

		// 保证最小边
		float widthCap = 25;
		// The minimum is 25 crop units wide, and 25 / ratio high under a fixed ratio. Growth is
		// split evenly between both sides.
		if (r.width() < widthCap) {
			r.inset(-(widthCap - r.width()) / 2, 0);
		}
		float heightCap = fixAspectRatio ? widthCap / aspectRatio : widthCap;
		if (r.height() < heightCap) {
			r.inset(0, -(heightCap - r.height()) / 2);
		}
        
		// 保证在图片大小内
		if (r.left < imageBounds.left) {
			r.offset(imageBounds.left - r.left, 0);
		} else if (r.right > imageBounds.right) {
			r.offset(-(r.right - imageBounds.right), 0);
		}
		if (r.top < imageBounds.top) {
			r.offset(0, imageBounds.top - r.top);
		} else if (r.bottom > imageBounds.bottom) {
			r.offset(0, -(r.bottom - imageBounds.bottom));
		}
        
		cropRect.set(r);
		
		displayRect = getDisplayRect();
		view.invalidate();
    }

    /**
     * 此时的坐标系已变为原始的坐标系
     * Get the coordinates crop View based on the original image.
     * @return the location of the crop image based on the original image coordinates
     */
    public Rect getScaledRect(float invertedScale) {
        // The int cast truncates toward zero, e.g. left 10.7 scaled by 2 gives 21.4, then 21.
        return new Rect((int) (cropRect.left * invertedScale),
                        (int) (cropRect.top * invertedScale),
                        (int) (cropRect.right * invertedScale),
                        (int) (cropRect.bottom * invertedScale));
    }
    
    /**
     * @return the actual rect to be displayed, in view coordinates
     */
    private Rect getDisplayRect() {
        RectF rect = new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        matrix.mapRect(rect);
        // Rounded to the nearest pixel, unlike getScaledRect.
        return new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
    }
	/**
	 * Recomputes from cropRect with the matrix copied at initialize, for example after the shared
	 * cropRect was changed elsewhere.
	 */
	public void updateDisplayRect() {
        displayRect = getDisplayRect();

	}
	public boolean isFrameEnabled() {
		return frameEnabled;
	}
	public void setFrameEnabled(boolean frameEnabled) {
		this.frameEnabled = frameEnabled;
	}
	
	
}
