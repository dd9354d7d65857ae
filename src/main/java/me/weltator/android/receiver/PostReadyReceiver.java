/*
 * Sends a drafted post once its uploads report progress. State lives in public static maps keyed
 * by the draft uri's toString: games, tags, upload progress, readiness, share flags and a sending
 * flag. onReceive records each progress broadcast and calls uploadPost while the sending flag is
 * set. uploadPost builds and sends the request only when the draft is ready, has a progress entry
 * and is still flagged, and it clears the flag first. PostReadyReceiver$1 handles the reply, and
 * cancelPost stops the upload task and removes most of the uri's entries.
 */
package me.weltator.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.weltator.android.R;
import me.weltator.android.activity.NewPostActivity;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.framework.share.WeChatShareBuilder;
import me.weltator.android.util.DownloadManager;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.MediaUploadTask;
import me.weltator.android.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostReadyReceiver extends BroadcastReceiver {
    /**
     * These maps are shared by every receiver instance and static caller in the process, so the
     * same draft must always be referred to by the same uri string.
     */
    public static final HashMap<String, List<GameEntity>> gamesByUri = new HashMap<String, List<GameEntity>>();
    public static final HashMap<String, List<String>> tagsByUri = new HashMap<String, List<String>>();
    
    // 帖子的上传的进度
    public static final HashMap<String, Double> progressByUri = new HashMap<String, Double>();
    /**
     * uploadPost proceeds only when readyByUri and sendingByUri both hold true for the uri.
     */
    public static final HashMap<String, Boolean> readyByUri = new HashMap<String, Boolean>();
    
    public static final HashMap<String, Boolean> syncWeiboByUri = new HashMap<String, Boolean>();
    public static final HashMap<String, Boolean> syncWeixinByUri = new HashMap<String, Boolean>();
    public static final HashMap<String, Boolean> sendingByUri = new HashMap<String, Boolean>();
    
    public PostReadyReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only broadcasts with isPost true are handled; a non-null "status" extra means
        // cancellation instead of a progress update.
        if (intent.getBooleanExtra("isPost", false)) {
            Bundle bundle = intent.getExtras();
            if (intent.getStringExtra("status") == null) {
                Uri uri = Uri.parse(intent.getStringExtra("uri"));
                // getDouble returns 0.0 when "progress" is absent, so such a broadcast still
                // stores an entry and satisfies uploadPost's progress check.
                progressByUri.put(uri.toString(), bundle.getDouble("progress"));
                Log.d("debug", uri.toString() + " uri.tostring");

                // The null check avoids unboxing a missing Boolean; without the flag no send is
                // attempted, but listeners are still notified.
                if (sendingByUri.get(uri.toString()) != null && sendingByUri.get(uri.toString())) {
                    uploadPost(uri, context);
                }
                context.sendBroadcast(new Intent("post_progress_updated"));
            } else {
                cancelPost(Uri.parse(intent.getStringExtra("uri")), context);
            }
        }
    }
    
    /**
     * Besides the checked entries, syncWeiboByUri and syncWeixinByUri must hold entries for the
     * uri, since they are unboxed later without a null check.
     */
    public static void uploadPost(final Uri uri, final Context context) {
        if (readyByUri.get(uri.toString()) != null && readyByUri.get(uri.toString())
                    && progressByUri.get(uri.toString()) != null && sendingByUri.get(uri.toString()) != null && sendingByUri.get(uri.toString())) {
            // The flag is cleared before the request, so later progress broadcasts for this draft
            // do not send it again; it stays false even when the content or its parsing fails
            // below.
            sendingByUri.put(uri.toString(), false);
            // A null content skips the request without logging, leaving the flag cleared.
            String content = NewPostActivity.readPostContent(uri);
            if (content != null) {
                JSONArray sections = null;
                Map<String, String> logInfo = new HashMap<String, String>();
                String title = null;
                
                try {
                    JSONObject jsonObj = new JSONObject(content);
                    title = jsonObj.getString("title");
                    sections = jsonObj.getJSONArray("sections");
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                
                // A missing title or sections array returns without sending or notifying anyone.
                if (title == null || sections == null) {
                    Log.e("ContentReadyReceiver", "parse error");
                    return;
                }
                
                // 帖子内容的日志
                if (sections != null) {
                    try {
                        // The first section with a non-empty text, image_src or video_src sets
                        // that flag to "true", and later sections skip a key already set; sections
                        // [{text:"hi"},{image_src:"a.jpg"}] set text and image but not video.
                        for (int i = 0; i < sections.length(); i++) {
                            JSONObject section = sections.getJSONObject(i);
                            if (!logInfo.containsKey(context.getString(R.string.include_text))) {
                                if (section.has("text") && section.getString("text").length() > 0) {
                                    logInfo.put(context.getString(R.string.include_text), "true");
                                }
                            }
                            if (!logInfo.containsKey(context.getString(R.string.include_image))) {
                                if (section.has("image_src") && section.getString("image_src").length() > 0) {
                                    logInfo.put(context.getString(R.string.include_image), "true");
                                }
                            }
                            if (!logInfo.containsKey(context.getString(R.string.include_video))) {
                                if (section.has("video_src") && section.getString("video_src").length() > 0) {
                                    logInfo.put(context.getString(R.string.include_video), "true");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            
                List<GameEntity> games = gamesByUri.get(uri.toString());
                List<String> tags = tagsByUri.get(uri.toString());
                boolean syncWeibo = syncWeiboByUri.get(uri.toString()).booleanValue();
                boolean syncWeixin = syncWeixinByUri.get(uri.toString()).booleanValue();
                
                RequestParams requestParams = ApiClient.newParams().addParam("title", title)
                        .addParam("content", content);
                
                // gameId also goes to the callback for the "post_sent" broadcast, and it stays ""
                // when no games are stored.
                String gameId = "";
                // Flags not set above are filled with "false", so the analytics event always
                // carries all three content keys.
                if (!logInfo.containsKey(context.getString(R.string.include_text))) {
                    logInfo.put(context.getString(R.string.include_text), "false");
                }
                if (!logInfo.containsKey(context.getString(R.string.include_image))) {
                    logInfo.put(context.getString(R.string.include_image), "false");
                }
                if (!logInfo.containsKey(context.getString(R.string.include_video))) {
                    logInfo.put(context.getString(R.string.include_video), "false");
                }
                if (games != null) {
                    for (GameEntity game : games) {
                        // Ids are joined with a trailing comma, so games 3 and 7 give "3,7,"; an
                        // empty but non-null list still sends "" and logs include_game as "true".
                        gameId = gameId + game.id + ",";
                    }
                    logInfo.put(context.getString(R.string.include_game), "true");
                    requestParams.addParam("gamesId", gameId);
                }
                
                if (tags != null && !tags.isEmpty()) {
                    requestParams.addParam("tags", StringUtil.join(tags, ","));
                    logInfo.put(context.getString(R.string.include_tag), "true");
                }
                    
                if (syncWeibo) {
                    requestParams.addParam("share", "weibo");
                    logInfo.put(context.getString(R.string.sync_weibo), "true");
                } 
                if (syncWeixin) {
                    logInfo.put(context.getString(R.string.sync_weixin), "true");
                }

                // 根据草稿的路径名获取草稿的类型
                String fileName = new File(uri.getPath()).getName();
                // A draft file named NET_JSON_<id>.json edits an existing post, so
                // NET_JSON_42.json calls post/update with postId "42"; any other file name creates
                // a new post through "post".
                String api = "post";
                // 此处进行 更新接口的请求 参数中包含了需要更新的帖子id
                if (fileName.startsWith("NET_JSON_")) {
                    api = "post/update";
                    requestParams.addParam("postId", fileName.replace("NET_JSON_", "").replace(".json", ""));
                }
                
                ApiClient.requestWithCallback(api, requestParams,
                        new PostReadyReceiver$1(uri, context, logInfo, syncWeixin, gameId));
            }
            
        } else {
            Log.d("debug", "condition is not fit");
        }
    }
    
    public static void cancelPost(Uri uri, Context context) {
        // The task is found by a file uri rebuilt from this uri's path, and it is cancelled with
        // interruption allowed only while its status is RUNNING.
        int i = DownloadManager.INSTANCE.getTaskIndex(Uri.fromFile(new File(uri.getPath())));
        if (i != -1) {
            Log.d("debug", "index " + i);
            MediaUploadTask ctask = DownloadManager.INSTANCE.getTask(i);
            if (ctask != null && ctask.getStatus() == AsyncTask.Status.RUNNING) {
                ctask.cancel(true);
            }
        } else {
            Log.e("error", "exception");
        }
        // Removes the uri's games, tags, progress, ready and syncWeibo entries, then broadcasts
        // "post_progress_updated" so listeners see the draft gone.
        if (gamesByUri.containsKey(uri.toString())) {
            gamesByUri.remove(uri.toString());
        }
        if (tagsByUri.containsKey(uri.toString())) {
            tagsByUri.remove(uri.toString());
        }
        if (progressByUri.containsKey(uri.toString())) {
            progressByUri.remove(uri.toString());
        }
        if (readyByUri.containsKey(uri.toString())) {
            readyByUri.remove(uri.toString());
        }
        if (syncWeiboByUri.containsKey(uri.toString())) {
            syncWeiboByUri.remove(uri.toString());
        }
        context.sendBroadcast(new Intent("post_progress_updated"));
        
    }
    
    /**
     * The payload fields carry share data as filled by buildShareInfo. postId holds the title, uri
     * the description, title the image URL and draftPath the target link. With exactly one game,
     * its name from StringUtils.left is wrapped in 《》 before the title, and "..." is added when that name is
     * shorter than the original. The event is logged even when there is no payload.
     */
    static void shareEntity(Context context, PostEntity entity) {
        ReplyPayload sharePayload = buildShareInfo(entity);
        if (sharePayload != null) {
            sharePayload.postId = entity.title;
            if (entity.games != null && entity.games.size() == 1) {
                // For the game name "ABCDEFGH" the share title becomes 《ABCDEF...》 followed by the
                // post title, while a name of six or fewer characters is kept whole.
                String gameName = StringUtils.left(entity.games.get(0).name,6);
                if (gameName.length() < entity.games.get(0).name.length()) {
                    gameName += "...";
                }
                sharePayload.postId = "《" + gameName + "》" + sharePayload.postId;
            }
            WeChatShareBuilder share = new WeChatShareBuilder(context);
            share.setTitle(sharePayload.postId).setDescription(sharePayload.uri)
                 .setImageUrl(sharePayload.title).setTimeline()
                 .setTargetUrl(sharePayload.draftPath).share();
        }
        FlurryAgent.logEvent(context.getString(R.string.share_friend_circle));
    }

    /**
     * The instanceof test only rules out null, so a null entity returns null. The other fields are
     * filled as shareEntity's comment describes, content gets the author's nickname (which needs a
     * non-null user), and imagePaths gets the game names.
     */
    public static ReplyPayload buildShareInfo(PostEntity entity) {
        ReplyPayload sharePayload = null;
        if (entity != null && entity instanceof PostEntity) {
             sharePayload = new ReplyPayload();
             sharePayload.postId = entity.title;
             sharePayload.uri = entity.getSummaryText(100, ' ');
             sharePayload.draftPath = "http://web.forum.example/post/" + entity.id;
             
             sharePayload.title = FileUtils.getImageUrl(entity.getImage());
             sharePayload.imagePaths = new ArrayList<String>();
             sharePayload.content = entity.user.nickName;
             
             if (entity.games != null) {
                 for (GameEntity game : entity.games) {
                     sharePayload.imagePaths.add(game.name);
                 }
             }
        }
        
        return sharePayload;
    }
    
}
