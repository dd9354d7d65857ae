package me.weltator.android.framework;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import me.weltator.android.R;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.view.ActionBar;
import me.weltator.android.view.ActionMenu;
import me.weltator.android.view.OnBackPressedListener;

/**
 * Base of every screen: the app's own ActionBar on top of the layout from getLayoutId(), the
 * action bar menu from getMenuId() (built in createMenu, refreshed in prepareMenu), an optional
 * more-actions popup, a loading dialog and small view and size helpers.
 */
public abstract class BaseActivity extends FragmentActivity {

    /** Flurry event name of this screen, its toString(). */
    protected String eventTag;
    protected ProgressDialog progressDialog;
    /** Item views of the action bar menu, set by createMenu. */
    protected ActionMenu viewFinder;
    /** The more-actions popup from the latest onClickMoreMenuItem. */
    protected View moreActionsView;

    private ActionBar customActionBar;
    private View contentView;
    /** 0: the action bar sits above the content; 1: it lies over the content, under a translucent status bar. */
    private int themeStyle = 0;
    /** Set once the subclass's onCreate has run; prepareMenu waits for it. */
    private boolean menuReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventTag = toString();

        customActionBar = new ActionBar(this);
        customActionBar.setBackPressedListener(new OnBackPressedListener() {
            @Override
            public void onBackPressed() {
                BaseActivity.this.onBackPressed();
            }
        });

        if (themeStyle == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            FrameLayout root = new FrameLayout(this);
            contentView = getLayoutInflater().inflate(getLayoutId(), root, false);
            root.addView(contentView);
            customActionBar.setPadding(0, getStatusBarHeight(), 0, 0);
            root.addView(customActionBar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setContentView(root);
        } else {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(customActionBar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentView = getLayoutInflater().inflate(getLayoutId(), root, false);
            root.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            setContentView(root);
        }

        createMenu(customActionBar);
    }

    /**
     * The menu is first prepared once the subclass's onCreate has set up what prepareMenu reads.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        menuReady = true;
        prepareMenu(customActionBar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshViews();
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        super.onDestroy();
    }

    /** Layout of the screen below the action bar. */
    protected abstract int getLayoutId();

    /** Menu resource of the action bar; 0 for none. */
    protected int getMenuId() {
        return 0;
    }

    /** Whether the action bar shows the back arrow. */
    protected boolean isHomeAsUpEnabled() {
        return false;
    }

    /**
     * Builds the action bar menu once, at the end of onCreate before the subclass's own setup.
     * Subclasses call super first and may then look up the item views in viewFinder.
     */
    protected boolean createMenu(ActionBar actionBar) {
        actionBar.inflateMenu(getMenuId());
        actionBar.setDisplayHomeAsUpEnabled(isHomeAsUpEnabled());
        viewFinder = actionBar.getMenu();
        return true;
    }

    /**
     * Brings the menu items up to date; runs after onCreate and on every
     * (support)invalidateOptionsMenu.
     */
    public boolean prepareMenu(ActionBar actionBar) {
        actionBar.updateTitleWidth();
        return true;
    }

    @Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
        if (menuReady) {
            prepareMenu(customActionBar);
        }
    }

    /** Redraws what shows the screen's data; runs on every resume. */
    protected void refreshViews() {
        invalidateOptionsMenu();
    }

    /** Layout of the more-actions popup opened by onClickMoreMenuItem; 0 for none. */
    protected int getMoreActionsLayoutId() {
        return 0;
    }

    /**
     * Handler of the "more" menu item: lays the more-actions layout over the window. A tap on
     * the popup outside its items closes it; its items call their android:onClick handlers.
     */
    public void onClickMoreMenuItem(View view) {
        int layoutId = getMoreActionsLayoutId();
        if (layoutId == 0) {
            return;
        }
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        if (moreActionsView != null) {
            decor.removeView(moreActionsView);
        }
        moreActionsView = getLayoutInflater().inflate(layoutId, decor, false);
        moreActionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup(v);
            }
        });
        decor.addView(moreActionsView);
    }

    public void dismissPopup(View popup) {
        popup.setVisibility(View.GONE);
    }

    public Context getContext() {
        return this;
    }

    public ActionBar getCustomActionBar() {
        return customActionBar;
    }

    public int getActionBarHeight() {
        return customActionBar.getHeight();
    }

    public int getStatusBarHeight() {
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
    }

    /** Root view of the layout from getLayoutId(). */
    public View getContentView() {
        return contentView;
    }

    /** Shows the modal "please wait" dialog; may be called from any thread. */
    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(BaseActivity.this);
                    progressDialog.setMessage(getString(R.string.progress_wait_prompt));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                }
                if (!isFinishing()) {
                    progressDialog.show();
                }
            }
        });
    }

    /** Closes the dialog of showLoading; may be called from any thread. */
    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /** Rounds to the nearest pixel, e.g. 3dp at density 1.5 gives 5. */
    public int dpToPx(int dp) {
        return dpToPx(dp, this);
    }

    public static int dpToPx(int dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public Point getScreenSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /** Makes the view a square of size pixels. */
    public void setViewSize(View view, int size) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = size;
        params.height = size;
        view.setLayoutParams(params);
    }

    public void setViewWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    public void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    public void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    public void showViewById(int id) {
        showView(findViewById(id));
    }

    public void hideViewById(int id) {
        hideView(findViewById(id));
    }

    /**
     * An image view gets the image at the URL value, a rating bar the value as its rating, any
     * other view the value as its text.
     */
    public void bindString(View view, String value) {
        if (view instanceof ImageView) {
            ImageLoader.INSTANCE.displayImage(value, (ImageView) view);
        } else if (view instanceof RatingBar) {
            ((RatingBar) view).setRating(Float.parseFloat(value));
        } else {
            ((TextView) view).setText(value);
        }
    }

    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /** Shows the keyboard for the focused view, or hides it. */
    public void setSoftInputShown(boolean shown) {
        if (shown) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View focused = getCurrentFocus();
            imm.showSoftInput(focused != null ? focused : getWindow().getDecorView(), InputMethodManager.SHOW_IMPLICIT);
        } else {
            hideSoftInput();
        }
    }

    public void log(String message) {
        Log.d(getClass().getSimpleName(), message);
    }

    /** Reports an analytics event. */
    public void trackEvent(String event) {
        FlurryAgent.logEvent(event);
    }

    /** A request code of its own for each activity class, within the 16 bits FragmentActivity allows. */
    public static int getRequestCode(Class<?> activityClass) {
        return activityClass.getName().hashCode() & 0xffff;
    }

    /** Requests a window feature; call before super.onCreate. */
    public void requestFeature(int featureId) {
        requestWindowFeature(featureId);
    }

    /** Chooses the window style (see themeStyle); call before super.onCreate. */
    public void setThemeStyle(int style) {
        themeStyle = style;
    }

    /** Lets the screen use the whole window, without the status bar. */
    public void configureWindow() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Makes the status bar translucent over the screen. */
    public void configureStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
