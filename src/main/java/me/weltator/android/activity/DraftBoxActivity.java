/*
 * Lists saved drafts in a screen without pull-to-refresh, with DraftListTask as the list adapter.
 * The list is reloaded when a "post_sent" broadcast arrives, when the activity restarts, and after
 * the user confirms clearing drafts. Clearing deletes the draft directory on a pool thread and
 * then reloads on the UI thread.
 */
package me.weltator.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.io.File;

import me.weltator.android.R;
import me.weltator.android.dialog.ActionListener;
import me.weltator.android.framework.BaseListActivity;
import me.weltator.android.util.DialogUtil;
import me.weltator.android.util.FileUtils;

public class DraftBoxActivity extends BaseListActivity<DraftListTask> {

	/**
	 * Registered without a handler, so onReceive runs on the main thread and may touch the adapter
	 * directly.
	 */
	BroadcastReceiver draftSentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("post_sent")) {
				adapter.reloadDrafts();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate so adapter exists before any base-class setup runs and
		// before the receiver below can call reloadDrafts.
		adapter = new DraftListTask(this);
		super.onCreate(savedInstanceState);

		getCustomActionBar().setTitle(R.string.actionbar_draftbox);
		IntentFilter filter = new IntentFilter();
		filter.addAction("post_sent");
		// Paired with unregisterReceiver in onDestroy; without that call the receiver would
		// outlive the activity.
		registerReceiver(draftSentReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(draftSentReceiver);
	}

	@Override
	protected int getListViewId() {
		return R.id.list_view;
	}

	@Override
	protected boolean isListEnabled() {
		return false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.a_list_no_refresh;
	}

    @Override
	protected int getMenuId() {
    	return R.menu.draftbox;
	}

    /**
     * Nothing is deleted unless the user confirms. The list reloads in onPostExecute, so it is
     * re-read only after the files are gone.
     */
    public void onClickClear(View v) {
    	DialogUtil.showConfirmDialog(this, getString(R.string.clear_draft_box_alert),
    			new ActionListener() {
					@Override
					public void onAction() {
						showLoading();
						// THREAD_POOL_EXECUTOR stops the deletion from queueing behind other
						// AsyncTasks on the default serial executor.
						new AsyncTask<Object, Integer, Object>() {

							@Override
							protected Object doInBackground(Object... params) {
								FileUtils.deleteDir(new File(FileUtils.getDraftDirPath()));
								return null;
							}

							@Override
							protected void onPostExecute(Object result) {
								hideLoading();
								adapter.reloadDrafts();
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				},
    			null);
    }

	@Override
	protected void onRestart() {
		super.onRestart();

		// Drafts may have changed while another activity was on top, so the list is re-read on
		// return.
		adapter.reloadDrafts();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result for request code 1 closes this screen. Other codes and
		// cancelled results leave it open.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	public String toString() {
		return getString(R.string.draftbox_activity);
	}
}
