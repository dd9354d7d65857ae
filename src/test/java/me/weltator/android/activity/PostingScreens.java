package me.weltator.android.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.receiver.PostReadyReceiver;
import me.weltator.android.receiver.ReplyReadyReceiver;
import me.weltator.android.util.FileUtils;

import static stub.device.Screens.tapMenu;

/**
 * What the writing-posts tests share: the app's statics reset, a post composed and sent, and
 * the posts on the server.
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

}
