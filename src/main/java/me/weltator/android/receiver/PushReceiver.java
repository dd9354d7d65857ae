/*
 * Handles broadcasts from the push SDK, telling two cases apart by the integer "action" extra. For
 * pass-through messages it acknowledges receipt and parses the payload bytes as a JSON object.
 * When the message names the logged-in user held by TicketStore, it picks a target screen from the
 * goto type and posts a local notification through NotificationHelper. For client-id messages it
 * sends the id to the server under "push/getui", but only while a login ticket exists.
 */
package me.weltator.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.igexin.sdk.PushManager;

import java.util.HashMap;
import java.util.Random;

import me.weltator.android.R;
import me.weltator.android.activity.AttendGamesActivity;
import me.weltator.android.activity.GameActivity;
import me.weltator.android.activity.GameTimerShaftActivity;
import me.weltator.android.activity.NotificationActivity;
import me.weltator.android.activity.PostActivity;
import me.weltator.android.activity.ReplyActivity;
import me.weltator.android.activity.UserActivity;
import me.weltator.android.bean.NotificationEntity;
import me.weltator.android.bean.type.GotoType;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.DataMap;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.NotificationHelper;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        Log.d("debug", "onReceive() action=" + bundle.getInt("action"));
        switch (bundle.getInt("action")) {
            // Pass-through message branch. The task and message ids go back to the SDK before any
            // parsing, so receipt is reported even when the payload is null or meant for another
            // user.
            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");

                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");
                // 第三方回执调用接口
                PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                Log.d("debug", " payload ---- " + payload);
                if (payload != null) {
                    // The bytes are decoded with the platform default charset, then fastjson
                    // builds a string-keyed map that DataMap wraps for NotificationEntity.
                    String data = new String(payload);
                    HashMap<String, Object> dataMap = JSON.parseObject(data, new TypeReference<HashMap<String, Object>>() {
                    }, new Feature[0]);
                    if (dataMap != null) {
                        NotificationEntity notificationEntity = new NotificationEntity(new DataMap(dataMap));
                        Log.d("debug", notificationEntity.userId + " -- ");
                        // Messages are shown only to the account they name. With no ticket, or
                        // with a different logged-in user, the message is dropped without a
                        // notification.
                        if (notificationEntity.userId != null && TicketStore.hasTicket() && notificationEntity.userId.equals(TicketStore.userId)) {
                            Log.d("debug", "success  -- ");
                            Intent ationIntent;
                            // Each known goto type maps to one screen, and any other value falls
                            // back to NotificationActivity; only doubanMove adds an extra flag.
                            if (notificationEntity.gotoType.equals(GotoType.doubanMove.name())) {
                                ationIntent = new Intent(context, AttendGamesActivity.class);
                                ationIntent.putExtra("loadDoubanGame", true);
                            } else if (notificationEntity.gotoType.equals(GotoType.newUser.name())) {
                                ationIntent = new Intent(context, UserActivity.class);
                            } else if (notificationEntity.gotoType.equals(GotoType.newPost.name())) {
                                ationIntent = new Intent(context, PostActivity.class);
                            } else if (notificationEntity.gotoType.equals(GotoType.newGame.name())) {
                                ationIntent = new Intent(context, GameActivity.class);
                            } else if (notificationEntity.gotoType.equals(GotoType.userGameTimeline.name())) {
                                ationIntent = new Intent(context, GameTimerShaftActivity.class);
                            } else if (notificationEntity.gotoType.equals(GotoType.postReply.name())) {
                                ationIntent = new Intent(context, ReplyActivity.class);
                            } else {
                                ationIntent = new Intent(context, NotificationActivity.class);
                            }
                            // Every target gets the source marker and the skip id under "id",
                            // whichever screen was chosen.
                            ationIntent.putExtra(context.getString(R.string.source_activity), context.getString(R.string.push_receiver));
                            ationIntent.putExtra("id", notificationEntity.skipId);
                            String text = notificationEntity.promptText;
                            // The counter is bumped before the check. Once the helper reports
                            // multiple messages, the single message's text, sender title and
                            // target are replaced by a count text, the app name and
                            // NotificationActivity.
                            NotificationHelper.INSTANCE.increment();
                            if (NotificationHelper.INSTANCE.hasMultiple()) {
                                text = context.getString(R.string.receive_messege_count, NotificationHelper.INSTANCE.getCount());
                                ationIntent = new Intent(context, NotificationActivity.class);
                            }
                            NotificationHelper.INSTANCE.showNotification(
                                    NotificationHelper.INSTANCE.hasMultiple() ? context.getString(R.string.app_name) : notificationEntity.sponsorName,
                                    text,
                                    ationIntent,
                                    NotificationActivity.class,
                                    0, new Random().nextInt(1000));
                            // The "notify_message" broadcast tells other receivers in the app that
                            // a notification was posted.
                            context.sendBroadcast(new Intent("notify_message"));
                        }
                    }
                }
                break;
            case 10002:
                // 获取 clientid
                if (TicketStore.hasTicket()) {
                    String cid = bundle.getString("clientid");
                    ApiClient.request("push/getui", ApiClient.newParams().addParam("token", cid));
                }
                break;
            default:
                break;
        }
    }
}
