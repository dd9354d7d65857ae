/*
 * Singleton that posts and cancels notifications and keeps a counter that callers change only
 * through resetCount and increment. init must run before the show and cancel methods, which use
 * the stored Context and NotificationManager and would throw a NullPointerException while those
 * are null.
 */
package me.weltator.android.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import me.weltator.android.R;

public enum NotificationHelper {

    INSTANCE;

    private Context context = null;
    private NotificationManager notificationManager = null;
    private int notificationCount = 0;

    NotificationHelper() {
    }

    public void init(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void resetCount() {
        this.notificationCount = 0;
    }

    public void increment() {
        this.notificationCount++;
    }

    /**
     * True only after two or more increments since the last reset.
     */
    public boolean hasMultiple() {
        return this.notificationCount > 1;
    }

    public int getCount() {
        return this.notificationCount;
    }

    public void showNotification(String tickerText, String contentText, Intent intent, Class<?> parentClazz, int requestCode, int notificationId) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.context)
                .setSmallIcon(R.drawable.icon_push_small) // bar图标
                .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher)) // drawerbar显示的图标
                .setWhen(System.currentTimeMillis())
                .setTicker(tickerText) // 顶部系统提示文字
                .setAutoCancel(true) // 点击后取消
                .setContentTitle(tickerText) // 最上面的标题
                .setContentText(contentText); // 通知内容

        // The extra lets the opened activity tell a notification launch apart from a normal one.
        intent.putExtra("fromNotification", true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);
        // addParentStack adds the parent activities declared for parentClazz in the manifest, so
        // Back from the opened screen walks up to them instead of leaving the app.
        stackBuilder.addParentStack(parentClazz); // 构建返回栈
        stackBuilder.addNextIntent(intent);

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same requestCode and
        // intent, so the new extras are the ones delivered.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);

        // 清除所有历史通知（聚合）
        this.notificationManager.cancelAll();

        // Because every earlier notification was just cancelled, the tray holds only this one from
        // the app, whatever notificationId it uses.
        this.notificationManager.notify(notificationId, notificationBuilder.build());

        Log.d("debug", "notify --- ");
    }

    public void showPendingNotification(String tickerText, String contentText, PendingIntent pendingIntent, int requestCode, int notificationId) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.context)
                .setSmallIcon(R.drawable.icon_push_small) // bar图标
                .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher)) // drawerbar显示的图标
                .setWhen(System.currentTimeMillis())
                .setTicker(tickerText) // 顶部系统提示文字
                .setAutoCancel(true) // 点击后取消
                .setContentTitle(tickerText) // 最上面的标题
                .setContentText(contentText)
                .setContentIntent(pendingIntent);
        // Unlike showNotification, earlier notifications are left in place and the caller supplies
        // the PendingIntent.
        this.notificationManager.notify(notificationId, notificationBuilder.build());
    }

    public void cancelNotification(int notificationId) {
        this.notificationManager.cancel(notificationId);
    }


}
