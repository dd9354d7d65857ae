/*
 * Flow layout that places visible children left to right and starts a new row when the next child
 * would pass the available width. onMeasure finds one row height, the largest lp.height plus
 * measured height over all children, and stores it in rowHeight. onLayout then uses that value to
 * step down each row, so it relies on onMeasure having run first. A child's horizontal advance
 * includes its left and right margins plus lp.width, which is 1 for default params.
 */
package se.dramero.android.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/* Lay out icons in multiple lines.
 * 
 * This will look something like this, not nessicarily the same size.
 *  _____________________________
 * |+--------+ +--------+        |
 * ||   O    | |   O    |        |
 * ||        | |        |        |
 * |+--------+ +--------+        |
 * | +--------+ +--------+       |
 * | |   O    | |   O    |       |
 * | |        | |        |       |
 * | +--------+ +--------+       |
 * |+--------+                   |
 * ||   O    |                   |
 * ||        |                   |
 * |+--------+                   |
 * +-----------------------------+
 */
public class PredicateLayout extends RelativeLayout {
	/**
	 * Written by onMeasure and read by onLayout; every row uses this single height.
	 */
	private int             rowHeight;

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return createLayoutParams();
	}

	public PredicateLayout(Context context)
	{
		super(context);
	}

	public PredicateLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/* Measure the view and its content to determine the measured width and the
	 * measured height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		assert(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED);

		int widthSize      = MeasureSpec.getSize(widthMeasureSpec);
		int heightSizeAuto = MeasureSpec.getSize(heightMeasureSpec)
				- getPaddingTop() - getPaddingBottom();
		int count = getChildCount();
		int xPos  = getPaddingLeft();
		int yPos  = getPaddingTop();
		int lastYMargin    = 0;
		int rowMeasureHeight = 0;
		int wraps = 0;

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				LayoutParams lp =
						(LayoutParams) child.getLayoutParams();

				// Each child may take up to the full width, with no limit on height.
				child.measure(
						MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(heightSizeAuto, MeasureSpec.UNSPECIFIED));

				int xMarg = child.getMeasuredWidth();

				rowMeasureHeight = Math.max(rowMeasureHeight,
						lp.height + child.getMeasuredHeight());
				// The wrap test compares only the child's width, not its margins. Example:
				// widthSize 300, xPos 250, child 80 gives 330 > 300, so xPos goes back to the left
				// padding and wraps becomes 1.
				if (xPos + xMarg > widthSize) {
					xPos  = getPaddingLeft();
					wraps++;
					yPos += lp.bottomMargin;
				}

				xPos += lp.leftMargin + xMarg + lp.width + lp.rightMargin;
				lastYMargin = lp.bottomMargin;
			}
		}

		// Example: 2 wraps with a row height of 50 adds 100 to the top padding plus the bottom
		// margins added at each wrap.
		yPos += wraps * rowMeasureHeight;
		this.rowHeight = rowMeasureHeight;

		int heightSize;
		// Despite its name, this holds the mode of heightMeasureSpec.
		int widthMode = MeasureSpec.getMode(heightMeasureSpec);

		// UNSPECIFIED, or AT_MOST when the content fits, uses the content height; otherwise the
		// spec size minus lastYMargin and bottom padding, which the next step adds back to give
		// exactly the spec size.
		if (widthMode == MeasureSpec.UNSPECIFIED)
			heightSize = yPos + rowMeasureHeight;
		else if (widthMode == MeasureSpec.AT_MOST &&
				yPos + rowMeasureHeight < heightSizeAuto)
			heightSize = yPos + rowMeasureHeight;
		else
			heightSize = MeasureSpec.getSize(heightMeasureSpec) - lastYMargin - getPaddingBottom();

		heightSize += lastYMargin + getPaddingBottom();
		// When the height is bounded, the result is clamped to the spec size.
		if (widthMode != MeasureSpec.UNSPECIFIED)
			heightSize = Math.min(heightSize, MeasureSpec.getSize(heightMeasureSpec));

		setMeasuredDimension(widthSize, heightSize);
	}

	protected RelativeLayout.LayoutParams createLayoutParams(){
		// This 1x1 size is added into the row height and horizontal advance sums for children that
		// use default params.
		return new RelativeLayout.LayoutParams(1,1);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		int width = r-l;

		int xPos = getPaddingLeft();
		int yPos = getPaddingTop();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				int childw = child.getMeasuredWidth();
				int childh = child.getMeasuredHeight();

				LayoutParams lp =
						(LayoutParams) child.getLayoutParams();

				// Uses the same wrap test as onMeasure against r-l, stepping down by rowHeight
				// plus the wrapping child's bottom margin.
				if (xPos + childw > width) {
					xPos = getPaddingLeft();
					yPos += this.rowHeight + lp.bottomMargin;
				}

				// Each child gets its measured size; leftMargin moves only the next child, not
				// this one's left edge.
				child.layout(xPos, yPos, xPos + childw, yPos + childh);

				xPos += lp.leftMargin + childw + lp.width + lp.rightMargin;
			}
		}
	}
}
