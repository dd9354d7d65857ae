/*
 * Drives a collapsing-header effect for a ListView. As the list scrolls, the header is moved up
 * until it has travelled collapseDistance pixels, the action-bar title fades in, the listed views
 * fade out, and an icon is scaled and moved toward the action-bar icon. onScroll turns the list's
 * child positions into a pixel offset with getScrollOffset and passes it to updateHeaderTransform.
 * When scrolling stops, onScrollStateChanged snaps a partly collapsed header either fully open or
 * to the collapsed position through autoScrollTo. setHeaderOffset must run after the header has
 * been laid out, because collapseDistance and collapseRange come from its height.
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

import me.weltator.android.activity.GameTimerShaftActivity;
import me.weltator.android.util.DensityUtil;
import me.weltator.android.util.ProgressCallback;
import me.weltator.android.util.ViewAnimUtils;

public class TimerShaftHeaderScrollListener implements AbsListView.OnScrollListener {
	private GameTimerShaftActivity activity;
	private ListView listView = null;
	private View headerView;
	private View placeholderView;

    /**
     * When false, onScroll returns at once, so neither the header transform nor the wrapped
     * listener's onScroll runs.
     */
    public boolean transformEnabled;

	/**
	 * Scroll offset below which an idle list snaps back to fully expanded.
	 */
	private float headerOffset;
	/**
	 * Largest upward translation of the header in pixels; scrolling further leaves the header
	 * pinned.
	 */
	private float collapseDistance;
	/**
	 * Divisor that turns the header translation into a 0–1 collapse fraction; it is set to the
	 * same value as collapseDistance.
	 */
	private float collapseRange;
	private float currentTranslation;

	private int actionBarHeight;

	private ImageView iconView;
	
	private ArrayList<View> fadeViews;

	private CharSequence title;
	private Drawable icon;
	
	/**
	 * Reused on every scroll frame for the source and target icon bounds.
	 */
	private RectF fromRect = new RectF();
	private RectF toRect = new RectF();
	private AccelerateDecelerateInterpolator interpolator;
	
	private AbsListView.OnScrollListener scrollListener;
	
	/**
	 * The activity must be a GameTimerShaftActivity or the cast throws ClassCastException; the
	 * action-bar height is read once here and never refreshed.
	 */
	public TimerShaftHeaderScrollListener(Activity activity, ListView listView, View placeholderView, View headerView, AbsListView.OnScrollListener scrollListener) {
		this.activity = (GameTimerShaftActivity)activity;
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
	
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setIconView(ImageView iconView) {
		this.iconView = iconView;
	}
	
	public void setFadeViews(ArrayList<View> fadeViews) {
		this.fadeViews = fadeViews;
	}
	
	public void setHeaderOffset(float headerOffset) {
		this.headerOffset = headerOffset;
		// Example: header 600 px and offset 120 give a collapseDistance of 480. Before layout the
		// height is 0 and the distance comes out negative.
		collapseDistance = headerView.getHeight() - headerOffset;
		collapseRange = headerView.getHeight() - headerOffset;
	}

    /**
     * Example: total 700 with a 56 px action bar gives a 644 px placeholder on KitKat and later,
     * and 700 below that.
     */
    public void setPlaceholderHeight(int headerTotalHeight) {
        // on KitKat and later, leave out the action bar height
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            placeholderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerTotalHeight - actionBarHeight));
        } else {
            placeholderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerTotalHeight));
        }
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int sOffset = getScrollOffset();
		
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// An idle event that arrives during an auto-scroll is ignored, and this return also
			// skips the wrapped listener.
			if(autoScrolling) return;
			
			Log.d("debug", sOffset + " --- " + collapseDistance + " --- " + headerOffset);
			
			// Below headerOffset the list returns to 0 (expanded); between headerOffset and
			// collapseDistance it moves on to collapseDistance; at or past collapseDistance
			// nothing happens. With 120 and 480, idle at 90 scrolls back 90 px and idle at 300
			// scrolls forward 180 px.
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
	 * Asks runProgressTask for |to − from| / 2 and scrolls in per-step chunks; autoScrolling stays
	 * true until onFinished.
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
				// Integer division truncates toward zero, so every step moves the same whole
				// number of pixels (−90 over 4 gives −22) and scrollOffset records what was
				// requested.
				int dd =  (to - from) / duration;
				scrollOffset += dd;
				
				view.smoothScrollBy(dd, 0);
			}
			
			@Override
			public void onFinished() {
				autoScrolling = false;
				
                // The distance the truncated steps did not cover, scrolled in one last smooth
                // scroll lasting |d| / 2 ms.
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
		
		// The header follows the scroll 1:1 but stops at −collapseDistance: offset 300 gives −300,
		// offset 900 gives −480.
		currentTranslation = Math.max(-scrollOffset, -collapseDistance);
		headerView.setTranslationY(currentTranslation);
		
		// Example: −(−300) / 480 = 0.625.
		float percentage = -headerView.getTranslationY() / collapseRange;
		percentage = clamp(percentage, 0f, 1f);
		// Title alpha stays 0 until the fraction reaches 0.8, then rises to 1 at full collapse; at
		// 0.9 it is 0.5.
		float value = clamp((5 * percentage) - 4, 0, 1.0F);
		
		getTitleView().setAlpha(value);
		// While fully transparent, the title also drops its text and icon.
		if(value == 0F) {
			getTitleView().setText(null);
			getTitleView().setCompoundDrawables(null, null, null, null);
		}
		else {
			getTitleView().setText(title);
			getTitleView().setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			getTitleView().setCompoundDrawablePadding((int) DensityUtil.INSTANCE.dpToPx(8f));
		}

		// Mirror ramp: the fade views go from alpha 1 at fraction 0 to 0 at 0.2, so at 0.1 they
		// are 0.5.
		value = clamp((-5 * percentage) + 1, 0, 1.0F);
		if(fadeViews != null) {
			for(View fadeView : fadeViews) {
				fadeView.setAlpha(value);
			}
		}

		if(iconView != null) {
			// The eased fraction makes the icon morph start and end slowly.
			applyRectTransform(iconView, getIconView(), interpolator.getInterpolation(percentage));
		}
		
	}


	/**
	 * Moves and scales fromChild so that at percentage 1 its centre and size match toChild's
	 * bounds, changing linearly in between. Example: widths 120 and 48 at 0.5 give a scale of 1 +
	 * (0.4 − 1) × 0.5 = 0.7.
	 */
	private void applyRectTransform(View fromChild, View toChild, float percentage) {
        captureRect(fromRect, fromChild);
        captureRect(toRect, toChild);

        final float scaleX = 1.0F + (toRect.width() / fromRect.width() - 1.0F) * percentage;
        final float scaleY = 1.0F + (toRect.height() / fromRect.height() - 1.0F) * percentage;

        // Half the difference of the left-plus-right sums is the distance between the two centres.
        final float translateX = 0.5F * (toRect.left + toRect.right - fromRect.left - fromRect.right) * percentage;
        float translatey;
        // On KitKat and later, the target's vertical centre is taken actionBarHeight lower.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	RectF rectf = new RectF();
        	captureOffsetRect(rectf, toChild);
        	translatey = 0.5F * (rectf.top + rectf.bottom - fromRect.top - fromRect.bottom) * percentage;
		}
        else {
        	translatey = 0.5F * (toRect.top + toRect.bottom - fromRect.top - fromRect.bottom) * percentage;
        }
        fromChild.setTranslationX(translateX);
        // Subtracting the header's translation cancels the shift fromChild picks up when it moves
        // with the header, leaving only the interpolated offset.
        fromChild.setTranslationY(translatey - headerView.getTranslationY());
        fromChild.setScaleX(scaleX);
        fromChild.setScaleY(scaleY);
    }
	
	private RectF captureOffsetRect(RectF out, View view) {
        out.set(view.getLeft(), view.getTop() + actionBarHeight, view.getRight(), view.getBottom() + actionBarHeight);
        return out;
    }
	
	private RectF captureRect(RectF out, View view) {
		out.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		return out;
	}

	/**
	 * Estimates the pixels scrolled from the first visible row, and returns 0 with no children. At
	 * position 0 it is −top (top −40 gives 40). Past 0 it adds the list's height plus position ×
	 * row height: 800 + 2 × 100 + 10 = 1010.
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
		// Both title and icon views are fetched from the activity's custom action bar on every
		// call.
		return (TextView) activity.getCustomActionBar().getActionBarTitleView();
	}
	
	private ImageView getIconView() {
		return (ImageView) activity.getCustomActionBar().getActionBarIconView();
	}

	/**
	 * Skipped when the list is already past collapseDistance and the target is at or past it,
	 * since the header is pinned there and would not move.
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
