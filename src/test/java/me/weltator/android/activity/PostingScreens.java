package me.weltator.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.receiver.PostReadyReceiver;
import me.weltator.android.receiver.ReplyReadyReceiver;
import me.weltator.android.util.FileUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the writing-posts tests share: tapping what a person sees, the action bar's menu items,
 * and the posts on the server.
 */
public final class PostingScreens {
    private PostingScreens() {
    }

    /**
     * Forgets what an earlier test left in the app's statics and on the phone: the senders' maps,
     * the screens' hand-over lists and the drafts.
     */
    public static void reset() {
        for (java.util.Map<String, ?> map : java.util.List.<java.util.Map<String, ?>>of(PostReadyReceiver.gamesByUri,
                PostReadyReceiver.tagsByUri, PostReadyReceiver.progressByUri, PostReadyReceiver.readyByUri,
                PostReadyReceiver.syncWeiboByUri, PostReadyReceiver.syncWeixinByUri, PostReadyReceiver.sendingByUri,
                ReplyReadyReceiver.progressByUri, ReplyReadyReceiver.readyByUri, ReplyReadyReceiver.contentByUri,
                ReplyReadyReceiver.modifyByUri)) {
            map.clear();
        }
        NewPostActivity.setPendingGames(null);
        NewPostActivity.setPendingTags(null);
        NewPostActivity.setEditEntity(null);
        AppendPostTagActivity.pendingGames = null;
        AppendPostTagActivity.pendingTags = null;
        AddGameTagToPostActivity.clearPendingGames();
        FileUtils.deleteDir(FileUtils.getFolder(2));
    }

    /**
     * Opens the composer with the extras its caller passes, writes the title and the first text
     * section, and taps send; gives the composer.
     */
    public static NewPostActivity composeAndSend(Intent intent, String title, String text) {
        NewPostActivity composer = Robolectric.buildActivity(NewPostActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), NewPostActivity.class)).setup().get();
        ((EditText) composer.findViewById(R.id.title)).setText(title);
        ((EditText) ((LinearLayout) composer.findViewById(R.id.sections)).getChildAt(0)).setText(text);
        tapMenu(composer, R.id.menu_send);
        TestSupport.settle();
        return composer;
    }

    /** Opens the screen the activity started last. */
    public static <T extends Activity> T openNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).peekNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to open, got " + next);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Hands a finished screen's result back to the screen that opened it for a result. */
    public static void returnResult(Activity caller, Activity opened) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(request.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
    }

    /** The post as the app reads it from the server. */
    public static PostEntity fetchPost(String id) {
        PostEntity[] post = new PostEntity[1];
        ApiClient.requestWithCallback("post/get", ApiClient.newParams().addParam("postId", id), new ResponseCallback() {
            @Override
            public void onSuccess(DataMap data) {
                post[0] = new PostEntity(data.getSubMap("post"));
            }

            @Override
            public void onError(Meta meta) {
                throw new AssertionError(meta);
            }
        });
        TestSupport.settle();
        return post[0];
    }

    /** The post the server holds with this title, or null. */
    public static com.alibaba.fastjson.JSONObject postTitled(stub.server.StubServer server, String title) {
        synchronized (server.store()) {
            return server.store().posts.values().stream().filter(p -> title.equals(p.getString("title"))).findFirst().orElse(null);
        }
    }

    /** Taps the action bar menu item with this id. */
    public static void tapMenu(BaseActivity activity, int id) {
        activity.getCustomActionBar().getMenu().findItemView(id).performClick();
    }

    /** The visible view showing exactly this text, or null. */
    public static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible view of the screen showing exactly this text once it is drawn, or null. */
    public static View findText(Activity activity, String text) {
        View found = null;
        for (int frame = 0; frame < 5 && found == null; frame++) {
            drawFrame();
            found = findText(activity.getWindow().getDecorView(), text);
        }
        return found;
    }

    /** The list a row of which shows this text. */
    public static AdapterView<?> listShowing(Activity activity, String text) {
        View view = findText(activity, text);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return (AdapterView<?>) view.getParent();
    }

    /** The row text in the list, scrolling the list down to it as a finger would; null when no row shows it. */
    public static View findInList(Activity activity, AdapterView<?> list, String text) {
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            View found = findText(activity, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the screens lay out and draw: a frame's worth of main-looper time. */
    public static void drawFrame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Taps the view as a finger would: the list row it sits in, or the nearest clickable parent. */
    public static void tap(View view) {
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (child.hasOnClickListeners()) {
                child.performClick();
                return;
            }
        }
        view.performClick();
    }

    /** A finger pressing and lifting on the view (the album grids act on touch, not on click). */
    public static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }
}
