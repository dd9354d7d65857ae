/*
 * Lists notifications through BaseListActivity. onCreate resets the notification counter, creates
 * the adapter before the base setup runs and sets the title. It also provides a per-user
 * preference reset and a static helper that removes a global layout listener in a way that fits
 * the running API level.
 */
package me.weltator.android.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import me.weltator.android.R;
import me.weltator.android.framework.BaseListActivity;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.NotificationHelper;

@SuppressLint("NewApi")
public class NotificationActivity extends BaseListActivity<NotificationAdapter> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		NotificationHelper.INSTANCE.resetCount();
		// 新建Adapter
		adapter = new NotificationAdapter(this);
		super.onCreate(savedInstanceState);
		getCustomActionBar().setTitle(getString(R.string.actionbar_message));

	}

	@Override
	protected int getListViewId() {
		return R.id.list_view;
	}

	@Override
	protected boolean isListEnabled() {
		return true;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.a_list;
	}
	
	/**
	 * Clears a per-user boolean in the private preference file; commit writes it before returning.
	 */
	final void resetDoubanGameFlag() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"weltator_preference",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The key is the stored user id followed by a fixed suffix, so each user has a separate
		// flag.
		editor.putBoolean(TicketStore.getUserId(this) + "douban_game",
				false);
		editor.commit();
	}
	
	public static void removeLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Below API 16 only removeGlobalOnLayoutListener exists; newer levels use
        // removeOnGlobalLayoutListener, which the class-level NewApi suppression allows.
        if (Build.VERSION.SDK_INT < 16) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }
	
	@Override
	public String toString() {
		return getString(R.string.notification_activity);
	}
}
