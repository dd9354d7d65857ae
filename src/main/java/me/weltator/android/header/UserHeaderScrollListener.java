/*
 * Runs the same collapsing-header effect for a user screen's ListView, with two additions. A
 * secondary icon also slides vertically alongside the main icon, and a set of views is enabled or
 * disabled depending on whether the action-bar title is showing. Scroll events go to
 * getScrollOffset and then updateHeaderTransform. Idle events may start autoScrollTo, which snaps
 * the header open or collapsed and blocks further snapping until it finishes. Both events are then
 * passed to the optional wrapped listener unless an early return skips it. setHeaderOffset needs
 * the header's measured height.
 */
package me.weltator.android.header;

import android.app.Activity;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import me.weltator.android.activity.UserActivity;
import me.weltator.android.util.DensityUtil;
import me.weltator.android.util.ProgressCallback;
import me.weltator.android.util.ViewAnimUtils;

public class UserHeaderScrollListener implements AbsListView.OnScrollListener {
	private UserActivity activity;
	private ListView listView = null;
	private View headerView;
	private View placeholderView;

    /**
     * When false, onScroll returns at once, so neither the transform nor the wrapped listener's
     * onScroll runs.
     */
    public boolean transformEnabled;
	
	/**
	 * Scroll offset below which an idle list snaps back to fully expanded.
	 */
	private float headerOffset;
	/**
	 * Largest upward header translation in pixels; beyond it the header stays pinned.
	 */
	private float collapseDistance;
	/**
	 * Divisor that turns the header translation into a 0–1 collapse fraction; it equals
	 * collapseDistance.
	 */
	private float collapseRange;
	private float currentTranslation;

	private int actionBarHeight;

	private ImageView iconView;
	private ImageView secondaryIconView;
	
	private ArrayList<View> fadeViews;
	/**
	 * These views are enabled only while the action-bar title is fully transparent.
	 */
	private ArrayList<View> enableViews;

	private CharSequence title;
	private Drawable icon;
	
	/**
	 * Scratch rectangles reused each frame for the start, end, secondary and action-bar-offset end
	 * bounds.
	 */
	private RectF startRect = new RectF();
	private RectF endRect = new RectF();
	private RectF secondRect = new RectF();
	private RectF endOffsetRect = new RectF();
	private AccelerateDecelerateInterpolator interpolator;
	
	private AbsListView.OnScrollListener scrollListener;
	
	/**
	 * The activity must be a UserActivity or the cast throws ClassCastException; the action-bar
	 * height is read once here.
	 */
	public UserHeaderScrollListener(Activity activity, ListView listView, View placeholderView, View headerView, AbsListView.OnScrollListener scrollListener) {
		this.activity = (UserActivity)activity;
		this.listView = listView;
		this.headerView = headerView;
		this.placeholderView = placeholderView;
		this.scrollListener = scrollListener;

		interpolator = new AccelerateDecelerateInterpolator();
		actionBarHeight = this.activity.getActionBarHeight();
	}
	
	public void setTitle(CharSequence title) {
		this.title = title;
	}

	public void setIconView(ImageView iconView) {
		this.iconView = iconView;
	}

	public void setSecondaryIconView(ImageView secondaryIconView) {
		this.secondaryIconView = secondaryIconView;
	}
	
	public void setFadeViews(ArrayList<View> fadeViews) {
		this.fadeViews = fadeViews;
	}
	
	public void setEnableViews(ArrayList<View> enableViews) {
		this.enableViews = enableViews;
	}
	
	public void setHeaderOffset(float headerOffset) {
		this.headerOffset = headerOffset;
		// Example: header 600 px and offset 120 give 480. Called before layout, the height is 0
		// and the result is negative.
		collapseDistance = headerView.getHeight() - headerOffset;
		collapseRange = headerView.getHeight() - headerOffset;
	}

    /**
     * Unlike the action-bar-adjusted variant, the placeholder here is the full height on every API
     * level.
     */
    public void setPlaceholderHeight(int headerTotalHeight) {
        // same totalheight
        placeholderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerTotalHeight));
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int sOffset = getScrollOffset();
		
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// An idle event during an auto-scroll is ignored, and this return also skips the
			// wrapped listener.
			if(autoScrolling) return;
			
			Log.d("debug", sOffset + " --- " + collapseDistance + " --- " + headerOffset);
			
			// Below headerOffset the list snaps to 0; below collapseDistance it snaps to
			// collapseDistance; otherwise it stays. With 120 and 480, idle at 300 scrolls forward
			// 180 px.
			if(sOffset < headerOffset) {
				autoScrollTo(view, sOffset, 0);
			}
			else if(sOffset < collapseDistance) {
				autoScrollTo(view, sOffset, (int)collapseDistance);
			}
			
			Log.d("debug", sOffset + " --- " + collapseDistance + " --- " + headerOffset);
		}
		
		if(scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}
	
	boolean autoScrolling;
	
	/**
	 * Passes |to − from| / 2 to runProgressTask and clears autoScrolling only in onFinished.
	 */
	private void autoScrollTo(final AbsListView view, final int from, final int to) {
		autoScrolling = true;

		ViewAnimUtils.runProgressTask(Math.abs(to - from) / 2, new ProgressCallback() {
			private int scrollOffset;
			@Override
			public void onProgress(float progress) {
			}
			
			@Override
			public void onStep(int step, int duration, int total) {
				// Truncating integer division gives equal whole-pixel steps (−90 over 4 gives
				// −22); scrollOffset sums them.
				int dd =  (to - from) / duration;
				scrollOffset += dd;
				
				view.smoothScrollBy(dd, 0);
			}
			
			@Override
			public void onFinished() {
				autoScrolling = false;
				
                // Remainder left by the truncated steps, scrolled in one last |d| / 2 ms smooth
                // scroll.
                int d = to - from - scrollOffset;
				Log.d("debug", "left ---- " + d);
				
                if (d != 0) {
                    view.smoothScrollBy(d, Math.abs(d) / 2);
                }
			}
		});
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!transformEnabled) return;
        
		int scrollOffset = getScrollOffset();
		
		updateHeaderTransform(scrollOffset);
		
		if(scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
	
	private void updateHeaderTransform(int scrollOffset) {
		if(headerView == null) return;
		
		// The header tracks the scroll 1:1 down to −collapseDistance: 300 gives −300, 900 gives
		// −480.
		currentTranslation = Math.max(-scrollOffset, -collapseDistance);
		headerView.setTranslationY(currentTranslation);
		
		float percentage = -headerView.getTranslationY() / collapseRange;
		percentage = clamp(percentage, 0f, 1f);
		// Title alpha is 0 until the fraction reaches 0.8, then reaches 1 at full collapse; at 0.9
		// it is 0.5.
		float value = clamp((5 * percentage) - 4, 0, 1.0F);
		
		getTitleView().setAlpha(value);
		// A hidden title clears its text and icon and enables enableViews. Any visible title, even
		// at alpha 0.1, disables them.
		if(value == 0F) {
			getTitleView().setText(null);
			getTitleView().setCompoundDrawables(null, null, null, null);
			if(enableViews != null) {
				for(View view : enableViews) {
					view.setEnabled(true);
				}
			}
		}
		else {
			getTitleView().setText(title);
			getTitleView().setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			getTitleView().setCompoundDrawablePadding((int) DensityUtil.INSTANCE.dpToPx(8f));
			if(enableViews != null) {
				for(View view : enableViews) {
					view.setEnabled(false);
				}
			}
		}

		// Fade views drop from alpha 1 at fraction 0 to 0 at 0.2; at 0.1 they are 0.5.
		float fadeAlpha = clamp((-5 * percentage) + 1, 0, 1.0F);
		if(fadeViews != null) {
			for(View fadeView : fadeViews) {
				fadeView.setAlpha(fadeAlpha);
			}
		}
		
		// Once the title starts showing, the secondary icon is made fully opaque and visible.
		if (value != 0) {
		    if (secondaryIconView != null) {
                secondaryIconView.setAlpha(1);
                secondaryIconView.setVisibility(View.VISIBLE);
            }
        }

		// The transform runs only when both icon views are set, and it uses the eased fraction so
		// motion starts and ends slowly.
		if(iconView != null && secondaryIconView != null) {
			applyRectTransform(iconView, secondaryIconView, getIconView(), interpolator.getInterpolation(percentage));
		}
		
	}


	/**
	 * Scales and moves startView so its size and centre reach endView's at percentage 1.
	 * sencodaryView is only shifted vertically toward endView's centre. Scale example: widths 120
	 * and 48 at 0.5 give 0.7.
	 */
	private void applyRectTransform(View startView, View sencodaryView, View endView, float percentage) {
        captureRect(startRect, startView);
        captureRect(endRect, endView);
        captureRect(secondRect, sencodaryView);

        final float scaleX = 1.0F + (endRect.width() / startRect.width() - 1.0F) * percentage;
        final float scaleY = 1.0F + (endRect.height() / startRect.height() - 1.0F) * percentage;

        // Distance between horizontal centres, scaled by percentage.
        final float translateX = 0.5F * (endRect.left + endRect.right - startRect.left - startRect.right) * percentage;
        float translateY;
        float translateSecondY;
        
        // On KitKat and later, the main icon's target centre is taken actionBarHeight lower; the
        // secondary icon's target below never gets this offset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	captureOffsetRect(endOffsetRect, endView);
        	translateY = 0.5f * (endOffsetRect.top + endOffsetRect.bottom - startRect.top - startRect.bottom) * percentage;
		}
        else {
        	translateY = 0.5F * (endRect.top + endRect.bottom - startRect.top - startRect.bottom) * percentage;
        }
        
        translateSecondY = 0.5f * (endRect.top + endRect.bottom - secondRect.top - secondRect.bottom) * percentage;
        startView.setTranslationX(translateX);
        // Subtracting the header's translation removes the shift these views get from moving with
        // the header, leaving just the interpolated offset.
        startView.setTranslationY(translateY - headerView.getTranslationY());
        startView.setScaleX(scaleX);
        startView.setScaleY(scaleY);
        sencodaryView.setTranslationY(translateSecondY - headerView.getTranslationY());
    }
	
	private RectF captureRect(RectF out, View view) {
		out.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		return out;
	}
	
	private RectF captureOffsetRect(RectF out, View view) {
        out.set(view.getLeft(), view.getTop() + actionBarHeight, view.getRight(), view.getBottom() + actionBarHeight);
        return out;
    }

	/**
	 * Estimates the pixels scrolled, and returns 0 with no children. At position 0 it is −top (top
	 * −40 gives 40). Past 0 it is list height + position × row height − top: 800 + 200 + 10 =
	 * 1010.
	 */
	public int getScrollOffset() {
		View topChild = listView.getChildAt(0);  
		int offset = 0;
        if (topChild != null) {
        	int firstVisibleItem = listView.getFirstVisiblePosition();
        	int top = topChild.getTop();
        	if(firstVisibleItem > 0) {
        		offset = listView.getHeight();
        	}
        	offset += firstVisibleItem * topChild.getHeight() - top;
        }
        
        return offset;
	}
	
	public static float clamp(float value, float min, float max) {
        return Math.max(Math.min(value, max), min);
    }
	
	public TextView getTitleView() {
		// Title and icon views are looked up through the activity's custom action bar on every
		// call.
		return (TextView) activity.getCustomActionBar().getActionBarTitleView();
	}
	
	private ImageView getIconView() {
		return (ImageView) activity.getCustomActionBar().getActionBarIconView();
	}

	/**
	 * Does nothing when the offset is already at the target, or when both the current and target
	 * offsets are in the pinned range at or past collapseDistance.
	 */
	public void smoothScrollToOffset(int headerOffset) {
        int offset = getScrollOffset();
        if (offset != headerOffset) {
            final int d = headerOffset - offset;
            if (!(offset > collapseDistance && headerOffset >= collapseDistance)) {
                listView.smoothScrollBy(d, 0);
            }
        }
	}

}
