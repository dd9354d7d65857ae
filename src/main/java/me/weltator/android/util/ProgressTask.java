/*
 * Runs a task while a ProgressDialog follows a BaseLifecycleActivity's listener callbacks. It
 * registers itself with the activity when constructed. Once the task ends, it posts a dismissal
 * through the handler that unregisters it and dismisses the dialog.
 */
package me.weltator.android.util;

import android.app.ProgressDialog;
import android.os.Handler;

import me.weltator.android.activity.BaseLifecycleActivity;
import me.weltator.android.activity.ItemListenerAdapter;

class ProgressTask extends ItemListenerAdapter implements Runnable {
	private final Runnable task;
	final ProgressDialog dialog;
	final BaseLifecycleActivity activity;
	private final Handler handler;

	public ProgressTask(final BaseLifecycleActivity activity,
			final Runnable task, final ProgressDialog dialog,
			final Handler handler) {
		super();
		this.activity = activity;
		this.dialog = dialog;
		this.task = task;
		this.activity.addListener(this);
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			this.task.run();
		} finally {
			// Posted from finally, so the dialog is dismissed even if the task throws; the
			// dismissal then runs on the handler's thread.
			handler.post(dismissTask);
		}
	}

	@Override
	public void onItemRemoved(BaseLifecycleActivity activity) {
		// Dismisses at once, then drops any pending posted dismissal so it does not run a second
		// time.
		dismissTask.run();
		handler.removeCallbacks(dismissTask);
	}

	@Override
	public void onItemSelected(final BaseLifecycleActivity activity) {
		dialog.hide();
	}

	@Override
	public void onItemChanged(BaseLifecycleActivity activity) {
		dialog.show();
	}

	private final Runnable dismissTask = new Runnable() {
		@Override
		public void run() {
			activity.removeListener(ProgressTask.this);
			if (dialog.getWindow() != null) {
				dialog.dismiss();
			}
		}
	};
}
