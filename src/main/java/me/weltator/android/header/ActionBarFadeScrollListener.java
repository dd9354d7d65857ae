/*
 * Drives a collapsing header from a ListView's scroll position. Each enabled scroll event
 * estimates the scroll offset, slides the header up to a limit, fades views out and the action-bar
 * title in, and morphs an icon toward the action bar's icon. When scrolling stops, the list snaps
 * to 0, minScroll or maxScroll with a stepped animation. setScrollBounds must run after layout,
 * because both bounds start at 0. State changes always reach the optional outer listener; scroll
 * events reach it only while enabled.
 */
package me.weltator.android.header;

import android.app.Activity;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import me.weltator.android.activity.GameActivity;
import me.weltator.android.util.DensityUtil;
import me.weltator.android.util.DimenUtil;
import me.weltator.android.util.ProgressCallback;
import me.weltator.android.util.ViewAnimUtils;

public class ActionBarFadeScrollListener implements AbsListView.OnScrollListener {

    /**
     * Set while animateScroll runs, so idle callbacks that arrive during the snap animation don't
     * start another snap.
     */
    boolean scrolling;
    /**
     * Defaults to false; until it is set, onScroll neither moves the header nor forwards to
     * outerListener.
     */
    public boolean enabled;

    private GameActivity activity;

    private AccelerateDecelerateInterpolator interpolator;
    private int statusBarHeight;

    private ListView listView = null;
    private View headerView;
    private View spacerView;
    private View contentView;
    private AbsListView.OnScrollListener outerListener;

    private CharSequence title;
    private Drawable icon;

    /**
     * Reused by applyTransition on every scroll event to hold the icon's and the target's layout
     * bounds.
     */
    private RectF fromRect = new RectF();
    private RectF toRect = new RectF();

    private ArrayList<View> fadeViews;

    /**
     * Current header offset, ranging from 0 down to -maxScroll.
     */
    private float headerTranslation;
    /**
     * Scroll distance past which the content view is pushed down and at which progress reaches 1;
     * set by setScrollBounds.
     */
    private float minScroll;
    /**
     * Farthest the header may move up; also a snap target.
     */
    private float maxScroll;

    private ImageView iconView;

    public ActionBarFadeScrollListener(Activity activity, ListView listView, View spacerView, View headerView, View contentView, AbsListView.OnScrollListener outerListener) {
        // The cast requires a GameActivity, whose status bar height and custom action bar are used
        // throughout.
        this.activity = (GameActivity) activity;
        this.listView = listView;
        this.contentView = contentView;
        this.headerView = headerView;
        this.spacerView = spacerView;
        this.outerListener = outerListener;
        this.interpolator = new AccelerateDecelerateInterpolator();

        this.statusBarHeight = this.activity.getStatusBarHeight();
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setIconView(ImageView iconView) {
        this.iconView = iconView;
    }

    public void setFadeViews(ArrayList<View> fadeViews) {
        this.fadeViews = fadeViews;
    }

    /**
     * Reads view heights, so it must run after layout, when getHeight is no longer 0. Example with
     * a header of 800 px, expandedHeight 200 and a status bar of 50 on KitKat or later: maxScroll
     * = 800 - 200 - 50 = 550.
     */
    public void setScrollBounds(float expandedHeight) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.maxScroll = headerView.getHeight() - expandedHeight - statusBarHeight;
            this.minScroll = contentView.getHeight() - DimenUtil.INSTANCE.dpToPx(50) - statusBarHeight;
        } else {
            this.maxScroll = headerView.getHeight() - expandedHeight;
            this.minScroll = contentView.getHeight() - DimenUtil.INSTANCE.dpToPx(50);
        }
    }

    /**
     * Replaces the spacer's layout params on each call, full width by spacerHeight.
     */
    public void setSpacerHeight(int spacerHeight) {
        spacerView.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, spacerHeight));
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, int state) {
        int scrollY = getScrollY();

        // Only an idle list snaps, and never while a snap is running. With the 50 dp threshold at
        // 100 px, minScroll 400 and maxScroll 600: scrollY 80 goes to 0, 450 goes to 400, 550 goes
        // to 600, and 750 stays put because no branch matches.
        if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (scrolling) return;
            if (scrollY < DimenUtil.INSTANCE.dpToPx(50)) {
                animateScroll(view, scrollY, 0);
            } else if (scrollY < minScroll + DimenUtil.INSTANCE.dpToPx(50)) {
                animateScroll(view, scrollY, (int) minScroll);
            } else if (scrollY < maxScroll + DimenUtil.INSTANCE.dpToPx(50)) {
                animateScroll(view, scrollY, (int) maxScroll);
            }
        }
        // Forwarded for every state change, whether or not enabled is set.
        if (outerListener != null) {
            outerListener.onScrollStateChanged(view, state);
        }
    }

    /**
     * Splits the distance into the step count that ViewAnimUtils reports and scrolls whatever is
     * left in onFinished. If onStep runs for each of 10 steps with delta 105, it scrolls 10 each
     * time, then 5 more at the end. The duration passed is half the distance.
     */
    private void animateScroll(final AbsListView view, final int from, final int to) {
        final int delta = to - from;
        scrolling = true;
        int duration = Math.abs(delta) / 2;
        ViewAnimUtils.runProgressTask(duration, new ProgressCallback() {
            int scrolledAmount;

            @Override
            public void onProgress(float frac) {
                // do nothing
            }

            @Override
            public void onStep(int step, int total, int pStep) {
                // Integer division drops the remainder; onFinished makes it up using
                // scrolledAmount.
                int substep = (to - from) / total;
                this.scrolledAmount += substep;
                view.smoothScrollBy(substep, 0);
            }

            @Override
            public void onFinished() {
                // Cleared before the final correction so that the next idle state can snap again.
                scrolling = false;
                int finalDelta = delta - this.scrolledAmount;
                if (finalDelta != 0)
                    view.smoothScrollBy(finalDelta, Math.abs(finalDelta) / 2);
            }
        });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // While disabled, nothing happens, not even forwarding.
        if (enabled) {
            updateHeader(getScrollY());
            if (outerListener != null) {
                outerListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }

    private void updateHeader(int scrollAmount) {
        if (headerView == null)
            return;
        // The header follows the scroll upward one to one but stops at -maxScroll; maxScroll 550
        // with a scroll of 700 gives -550.
        this.headerTranslation = Math.max(-scrollAmount, -maxScroll);
        headerView.setTranslationY(headerTranslation);

        // Once the header has moved past minScroll, the content view is pushed back down by the
        // excess; with minScroll 400 and the header at -500 it gets +100.
        if (headerTranslation < -minScroll)
            contentView.setTranslationY(-headerTranslation - minScroll);
        else
            contentView.setTranslationY(0);

        // 0 with the header at rest, 1 once it has moved minScroll; 0 until setScrollBounds has run.
        float progress = minScroll > 0 ? clamp(-headerView.getTranslationY() / minScroll, 0, 1) : 0;
        // The title fades in only over the last fifth of progress: 0 up to 0.8, 0.5 at 0.9, 1 at
        // 1.
        float titleAlpha = clamp(progress * 5 - 4, 0, 1);
        getTitleView().setAlpha(titleAlpha);
        // At zero alpha the text and drawable are removed, not just hidden; otherwise the title,
        // icon and 8 dp padding are set again on each event.
        if(titleAlpha==0){
            getTitleView().setText(null);
            getTitleView().setCompoundDrawables(null,null,null,null);
        }else{
            getTitleView().setText(title);
            getTitleView().setCompoundDrawablesWithIntrinsicBounds(icon, null,null,null);
            getTitleView().setCompoundDrawablePadding((int)DensityUtil.INSTANCE.dpToPx(8.0F));
        }

        // Fade views go the other way over the first fifth: alpha 1 at progress 0, 0.5 at 0.1, 0
        // from 0.2 on.
        float fadeAlpha = clamp(-5 * progress + 1, 0, 1);
        if (fadeViews != null) {
            for (View view : fadeViews) {
                view.setAlpha(fadeAlpha);
            }
        }
        // The icon morph uses progress eased by the AccelerateDecelerateInterpolator rather than
        // the linear value the fades use.
        if (iconView != null) {
            applyTransition(iconView, getIconView(), interpolator.getInterpolation(progress));
        }
    }

    /**
     * Interpolates scale and center position from view's layout bounds toward targetView's.
     * getLeft and getTop ignore translation and scale, so repeated calls don't compound. Source
     * width 100 and target width 40 at progress 0.5 give scaleX 1 + (0.4 - 1) * 0.5 = 0.7.
     */
    private void applyTransition(View view, View targetView, float progress) {
        getRect(fromRect, view);
        getRect(toRect, targetView);

        float scaleX = 1 + (((toRect.width() / fromRect.width())-1) * progress);
        float scaleY = 1 + (((toRect.height() / fromRect.height())-1) * progress);

        // Half the sum of the edges is the difference between centers. A source spanning 0 to 100
        // and a target spanning 200 to 240 at progress 1 give 0.5 * (440 - 100) = 170, the shift
        // from center 50 to center 220.
        float translationX = 0.5f * (progress * (toRect.left + toRect.right - fromRect.left - fromRect.right));

        float translationY;
        // On KitKat and later, the target's bounds are moved down by the status bar height before
        // the vertical shift is computed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            RectF dstOffset = new RectF();
            captureOffsetRect(dstOffset, targetView);
            translationY = 0.5f * (progress * (dstOffset.top + dstOffset.bottom - fromRect.top - fromRect.bottom));
        } else {
            translationY =  0.5f * (progress * (toRect.top + toRect.bottom - fromRect.top - fromRect.bottom));
        }
        view.setTranslationX(translationX);
        // Subtracting the header's translation cancels its movement for the icon; a header at -300
        // adds 300 to the icon's offset.
        view.setTranslationY(translationY - headerView.getTranslationY());
        view.setScaleX(scaleX);
        view.setScaleY(scaleY);
    }
    // 位置加上状态栏高度
    private RectF captureOffsetRect(RectF rect, View v) {
        rect.set(v.getLeft(), v.getTop()+ statusBarHeight, v.getRight(), v.getBottom()+statusBarHeight);
        return rect;
    }
    /**
     * Fills and returns the given rect with v's layout bounds relative to its parent.
     */
    private RectF getRect(RectF rect, View v) {
        rect.set(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        return rect;
    }

    /**
     * Estimates the list's scroll from the first child only, treating every row as that child's
     * height and adding the whole list height once position 0 has left the screen. Position 0 with
     * top -120 gives 120. Position 2 with rows 300 tall, top -50 and a list 800 tall gives 50 +
     * 600 + 800 = 1450. An empty list gives 0.
     */
    public int getScrollY() {
        int y = 0;
        View firstVisibleView = listView.getChildAt(0);
        if (firstVisibleView != null) {
            int firstPosition = listView.getFirstVisiblePosition();
            int itemHeight = firstVisibleView.getHeight();
            int top = firstVisibleView.getTop();
            int visibleHeight = firstPosition >= 1 ? listView.getHeight() : 0;
            y = -top + itemHeight * firstPosition + visibleHeight;
        }
        return y;
    }

    /**
     * Applies Math.min and then Math.max, so a value above max becomes max, and min wins if min
     * exceeds max.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(Math.min(value, max), min);
    }

    /**
     * The custom action bar's title view must be a TextView for this cast to succeed.
     */
    public TextView getTitleView() {
        return (TextView) activity.getCustomActionBar().getActionBarTitleView();
    }

    private ImageView getIconView() {
        return (ImageView) activity.getCustomActionBar().getActionBarIconView();
    }

    /**
     * Scrolls instantly by the difference, except when the current offset is beyond maxScroll and
     * the target is at or beyond it.
     */
    public void scrollTo(int dstScrollY) {
        int scrollY = getScrollY();
        if (scrollY != dstScrollY) {
            int scrollAmount = dstScrollY - scrollY;
            if (scrollY <= maxScroll || dstScrollY < maxScroll) {
                listView.smoothScrollBy(scrollAmount, 0);
            }
        }

    }


}
